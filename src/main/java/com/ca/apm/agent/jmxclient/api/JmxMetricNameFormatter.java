/*
 * Contract for building a metric name from name and ObjectName patterns, the matched ObjectName,
 * and its MBean, attribute and operation metadata.
 */
package com.ca.apm.agent.jmxclient.api;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

public interface JmxMetricNameFormatter {

    public String format(String metricNamePattern, String objectNamePattern, ObjectName objName,
                         MBeanInfo mbeanInfo, MBeanAttributeInfo attrInfo, MBeanOperationInfo opInfo);
}
