/*
 * Turns each raw value into several named metrics. The transformer maps the value to keys of the
 * form type:part:part, and each key gets its own listener the first time it appears; that listener
 * then receives the value stored under the key. Listeners are cached in metricListeners for the
 * adaptor's lifetime, so later updates reuse them and close shuts all of them.
 */
package com.ca.apm.agent.jmxclient.metrics;

import java.util.HashMap;
import java.util.Map;

public class MultiValueAdaptor<R,T> implements MetricValueListener<R> {
	
	private Map<String, MetricValueListener<T>> metricListeners;
	private final MetricValueTransformer<R,T> transformer;
	private final String rootMetricName;

	/**
	 * Constructs an adaptor.
	 * @param transformer - a transformer for raw value updates
	 * @param rootMetricName - name prefix of the metrics created for the transformed values
	 */
	public MultiValueAdaptor(MetricValueTransformer<R, T> transformer, String rootMetricName) {
		this.transformer = transformer;
		this.rootMetricName = rootMetricName;
		this.metricListeners = new HashMap<String, MetricValueListener<T>>();
	}
	
	@Override
	public void update(R value) {
		Map<String,String> info = new HashMap<String, String>();
		HashMap<String, T> valueMap = (HashMap<String, T>) transformer.transform(value, info);
		for(String key : valueMap.keySet()) {
			@SuppressWarnings("unchecked")
			MetricValueListener delagate = metricListeners.get(key);
			if(null == delagate) {
				// key format: <metric type>:<name part>:<name part>
				String [] parts = key.split(":");
				@SuppressWarnings("unchecked")
				MetricType metricType = null;
				for(MetricType type : MetricType.values()) {
					// The type prefix is matched case-insensitively, so "counter:Pool:Size"
					// selects COUNTER.
					if(type.name().equalsIgnoreCase(parts[0])) metricType = type;
				}
				// Keys with an unknown type are skipped and not cached, so they are checked again
				// on every update.
				if(null == metricType) continue;
				// With root "JMX" and key "counter:Pool:Size" the name becomes "JMX|Pool:Size".
				String metricName = this.rootMetricName + "|" + parts[1] + ":" + parts[2];
				if(MetricType.COUNTER == metricType) {
					delagate = ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY.createMetricListener(metricName);
				} else if(MetricType.INTERVAL_COUNTER == metricType) {
					delagate = ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY.createMetricListener(metricName);
				} else if(MetricType.RATE == metricType) {
					delagate = ListenerFactoriesRepo.RATE_FACTORY.createMetricListener(metricName);
				} else if(MetricType.STRING == metricType || MetricType.STRING_EVENT == metricType) {
					delagate = ListenerFactoriesRepo.STRING_FACTORY.createMetricListener(metricName);
				} else if(MetricType.BOOLEAN == metricType) {
					delagate = ListenerFactoriesRepo.BOOLEAN_FACTORY.createMetricListener(metricName);
				}
				// Caching by key means the factory creates each key's listener only once.
				metricListeners.put(key, delagate);
			}
			delagate.update(valueMap.get(key));		
		}
	}

	@Override
	public boolean validate(Object value) {
		// Whether a value is accepted depends only on the transformer, not on the delegate
		// listeners.
		return transformer.validate(value);
	}

	@Override
	public void close() {
		for(MetricValueListener<T> delagate : metricListeners.values()) {
			delagate.close();
		}
	}

}
