package com.wily.introscope.agent.connection;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public interface IServerConnectionNotification {

	void connectionUp();

	void connectionDown();
}
