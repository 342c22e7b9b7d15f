package com.wily.introscope.agent.clamp;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public abstract class GenericClamp {

	private static final Logger.ILoggingHandler LOGGER = Logger.getLogger("Clamp");

	protected final IAgent agent;
	protected final Object module = null;
	protected final AtomicInteger metricCounter = new AtomicInteger();
	protected volatile boolean hasWarned = false;

	protected GenericClamp(IAgent agent) {
		this.agent = agent;
	}

	public void incrementMetricCounter() {
		metricCounter.incrementAndGet();
	}

	public void decrementMetricCounter() {
		metricCounter.decrementAndGet();
	}

	/**
	 * @param level 'd' debug, 'i' info, 'w' warning, else error
	 */
	protected void log(String message, char level) {
		switch (level) {
		case 'd':
			LOGGER.logDebugMessage(message);
			break;
		case 'i':
			LOGGER.logInfoMessage(message);
			break;
		case 'w':
			LOGGER.logWarningMessage(message);
			break;
		default:
			LOGGER.logError(message);
		}
	}
}
