package com.ca.apm.agent.jmxclient.metrics;

/**
 * Listener interface for runtime metric value monitoring.
 * @param <T> type of the monitored values
 */
public interface MetricValueListener<T> {
	
	/**
	 * Handler for metric value update event.
	 * @param value - updated value
	 */
	public void update(T value);
	
	/**
	 * Validation operation for updated metric values.
	 * @param value - metric value is inspected
	 * @return 
	 * 	<code>true</code> if update is supported for the specified value,
	 * 	<code>false</code> otherwise. 
	 */
	public boolean validate(Object value);
	
	/**
	 * Close operation for metric value monitor.
	 */
	public void close();

}
