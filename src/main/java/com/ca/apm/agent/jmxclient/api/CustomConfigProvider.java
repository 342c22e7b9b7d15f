/*
 * Supplies MBean configuration from module YAML files for one JMX server. The constructor reads
 * the module config once to build a query expression. Each getConfig call queries the server with
 * it, re-reads the files, matches each element's literal or pattern object name against the
 * returned beans, and maps each bean to a case-insensitive map from attribute or operation name to
 * the elements that target it. Failures are logged at debug level and give an empty or partly
 * built map instead of an exception.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

public class CustomConfigProvider implements BeanConfiguration.ConfigProvider {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
	private final MBeanServerConnection server;
	private final JmxNodeInfo nodeInfo;
	private final String[] paths;
	private final QueryExp queryExp;

	public CustomConfigProvider(MBeanServerConnection server, JmxNodeInfo nodeInfo, String[] paths) {
		this.server = server;
		this.nodeInfo = nodeInfo;
		this.paths = paths;
		// When this is null, loadMBeans returns no beans and getConfig yields an empty map.
		queryExp = Utils.jmxQueryExp(ConfigurationReader.readModuleConfig(paths));

	}

	@Override
	public Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig() {
		return getConfig(loadMBeans());
	}

	protected Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig(Set<ObjectName> names) {
		Map<ObjectName, Map<String, Set<BeanConfigElement>>> objectMap = new HashMap<>();
		try {
			// Files are re-read on every call, but the query expression built in the constructor
			// stays fixed.
			Set<BeanConfigElement> config = ConfigurationReader.readModuleConfig(paths);
			LOGGER.logDebugMessage("File based custom configuration: " + config);
			if (!config.isEmpty()) {
				// TreeSet.contains uses this comparator, so a literal configured name matches a
				// server bean whose canonical name differs only in letter case.
				Set<ObjectName> ciNames = new TreeSet<>(new Comparator<ObjectName>() {
					@Override
					public int compare(ObjectName o1, ObjectName o2) {
						if (o1 == o2) {
							return 0;
						}
						return o1.getCanonicalName().compareToIgnoreCase(o2.getCanonicalName());
					}
				});
				ciNames.addAll(names);
				for (BeanConfigElement ce : config) {
					Set<ObjectName> objects;
					try {
						objects = getMatchingBeans(ce.getObjectName(), ciNames);
					} catch (MalformedObjectNameException e) {
						LOGGER.logDebugMessage("Invalid ObjectName: " + ce.getObjectName(), e);
						continue;
					}
					for (ObjectName object : objects) {
						Map<String, Set<BeanConfigElement>> atMap = objectMap.get(object);
						if (atMap == null) {
							atMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
							objectMap.put(object, atMap);
						}
						String atName = ce.getAttribute();
						// An element with both an attribute and an operation is filed under both
						// names, which share one key space in atMap.
						if (atName != null) {
							Set<BeanConfigElement> atConfigElements = atMap.get(atName);
							if (atConfigElements == null) {
								atConfigElements = new HashSet<>();
								atMap.put(atName, atConfigElements);
							}
							atConfigElements.add(ce);
						}
						String opName = ce.getOperationName();
						if (opName != null) {
							Set<BeanConfigElement> opConfigElements = atMap.get(opName);
							if (opConfigElements == null) {
								opConfigElements = new HashSet<>();
								atMap.put(opName, opConfigElements);
							}
							opConfigElements.add(ce);
						}

					}
				}
				return objectMap;
			}
		} catch (Exception e) {
			LOGGER.logDebugMessage("Got exception while creating custom configuration for jmx server: "
					+ nodeInfo.getHost(), e);
		}
		return objectMap;
	}
	
	protected Set<ObjectName> getMatchingBeans(String objNameString, Set<ObjectName> names) throws MalformedObjectNameException {
		Set<ObjectName> matching = new HashSet<>();
		ObjectName objName = ObjectName.getInstance(objNameString);
		if (objName.isPattern()) {
			for (ObjectName name : names) {
				if (objName.apply(name)) {
					matching.add(name);
				}
			}
		} else if (names.contains(objName)) {
			// Adds the configured name, not the server's entry, so the map key keeps the
			// configuration's letter case.
			matching.add(objName);
		}
		return matching;
	}

	protected Set<ObjectName> loadMBeans() {
		LOGGER.logDebugMessage("Custom Configuration Provider - Querying jmx server " + nodeInfo.getHost() + " for: " + queryExp);
		if (queryExp != null) {
			try {
				// A null name pattern means every registered MBean is filtered by queryExp alone.
				Set<ObjectName> beans = server.queryNames(null, queryExp);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.logDebugMessage("Custom Configuration Provider Query result: ");
					for (ObjectName bean : beans) {
						LOGGER.logDebugMessage(bean.toString());
					}
				}
				return beans;
			} catch (Throwable e) {
				LOGGER.logDebugMessage("Got exception while loading beans", e);
			}
		}
		return Collections.emptySet();
	}

}
