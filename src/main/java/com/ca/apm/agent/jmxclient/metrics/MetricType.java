/*
 * Names the kinds of metric; isCompatible reports whether a value class is in the compatTypes set
 * of a kind.
 */
package com.ca.apm.agent.jmxclient.metrics;

import java.util.Set;

public enum MetricType {
	
	COUNTER,
	INTERVAL_COUNTER,
	RATE,
	STRING,
	BOOLEAN,
	STRING_EVENT;
	
	private Set<Class<?>> compatTypes;

	MetricType() {
	}

	MetricType(Set<Class<?>> compatTypes) {
	}

	public boolean isCompatible(Class<?> klass) {
		return compatTypes.contains(klass);
	}

}
