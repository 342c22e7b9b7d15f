package com.wily.util.properties.hot;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class PositiveIntegerConfigurationProperty {

	private final String name;
	private final Integer defaultValue;

	public PositiveIntegerConfigurationProperty(String name, Integer defaultValue, String description, Object feedback,
			Object module, Object localizer) {
		this.name = name;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	/**
	 * Takes the new value; a value that is not a positive integer gives the default.
	 */
	public void valueChanged(String value) {
		Integer parsed;
		try {
			parsed = Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			parsed = defaultValue;
		}
		set(parsed > 0 ? parsed : defaultValue);
	}

	public void set(Object value) {
	}
}
