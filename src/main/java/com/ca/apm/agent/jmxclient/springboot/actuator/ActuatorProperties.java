/*
 * Loads three comma-separated glob lists from the agent's indexed properties and answers whether a
 * metric, tag or statistic name matches any of them. Each list starts as an empty array, so every
 * skip check returns false until initProperties fills it. The static initializer fetches the agent
 * once, and later initProperties calls share it.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.intelligent.Logger;
import com.wily.util.Glob;

import java.util.Arrays;

public class ActuatorProperties {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	// Supports a glob to filter out all matching metric names.
	public static final String SKIP_METRIC_PROP = "introscope.agent.remotejmx.springboot.metricEndpoint.skip.metricName";
	private static Glob[] skipMetrics = new Glob[0];

	// Supports a glob to filter out all matching tag names and values.
	public static final String SKIP_TAG_PROP = "introscope.agent.remotejmx.springboot.metricEndpoint.skip.tagName";
	private static Glob[] skipTags = new Glob[0];

	// Supports a glob to filter out all matching statistic names.
	public static final String SKIP_STATISTIC_PROP = "introscope.agent.remotejmx.springboot.metricEndpoint.skip.statisticName";
	private static Glob[] skipStatistics = new Glob[0];

	/**
	 * Set only once, by the static initializer, and stays null if the agent is unavailable there.
	 */
	private static volatile IAgent agent = null;

	static {
		try {
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException ae) {
			AgentShim.handleError("Error while getting Agent instance for generic JMX", ae);
		}
	}

	/**
	 * Each call replaces all three glob arrays, so a later call picks up changed property values;
	 * the debug lines show the parsed lists.
	 */
	public static void initProperties() {
		skipMetrics = transferProperty(agent.IAgent_getIndexedProperties().getProperty(SKIP_METRIC_PROP, ""));
		skipTags = transferProperty(agent.IAgent_getIndexedProperties().getProperty(SKIP_TAG_PROP, ""));
		skipStatistics = transferProperty(agent.IAgent_getIndexedProperties().getProperty(SKIP_STATISTIC_PROP, ""));

		if (LOGGER.isDebugEnabled()) {
			LOGGER.logDebugMessage(SKIP_METRIC_PROP + " is set to " + Arrays.deepToString(skipMetrics));
			LOGGER.logDebugMessage(SKIP_TAG_PROP + " is set to " + Arrays.deepToString(skipTags));
			LOGGER.logDebugMessage(SKIP_STATISTIC_PROP + " is set to " + Arrays.deepToString(skipStatistics));
		}
	}

	private static Glob[] transferProperty(String property) {

		// Each comma-separated piece becomes one glob without trimming, so "a*, b*" yields the
		// globs "a*" and " b*".
		String[] values = property.split(",");
		Glob[] results = new Glob[values.length];
		int i = 0;
		for (String value : values) {
			results[i] = new Glob(value);
			i++;
		}
		return results;
	}

	public static boolean shouldSkipMetrics(String input) {
		return shouldSkip(input, skipMetrics);
	}

	public static boolean shouldSkipTags(String input) {
		return shouldSkip(input, skipTags);
	}

	public static boolean shouldSkipStatistics(String input) {
		return shouldSkip(input, skipStatistics);
	}

	/**
	 * Returns true at the first glob that matches; an empty array returns false.
	 */
	private static boolean shouldSkip(String input, Glob[] skipGlobs) {
		for (int i = 0; i < skipGlobs.length; i++) {
			if (skipGlobs[i].matches(input)) {
				return true;
			}
		}
		return false;
	}
}
