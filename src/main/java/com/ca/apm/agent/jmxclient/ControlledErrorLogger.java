package com.ca.apm.agent.jmxclient;

import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs an error at error level the first time; the same error again (a server that stays down) at debug level.
 */
public class ControlledErrorLogger {

	private final Logger.ILoggingHandler logger;
	private final Set<String> logged = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public ControlledErrorLogger(Logger.ILoggingHandler logger) {
		this.logger = logger;
	}

	public void logError(String message, Throwable t) {
		if (logged.add(message)) {
			logger.logError(message + ": " + t);
		}
		logger.logDebugMessage(message, t);
	}
}
