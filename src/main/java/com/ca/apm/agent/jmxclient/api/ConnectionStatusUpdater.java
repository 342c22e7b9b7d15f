/*
 * Reports a per-node connection status metric from polling events: a start records 1, a stop
 * records 0, and removal closes the metric. A metric is created on a node's first polling start,
 * so a stop for a node never started is ignored.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.FluctuatingCounterMetric;
import com.wily.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ConnectionStatusUpdater implements JmxPollingEventListener {

	private final Map<JmxNodeInfo, FluctuatingCounterMetric<Long>> metricMap = new HashMap<>();

	@Override
	public void notifyOnPollingStart(JmxNodeInfo node) {
		FluctuatingCounterMetric<Long> metric = metricMap.get(node);
		if (metric == null) {
			metric = new FluctuatingCounterMetric<Long>(
					StringUtils.replace("{rootNode}:Connection Status", "{rootNode}", node.getMetricRoot()));
			metricMap.put(node, metric);
		}
		metric.update(1L);
	}

	@Override
	public void notifyOnPollingStop(JmxNodeInfo node) {
		FluctuatingCounterMetric<Long> metric = metricMap.get(node);
		if (metric != null) {
			metric.update(0L);
		}
	}

	/**
	 * Taking the entry out of the map before closing means a later polling start for this node
	 * builds a fresh metric instead of reusing the closed one.
	 */
	public void remove(JmxNodeInfo node) {
		FluctuatingCounterMetric<Long> metric = metricMap.remove(node);
		if (metric != null) {
			metric.close();
		}
	}

}
