package com.wily.introscope.agent;

import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;

import java.util.Properties;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class IAgent {

	private final DataAccumulatorFactory accumulatorFactory = new DataAccumulatorFactory();
	private final ConfigurationManager configurationManager = new ConfigurationManager();
	private final IsengardServerConnectionManager serverConnection = new IsengardServerConnectionManager();

	public DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
		return accumulatorFactory;
	}

	public ConfigurationManager IAgent_getConfigurationManager() {
		return configurationManager;
	}

	/**
	 * The agent's properties are the JVM's system properties.
	 */
	public Properties IAgent_getIndexedProperties() {
		return System.getProperties();
	}

	public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
		return serverConnection;
	}

	public Object IAgent_getModuleFeedback() {
		return null;
	}

	public Object IAgent_getStringLocalizer() {
		return null;
	}
}
