/*
 * Reads an MBean's endpoint list and builds a boolean "isPaused" metric config for each endpoint.
 * For a bean that exposes a listEndpoints operation, it invokes that operation through the server
 * connection and makes one element per returned endpoint. Each element calls isPaused with its
 * endpoint as the parameter, and its metric name comes from the configured prefix format with the
 * endpoint filled in. The resulting set is stored in the caller's map under "isPaused".
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.BeanConfigElement;
import com.ca.apm.agent.jmxclient.api.JmxCustomBeanConfig;
import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.wily.introscope.agent.trace.intelligent.Logger;
import com.wily.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class WebsphereBeanConfig implements JmxCustomBeanConfig {

    private static final String OP_LISTENDPOINTS = "listEndpoints";
    private static final String OP_IS_PAUSED = "isPaused";
    private static final String OPERATION_PARAMETER_KEY = "{operationParameter}";
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    /**
     * Connection used to invoke listEndpoints on the bean being configured.
     */
    private final MBeanServerConnection server;

    public WebsphereBeanConfig(MBeanServerConnection server) {
        this.server = server;
    }

    @Override
    public void getCustomConfig(ObjectName name, Map<String, Set<BeanConfigElement>> configMap, MBeanInfo beanInfo) {

        try {

            MBeanOperationInfo[] opInfos = beanInfo.getOperations();
            // Declared outside the loop, so once filled the list stays filled for the remaining
            // operations. Each later iteration then rebuilds the set and replaces the map entry.
            List<String> endPoints = new ArrayList<>();
            for (MBeanOperationInfo opInfo : opInfos) {
                if (opInfo.getName().equalsIgnoreCase(OP_LISTENDPOINTS)) {
                    Object listNames = server.invoke(name, opInfo.getName(), new Object[0], new String[0]);
                    // A non-List result leaves the list as it was, which is empty if no earlier
                    // call filled it. A list holding non-String items fails in the inner loop and
                    // is handled by the catch below.
                    if (listNames instanceof List) {
                        endPoints = (List) listNames;
                    }
                }

                if (opInfo != null && endPoints.size() > 0) {
                    // one isPaused element per endpoint, called with the endpoint as its parameter
                    Set<BeanConfigElement> dataElementSet = new HashSet<>();
                    for(String endPoint : endPoints){
                        BeanConfigElement element = new BeanConfigElement(name.getCanonicalName(), OP_IS_PAUSED, Collections.<String>emptyList());

                        String metricName = Configuration.getDefaultWebsphereMetricPrefixFormat();
                        element.setMetricType(MetricType.BOOLEAN.name());
                        element.setSingleValueTransfomer(true);
                        element.setOperationParameters(Arrays.asList(new String[]{endPoint}));

                        dataElementSet.add(element);
                        // If the format lacks the placeholder, every endpoint gets the same metric
                        // name.
                        int index = metricName.indexOf(OPERATION_PARAMETER_KEY);
                        if (index != -1) {
                            metricName = StringUtils.replace(metricName, OPERATION_PARAMETER_KEY, endPoint);
                        }
                        element.setMetricName(metricName);
                    }
                    configMap.put(OP_IS_PAUSED,dataElementSet);
                }
            }
        } catch (Exception e) {
            // Entries already put in configMap before a failure stay there.
            LOGGER.logError("Error retrieveing data for Object - " + name.getCanonicalName());
            e.printStackTrace();
        }

    }
}
