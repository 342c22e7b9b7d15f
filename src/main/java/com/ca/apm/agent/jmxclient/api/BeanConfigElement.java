/*
 * Holds one configuration entry that ties an MBean object name to either an attribute or an
 * operation with string parameters, plus metric settings such as name, type, value factor, value
 * addition, transformer and statistic type. Every constructor chains to the no-argument one, so
 * each instance starts with a factor of 1.0, an addition of 0.0 and the single-value flag set.
 * Equality and hashing compare text fields ignoring case, so a set of these elements merges
 * entries that differ only in letter case.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;

import java.util.List;

public class BeanConfigElement {

	private String objectName;
	private String attribute;
	private String metricName;
	/**
	 * Kept as free text; getMetricTypeEnum converts it to a MetricType on each call.
	 */
	private String metricType;
	private double valueFactor;
	private double valueAddition;
	/**
	 * Left out of equals and hashCode, so two elements that differ only here count as equal and a
	 * HashSet keeps just one of them.
	 */
	private String valueTransformer;
	private String operationName;
	private List<String> operationParameters;
	/**
	 * Left out of equals, hashCode and toString.
	 */
	private MetricValueTransformer valueSpecialTransformer;
	private boolean singleValueTransfomer;
	private String statisticType;

	/**
	 * These defaults reach every other constructor through this().
	 */
	public BeanConfigElement() {
		this.valueFactor = 1.0;
		this.valueAddition = 0.0;
		this.singleValueTransfomer = true;
	}

	public BeanConfigElement(String objectName, String attribute) {
		this();
		this.objectName = objectName;
		this.attribute = attribute;
	}
	
	/**
	 * The parameter list is stored as given, not copied, so later changes to it show through this
	 * element.
	 */
	public BeanConfigElement(String objectName, String operationName, List<String> operationParameters) {
		this();
		this.objectName = objectName;
		this.operationName = operationName;
		this.operationParameters = operationParameters;
	}
	
	public BeanConfigElement(String objectName) {
		this();
		this.objectName = objectName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getMetricName() {
		return metricName;
	}

	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	public String getMetricType() {
		return metricType;
	}
	
	/**
	 * Upper-cases the stored text before MetricType.valueOf, so lower- or mixed-case text resolves
	 * to the same constant; a null type yields null, while text that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	public MetricType getMetricTypeEnum() {
		return metricType == null ? null : MetricType.valueOf(getMetricType().toUpperCase());
	}

	public void setMetricType(String metricType) {
		this.metricType = metricType;
	}

	public double getValueFactor() {
		return valueFactor;
	}

	public void setValueFactor(double valueFactor) {
		this.valueFactor = valueFactor;
	}

	public double getValueAddition() {
		return valueAddition;
	}

	public void setValueAddition(double valueAddition) {
		this.valueAddition = valueAddition;
	}

	public String getValueTransformer() {
		return valueTransformer;
	}

	public void setValueTransformer(String transformer) {
		this.valueTransformer = transformer;
	}

	@Override
	public String toString() {
		// A null operationParameters prints as an empty string, while other null fields print as
		// "null".
		return new StringBuilder().append("objectName: ").append(objectName).append(", attribute:")
				.append(attribute).append(", metricName: ").append(metricName).append(", metricType: ")
				.append(metricType).append(", operationName: ").append(operationName)
				.append(", operationParameters: ").append(operationParameters == null ? "" : operationParameters.toString())
				.append(", valueFactor: ").append(valueFactor).append(", valueAddition: ").append(valueAddition)
				.append(", valueTransformer: ").append(valueTransformer)
				.append(", singleValueTransfomer: =").append(singleValueTransfomer)
				.append(", statisticType: =").append(statisticType).toString();
	}

	@Override
	public int hashCode() {
		// Each string is lower-cased before hashing to agree with the equalsIgnoreCase checks in
		// equals; metricType is not hashed, but equal elements still hash alike because equals
		// only adds checks on top.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((objectName == null) ? 0 : objectName.toLowerCase().hashCode());
		result = prime * result + ((attribute == null) ? 0 : attribute.toLowerCase().hashCode());
		result = prime * result + ((metricName == null) ? 0 : metricName.toLowerCase().hashCode());
		result = prime * result + ((operationName == null) ? 0 : operationName.toLowerCase().hashCode());
		// The parameter list is hashed through its lower-cased toString text, matching the string
		// comparison in equals.
		result = prime * result + ((operationParameters == null) ? 0 : operationParameters.toString().toLowerCase().hashCode());
		result = prime * result + String.valueOf(singleValueTransfomer).hashCode();
		result = prime * result + ((statisticType == null) ? 0 : statisticType.toLowerCase().hashCode());
		// The doubles are added to the running int and then truncated, e.g. result 100 with
		// valueFactor 2.5 gives (int)(3100 + 2.5) = 3102.
		result = (int) (prime * result + valueFactor);
		result = (int) (prime * result + valueAddition);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BeanConfigElement other = (BeanConfigElement) obj;
		if (objectName == null) {
			if (other.objectName != null)
				return false;
		} else if (!objectName.equalsIgnoreCase(other.objectName))
			return false;
		if (attribute == null) {
			if (other.attribute != null)
				return false;
		} else if (!attribute.equalsIgnoreCase(other.attribute))
			return false;
		if (metricName == null) {
			if (other.metricName != null)
				return false;
		} else if (!metricName.equalsIgnoreCase(other.metricName))
			return false;
		if (metricType == null) {
			if (other.metricType != null)
				return false;
		} else if (!metricType.equalsIgnoreCase(other.metricType))
			return false;
		if (operationName == null) {
			if (other.operationName != null)
				return false;
		} else if (!operationName.equalsIgnoreCase(other.operationName))
			return false;
		// Lists are compared by their toString text ignoring case, so element order matters and a
		// list ["A"] equals ["a"].
		if (operationParameters == null) {
			if (other.operationParameters != null)
				return false;
		} else if (other.operationParameters == null
				|| !operationParameters.toString().equalsIgnoreCase(other.operationParameters.toString()))
			return false;
		if (singleValueTransfomer != other.singleValueTransfomer)
			return false;
		if (statisticType == null) {
			if (other.statisticType != null)
				return false;
		} else if (!statisticType.equalsIgnoreCase(other.statisticType))
			return false;
		// Numeric settings must match exactly, with no tolerance.
		if (valueFactor != other.valueFactor)
			return false;
		if (valueAddition != other.valueAddition)
			return false;
		return true;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public List<String> getOperationParameters() {
		return operationParameters;
	}
	
	public void setOperationParameters(List<String> operationParameters) {
		this.operationParameters = operationParameters;
	}

	public MetricValueTransformer getValueSpecialTransformer() {
		return valueSpecialTransformer;
	}

	public void setValueSpecialTransformer(MetricValueTransformer valueSpecialTransformer) {
		this.valueSpecialTransformer = valueSpecialTransformer;
	}

	public boolean isSingleValueTransfomer() {
		return singleValueTransfomer;
	}

	public void setSingleValueTransfomer(boolean singleValueTransfomer) {
		this.singleValueTransfomer = singleValueTransfomer;
	}

	public String getStatisticType() {
		return statisticType;
	}

	public void setStatisticType(String statisticType) {
		this.statisticType = statisticType;
	}

}
