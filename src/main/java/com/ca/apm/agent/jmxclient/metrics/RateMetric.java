/*
 * Records how much a growing numeric value increases between updates, as data points in a long
 * interval-counter accumulator. Every public call goes to a volatile delegate. The delegate starts
 * as a DummyListener that records nothing. Its first update swaps in a RateImpl that uses that
 * value as the baseline, and later updates record the gain over the previous value. The clamp
 * check and accumulator lookup happen only at that first update. If close runs before any update,
 * nothing was taken and nothing is released.
 */
package com.ca.apm.agent.jmxclient.metrics;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxClamp;
import com.wily.introscope.agent.stat.ILongIntervalCounterDataAccumulator;

/**
 * Metric listener for rate measurements.
 */
public class RateMetric<T extends Number> implements MetricValueListener<T> {
	/**
	 * Volatile so that a RateImpl installed by one thread's update is seen by update, close and
	 * getRecordedValue on other threads.
	 */
	private volatile MetricValueListener<T> delegate;
	
	/**
	 * Placeholder until the first value arrives; it then installs the real rate listener
	 * with that value as the baseline.
	 */
	private class DummyListener<T1 extends Number> implements MetricValueListener<T1> {
		
		final String metricName;
		
		public DummyListener(String metricName) {
			this.metricName = metricName;
		}

		@Override
		public void update(T1 value) {
			// The first value becomes the baseline and is not recorded. If the clamp is hit at
			// this point, the new RateImpl has no accumulator and ignores all later values.
			RateMetric.this.delegate = new RateImpl<T>(metricName, value.longValue());
		}

		@Override
		public boolean validate(Object value) {
			return value instanceof Number;
		}

		@Override
		public void close() {
		}
		
	}
	
	private class RateImpl<T2 extends Number> implements MetricValueListener<T2> {
		
		final ILongIntervalCounterDataAccumulator acc;
		private volatile long oldValue = 0;
		
		public RateImpl(String metricName, long oldValue) {
			JmxClamp clamp = JmxClamp.getInstance(Configuration.getAgent());
			if (!clamp.isClampHit()) {
				clamp.incrementMetricCounter();
				acc = Configuration.getAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
				this.oldValue = oldValue;
			} else {
				clamp.printClampWarning();
				acc = null;
				this.oldValue = 0L;
			} 
		}
		
		@Override
		public void update(T2 value) {
			if (acc != null) {
				long v = value.longValue();
				// With a baseline of 100, a value of 150 records 50. A later 120 records nothing
				// but becomes the new baseline, so a following 130 records 10.
				if (v >= oldValue) {
					acc.ILongAggregatingDataAccumulator_recordDataPoint(v - oldValue);
				}
				oldValue = v;
			}
		}
		
		public boolean validate(Object value) {
			return value instanceof Number;
		}

		public void close() {
			if (acc != null) {
				JmxClamp.getInstance(Configuration.getAgent()).decrementMetricCounter();
				Configuration.getAccumulatorFactory().removeDataAccumulator(acc);
			}
		}
		
		long getRecordedValue() {
			if (acc != null) {
				// Harvests the accumulator's gatherer at the current time, takes the first value
				// as a double and truncates it to long. It returns -1 when no accumulator was
				// obtained.
				double d = acc.IDataAccumulator_getGatherer().IGatherer_harvest(System.currentTimeMillis())[0].getValueAsDouble(0);
				return (long)d;
			} else {
				return -1;
			}
		}
	}
	
	public RateMetric(String metricName) {
		this.delegate = new DummyListener<T>(metricName);
	}
	
	@Override
	public void update(T value) {
		delegate.update(value);
	}

	@Override
	public boolean validate(Object value) {
		return delegate.validate(value);
	}

	@Override
	public void close() {
		delegate.close();
	}
	
	/**
	 * Returns -1 until the first update has installed a RateImpl, and also when that RateImpl has
	 * no accumulator.
	 */
	long getRecordedValue() {
		if (delegate instanceof RateImpl) {
			return ((RateImpl)delegate).getRecordedValue();
		} else {
			return -1;
		}
	}

}
