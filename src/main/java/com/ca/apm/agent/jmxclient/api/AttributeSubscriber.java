/*
 * Pairs one MBean ObjectName and one attribute name with a MetricValueListener, holding all three
 * in final fields that are set once and exposed through getters.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

public class AttributeSubscriber implements JmxAttributeOperationSubscriber {

	private final ObjectName name;
	private final String attribute;
	private final MetricValueListener<?> listener;

	/**
	 * MBeanInfo and MBeanAttributeInfo are not used.
	 */
	AttributeSubscriber(ObjectName name, MBeanInfo beanInfo,
			MBeanAttributeInfo atInfo, String attribute,
			MetricValueListener<?> listener) {
		this(name, attribute, listener);
	}

	/**
	 * Both constructors end here, so the three fields cannot change after construction and any of
	 * them may be null if passed so.
	 */
	AttributeSubscriber(ObjectName name, String attribute, MetricValueListener<?> listener) {
		this.name = name;
		this.attribute = attribute;
		this.listener = listener;
	}

	@Override
	public ObjectName getObjectName() {
		return name;
	}

	public String getAttribute() {
		return attribute;
	}

	/**
	 * The wildcard type hides the listener's value type from callers.
	 */
	public MetricValueListener<?> getAttributeListener() {
		return listener;
	}

}
