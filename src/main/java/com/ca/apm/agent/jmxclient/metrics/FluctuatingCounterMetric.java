/*
 * Passes numeric values to a long fluctuating-counter accumulator, limited by the JmxClamp metric
 * count. If the clamp is already hit at construction, acc stays null and every later call does
 * nothing. close must run to give back the clamp slot and remove the accumulator from the factory.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.wily.introscope.agent.stat.ILongFluctuatingCounterDataAccumulator;

/**
 * Metric listener for fluctuating counters.
 */
public class FluctuatingCounterMetric<T extends Number> implements MetricValueListener<T> {

	final ILongFluctuatingCounterDataAccumulator acc;

	public FluctuatingCounterMetric(String metricName) {
		JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
		if (!clamp.isClampHit()) {
			JmxClamp.getInstance(Configuration.getAgent()).incrementMetricCounter();
			acc = Configuration.getAccumulatorFactory().safeGetLongFluctuatingCounterDataAccumulator(metricName);
		} else {
			clamp.printClampWarning();
			acc = null;
		}
	}

	@Override
	public void update(T value) {
		if (acc != null) {
			// longValue truncates fractional inputs, so a Double of 3.9 is sent as 3; a null value
			// would throw here, which validate rules out.
			acc.ILongCounterDataAccumulator_setValue(value.longValue());
		}
	}

	@Override
	public boolean validate(Object value) {
		// Accepts any Number subtype and rejects null, because instanceof is false for null.
		return value instanceof Number;
	}

	@Override
	public void close() {
		if (acc != null) {
			JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
			Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
		}
	}

}
