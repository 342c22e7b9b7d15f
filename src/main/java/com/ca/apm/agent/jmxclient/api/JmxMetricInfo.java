/*
 * Carries per-node settings for metric collection: a fixed metric root, whitelist and blacklist
 * pattern strings and a discovery flag, plus mutable config-sync, polling, module-path,
 * dump-directory, thread-list and auto-config settings. Equality and hashing use only the root,
 * both pattern strings, the auto-config flag and the two intervals. Instances that differ only in
 * the discovery flag, module paths, dump directory or thread list are therefore equal.
 */
package com.ca.apm.agent.jmxclient.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class JmxMetricInfo {

	private final String metricRoot;

	private final String whiteListPatterns;

	private final String blackListPatterns;
	
	/**
	 * Kept as a string and never parsed here; the three-argument constructor sets it to "false".
	 */
	private final String forceDiscovery;

	private long configSyncInterval = 0L;

	private boolean autoConfigEnabled = true;

	/**
	 * The setter stores the caller's array and the getter returns that same array, so changes
	 * through either reference affect this object.
	 */
	private String[] configModulePaths;

	private String configDumpDirPath;

	private long pollingInterval = 0L;

	/**
	 * Starts as an empty list; setConfigThreads replaces the reference and can leave it null.
	 */
	private List<String> configThreadsList = new ArrayList<String>();

	/*
	 * The pattern strings are not validated here.
	 */
	public JmxMetricInfo(String metricRoot, String whiteListPatterns, String blackListPatterns) {
		this(metricRoot, whiteListPatterns, blackListPatterns, Boolean.FALSE.toString());
	}
	
	public JmxMetricInfo(String metricRoot, String whiteListPatterns, String blackListPatterns, String forceDiscovery) {
		this.metricRoot = metricRoot;
		this.whiteListPatterns = whiteListPatterns;
		this.blackListPatterns = blackListPatterns;
		this.forceDiscovery = forceDiscovery;
	}

	public String getMetricRoot() {
		return metricRoot;
	}

	public String getWhiteListPatterns() {
		return whiteListPatterns;
	}

	public String getForceDiscoveryEnabled() {
		return forceDiscovery;
	}
	
	
	public String getBlackListPatterns() {
		return blackListPatterns;
	}

	public long getConfigSyncInterval() {
		return configSyncInterval;
	}

	public void setConfigSyncInterval(long configSyncInterval) {
		this.configSyncInterval = configSyncInterval;
	}

	public String[] getConfigModulePaths() {
		return configModulePaths;
	}

	public void setConfigModulePaths(String[] configModulePaths) {
		this.configModulePaths = configModulePaths;
	}

	public String getConfigDumpDirPath() {
		return configDumpDirPath;
	}

	public void setConfigDumpDirPath(String configDumpDirPath) {
		this.configDumpDirPath = configDumpDirPath;
	}

	public long getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(long pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	public void setConfigThreads(List<String> configThreadsList) {
		this.configThreadsList = configThreadsList;
	}

	public List<String> getConfigThreads() {
		return configThreadsList;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		JmxMetricInfo that = (JmxMetricInfo) o;

		// Objects.equals on the long and boolean getters compares boxed values, which gives the
		// same result as plain value comparison here. hashCode uses the same six fields, so the
		// two stay consistent.
		return (Objects.equals(this.getMetricRoot(), that.getMetricRoot())
				&& (Objects.equals(this.getWhiteListPatterns(), that.getWhiteListPatterns()))
				&& (Objects.equals(this.getBlackListPatterns(), that.getBlackListPatterns()))
				&& (Objects.equals(this.isAutoConfigEnabled(), that.isAutoConfigEnabled())) 
				&& (Objects.equals(this.getConfigSyncInterval(), that.getConfigSyncInterval()))
				&& (Objects.equals(this.getPollingInterval(), that.getPollingInterval())));


	}

	@Override
	public int hashCode() {
		return Objects.hash(metricRoot, whiteListPatterns, blackListPatterns, autoConfigEnabled, 
				configSyncInterval, pollingInterval);
	}


	@Override
	public String toString() {
		// Arrays.toString prints the module paths, showing "null" when none were set; intervals
		// and flags are omitted.
		return "{" +
				"metricRoot: " + metricRoot +
				", whiteListPatterns: " + whiteListPatterns +
				", blackListPatterns: " + blackListPatterns +
				", configFilePaths: " + Arrays.toString(configModulePaths) +
				'}';
	}

	public boolean isAutoConfigEnabled() {
		return autoConfigEnabled;
	}

	public void setAutoConfigEnabled(boolean autoConfigEnabled) {
		this.autoConfigEnabled = autoConfigEnabled;
	}
}
