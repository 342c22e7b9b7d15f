package com.ca.apm.agent.jmxclient.metrics;

import java.util.Map;

/**
 * {@link MetricValueTransformer} implementation that multiplies each monitored value with a fixed factor. 
 * It is applicable for numeric values only.
 */
public class ValueMultiplier<T extends Number> implements MetricValueTransformer<T, Number> {

	private double factor;
	
	public ValueMultiplier(double value) {
		this.factor = value;
	}

	@Override
	public Number transform(T targetValue, Map valuesUnderAttributes) {
		return (long)(targetValue.doubleValue() * factor);
	}

	@Override
	public boolean validate(Object value) {
		return value instanceof Number;
	}

}
