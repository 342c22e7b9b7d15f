/*
 * Holds shared factories that build metric listeners for a metric name. Each factory also reports,
 * through isSupportedType, which value classes it accepts. Callers check a value class against a
 * factory and then create a listener from it. The adaptor factories place a ValueAdaptor, made
 * from a transformer, in front of such a listener.
 */
package com.ca.apm.agent.jmxclient.metrics;

public class ListenerFactoriesRepo {

	/**
	 * These instances keep only a Class reference set once, so one shared copy can serve all
	 * callers.
	 */
	public final static MetricValueListenerFactory<Number> PER_INTERVAL_COUNTER_FACTORY =
			new PerIntervalCounterMetricFactory<Number>(Number.class);
	public final static MetricValueListenerFactory<Number> FLUCTUATING_COUNTER_FACTORY =
			new FluctuatingCounterMetricFactory<Number>(Number.class);
	public final static MetricValueListenerFactory<Number> RATE_FACTORY =
			new RateMetricFactory<Number>(Number.class);
	public final static MetricValueListenerFactory<String> STRING_FACTORY =
			new StringMetricFactory<String>(String.class);
	public final static MetricValueListenerFactory<Boolean> BOOLEAN_FACTORY =
			new BooleanMetricFactory<Boolean>(Boolean.class);

	/**
	 * Both adaptor factories are stateless; the type parameters only fix the compile-time types of
	 * the listeners they build.
	 */
	public final static AdaptorFactory<Number, Number> NUMERIC_OP_ADAPTOR_FACTORY =
			new AdaptorFactory<Number, Number>();
	public final static AdaptorFactory<?, Number> GENERIC_ADAPTOR_FACTORY =
			new AdaptorFactory<Object, Number>();

	/**
	 * isSupportedType lets a caller pick a factory before calling createMetricListener, which
	 * builds a new listener each time.
	 */
	public interface MetricValueListenerFactory<T> {
		MetricValueListener<T> createMetricListener(String metricName);
		boolean isSupportedType(Class<?> type);
	}

	/**
	 * Keeps the accepted value class for the isSupportedType check.
	 */
	abstract static class BaseMetricFactory<T> implements MetricValueListenerFactory<T> {

		private Class<T> cls;

		public BaseMetricFactory(Class<T> cls) {
			this.cls = cls;
		}

		@Override
		public boolean isSupportedType(Class<?> type) {
			// Accepts the class itself or any subclass. The Number factories accept Integer.class
			// and Long.class, while the String factory accepts only String.class.
			return this.cls.isAssignableFrom(type);
		}

	}

	abstract static class BaseCounterMetricFactory<T extends Number> extends BaseMetricFactory<T> {

		public BaseCounterMetricFactory(Class<T> cls) {
			super(cls);
		}

	}

	/**
	 * Builds IntervalCounterMetric listeners, which record each raw value.
	 */
	static class PerIntervalCounterMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {

		PerIntervalCounterMetricFactory(Class<T> cls) {
			super(cls);
		}

		@Override
		public MetricValueListener<T> createMetricListener(String metricName) {
			return new IntervalCounterMetric<T>(metricName);
		}

	}

	/**
	 * Builds FluctuatingCounterMetric listeners, which pass on the current value.
	 */
	static class FluctuatingCounterMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {

		FluctuatingCounterMetricFactory(Class<T> cls) {
			super(cls);
		}

		@Override
		public MetricValueListener<T> createMetricListener(String metricName) {
			return new FluctuatingCounterMetric<T>(metricName);
		}

	}

	/**
	 * Builds RateMetric listeners, which record increases between values.
	 */
	static class RateMetricFactory<T extends Number> extends BaseCounterMetricFactory<T> {

		RateMetricFactory(Class<T> cls) {
			super(cls);
		}

		@Override
		public MetricValueListener<T> createMetricListener(String metricName) {
			return new RateMetric<T>(metricName);
		}

	}

	static class StringMetricFactory<R> extends BaseMetricFactory<String> {

		public StringMetricFactory(Class<String> cls) {
			super(cls);
		}

		@Override
		public MetricValueListener<String> createMetricListener(String metricName) {
			return new StringMetric(metricName);
		}

	}

	static class BooleanMetricFactory<R> extends BaseMetricFactory<Boolean> {

		public BooleanMetricFactory(Class<Boolean> cls) {
			super(cls);
		}

		@Override
		public MetricValueListener<Boolean> createMetricListener(String metricName) {
			return new BooleanMetric(metricName);
		}

	}

	/**
	 * Wraps a listener of R so it can be fed values of T through the given transformer; nothing is
	 * cached, so every call returns a new ValueAdaptor.
	 */
	public static class AdaptorFactory<T, R> {

		public MetricValueListener<T> createMetricListener(
				MetricValueTransformer<T, R> transformer, MetricValueListener<R> listener) {
			return new ValueAdaptor<T, R>(transformer, listener);
		}

	}

}
