package com.ca.apm.agent.jmxclient.metrics;

import java.util.Map;

/**
 * {@link MetricValueTransformer} implementation that adds a fixed value to each monitored value. 
 * It is applicable for numeric values only.
 */
public class ValueAdder<T extends Number> implements MetricValueTransformer<T, Number> {
	
	private int addition;
	
	public ValueAdder(int value) {
		this.addition = value;
	}

	@Override
	public Number transform(T targetValue, Map valuesUnderAttributes) {
		return targetValue.longValue() + addition;
	}

	@Override
	public boolean validate(Object value) {
		return value instanceof Number;
	}
	
}
