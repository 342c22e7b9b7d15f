/*
 * Builds the per-MBean attribute configuration by starting from the custom provider's map and, for
 * each MBean name found on the server, adding a default element for every attribute that map
 * lacks. getConfig() picks where the names come from: none when there is no node, a server query
 * with queryExp normally, or a full query filtered by white-list and black-list regexes when force
 * discovery is on. A failed query is logged and yields an empty set, so the result falls back to
 * the custom config alone. A failure on one MBean is logged and skips the rest of that bean's
 * work.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class MixedConfigProvider implements BeanConfiguration.ConfigProvider {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final MBeanServerConnection server;
	private final JmxNodeInfo nodeInfo;
	private final BeanConfiguration.ConfigProvider customConfigProvider;
	private final QueryExp queryExp;

	public MixedConfigProvider(BeanConfiguration.ConfigProvider customConfigProvider) {
		// With no server and no node, getConfig() never queries anything and returns only the
		// custom provider's config.
		this(null, null, ObjectName.WILDCARD, customConfigProvider);
	}

	/**
	 * Provides the config of the custom provider. Attributes of Mbeans that are not configured get a default config generated
	 * from their AttributeInfo.
	 */
	public MixedConfigProvider(MBeanServerConnection server, JmxNodeInfo nodeInfo, QueryExp queryExp,
			BeanConfiguration.ConfigProvider customConfigProvider) {
		this.server = server;
		this.nodeInfo = nodeInfo;
		this.queryExp = queryExp;
		this.customConfigProvider = customConfigProvider;
	}

	@Override
	public Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig() {
		if (nodeInfo == null) {
			return getConfig(Collections.<ObjectName>emptySet()); // no server: the custom provider's config alone
		}

		final boolean forceDiscoveryEnabled = Boolean.valueOf(this.nodeInfo.getMetricInfo().getForceDiscoveryEnabled());

		// When force discovery is off, names come from the queryExp query; otherwise from the
		// filtered full listing.
		if (!forceDiscoveryEnabled) {
			return getConfig(loadMBeans());
		}

		return getConfig(loadJBossMBeans());
	}

	protected Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig(Set<ObjectName> names) {
		LOGGER.logDebugMessage("Generating auto configuration");

		if (names.size() == 0) {
			LOGGER.logDebugMessage(new StringBuilder("Auto Configuration Provider - No Mbeans found that match the query: ").append(queryExp)
					.toString());
		}

		// Auto entries are put straight into the map the custom provider returns, and that same
		// map is returned.
		final Map<ObjectName, Map<String, Set<BeanConfigElement>>> configElements = customConfigProvider.getConfig();
		for (ObjectName name : names) {
			try {
				LOGGER.logTraceMessage(new StringBuilder("Object name: ").append(name).toString());
				Map<String, Set<BeanConfigElement>> atConfigMap = configElements.get(name);
				final MBeanInfo beanInfo = server.getMBeanInfo(name);
				final MBeanAttributeInfo[] atInfos = beanInfo.getAttributes();

				if (LOGGER.isTraceEnabled()) {
					LOGGER.logTraceMessage(new StringBuilder("Attribute info: ").append(Arrays.toString(atInfos)).toString());
				}

				// A bean that already has custom config only gains defaults for its missing
				// attributes; the custom bean config hook below is not applied to it.
				if (atConfigMap != null) {
					for (MBeanAttributeInfo atInfo : atInfos) {
						Set<BeanConfigElement> atConfigElements = atConfigMap.get(atInfo.getName());
						if (atConfigElements == null) {
							// An unsupported attribute type still gets a key here, mapped to an
							// empty set.
							atConfigMap.put(atInfo.getName(), createAutoConfigElementSet(name, atInfo));
						}
					}
					continue;
				}

				atConfigMap = new HashMap<String, Set<BeanConfigElement>>();
				for (MBeanAttributeInfo atInfo : atInfos) {
					atConfigMap.put(atInfo.getName(), createAutoConfigElementSet(name, atInfo));
				}
				// The lookup lowercases the canonical name, so a custom bean config matches
				// regardless of letter case.
				final JmxCustomBeanConfig customBeanConfig = BeanConfiguration.getCustomBeanConfigLowercaseMap()
						.get(name.getCanonicalName().toLowerCase());

				if (customBeanConfig != null) {
					customBeanConfig.getCustomConfig(name, atConfigMap, beanInfo);
				}
				configElements.put(name, atConfigMap);
			} catch (Exception t) {
				LOGGER.logDebugMessage(
						new StringBuilder("Got exception while creating defult configuration for jmx server: ").append(nodeInfo.getHost()).toString(),
						t);
			}
		}
		return configElements;
	}

	protected Set<ObjectName> loadMBeans() {
		LOGGER.logDebugMessage(new StringBuilder("Auto Configuration Provider - Querying jmx server ").append(nodeInfo.getHost()).append(" for: ")
				.append(queryExp).toString());
		if (queryExp != null) {
			try {
				// A null name pattern lets queryExp alone decide which MBeans are returned.
				Set<ObjectName> beans = server.queryNames(null, queryExp);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.logDebugMessage("Auto Configuration Provider Query result: ");
				}

				for (ObjectName n : beans) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.logDebugMessage(n.toString());
					}
				}
				return beans;
			} catch (Throwable t) {
				LOGGER.logDebugMessage("Got exception while loading beans", t);
			}
		}
		return Collections.emptySet();
	}

	protected Set<ObjectName> loadJBossMBeans() {
		LOGGER.logDebugMessage(new StringBuilder("Auto Configuration Provider - Querying JBoss jmx server ").append(nodeInfo.getHost()).toString());
		Set<ObjectName> result = new HashSet<ObjectName>();
		try {
			// Null name and null query return every MBean the server has, before the list filters
			// are applied.
			Set<ObjectName> beans = server.queryNames(null, null);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.logDebugMessage("JBoss Auto Configuration Provider Query result: ");
			}

			String whiteListPatterns = this.nodeInfo.getMetricInfo().getWhiteListPatterns();
			List<String> whiteListFilter = Utils.getObjectNameRegex(whiteListPatterns);
			String blackListPatterns = this.nodeInfo.getMetricInfo().getBlackListPatterns();
			List<String> blackListFilter = Utils.getObjectNameRegex(blackListPatterns);

			for (ObjectName n : beans) {
				String oname = n.toString();
				// Each pattern must match the whole name string, since matches() is used rather
				// than find().
				for (String filter : whiteListFilter) {
					Pattern pattern = Pattern.compile(filter);
					Matcher matcher = pattern.matcher(oname);
					boolean matches = matcher.matches();
					if (matches) {
						result.add(n);
					}
				}

				// The black list runs after the white list for the same name, so a name matching
				// both ends up excluded.
				for (String filter : blackListFilter) {
					Pattern pattern = Pattern.compile(filter);
					Matcher matcher = pattern.matcher(oname);
					boolean matches = matcher.matches();
					if (matches) {
						result.remove(n);
					}
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.logDebugMessage(n.toString());
				}
			}
		} catch (Throwable t) {
			LOGGER.logDebugMessage("Got exception while loading beans", t);
			// Any failure discards names gathered so far rather than returning a partial result.
			return Collections.emptySet();

		}

		return result;
	}

	private Set<BeanConfigElement> createAutoConfigElementSet(ObjectName name, MBeanAttributeInfo atInfo) {
		Set<BeanConfigElement> elements = new HashSet<BeanConfigElement>();
		BeanConfigElement element = createAutoConfigElement(name, atInfo);
		if (element != null) {
			elements.add(element);
		}
		return elements;
	}

	private BeanConfigElement createAutoConfigElement(ObjectName name, MBeanAttributeInfo atInfo) {
		String type = atInfo.getType();
		// The attribute's declared type name is the key; a type missing from SUPPORTED_VALUE_TYPES
		// gives null, so createAutoConfigElementSet returns an empty set.
		BeanConfiguration.AttributeValueType attValueType = BeanConfiguration.SUPPORTED_VALUE_TYPES.get(type);
		if (attValueType != null) {
			BeanConfigElement element = new BeanConfigElement(name.getCanonicalName(), atInfo.getName());
			// Auto elements use the default metric name format and the value type's default metric
			// type.
			element.setMetricName(Configuration.getDefaultMetricFormat());
			element.setMetricType(attValueType.getDefaultMetricType().name());
			return element;
		}

		return null;
	}
}
