/*
 * Starts a repeating graph-sync task when the first JMX node begins polling and cancels it when
 * the last one stops. Polling events keep a concurrent map of active nodes up to date. The task
 * first runs after 15000 ms and then repeats at the configured interval, each time handing the
 * current nodes to AtcConnectionManager. The listener methods are synchronized so that the checks
 * on task and activeNodes stay consistent.
 */
package com.ca.apm.agent.jmxclient.atc;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.api.JmxPollingEventListener;
import com.ca.apm.agent.jmxclient.api.TaskExecutor;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class JmxAtcService implements JmxPollingEventListener {
	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final AtcConnectionManager atcManager;
	private final TaskExecutor executor;
	private volatile ScheduledFuture<?> task;
	private final Map<JmxNodeInfo, Boolean> activeNodes = new ConcurrentHashMap<>();

	public JmxAtcService(TaskExecutor executor) {
		this.atcManager = new AtcConnectionManager();
		atcManager.registerWithServer();
		this.executor = executor;
	}

	private ScheduledFuture<?> configureATCGraphService(TaskExecutor executor) {
		LOGGER.logDebugMessage("Starting JMX ATC Service");
		return executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// keySet is a live view of the concurrent map, so nodes added or removed while
				// sending may or may not be seen.
				Set<JmxNodeInfo> nds = activeNodes.keySet();
				if (nds.size() > 0) {
					atcManager.generateAndSendATCData(nds);
				}
			}
		}, 15000L, Configuration.getGraphSyncServiceInterval(),
				TimeUnit.MILLISECONDS);
	}

	@Override
	public synchronized void notifyOnPollingStart(JmxNodeInfo node) {
		activeNodes.put(node, Boolean.TRUE);
		if (task == null) {
			task = configureATCGraphService(executor);
		}
	}

	@Override
	public synchronized void notifyOnPollingStop(JmxNodeInfo node) {
		activeNodes.remove(node);
		if (activeNodes.isEmpty() && task != null) {
			// task is cleared only when cancel succeeds. Only a null task lets
			// notifyOnPollingStart schedule a new one.
			if (task.cancel(false)) // do not interrupt ongoing transmission
				task = null;
		}
	}

}
