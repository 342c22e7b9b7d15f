/*
 * Builds the polling configuration for a Spring Boot actuator metrics MBean from the operations
 * that MBean exposes. getCustomConfig scans the operations once. It registers a "getData"
 * operation as an interval counter, reads the metric names returned by "listNames", and records
 * the "metric" operation. When both are found and "metric" takes two arguments, it invokes
 * "metric" once for each name that is not filtered out. It parses each result with Gson, or walks
 * it as a raw Map when Gson rejects it, and emits one COUNTER element per statistic: a top-level
 * element plus one per tag value. All of these elements are stored in configMap under the metric
 * operation's name.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.BeanConfigElement;
import com.ca.apm.agent.jmxclient.api.BeanConfiguration;
import com.ca.apm.agent.jmxclient.api.JmxCustomBeanConfig;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class MetricsBeanConfig implements JmxCustomBeanConfig{
	
	private static final String TAG_KEY = "tag";
	private static final String VALUES_KEY = "values";
	private static final String AVAILABLE_TAGS_KEY = "availableTags";
	private static final String OP_METRIC = "metric";
	private static final String OP_LISTNAMES = "listNames";
	private static final String OP_LISTNAMES_KEY = "names";
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final MBeanServerConnection server;
    private final JmxNodeInfo nodeInfo;
    /**
     * Nothing in this class sets it to false, so tag-level elements are built whenever tags are
     * present.
     */
    private boolean needTagMetrics = true;
    private static final boolean initialized = false;
    private BeanConfiguration config;
    
	public MetricsBeanConfig(MBeanServerConnection server, JmxNodeInfo nodeInfo, BeanConfiguration beanConfiguration) {
        this.server = server;
        this.nodeInfo = nodeInfo;
        this.config = beanConfiguration;
        // Runs on every construction, before any of the ActuatorProperties skip checks used below.
        ActuatorProperties.initProperties();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void getCustomConfig(ObjectName name, Map<String, Set<BeanConfigElement>> configMap, MBeanInfo beanInfo) {
        try {
        	MBeanOperationInfo[] opInfos = beanInfo.getOperations();
        	MBeanOperationInfo opMetric = null;
        	List<String> metricNames = new ArrayList<String>();
        	// Operation order does not matter: "listNames" and "metric" are only recorded here,
        	// and "metric" is invoked after the loop ends.
        	for (MBeanOperationInfo opInfo : opInfos) {
        		// retrieve all metric names
        		if (opInfo.getName().equalsIgnoreCase(OP_LISTNAMES)) {
        			// Called with no arguments. Unless it returns a Map whose "names" entry is a
        			// List, metricNames stays empty and the method returns before doing any
        			// per-metric work.
        			Object listNames = server.invoke(name, opInfo.getName(), new Object[] {}, new String[] {});
        			if (listNames instanceof Map<?, ?>) {
        				Object metricKeys = ((Map<?, ?>) listNames).get(OP_LISTNAMES_KEY);
        				if (metricKeys instanceof List) {
        					metricNames = (List<String>)metricKeys;
        				}
        			}
        		}
        		// check if metric operator is available
        		if (opInfo.getName().equalsIgnoreCase(OP_METRIC)) {
        			opMetric = opInfo;
        		}

        		// register the getData operation as a single interval counter
                Set<BeanConfigElement> dataElementSet = new HashSet<BeanConfigElement>();
                if (opInfo.getName().equalsIgnoreCase("getData")) {
                    BeanConfigElement element =
                            new BeanConfigElement(name.getCanonicalName(), opInfo.getName(), Collections.EMPTY_LIST);
                    element.setMetricName(Configuration.getDefaultSpringActuatorMetricPrefixFormat());
                    element.setMetricType(MetricType.INTERVAL_COUNTER.name());
                    element.setSingleValueTransfomer(false);
                    dataElementSet.add(element);
                    configMap.put(opInfo.getName(), dataElementSet);
                }
        	}
        	
        	// only proceed if metric name list and metric operator are both available
        	if (opMetric == null || metricNames.size() == 0) {
        		// Any getData entry already placed in configMap is kept. Only the per-metric
        		// configuration is skipped.
        		return;
        	}
        	
        	// retrieve configuration only when metric operator takes two parameters
        	int paramsCount = opMetric.getSignature().length;
        	// Metric operations with any other number of arguments produce no per-metric
        	// configuration.
        	if (paramsCount == 2) {
        		Set<BeanConfigElement> metricsConfigElement = new HashSet<BeanConfigElement>();
        		String[] opSig = new String[paramsCount];
        		// The same argument array is reused for every name, and both slots are overwritten
        		// before each invoke.
        		Object[] opParams = new Object[paramsCount];
        		for (int i = 0; i < paramsCount; ++i) {
        			opSig[i] = opMetric.getSignature()[i].getType();
        		}
        		
        		for (String metricName : metricNames) {
        			try {
        				if (ActuatorProperties.shouldSkipMetrics(metricName)) {
        					continue;
        				}
        			
        				opParams[0] = metricName;
        				opParams[1] = new ArrayList();						// empty list
        				// invoke the metric operation to discover its statistics and tags
        				Object result = server.invoke(name, opMetric.getName(), opParams, opSig);	// assuming opMetric name won't be null
        				// A null result throws here, and the inner catch logs it and moves on to
        				// the next name.
        				String str = result.toString();
        				// The length of the text from the first "availableTags" to the end, for
        				// example 40 when that key starts at index 80 of a 120-character string.
        				// If the key is absent, substring(-1) throws and this metric is skipped.
        				// The value becomes the baseline given to top-level transformers.
        				int tagContentLength = str.substring(str.indexOf(AVAILABLE_TAGS_KEY)).length();
        				if (LOGGER.isTraceEnabled()) {
							LOGGER.logTraceMessage("Operation " + opMetric.getName() + "/" + metricName + " return: " + str);
						}
        				try {
        					// Gson parses the result's text form. If it throws
        					// JsonSyntaxException, the original object is walked as a Map instead,
        					// and both paths add to the same element set.
        					MetricValue mResult = new Gson().fromJson(str, MetricValue.class);
        					createConfigFromJson(name, opMetric, metricsConfigElement, metricName, mResult, tagContentLength);
        				} catch(JsonSyntaxException ex) {
        					// fall back to the raw data parser
        					LOGGER.logDebugMessage("Can not parse using gson for : "+ str);
        					createConfigFromRawData(name, opMetric, metricsConfigElement, metricName, result, tagContentLength);
        				}
        			} catch (Exception e) {
        				// Failures are isolated per metric name, so one bad metric does not stop
        				// configuration of the rest.
        				LOGGER.logDebugMessage("Got exception while creating spring boot actuator configuration of metric " + metricName, e);
        			}
        		}
        		LOGGER.logDebugMessage("Spring boot actuator custom configuration: " + metricsConfigElement);
        		// Stored even when every metric was skipped, in which case the set is empty.
        		configMap.put(opMetric.getName(), metricsConfigElement);
        	}
        	
        } catch (Exception exception) {
    		LOGGER.logDebugMessage("Got exception while creating spring boot actuator configuration for jmx server: " + nodeInfo.getHost(), exception);
        }
    }
	
	/**
	 * Collects the statistic names that are not filtered out, builds the top-level elements, and
	 * then builds one group of tag elements for each tag value. For example, two kept statistics
	 * and a tag with three values give 2 + 6 elements.
	 */
	protected void createConfigFromJson(ObjectName name, MBeanOperationInfo opMetric, Set<BeanConfigElement> metricsConfigElement, String metricName, MetricValue result, int tagContentLength) {
		List<String> statistics = new ArrayList<String>();
		for (StatisticValue measurement : result.getMeasurements()) {
			String statistic = measurement.getStatistic();
			if (ActuatorProperties.shouldSkipStatistics(statistic)) {
				continue;
			}
			statistics.add(statistic);
		}
		
		// Firstly, setup top collectorKey for polling detail
		createTopConfig(name, opMetric, metricsConfigElement, metricName, statistics, tagContentLength);
		
		// Secondly, setup all sub-collectorKey for polling detail according to tag(s)
		if (needTagMetrics) {
			for (TagValue tag : result.getAvailableTags()) {
				String tagName = tag.getTag();
				
				for (String tagValue : tag.getValues()) {
					// The tag name is checked again for each value, so a skipped tag name drops
					// every value under it.
					if (ActuatorProperties.shouldSkipTags(tagName) || ActuatorProperties.shouldSkipTags(tagValue)) {
						continue;
					}
					createTagConfig(name, opMetric, metricsConfigElement, metricName, tagName, tagValue, statistics);
				}
			}
		}
	}
	
	/**
	 * Produces the same elements as createConfigFromJson by walking nested Maps and Lists. When
	 * the result is not a Map, nothing at all is added.
	 */
	protected void createConfigFromRawData(ObjectName name, MBeanOperationInfo opMetric, Set<BeanConfigElement> metricsConfigElement, String metricName, Object result, int tagContentLength) {
		List<String> statistics = new ArrayList<String>();
		if (result instanceof Map<?, ?>) {
			Object measurements = ((Map<?, ?>) result).get(ActuatorConstants.MEASUREMENTS_KEY);
			if (measurements instanceof List<?> && !((List<?>) measurements).isEmpty()) {
				for (Object measurement : (List<?>) measurements) {
					if (measurement instanceof Map<?, ?>) {
						Object statistic = ((Map<?, ?>) measurement).get(ActuatorConstants.STATISTIC_KEY);
						if (statistic instanceof String && !ActuatorProperties.shouldSkipStatistics((String)statistic)) {
							statistics.add((String)statistic);
						}
					}
				}
			}
			
			// Firstly, setup top collectorKey for polling detail
			createTopConfig(name, opMetric, metricsConfigElement, metricName, statistics, tagContentLength);
		}
		
		// Secondly, setup all sub-collectorKey for polling detail according to tag(s)
		if (needTagMetrics) {
			if (result instanceof Map<?, ?>) {
				Object availableTags = ((Map<?, ?>) result).get(AVAILABLE_TAGS_KEY);
				if (availableTags instanceof List<?> && !((List<?>) availableTags).isEmpty()) {
					for (Object tagItem : (List<?>) availableTags) {
						if (tagItem instanceof Map<?, ?>) {
							Object tagValues = ((Map<?, ?>) tagItem).get(VALUES_KEY);
							// Cast to String, so a non-String tag name throws up to the per-metric
							// catch in getCustomConfig.
							String tagName = (String) ((Map<?, ?>) tagItem).get(TAG_KEY);
							if (tagValues instanceof List<?> && !((List<?>) tagValues).isEmpty() && !ActuatorProperties.shouldSkipTags(tagName)) {
								for (Object tagValue : (List<?>) tagValues) {
									// Each value is compared by its text, and a null value throws
									// here.
									if (ActuatorProperties.shouldSkipTags(tagValue.toString())) {
										continue;
									}
									createTagConfig(name, opMetric, metricsConfigElement, metricName, tagName, tagValue, statistics);
								}
							}
						}
					}
				}
			}
		}
    }
	
	/**
	 * Adds one element per statistic, all sharing a single parameter list of [metricName,
	 * "tagName:tagValue"]. Example: metric jvm.memory.used, tag area, value heap and statistic
	 * VALUE give the name prefix|jvm.memory.used|area.heap:VALUE. An empty statistics list adds
	 * nothing.
	 */
	protected void createTagConfig(ObjectName name, MBeanOperationInfo opMetric, Set<BeanConfigElement> metricsConfigElement, String metricName, String tagName, Object tagValue, List<String> statistics) {

		List<String> operationParameters = new ArrayList<String>();
		operationParameters.add(metricName);
		operationParameters.add(tagName + ":" + tagValue);

		for (String statistic : statistics) {
            BeanConfigElement element =
                    new BeanConfigElement(name.getCanonicalName(), opMetric.getName(), operationParameters);
            // Metrics will be logged under path "Prefix|Metric|TagName.TagValue:Statistic"
            element.setMetricName(Configuration.getDefaultSpringActuatorMetricPrefixFormat() + "|"+ metricName + "|" +
            		tagName+"."+tagValue+":"+statistic);
            // set metric type
            element.setMetricType(MetricType.COUNTER.name());
            // set the statistic
            element.setStatisticType(statistic);
            // A length of -1 turns off tag-growth detection for tag-level elements.
            element.setValueSpecialTransformer(new MetricsBeanValueTransformer(statistic, -1, config));
            metricsConfigElement.add(element);
		}
    }
	
	/**
	 * Adds one element per statistic with parameters [metricName, "N/A"], named
	 * prefix|metric:statistic.
	 */
	protected void createTopConfig(ObjectName name, MBeanOperationInfo opMetric, Set<BeanConfigElement> metricsConfigElement, String metricName, List<String> statistics, int tagContentLength) {

		List<String> operationParameters = new ArrayList<String>();
		operationParameters.add(metricName);
		operationParameters.add("N/A");

		for (String statistic : statistics) {
            BeanConfigElement element =
                    new BeanConfigElement(name.getCanonicalName(), opMetric.getName(), operationParameters);
            // Metrics will be logged under path "Prefix|Metric:Statistic"
            element.setMetricName(Configuration.getDefaultSpringActuatorMetricPrefixFormat() + "|"+ metricName + ":" +
            		statistic);
            // set metric type
            element.setMetricType(MetricType.COUNTER.name());
            // set the statistic
            element.setStatisticType(statistic);
            // Only these top-level transformers receive a real tag-length baseline, so only they
            // can reset the configuration counter when new tags appear.
            element.setValueSpecialTransformer(new MetricsBeanValueTransformer(statistic, tagContentLength, config));
            metricsConfigElement.add(element);
		}
    }
}
