package com.ca.apm.agent.jmxclient.metrics;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * {@link MetricValueTransformer} that runs a JavaScript file: its function <code>transform(value, info)</code> gives the
 * transformed value, or, for a multi-value transformer, an object of values by "&lt;metric type&gt;:&lt;name part&gt;:&lt;name part&gt;".
 */
public class ScriptValueTransformer implements MetricValueTransformer<Object, Object> {

	private final String scriptPath;
	private final Invocable script;

	public ScriptValueTransformer(String scriptPath) throws IOException, ScriptException {
		this.scriptPath = scriptPath;
		ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
		try (Reader reader = Files.newBufferedReader(Paths.get(scriptPath))) {
			engine.eval(reader);
		}
		this.script = (Invocable) engine;
	}

	@Override
	public Object transform(Object targetValue, Map valuesUnderAttributes) {
		try {
			Object result = script.invokeFunction("transform", targetValue, valuesUnderAttributes);
			// a script object is a Map, but not the HashMap that MultiValueAdaptor wants
			return result instanceof Map ? new HashMap<Object, Object>((Map<?, ?>) result) : result;
		} catch (ScriptException | NoSuchMethodException e) {
			throw new IllegalStateException("Value transformer " + scriptPath + " failed", e);
		}
	}

	@Override
	public boolean validate(Object value) {
		return value != null;
	}
}
