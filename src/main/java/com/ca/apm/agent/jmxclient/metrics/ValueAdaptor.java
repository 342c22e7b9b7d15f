package com.ca.apm.agent.jmxclient.metrics;

public class ValueAdaptor<R,T> implements MetricValueListener<R> {
	
	private final MetricValueListener<T> delagate;
	private final MetricValueTransformer<R,T> transformer;

	/**
	 * Constructs an adaptor.
	 * @param transformer - a transformer for raw value updates
	 * @param metricValueListener - a target {@link MetricValueListener} that is used for monitoring transformed values 
	 */
	public ValueAdaptor(MetricValueTransformer<R, T> transformer, MetricValueListener<T> metricValueListener) {
		this.transformer = transformer;
		this.delagate = metricValueListener;
	}
	
	@Override
	public void update(R value) {
		delagate.update(transformer.transform(value, null));
	}

	@Override
	public boolean validate(Object value) {
		return transformer.validate(value);
	}

	@Override
	public void close() {
		delagate.close();
	}

}
