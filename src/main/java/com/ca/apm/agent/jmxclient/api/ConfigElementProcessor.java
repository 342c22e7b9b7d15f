/*
 * Turns one configuration element into attribute subscribers: for every given MBean it reads the
 * MBeanInfo, picks attributes whose name matches the element's attribute and whose type is
 * supported, builds a metric name under the JMX root node and pairs a new metric listener with
 * that attribute. SUPPORTED_TYPES is static and filled by the constructor, so the lookups depend
 * on an instance having been created.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.metrics.ListenerFactoriesRepo;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;
import com.wily.introscope.spec.server.MetricNameUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class ConfigElementProcessor {
    
    public ConfigElementProcessor() {
        SUPPORTED_TYPES.add(String.class.getName());
        SUPPORTED_TYPES.add(long.class.getName());
        SUPPORTED_TYPES.add(int.class.getName());
    }
    
    public List<JmxAttributeOperationSubscriber> getAttributeSubscribers(MBeanServerConnection mbeanServer, Set<ObjectName> objectNames, 
        String jmxRootNodeName, BeanConfigElement element) throws Exception {
        List<JmxAttributeOperationSubscriber> subscribers = new ArrayList<>();
        for (ObjectName name : objectNames) {
            MBeanInfo beanInfo = mbeanServer.getMBeanInfo(name);
            for (MBeanAttributeInfo atInfo : beanInfo.getAttributes()) {
                // The name match is case-sensitive, and types are compared by class name, so only
                // String, primitive long and primitive int attributes pass; a boxed java.lang.Long
                // does not.
                if (atInfo.getName().equals(element.getAttribute()) && SUPPORTED_TYPES.contains(atInfo.getType())) {
                    String metricName = getMetricName(jmxRootNodeName, name, beanInfo, atInfo.getName());
                    // String attributes get a string listener; the numeric ones get a
                    // fluctuating-counter listener.
                    MetricValueListener<?> listener = String.class.getName().equals(atInfo.getType())
                            ? ListenerFactoriesRepo.STRING_FACTORY.createMetricListener(metricName)
                            : ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY.createMetricListener(metricName);
                    subscribers.add(new AttributeSubscriber(name, beanInfo, atInfo, atInfo.getName(), listener));
                }
            }
        }
        return subscribers;
    }

    private static final Set<String> SUPPORTED_TYPES = new HashSet<>();

    /**
     * Builds root|domain|keys:attribute from the canonical key property list after
     * MetricNameUtils.substituteMetricSeparatorChars; a null root becomes the text "null".
     */
    private static String getMetricName(String jmxRootNodeName, ObjectName name,
                                        MBeanInfo beanInfo, String attribute) {
        return new StringBuilder(String.valueOf(jmxRootNodeName)).append("|").append(name.getDomain()).append("|")
                .append(MetricNameUtils.substituteMetricSeparatorChars(name.getCanonicalKeyPropertyListString())).append(":")
                .append(attribute).toString();
    }
}
