/*
 * Builds and caches the list of JmxBeanPoller objects that poll one JMX node.
 * getPollersForServerNode loads the configuration whenever count is 0. An optional scheduled task
 * sets count back to 0 at the node's config sync interval, so the next poll reloads. load runs
 * under a lock on the static CUSTOM_BEAN_CONFIGS map. It stops the old pollers, registers the
 * Spring Boot actuator and WebSphere custom configs, asks a config provider for each MBean's
 * elements, and makes a subscriber per attribute or operation element. Each subscriber gets a
 * listener chain made by createListener. close cancels the sync task and stops the pollers.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.metrics.ListenerFactoriesRepo;
import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;
import com.ca.apm.agent.jmxclient.metrics.MultiValueAdaptor;
import com.ca.apm.agent.jmxclient.metrics.ScriptValueTransformer;
import com.ca.apm.agent.jmxclient.metrics.ValueAdder;
import com.ca.apm.agent.jmxclient.metrics.ValueMultiplier;
import com.ca.apm.agent.jmxclient.springboot.actuator.ActuatorAdapter;
import com.ca.apm.agent.jmxclient.springboot.actuator.MetricsBeanConfig;
import com.ca.apm.agent.jmxclient.springboot.actuator.WebsphereBeanConfig;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

/**
 * The configuration of one JMX node: a {@link JmxBeanPoller} for each of its configured MBeans. It is loaded from the
 * node's config providers whenever {@link #count} is 0.
 */
public class BeanConfiguration {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	/**
	 * MBeanAttributeInfo type names that are polled without custom configuration.
	 */
	public static final Map<String, AttributeValueType> SUPPORTED_VALUE_TYPES = new HashMap<String, AttributeValueType>();

	/**
	 * Custom configurations by lowercased canonical ObjectName, for the node whose configuration is loading.
	 */
	private static final Map<String, JmxCustomBeanConfig> CUSTOM_BEAN_CONFIGS = new ConcurrentHashMap<String, JmxCustomBeanConfig>();

	/**
	 * Spring Boot actuator metrics endpoints: Spring Boot 2's, then Spring Boot 1's metrics and dump ones.
	 */
	private static final String[] SPRING_BOOT_ACTUATOR_BEANS = { "org.springframework.boot:type=Endpoint,name=Metrics",
			"org.springframework.boot:type=Endpoint,name=metricsEndpoint", "org.springframework.boot:type=Endpoint,name=dumpEndpoint" };

	/**
	 * Registered in load with a WebsphereBeanConfig as its custom configuration.
	 */
	private static final String WEBSPHERE_ENDPOINT_CONTROL_BEAN = "WebSphere:feature=kernel,name=ServerEndpointControl";

	static {
		// The keys are Class.getName() strings, such as "int" and "java.lang.Integer", to match
		// the type names of MBeanAttributeInfo and MBeanOperationInfo.
		for (Class<?> type : new Class<?>[] { byte.class, short.class, int.class, long.class, float.class, double.class,
				Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class }) {
			SUPPORTED_VALUE_TYPES.put(type.getName(), AttributeValueType.NUMBER);
		}
		SUPPORTED_VALUE_TYPES.put(String.class.getName(), AttributeValueType.STRING);
		SUPPORTED_VALUE_TYPES.put(boolean.class.getName(), AttributeValueType.BOOLEAN);
		SUPPORTED_VALUE_TYPES.put(Boolean.class.getName(), AttributeValueType.BOOLEAN);
	}

	/**
	 * Number of loads since the last reset; 0 makes the next {@link #getPollersForServerNode()} load the configuration.
	 */
	public final AtomicInteger count = new AtomicInteger();

	private final MBeanServerConnection server;
	private final JmxNodeInfo nodeInfo;
	/**
	 * Copied, so later changes to the caller's set have no effect here.
	 */
	private final Set<ObjectName> blackListedBeans;
	private final ScheduledFuture<?> syncTask;
	/**
	 * Replaced as a whole by load, so readers see either the old list or the new one; it starts
	 * empty.
	 */
	private volatile List<JmxBeanPoller> pollers = Collections.emptyList();

	public interface ConfigProvider {
		/**
		 * @return the config elements of each MBean, by attribute or operation name
		 */
		Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig();
	}

	public enum AttributeValueType {
		/**
		 * Numeric attributes become COUNTER metrics by default, strings STRING and booleans
		 * BOOLEAN.
		 */
		NUMBER(MetricType.COUNTER), STRING(MetricType.STRING), BOOLEAN(MetricType.BOOLEAN);

		private final MetricType defaultMetricType;

