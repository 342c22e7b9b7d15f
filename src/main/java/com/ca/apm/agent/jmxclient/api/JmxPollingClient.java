package com.ca.apm.agent.jmxclient.api;

import java.util.Set;

/**
 * This is the complete JMX Polling client and can be used in both environment
 * JMX Agent and client.
 */
public interface JmxPollingClient extends JmxPollingClientCommon {

	/**
	 * Adds new nodes.
	 * 
	 * @param {@link Set} of {@link JmxNodeInfo}.
	 */
	void startPolling(Set<JmxNodeInfo> nodes);

	/**
	 * Adds {@link JmxNodeInfo} to polling.
	 * 
	 * @param {@link JmxNodeInfo}
	 */
	void startPolling(JmxNodeInfo node);

	/**
	 * 
	 * Adds {@link JmxNodeInfo} to polling based on host/port.
	 * 
	 * @param host
	 * @param port
	 * 
	 */
	void startPolling(String host, int port);

	/**
	 * Stops polling on node. Removes configuration for JMX node.
	 * 
	 * @param node
	 */
	void stopPolling(JmxNodeInfo node);

	/**
	 * Stops polling on Set of nodes.
	 * 
	 * @param nodes
	 */
	void stopPolling(Set<JmxNodeInfo> nodes);

}
