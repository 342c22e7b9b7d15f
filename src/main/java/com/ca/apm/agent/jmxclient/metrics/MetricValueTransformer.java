package com.ca.apm.agent.jmxclient.metrics;

import java.util.Map;

/**
 * Transformer interface for updated metric values.
 * @param <T> type of the original values
 * @param <R> type of the transformed values
 */
public interface MetricValueTransformer<T,R> {

	/**
	 * Transforms a updated value into a new instance of <code>R</code> type.
	 * @param targetValue - original value that need to be updated
	 * @param valuesUnderAttributes - additional information map, may be <code>null</code>
	 * @return modified value
	 */
	public R transform(T targetValue, Map valuesUnderAttributes);
	
	/**
	 * Validation operation for updated metric values.
	 * @param value - metric value is inspected
	 * @return 
	 * 	<code>true</code> if update and transformation are supported for the specified value,
	 * 	<code>false</code> otherwise. 
	 */
	public boolean validate(Object value);
	
}
