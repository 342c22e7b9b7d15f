/*
 * Pairs an MBean ObjectName with an Operation to invoke on it and the listener that receives the
 * resulting metric value.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import javax.management.ObjectName;

public class OperationSubscriber implements JmxAttributeOperationSubscriber {
	private final ObjectName name;
	private final Operation operation;
	private final MetricValueListener<?> listener;

	public OperationSubscriber(ObjectName objectName, String opName, String[] opSig, Object[] opParams, MetricValueListener<?> listener) {
		this.name = objectName;
		this.listener = listener;
		// The constructor takes the signature before the parameters, but Operation expects the
		// parameters before the signature, so the arguments are reordered here.
		this.operation = new Operation(opName, opParams, opSig);
	}

	@Override
	public ObjectName getObjectName() {
		return this.name;
	}

	public Operation getOperation() {
		return this.operation;
	}

	public MetricValueListener<?> getOperationListener() {
		return this.listener;
	}
}
