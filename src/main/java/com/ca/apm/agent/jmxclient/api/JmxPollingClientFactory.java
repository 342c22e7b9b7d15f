package com.ca.apm.agent.jmxclient.api;

public class JmxPollingClientFactory {

	/**
	 * Returns state less client implementation.
	 *
	 * @return BasicJmxPollingClient
	 */
	public static JmxPollingClient createBasicClient() {
		return new BasicJmxPollingClientImpl();
	}

	/**
	 * Returns simple client implementation.
	 *
	 * @return SimpleJmxPollingClient
	 */
	public static SimpleJmxPollingClient createSimpleClient() {
		return new SimpleJmxPollingClientImpl();
	}
}
