package com.wily.introscope.agent;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class AgentNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;
}
