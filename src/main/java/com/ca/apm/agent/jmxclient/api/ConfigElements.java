/*
 * Holds a configuration version string together with a list of bean configuration elements, each
 * read and set through plain accessors.
 */
package com.ca.apm.agent.jmxclient.api;

import java.util.List;

public class ConfigElements {

	private String version;
	private List<BeanConfigElement> configElements;

	public List<BeanConfigElement> getConfigElements() {
		return configElements;
	}

	public void setConfigElements(List<BeanConfigElement> configElements) {
		this.configElements = configElements;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
