/*
 * Loads bean configuration elements from YAML: each module directory is searched for jmx.yml, then
 * jmx.yaml, and the file is parsed by SnakeYAML into a ConfigElements object. The resulting
 * elements are merged into one set. Value transformers ending in .js are rewritten to point into
 * the module's scripts folder.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class ConfigurationReader {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	/**
	 * A module that fails is logged and skipped, so the other modules still load; a null array
	 * yields an empty set.
	 */
	public static Set<BeanConfigElement> readModuleConfig(String[] modulePaths) {
		Set<BeanConfigElement> elements = new HashSet<>();
		if (modulePaths != null) {
			for (String modulePath : modulePaths) {
				try {

					elements.addAll(updateScriptPath(readConfigFile(getConfigFilePath(modulePath)), modulePath));
				} catch (Exception e) {
					LOGGER.logError("Could not load configuration for module: " +modulePath);
					LOGGER.logDebugMessage(e.getMessage(),e);
				}
			}
		}
		return elements;
	}

	/**
	 * Read errors are logged at debug level and give an empty set.
	 */
	public static Set<BeanConfigElement> readConfigFile(String path) {
		Set<BeanConfigElement> elements = new HashSet<>();
		try (FileInputStream fis = new FileInputStream(path);) {
			elements.addAll(readConfig(fis));
		} catch (IOException e) {
			LOGGER.logDebugMessage(e.getMessage(), e);
		}
		return elements;
	}

	public static List<BeanConfigElement> readConfig(InputStream stream) {
		ConfigElements config = readConfigStream(stream);
		// An empty YAML document makes load return null, which becomes an empty list here.
		return config != null ? config.getConfigElements() : Collections.emptyList();
	}

	private static ConfigElements readConfigStream(InputStream stream) {
		Yaml yaml = new Yaml(new Constructor(ConfigElements.class));
		return yaml.load(stream);
	}

    private static String getConfigFilePath(String modulePath) throws FileNotFoundException {
		String[] exts = { "jmx.yml", "jmx.yaml" };
		for (String ext : exts) {
			File f = new File(modulePath, ext);
            if(f.exists()) {
            	return f.getAbsolutePath();
            }
        }
		throw new FileNotFoundException(modulePath + File.separator + "jmx.yml");
	}

	/**
	 * Mutates elements already in the set, which stay findable because valueTransformer is not
	 * hashed; e.g. module /m with calc.js becomes /m/scripts/calc.js where the separator is "/".
	 */
	private static Set<BeanConfigElement> updateScriptPath(Set<BeanConfigElement> elements, String modulePath) {
		for (BeanConfigElement el : elements) {
			String script = el.getValueTransformer();
			if (script != null && !script.isEmpty() && script.endsWith(".js")) {
				el.setValueTransformer(modulePath + File.separator + "scripts" + File.separator + script);
			}
		}
		return elements;
	}
}
