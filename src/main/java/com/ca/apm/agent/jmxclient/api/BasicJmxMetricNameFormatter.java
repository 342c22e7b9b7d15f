/*
 * Expands a metric name template by replacing {placeholder} tokens with values from the monitored
 * node and from one MBean. Fixed tokens cover the node's root, system name, host and port, and the
 * bean's domain and class name. When an attribute or operation is supplied, its name and type are
 * added too. Each key property of the ObjectName adds its own {key} token, and all of them
 * together form one {properties} string. Every value except the root node passes through separator
 * substitution before it is inserted.
 */
package com.ca.apm.agent.jmxclient.api;

import com.wily.introscope.spec.server.MetricNameUtils;
import com.wily.util.StringUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;

public class BasicJmxMetricNameFormatter implements JmxMetricNameFormatter {
	
	/**
	 * Turns a property key such as type into the token {type}.
	 */
	private static final String KEY_FORMAT = "{%s}";
	private final JmxNodeInfo nodeInfo;
	
	public BasicJmxMetricNameFormatter(JmxNodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
	}
	
	@Override
	public String format(String metricNamePattern, String objectNamePattern,
			ObjectName objectName, MBeanInfo beanInfo,
			MBeanAttributeInfo atInfo, MBeanOperationInfo opInfo) {
		Map<String, String> values = new HashMap<String, String>();
		values.put("{rootNode}", nodeInfo.getMetricRoot());
		values.put("{componentName}", replaceForbiddenChars(nodeInfo.getSystemName()));
		values.put("{host}", replaceForbiddenChars(nodeInfo.getHost()));
		values.put("{port}", replaceForbiddenChars(String.valueOf(nodeInfo.getPort())));
		values.put("{domain}", replaceForbiddenChars(objectName.getDomain()));
		values.put("{className}", replaceForbiddenChars(beanInfo.getClassName()));
		if (atInfo != null) {
			//Add attribute metadata
			values.put("{attribute}", replaceForbiddenChars(atInfo.getName()));
			values.put("{attributeType}", replaceForbiddenChars(atInfo.getType()));
		}
		if (opInfo != null) {
			//Add operation metadata
			values.put("{operation}", replaceForbiddenChars(opInfo.getName()));
			values.put("{operationReturnType}", replaceForbiddenChars(opInfo.getReturnType()));
		}
		
		//Build property string
		StringBuilder propBuilder = new StringBuilder();
		//Sort entries so that property order is guaranteed
		TreeSet<Map.Entry<String, String>> tree = new TreeSet<Map.Entry<String, String>>(
				new Comparator<Map.Entry<String, String>>() {
					@Override
					public int compare(Map.Entry<String, String> o1,
							Map.Entry<String, String> o2) {
						return o1.getKey().compareTo(o2.getKey());
					}
				});
		// Sorting by key makes {properties} independent of the key order in the ObjectName. For
		// app:type=Cache,name=users it yields name=users|type=Cache, assuming no characters need
		// substituting.
		tree.addAll(objectName.getKeyPropertyList().entrySet());
		
		//Add properties
		Iterator<Map.Entry<String,String>> iterator = tree.iterator();
		if (iterator.hasNext()) {
			while(true) {
				Map.Entry<String,String> entry = iterator.next();
				String formattedKey = String.format(KEY_FORMAT, entry.getKey());
				//Add entry to values map
				if (!values.containsKey(formattedKey)) {
					values.put(formattedKey, replaceForbiddenChars(entry.getValue()));
				}
				//Append to properties string
				propBuilder.append(replaceForbiddenChars(entry.getKey()))
						.append("=").append(replaceForbiddenChars(entry.getValue()));
				
				// The separator is appended only between entries, so there is no trailing "|". A
				// bean with no key properties gives an empty {properties}.
				if (iterator.hasNext()) {
					propBuilder.append("|");
				} else {
					break;
				}
			}
		}
		
		values.put("{properties}", propBuilder.toString());
		
		//Replace values in template
		Iterator<Map.Entry<String,String>> entriesIterator = values.entrySet().iterator();
		Map.Entry<String, String> entry;
		// Every token found in the pattern is replaced at each occurrence. A token with no entry,
		// such as {attribute} when atInfo is null, stays in the result literally.
		while(entriesIterator.hasNext()) {
			entry = entriesIterator.next();
			String key = entry.getKey();
			int index = metricNamePattern.indexOf(key);
			if (index != -1) {
				metricNamePattern = StringUtils.replace(metricNamePattern, key, entry.getValue());
			}
		}
		
		return metricNamePattern;
	}

	private String replaceForbiddenChars(String value) {
		// A null input is passed back as null rather than substituted.
		return value != null ? MetricNameUtils.substituteMetricSeparatorChars(value) : value;
	}

}
