package com.wily.introscope.agent;

import com.wily.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class ConfigurationManager {

	private final List<PositiveIntegerConfigurationProperty> hotProperties = new CopyOnWriteArrayList<>();

	public String getProperty(String name) {
		return System.getProperty(name);
	}

	public void add(PositiveIntegerConfigurationProperty property, boolean hot) {
		if (hot) {
			hotProperties.add(property);
		}
	}

	/**
	 * The host changes a property while the agent runs: its hot properties get the new value.
	 */
	public void setProperty(String name, String value) {
		System.setProperty(name, value);
		for (PositiveIntegerConfigurationProperty property : hotProperties) {
			if (property.getName().equals(name)) {
				property.valueChanged(value);
			}
		}
	}
}
