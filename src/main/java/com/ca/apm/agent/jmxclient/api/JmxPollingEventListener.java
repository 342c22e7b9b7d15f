package com.ca.apm.agent.jmxclient.api;

/**
 * Listener for all the events happening during JMX Polling.
 */

public interface JmxPollingEventListener {
	/**
	 * Event notification for Polling Start.
	 * 
	 * @param node
	 */
	void notifyOnPollingStart(JmxNodeInfo node);

	/**
	 * Notification for Polling stop.
	 * 
	 * @param node
	 */
	void notifyOnPollingStop(JmxNodeInfo node);
}
