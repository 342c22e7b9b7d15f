/*
 * Describes a vertex by name, defaulting to "JMX System", with a correlation id, a refresh
 * interval and a config path. Identity rests on the name alone, since equals, hashCode and
 * toString use only atcVertexName.
 */
package com.ca.apm.agent.jmxclient.api;

import java.util.Objects;

public class JmxAtcVertexInfo {

	private final String atcVertexName;
	private long refreshInterval;
	private String configFilePath;
	private String jmxCorId;

	public JmxAtcVertexInfo() {
		this("JMX System");
	}

	public JmxAtcVertexInfo(String atcVertexName) {
		refreshInterval = 0;
		this.atcVertexName = atcVertexName;

	}

	public String getAtcVertexName() {
		return atcVertexName;
	}

	private long getRefreshInterval() {
		return refreshInterval;
	}

	private void setRefreshInterval(long refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	private String getConfigFilePath() {
		return configFilePath;
	}

	private void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	public void setJmxCorId(String jmxCorId) {
		this.jmxCorId = jmxCorId;
	}

	public String getJmxCorId() {
		return jmxCorId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		JmxAtcVertexInfo other = (JmxAtcVertexInfo) o;
		// Two instances with the same name but different correlation ids or refresh intervals
		// compare equal, so they match the same hash key.
		return Objects.equals(atcVertexName, other.atcVertexName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(atcVertexName);
	}

	@Override
	public String toString() {
		return "{atcVertexName: " + atcVertexName + "}";
	}

}
