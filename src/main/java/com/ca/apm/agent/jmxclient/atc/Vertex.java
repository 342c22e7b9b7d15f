/*
 * Holds an ATC vertex's id and attribute map, with setters and a toString that prints both in
 * braces.
 */
package com.ca.apm.agent.jmxclient.atc;

import java.util.Map;

public class Vertex {

	private String id;
	private Map<String, Object> attributes;

	public void setId(String id) {
		this.id = id;
	}

	public void setAttributes(Map<String, Object> attributes) {
		this.attributes = attributes;
	}

	@Override
	public String toString() {
		return "{id: " + id + ", attributes: " + attributes + "}";
	}
}
