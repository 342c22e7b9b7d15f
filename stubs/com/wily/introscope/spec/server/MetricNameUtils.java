package com.wily.introscope.spec.server;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class MetricNameUtils {

	/**
	 * The metric name separators '|' and ':' become '_'.
	 */
	public static String substituteMetricSeparatorChars(String value) {
		return value.replace('|', '_').replace(':', '_');
	}
}
