/*
 * Records Integer values as data points in a long interval-counter accumulator, limited by the
 * JmxClamp metric count. When the clamp is hit at construction, acc is null and update and close
 * do nothing.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

/**
 * Metric listener for per interval counters (integer type).
 */
public class IntegerIntervalCounterMetric implements MetricValueListener<Integer> {

	final ILongIntervalCounterDataAccumulator acc;

	public IntegerIntervalCounterMetric(String metricName) {
		JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
		if (!clamp.isClampHit()) {
			clamp.incrementMetricCounter();
			acc = Configuration.getAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
		} else {
			clamp.printClampWarning();
			acc = null;
		}
	}

	@Override
	public void update(Integer value) {
		if (acc != null) {
			// Each value is recorded as given, not as a difference from the last one. The Integer
			// is unboxed, so null would throw; validate filters it out.
			acc.ILongAggregatingDataAccumulator_recordDataPoint(value);
		}
	}

	@Override
	public boolean validate(Object value) {
		return value instanceof Integer;
	}

	@Override
	public void close() {
		if (acc != null) {
			JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
			Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
		}
	}

}
