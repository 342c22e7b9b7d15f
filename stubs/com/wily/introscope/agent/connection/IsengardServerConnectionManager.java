package com.wily.introscope.agent.connection;

import com.wily.isengard.postoffice.PostOffice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class IsengardServerConnectionManager {

	private final PostOffice postOffice = new PostOffice();
	private final List<IServerConnectionNotification> observers = new CopyOnWriteArrayList<>();
	private volatile boolean connected = true;

	public void addConnectionObserver(IServerConnectionNotification observer) {
		observers.add(observer);
		if (connected) {
			observer.connectionUp();
		}
	}

	/**
	 * The Enterprise Manager this agent is connected to: here the in-process one.
	 */
	public IsengardServerConnectionManager getConnectedServer() {
		return this;
	}

	public boolean isConnected() {
		return connected;
	}

	public PostOffice getPostOffice() {
		return postOffice;
	}

	/**
	 * The host takes the connection down or brings it up again, and observers are told.
	 */
	public void setConnected(boolean up) {
		connected = up;
		for (IServerConnectionNotification observer : observers) {
			if (up) {
				observer.connectionUp();
			} else {
				observer.connectionDown();
			}
		}
	}
}
