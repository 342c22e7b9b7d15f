package com.wily.introscope.agent;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class AgentShim {

	private static final IAgent AGENT = new IAgent();

	public static IAgent getAgent() throws AgentNotAvailableException {
		return AGENT;
	}

	public static void handleError(String message, Throwable t) {
		System.err.println(message);
		t.printStackTrace();
	}
}
