/*
 * Reads the remote JMX client's settings from the agent's indexed properties and supplies the
 * agent, its data accumulator factory and a shared logger. The static initializer fetches the
 * agent once; every getter that reads a property depends on that agent. Numeric settings go
 * through getLong, which trims the text and falls back to the default, with a warning, when the
 * text is not a long.
 */
package com.ca.apm.agent.jmxclient;

import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.intelligent.Logger;

/**
 * Settings of the remote JMX client, each an agent property introscope.agent.remotejmx.&lt;name&gt; with a default.
 */
public class Configuration {

	/**
	 * Prepended to every setting name, so "polling.interval" is read from
	 * "introscope.agent.remotejmx.polling.interval".
	 */
	private static final String PREFIX = "introscope.agent.remotejmx.";

	/**
	 * BeanConfiguration uses this template when a config element gives no metric name of its own.
	 */
	private static final String DEFAULT_METRIC_FORMAT = "{rootNode}|{domain}|{properties}:{attribute}";
	private static final String DEFAULT_SPRING_ACTUATOR_METRIC_PREFIX_FORMAT = "{rootNode}|Spring Boot Actuator";
	private static final String DEFAULT_WEBSPHERE_METRIC_PREFIX_FORMAT = "{rootNode}|WebSphere|Endpoints|{operationParameter}:Paused";

	private static final Logger.ILoggingHandler LOGGER = Logger.getLogger("RemoteJMX");

	/**
	 * Set once by the static initializer; if AgentShim cannot supply an agent, the error goes to
	 * AgentShim.handleError and the field stays null.
	 */
	private static volatile IAgent agent = null;

	static {
		try {
			agent = AgentShim.getAgent();
		} catch (AgentNotAvailableException ae) {
			AgentShim.handleError("Error while getting Agent instance for remote JMX", ae);
		}
	}

	public static IAgent getAgent() {
		return agent;
	}

	public static DataAccumulatorFactory getAccumulatorFactory() {
		return agent.IAgent_getDataAccumulatorFactory();
	}

	public static Logger.ILoggingHandler getLogger() {
		return LOGGER;
	}

	public static ControlledErrorLogger createErrorLoggerInstance() {
		return new ControlledErrorLogger(LOGGER);
	}

	public static String getAgentName() {
		// Read without PREFIX, unlike the other settings.
		return agent.IAgent_getIndexedProperties().getProperty("introscope.agent.agentName", "RemoteJmxAgent");
	}

	/**
	 * A node's own polling interval wins when above 0.
	 */
	public static long getPollingIntervalMillis(JmxNodeInfo node) {
		long nodeInterval = node.getMetricInfo().getPollingInterval();
		// Example: a node interval of 5000 gives 5000; 0 or a negative value falls back to the
		// property, or 15000 when it is unset.
		return nodeInterval > 0 ? nodeInterval : getLong("polling.interval", 15000L);
	}

	public static long getDiscoveryIntervalMillis() {
		return getLong("discovery.interval", 60000L);
	}

	public static int getInitialPoolSize() {
		return (int) getLong("pool.initial.size", 2L);
	}

	public static int getMaxPoolSize() {
		return (int) getLong("pool.max.size", 10L);
	}

	public static int getMaxJmxConnections() {
		return (int) getLong("max.connections", 50L);
	}

	public static boolean shouldBuildAtcMap() {
		// Boolean.parseBoolean makes any text other than "true" (in any case) false.
		return Boolean.parseBoolean(getProperty("atc.enabled", "false"));
	}

	public static long getGraphSyncServiceInterval() {
		return getLong("atc.graph.sync.interval", 60000L);
	}

	public static long getGraphTimeToLive() {
		return getLong("atc.graph.ttl", 7200000L);
	}

	public static long geGraphResendInterval() {
		return getLong("atc.graph.resend.interval", 3600000L);
	}

	public static String getDefaultMetricFormat() {
		return DEFAULT_METRIC_FORMAT;
	}

	public static String getDefaultSpringActuatorMetricPrefixFormat() {
		return DEFAULT_SPRING_ACTUATOR_METRIC_PREFIX_FORMAT;
	}

	public static String getDefaultWebsphereMetricPrefixFormat() {
		return DEFAULT_WEBSPHERE_METRIC_PREFIX_FORMAT;
	}

	private static String getProperty(String name, String defaultValue) {
		return agent.IAgent_getIndexedProperties().getProperty(PREFIX + name, defaultValue);
	}

	private static long getLong(String name, long defaultValue) {
		try {
			// The trim lets " 30000 " parse; "abc" logs a warning and gives the default.
			return Long.parseLong(getProperty(name, String.valueOf(defaultValue)).trim());
		} catch (NumberFormatException e) {
			LOGGER.logWarningMessage("Invalid value of " + PREFIX + name + ", using " + defaultValue);
			return defaultValue;
		}
	}
}
