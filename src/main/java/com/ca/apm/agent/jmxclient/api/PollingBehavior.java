package com.ca.apm.agent.jmxclient.api;

/**
 * Describes expected behavior of classes which implement polling aspect.
 */
interface PollingBehavior {

	/**
	 * Stop polling.
	 */
	void stop();

}
