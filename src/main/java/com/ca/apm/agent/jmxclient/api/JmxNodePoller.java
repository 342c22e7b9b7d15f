/*
 * Polls one JMX node's MBeans on each run. A run does nothing while the agent overhead mode is
 * ABSOLUTE_LOW. When a bean's attribute fetch fails, its ObjectName is collected, the current
 * BeanConfiguration is closed, and a new one is built with the collected names. Any other
 * throwable stops the poller and then fires the reregister callback. stop notifies each current
 * bean poller, closes the configuration and runs the stop callback.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.intelligent.Logger;
import com.wily.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.wily.introscope.agent.transformer.dynamic.OverheadMode;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JmxNodePoller implements PollingTask {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final MBeanServerConnection mbeanServer;

	private final JmxNodeInfo jmxNode;

	private final Runnable onStopCallback;

	private final Runnable reregisterCallback;

	/**
	 * Holds the configuration whose pollers run reads. It is swapped for a new one whenever a run
	 * collects failed beans.
	 */
	private final AtomicReference<BeanConfiguration> serverConfig = new AtomicReference<BeanConfiguration>();

	/**
	 * Collects bean names that failed during the current run. It is emptied once they have been
	 * handed to a rebuilt configuration.
	 */
	private final Set<ObjectName> blackListedBeans = new HashSet<ObjectName>();

	private final TaskExecutor taskExecutor;

	JmxNodePoller(IAgent agent, MBeanServerConnection mServerConn, JmxNodeInfo jmxNode, Runnable onStopCallback, Runnable reregisterCallback,
			TaskExecutor taskExecutor) {
		this.mbeanServer = mServerConn;
		this.jmxNode = jmxNode;
		this.onStopCallback = onStopCallback;
		this.reregisterCallback = reregisterCallback;
		this.taskExecutor = taskExecutor;
		// The first configuration gets no blacklist. Only later rebuilds pass failed bean names.
		this.serverConfig.set(new BeanConfiguration(mServerConn, jmxNode, taskExecutor));
	}

	public void run() {
		try {
			if (OverheadMode.ABSOLUTE_LOW == OverheadAdministrator.getOverheadMode()) {
				return;
			}

			if (LOGGER.isTraceEnabled()) {
				LOGGER.logTraceMessage(new StringBuilder("Polling server : ").append(jmxNode.getHostPort()).toString());
			}

			for (final JmxBeanPoller poller : serverConfig.get().getPollersForServerNode()) {
				try {
					poller.poll(mbeanServer);
				} catch (AttributeFetchException e) {
					LOGGER.logDebugMessage(new StringBuilder("Got exception while fetching MBean data ").append(jmxNode.getHostPort()).toString(), e);
					blackListedBeans.add(e.getName());
				}
			}
			if (blackListedBeans.size() > 0) {
				LOGGER.logDebugMessage(new StringBuilder("blacklisting beans:").append(this.blackListedBeans).toString());
				// The old configuration is closed before it is replaced, so its resources are
				// released.
				this.serverConfig.get().close();
				this.serverConfig.set(new BeanConfiguration(this.mbeanServer, this.jmxNode, this.blackListedBeans, this.taskExecutor));
				this.blackListedBeans.clear();
			}
		} catch (Throwable t) {
			LOGGER.logDebugMessage(new StringBuilder("Got exception while polling for server on ").append(jmxNode.getHostPort()).toString(), t);
			// stop runs first so the current pollers and configuration are shut down before the
			// reregister callback starts over.
			stop();
			reregisterCallback.run();
		}
	}

	public void stop() {
		LOGGER.logDebugMessage(new StringBuilder("Stopping jmx poller for server on ").append(jmxNode.getHostPort()).toString());

		for (JmxBeanPoller poller : serverConfig.get().getPollersForServerNode()) {
			poller.onStop();
		}

		this.serverConfig.get().close();
		// A failing stop callback is only logged. This keeps stop from throwing into run's catch
		// block and skipping reregistration.
		try {
			onStopCallback.run();
		} catch (Exception ex) {
			LOGGER.logException(ex);
		}
	}
}