		AttributeValueType(MetricType defaultMetricType) {
			this.defaultMetricType = defaultMetricType;
		}

		public MetricType getDefaultMetricType() {
			return defaultMetricType;
		}
	}

	public BeanConfiguration(MBeanServerConnection server, JmxNodeInfo nodeInfo, TaskExecutor taskExecutor) {
		this(server, nodeInfo, Collections.<ObjectName>emptySet(), taskExecutor);
	}

	public BeanConfiguration(MBeanServerConnection server, JmxNodeInfo nodeInfo, Set<ObjectName> blackListedBeans,
			TaskExecutor taskExecutor) {
		this.server = server;
		this.nodeInfo = nodeInfo;
		this.blackListedBeans = new HashSet<ObjectName>(blackListedBeans);
		long syncInterval = nodeInfo.getMetricInfo().getConfigSyncInterval();
		// A sync interval of 0 or less schedules nothing, so after one successful load the
		// configuration is not reloaded. Example: 300000 resets count every five minutes, first
		// after five minutes.
		this.syncTask = syncInterval <= 0 ? null : taskExecutor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				count.set(0);
			}
		}, syncInterval, syncInterval, TimeUnit.MILLISECONDS);
	}

	public static Map<String, JmxCustomBeanConfig> getCustomBeanConfigLowercaseMap() {
		return CUSTOM_BEAN_CONFIGS;
	}

	public List<JmxBeanPoller> getPollersForServerNode() {
		// Reads count without the lock; load checks it again under the lock.
		if (count.get() == 0) {
			load();
		}
		return pollers;
	}

	public void close() {
		if (syncTask != null) {
			// cancel(false) lets a reset that is already running finish.
			syncTask.cancel(false);
		}
		releasePollers();
	}

	private void releasePollers() {
		for (JmxBeanPoller poller : pollers) {
			poller.onStop();
		}
	}

	private void load() {
		// The lock is the static map, which all instances share, so only one node's configuration
		// loads at a time. The second check of count stops a waiting caller from loading again.
		synchronized (CUSTOM_BEAN_CONFIGS) {
			if (count.get() != 0) {
				return; // loaded by another poll while this one waited
			}
			try {
				releasePollers();
				CUSTOM_BEAN_CONFIGS.clear();
				MetricsBeanConfig actuatorConfig = new MetricsBeanConfig(server, nodeInfo, this);
				for (String bean : SPRING_BOOT_ACTUATOR_BEANS) {
					// The keys are lowercased canonical names, so lookups ignore case and the
					// order of key properties. All three actuator names share one
					// MetricsBeanConfig.
					CUSTOM_BEAN_CONFIGS.put(ObjectName.getInstance(bean).getCanonicalName().toLowerCase(), actuatorConfig);
				}
				CUSTOM_BEAN_CONFIGS.put(ObjectName.getInstance(WEBSPHERE_ENDPOINT_CONTROL_BEAN).getCanonicalName().toLowerCase(),
						new WebsphereBeanConfig(server));
				JmxMetricInfo metricInfo = nodeInfo.getMetricInfo();
				ConfigProvider provider = new CustomConfigProvider(server, nodeInfo, metricInfo.getConfigModulePaths());
				if (metricInfo.isAutoConfigEnabled()) {
					// With auto-configuration on, the custom provider is wrapped together with the
					// white-list and black-list query.
					provider = new MixedConfigProvider(server, nodeInfo, getAutoConfigQuery(metricInfo), provider);
				}
				JmxMetricNameFormatter formatter = new BasicJmxMetricNameFormatter(nodeInfo);
				List<JmxBeanPoller> loaded = new ArrayList<JmxBeanPoller>();
				for (Map.Entry<ObjectName, Map<String, Set<BeanConfigElement>>> bean : provider.getConfig().entrySet()) {
					// Black-listed MBeans are skipped, and an MBean with no subscribers gets no
					// poller.
					if (!blackListedBeans.contains(bean.getKey())) {
						List<JmxAttributeOperationSubscriber> subscribers = createSubscribers(bean.getKey(), bean.getValue(), formatter);
						if (!subscribers.isEmpty()) {
							loaded.add(new JmxBeanPoller(bean.getKey(), subscribers));
						}
					}
				}
				pollers = loaded;
				// count grows only after a successful load; an exception leaves it at 0, so the
				// next getPollersForServerNode tries again.
				count.incrementAndGet();
				LOGGER.logDebugMessage("Loaded configuration of node " + nodeInfo.getHostPort() + ": " + loaded);
			} catch (Exception e) {
				LOGGER.logError("Could not load the configuration of JMX node " + nodeInfo.getHostPort() + ": " + e);
				LOGGER.logDebugMessage("Configuration load failure", e);
			}
		}
	}

	/**
	 * The node's white-list ObjectName patterns, less its black-list ones.
	 */
	private static QueryExp getAutoConfigQuery(JmxMetricInfo metricInfo) {
		QueryExp whiteList = Utils.jmxQueryExp(toElements(metricInfo.getWhiteListPatterns()));
		QueryExp blackList = Utils.jmxQueryExp(toElements(metricInfo.getBlackListPatterns()));
		// No white list gives null. A white list alone is used as it is. With both lists the query
		// is white AND NOT black.
		return whiteList == null || blackList == null ? whiteList : Query.and(whiteList, Query.not(blackList));
	}

	private static Set<BeanConfigElement> toElements(String patterns) {
		Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();
		for (String pattern : Utils.splitObjectNamePatterns(patterns)) {
			// Each pattern becomes an element that carries only the ObjectName.
			elements.add(new BeanConfigElement(pattern));
		}
		return elements;
	}

	private List<JmxAttributeOperationSubscriber> createSubscribers(ObjectName name,
			Map<String, Set<BeanConfigElement>> config, JmxMetricNameFormatter formatter) {
		List<JmxAttributeOperationSubscriber> subscribers = new ArrayList<JmxAttributeOperationSubscriber>();
		try {
			// If the MBean's info cannot be read, the whole MBean is skipped, with a debug log.
			// The elements of all attribute and operation keys are merged into one set.
			MBeanInfo beanInfo = server.getMBeanInfo(name);
			Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();
			for (Set<BeanConfigElement> set : config.values()) {
				elements.addAll(set);
			}
			for (BeanConfigElement element : elements) {
				try {
					JmxAttributeOperationSubscriber subscriber = createSubscriber(name, beanInfo, element, formatter);
					if (subscriber != null) {
						subscribers.add(subscriber);
					}
				} catch (Exception e) {
					// A failing element is logged at error level, and the MBean's other elements
					// are still processed.
					LOGGER.logError("Could not create the metrics of config element {" + element + "} of MBean " + name + ": " + e);
					LOGGER.logDebugMessage("Config element failure", e);
				}
			}
		} catch (Exception e) {
			LOGGER.logDebugMessage("Skipped MBean " + name + " of node " + nodeInfo.getHostPort(), e);
		}
		return subscribers;
	}

	private JmxAttributeOperationSubscriber createSubscriber(ObjectName name, MBeanInfo beanInfo, BeanConfigElement element,
			JmxMetricNameFormatter formatter) throws Exception {
		String metricFormat = element.getMetricName() != null ? element.getMetricName() : Configuration.getDefaultMetricFormat();
		if (element.getOperationName() != null) {
			List<String> parameters = element.getOperationParameters() != null ? element.getOperationParameters()
					: Collections.<String>emptyList();
			for (MBeanOperationInfo opInfo : beanInfo.getOperations()) {
				MBeanParameterInfo[] signature = opInfo.getSignature();
				// Operations match by exact name and parameter count only, so the first overload
				// with that count is used.
				if (opInfo.getName().equals(element.getOperationName()) && signature.length == parameters.size()) {
					MetricType type = getMetricType(element, opInfo.getReturnType());
					String[] opSig = new String[signature.length];
					Object[] opParams = new Object[signature.length];
					for (int i = 0; i < signature.length; i++) {
						opSig[i] = signature[i].getType();
						// Each configured parameter string is converted to the declared parameter
						// type at the same position.
						opParams[i] = toParameter(parameters.get(i), opSig[i]);
					}
					String metricName = formatter.format(metricFormat, element.getObjectName(), name, beanInfo, null, opInfo);
					// A single-value element whose type resolves to null (no configured metric
					// type and an unsupported return type) gets no subscriber. Multi-value
					// elements get one either way.
					return type == null && element.isSingleValueTransfomer() ? null
							: new OperationSubscriber(name, opInfo.getName(), opSig, opParams, createListener(element, type, metricName));
				}
			}
		} else if (element.getAttribute() != null) {
			for (MBeanAttributeInfo atInfo : beanInfo.getAttributes()) {
				// Attribute names match ignoring case, and the subscriber uses the MBean's own
				// spelling.
				if (atInfo.getName().equalsIgnoreCase(element.getAttribute())) {
					MetricType type = getMetricType(element, atInfo.getType());
					String metricName = formatter.format(metricFormat, element.getObjectName(), name, beanInfo, atInfo, null);
					return type == null && element.isSingleValueTransfomer() ? null
							: new AttributeSubscriber(name, atInfo.getName(), createListener(element, type, metricName));
				}
			}
		}
		// Reached when no operation or attribute matches, or when the element names neither.
		return null;
	}

	/**
	 * An operation parameter of the signature's type: a List of the string, or none for "N/A"; a primitive or its box
	 * parsed; else the string.
	 */
	private static Object toParameter(String value, String type) {
		// Parse failures, and an empty value for char, throw; createSubscribers catches these and
		// logs them. Example: "N/A" for java.util.List gives an empty list, "5" for int gives 5.
		switch (type) {
		case "java.util.List":
			return "N/A".equals(value) ? Collections.<String>emptyList() : Collections.singletonList(value);
		case "int":
		case "java.lang.Integer":
			return Integer.valueOf(value);
		case "long":
		case "java.lang.Long":
			return Long.valueOf(value);
		case "short":
		case "java.lang.Short":
			return Short.valueOf(value);
		case "byte":
		case "java.lang.Byte":
			return Byte.valueOf(value);
		case "float":
		case "java.lang.Float":
			return Float.valueOf(value);
		case "double":
		case "java.lang.Double":
			return Double.valueOf(value);
		case "boolean":
		case "java.lang.Boolean":
			return Boolean.valueOf(value);
		case "char":
		case "java.lang.Character":
			return value.charAt(0);
		default:
			return value;
		}
	}

	/**
	 * @return the element's metric type, or else the default one of the value type (null for an unsupported one)
	 */
	private static MetricType getMetricType(BeanConfigElement element, String valueType) {
		if (element.getMetricType() != null) {
			// A configured metric type wins, even when the value type is unsupported.
			return element.getMetricTypeEnum();
		}
		AttributeValueType attValueType = SUPPORTED_VALUE_TYPES.get(valueType);
		return attValueType == null ? null : attValueType.getDefaultMetricType();
	}

	/**
	 * The metric listener of the element's type, behind its transformers: value * valueFactor + valueAddition, after the
	 * script and the special transformer.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private MetricValueListener<?> createListener(BeanConfigElement element, MetricType type, String metricName) throws Exception {
		MetricValueTransformer script = element.getValueTransformer() != null ? new ScriptValueTransformer(element.getValueTransformer()) : null;
		if (!element.isSingleValueTransfomer()) {
			// Multi-value elements skip the typed listeners: a script feeds a MultiValueAdaptor,
			// otherwise the node's ActuatorAdapter handles the values.
			return script != null ? new MultiValueAdaptor(script, metricName) : new ActuatorAdapter(metricName, nodeInfo.getMetricInfo());
		}
		MetricValueListener listener;
		// type is not null here, because createSubscriber returns null before reaching this point
		// when a single-value element has no type. COUNTER and any other type fall through to the
		// fluctuating counter.
		switch (type) {
		case INTERVAL_COUNTER:
			listener = ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY.createMetricListener(metricName);
			break;
		case RATE:
			listener = ListenerFactoriesRepo.RATE_FACTORY.createMetricListener(metricName);
			break;
		case STRING:
		case STRING_EVENT:
			listener = ListenerFactoriesRepo.STRING_FACTORY.createMetricListener(metricName);
			break;
		case BOOLEAN:
			listener = ListenerFactoriesRepo.BOOLEAN_FACTORY.createMetricListener(metricName);
			break;
		default:
			listener = ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY.createMetricListener(metricName);
		}
		// Each wrapper sits outside the previous one, so the outermost runs first: special
		// transformer, script, multiplier, adder, then the base listener. Example: 10 with factor
		// 2 and addition 3 gives 10 * 2 = 20, then 20 + 3 = 23. The cast truncates an addition
		// such as 2.7 to 2.
		if (element.getValueAddition() != 0) {
			listener = ListenerFactoriesRepo.NUMERIC_OP_ADAPTOR_FACTORY.createMetricListener(new ValueAdder((int) element.getValueAddition()), listener);
		}
		// A factor of 1 adds no wrapper.
		if (element.getValueFactor() != 1) {
			listener = ListenerFactoriesRepo.NUMERIC_OP_ADAPTOR_FACTORY.createMetricListener(new ValueMultiplier(element.getValueFactor()), listener);
		}
		ListenerFactoriesRepo.AdaptorFactory generic = ListenerFactoriesRepo.GENERIC_ADAPTOR_FACTORY;
		if (script != null) {
			listener = generic.createMetricListener(script, listener);
		}
		if (element.getValueSpecialTransformer() != null) {
			listener = generic.createMetricListener(element.getValueSpecialTransformer(), listener);
		}
		return listener;
	}
}
