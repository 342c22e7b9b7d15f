package com.ca.apm.agent.jmxclient.api;

import java.rmi.RemoteException;

import javax.management.ObjectName;

/**
 * An exception indicating that an {@link javax.management.MBeanServerConnection} could not fetch
 * one or more attributes for a given {@link ObjectName}.
 */
public class AttributeFetchException extends RemoteException {
	
	private static final long serialVersionUID = 1L;
	private final ObjectName name;
	private final String[] attributes;
	
	AttributeFetchException(ObjectName name, String[] attributes, Throwable cause) {
		super("AttributeFetchException while fetching attributes for bean: " + name, cause);
		this.name = name;
		this.attributes = attributes;
	}
	
	public ObjectName getName() {
		return name;
	}
	
	public String[] getAttributes() {
		return attributes;
	}
}
