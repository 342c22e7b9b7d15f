/*
 * Passes Integer values to an integer fluctuating-counter accumulator, limited by the JmxClamp
 * metric count. If the clamp is hit at construction, no accumulator is taken and the listener
 * stays inert. close gives back the clamp slot and removes the accumulator.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;

/**
 * Metric listener for fluctuating counters of integer type.
 */
public class IntegerFluctuatingCounterMetric implements MetricValueListener<Integer> {

	final IIntegerFluctuatingCounterDataAccumulator acc;

	public IntegerFluctuatingCounterMetric(String metricName) {
		JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
		if (!clamp.isClampHit()) {
			clamp.incrementMetricCounter();
			acc = Configuration.getAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(metricName);
		} else {
			clamp.printClampWarning();
			acc = null;
		}
	}

	@Override
	public void update(Integer value) {
		if (acc != null) {
			// The Integer is auto-unboxed here, so a null would throw NullPointerException;
			// validate keeps null out.
			acc.IIntegerCounterDataAccumulator_setValue(value);
		}
	}

	@Override
	public boolean validate(Object value) {
		// Only Integer is accepted, so a Long or Short value is rejected even though it is
		// numeric.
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
