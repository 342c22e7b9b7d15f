package com.ca.apm.agent.jmxclient.api;

import java.util.Set;

public interface JmxPollingClientCommon {
	/**
	 * Get the {@link Set} of {@link JmxNodeInfo}, currently configured for
	 * jmxcollection.
	 */
	Set<JmxNodeInfo> getConfigNodes();

	/**
	 * Checks whether node is being polled or not.
	 * 
	 * @param node
	 *            {@link JmxNodeInfo} instance
	 * @return true if {@link JmxNodeInfo} is being polled.
	 */
	boolean isPolling(JmxNodeInfo node);

	/**
	 * Adds {@link JmxPollingEventListener} to listener list.
	 * 
	 * @param listener
	 * @return true if successfully added, else returns false.
	 */
	boolean addEventListener(JmxPollingEventListener listener);

	/**
	 * Removes {@link JmxPollingEventListener} from listener list.
	 * 
	 * @param listener
	 * @return true if successfully removed, else returns false.
	 */
	boolean removeEventListener(JmxPollingEventListener listener);

	/**
	 * Closes polling. This clears up all the resources created so far for
	 * polling.
	 */
	void close();
}
