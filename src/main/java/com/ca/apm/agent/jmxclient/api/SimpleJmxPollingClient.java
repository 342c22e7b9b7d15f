package com.ca.apm.agent.jmxclient.api;

import java.util.Set;

public interface SimpleJmxPollingClient extends JmxPollingClientCommon {

	/**
	 * Once it is called, poll got started for given nodes and ignore polling for all others.
	 * 
	 * 
	 * @param nodeInfo
	 */
	void poll(Set<JmxNodeInfo> nodeInfo);
}
