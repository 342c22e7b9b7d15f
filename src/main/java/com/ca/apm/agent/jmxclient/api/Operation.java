/*
 * Mutable holder for the name, argument values and signature of a JMX operation. The arrays are
 * stored and returned as the same references that were passed in, with no copies.
 */
package com.ca.apm.agent.jmxclient.api;

public class Operation {

	private String opName;
	private Object[] opParams;
	private String[] opSig;

	public Operation(String opName, Object[] opParams, String[] opSig) {
		this.opName = opName;
		this.opParams = opParams;
		this.opSig = opSig;
	}

	public String getOperationName() {
		return opName;
	}

	public void setOperationName(String operationName) {
		this.opName = operationName;
	}

	public Object[] getOperationParams() {
		return opParams;
	}

	public void setOperationParams(Object[] opParams) {
		this.opParams = opParams;
	}

	public String[] getOperationSig() {
		return opSig;
	}

	public void setOperationSig(String[] opSig) {
		this.opSig = opSig;
	}
}
