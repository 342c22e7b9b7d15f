package com.ca.apm.agent.jmxclient.api;

import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * Results go into configMap, which is passed in, rather than being returned.
 */
public interface JmxCustomBeanConfig {
    /*
     * Collects custom configuration elements for the given MBean into the supplied map.
     */
    void getCustomConfig(ObjectName mbean, Map<String, Set<BeanConfigElement>> configMap, MBeanInfo mBeanInfo);
}
