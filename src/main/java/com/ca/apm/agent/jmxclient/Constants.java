package com.ca.apm.agent.jmxclient;

public class Constants {

	/**
	 * Source part of the ATC vertex id of a JMX node.
	 */
	public static final String JMX_VERTEX_SOURCE_EXT = "JMX";
}
