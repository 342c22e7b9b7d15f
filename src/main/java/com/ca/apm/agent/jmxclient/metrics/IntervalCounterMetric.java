/*
 * Records any numeric value as a data point in a long interval-counter accumulator, limited by the
 * JmxClamp metric count. A listener built while the clamp is hit holds no accumulator and ignores
 * all calls. close releases the clamp slot and the accumulator.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

/**
 * Metric listener for per interval counters.
 */
public class IntervalCounterMetric<T extends Number> implements MetricValueListener<T> {

	final ILongIntervalCounterDataAccumulator acc;

	public IntervalCounterMetric(String metricName) {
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
	public void update(T value) {
		if (acc != null) {
			// longValue truncates, so 7.8 is recorded as 7. Each raw value is recorded, unlike
			// RateMetric, which records only the increase.
			acc.ILongAggregatingDataAccumulator_recordDataPoint(value.longValue());
		}
	}

	@Override
	public boolean validate(Object value) {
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
