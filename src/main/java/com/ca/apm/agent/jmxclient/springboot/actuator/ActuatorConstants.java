/*
 * Holds the key names for a metric's measurements list, each value and its statistic.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

public class ActuatorConstants {
	public static final String MEASUREMENTS_KEY = "measurements";
	public static final String VALUE_KEY = "value";
	public static final String STATISTIC_KEY = "statistic";
}
