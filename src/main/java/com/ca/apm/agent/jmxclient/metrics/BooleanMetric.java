/*
 * Records boolean values as string events on an agent accumulator, limited by the shared JmxClamp
 * metric count. The constructor takes a clamp slot and an accumulator only while the clamp is not
 * hit. Otherwise acc stays null, and update and close do nothing. close gives the slot back and
 * removes the accumulator.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.wily.introscope.agent.stat.IStringEveryEventDataAccumulator;

/**
 * Metric listener for boolean values.
 */
public class BooleanMetric implements MetricValueListener<Boolean> {

	final IStringEveryEventDataAccumulator acc;

	public BooleanMetric(String metricName) {
		JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
		if (!clamp.isClampHit()) {
			clamp.incrementMetricCounter();
			acc = Configuration.getAccumulatorFactory().safeGetStringEveryEventDataAccumulator(metricName);
		} else {
			clamp.printClampWarning();
			acc = null;
		}
	}

	@Override
	public void update(Boolean value) {
		if (acc != null) {
			acc.IStringEveryEventDataAccumulator_addString(String.valueOf(value));
		}
	}

	@Override
	public boolean validate(Object value) {
		// Null passes as well as any Boolean; update then records the text "null", because
		// String.valueOf turns a null reference into that string.
		return value != null ? value instanceof Boolean : true;
	}

	@Override
	public void close() {
		if (acc != null) {
			JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
			Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
		}
	}
}
