/*
 * Makes the set of polled nodes match exactly the set last requested. It splits the configured and
 * requested nodes into ones to stop and ones to start.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Set;

/**
 * Polling client that polls exclusively the nodes last passed to {@link #poll(Set)}.
 */
public class SimpleJmxPollingClientImpl extends BasicJmxPollingClientImpl implements SimpleJmxPollingClient {
	@Override
	public void poll(Set<JmxNodeInfo> nodes) {
		LOGGER.logDebugMessage(new StringBuilder("JMX polling requested exclusively for nodes: ").append(nodes).toString());
		// Once the client is closed, requests are ignored and no polling changes.
		if (isClosed) {
			LOGGER.logDebugMessage("JMX polling client is closed");
			return;
		}
		// The first set is stopped and the second is started. Nodes in both stay as they are, so
		// their pollers are not restarted.
		Set<JmxNodeInfo>[] cat = Utils.getDifferenceAsPairOfSets(getConfigNodes(), nodes);
		Set<JmxNodeInfo> removed = cat[0];
		Set<JmxNodeInfo> newNodes = cat[1];
		stopPolling(removed);
		startPollingNew(newNodes);
	}
}
