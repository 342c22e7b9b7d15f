/*
 * Keeps a set of configured JMX nodes and runs one periodic poller per reachable node.
 * startPolling records the nodes, subject to a connection limit, and submits a discovery task;
 * discovery connects each node and schedules a JmxNodePoller at that node's polling interval. A
 * failed connection schedules a single-node rediscovery after reconnectionInterval, and this
 * repeats only while the node is still configured. All work goes through a TaskExecutor proxy: the
 * scheduling pool only fires triggers, and each trigger hands the real task to scalablePool.
 * Stopping removes the node from the configured set under configUpdate and then stops its poller;
 * the poller's stop callback notifies listeners, cancels the schedule and closes the connector.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.ConnectionUtils;
import com.ca.apm.agent.jmxclient.ControlledErrorLogger;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.atc.JmxAtcService;
import com.wily.introscope.agent.trace.intelligent.Logger;
import com.wily.introscope.agent.transformer.dynamic.IOverheadListener;
import com.wily.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.wily.introscope.agent.transformer.dynamic.OverheadMode;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

/**
 * Default implementation of a {@link JmxPollingClient}.
 * 
 */
class BasicJmxPollingClientImpl implements JmxPollingClient, IOverheadListener {
    public static final  Logger.ILoggingHandler LOGGER = Configuration.getLogger();
    private static final ControlledErrorLogger ERROR_LOGGER = Configuration.createErrorLoggerInstance();

    
    /**
     * Maps each node to its scheduled poller. An entry is added when a poller is scheduled and
     * removed by cancelPollingTask from the stop callback.
     */
    private final Map<JmxNodeInfo, ContextualFuture> pollingTasks = new ConcurrentHashMap<>();
    /**
     * The nodes requested for polling; a node can be configured before it has a poller in
     * pollingTasks, or while it waits for rediscovery.
     */
    private final Set<JmxNodeInfo> configuredNodes = Collections.newSetFromMap(new ConcurrentHashMap<JmxNodeInfo, Boolean>());

    /**
     * Guards removal from configuredNodes against the check-then-register step in
     * startPollingNode, so a node removed concurrently never gets a new poller.
     */
    private final Lock configUpdate = new ReentrantLock();
    
    private final ConnectionStatusUpdater statusUpdater = new ConnectionStatusUpdater();
    
    private final ScheduledThreadPoolExecutor schedulingBoundedPool;
    private final ThreadPoolExecutor scalablePool;
    private final TaskExecutor scheduledPoolProxy;
    
    /**
     * Delay before retrying discovery of a node that failed to connect or asked to be
     * re-registered.
     */
    private final long reconnectionInterval;

    protected volatile boolean isClosed = false;
    private final Set<JmxPollingEventListener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<JmxPollingEventListener, Boolean>());
    
    public BasicJmxPollingClientImpl() {
    	this(Configuration.getDiscoveryIntervalMillis());
    }
    
    /**
     * The scheduling pool must exist before the proxy that wraps it. The proxy reads scalablePool
     * only when a task is scheduled, so nothing may be scheduled before scalablePool is assigned
     * below.
     */
    private BasicJmxPollingClientImpl(long reconnectionInterval) {
        this.reconnectionInterval = reconnectionInterval;

        final ScheduledThreadPoolExecutor pool = createNewBoundedThreadPool();
        this.scheduledPoolProxy = createAbstractExecutorInstance(pool);
        this.schedulingBoundedPool = pool;
		this.scalablePool = new TaskTimeoutThreadPool(
				15L,
				TimeUnit.SECONDS, scheduledPoolProxy);
		
        if (Configuration.shouldBuildAtcMap()) {
        	this.listeners.add(new JmxAtcService(scheduledPoolProxy));
        }
		this.listeners.add(statusUpdater);
		// Overhead mode changes arrive through setOverheadMode.
		OverheadAdministrator.registerOverheadControlSubscriber(this);
    }

    /**
	 * Start polling the given nodes.
	 */
	@Override
	public void startPolling(Set<JmxNodeInfo> nodes) { 
        LOGGER.logDebugMessage("JMX polling requested for nodes: " + nodes);
	    // Requests after close are ignored, because the pools have been shut down.
	    if (isClosed) {
	        LOGGER.logDebugMessage("JMX polling client is closed");
	    	return;
	    }
	    
	    startPollingNew(nodes);
    }

    @Override
    public void startPolling(JmxNodeInfo node) {
    	startPolling(getAsSet(node));
    }
    
    @Override
    public void startPolling(String host, int port) {
        startPolling(new JmxNodeInfo(host, port));
    }
    
    @Override
    public Set<JmxNodeInfo> getConfigNodes() {
        // Returns a snapshot, so callers may iterate it while nodes are added or removed.
        return new HashSet<JmxNodeInfo>(configuredNodes);
    }

    public int getConfigNodeCount() {
        return configuredNodes.size();
    }
    
    /**
     * Unlike removal, adding does not take configUpdate.
     */
    protected void addToConfigNodes(Set<JmxNodeInfo> nodes) {
        configuredNodes.addAll(nodes);
    }
    
    protected void addToConfigNodes(JmxNodeInfo node) {
        configuredNodes.add(node);
    }
    
    protected boolean removeConfigNode(JmxNodeInfo node) {
        configUpdate.lock();
        try {
            return configuredNodes.remove(node);
        } finally {
            configUpdate.unlock();
        }
    }
    
    @Override
    public boolean isPolling(JmxNodeInfo node) {
        return configuredNodes.contains(node);
    }
    
    private Set<JmxNodeInfo> getCurrentNodes() {
    	return pollingTasks.keySet();
    }
    
    @Override
    public void close() {    	
    	// Pollers are stopped while the pools still run. scalablePool then stops accepting work,
    	// and shutdownNow drops pending triggers and queued rediscoveries. isClosed is set last.
    	stopPolling();
    	scalablePool.shutdown();
    	stopDiscovery();
    	listeners.clear();
    	isClosed = true;
    }
    
    private void submitDiscoveryTask(Set<JmxNodeInfo> nodes) {
        scheduledPoolProxy.submit(createDiscoveryTask(nodes));
    }
    
    @Deprecated
	public void update(final Set<JmxNodeInfo> nodes) {
        final Set<JmxNodeInfo> existing = getConfigNodes();
	    // Any difference between the sets, even a single node, stops every node and restarts
	    // polling with the whole new set.
	    if (!nodes.equals(existing)) {
	        LOGGER.logDebugMessage("JMX nodes list changed. Existing nodes: " + existing + ", New nodes: " + nodes);
	        LOGGER.logDebugMessage("Restarting polling client");
	        stopPolling();
	        startPolling(nodes);
		}
	}

	private void rediscover(JmxNodeInfo node) {
		// This check ends the retry loop for nodes that were stopped while a connection attempt
		// was failing.
		if (getConfigNodes().contains(node)) { //Only rediscover nodes that are still configured
            LOGGER.logDebugMessage("Submitting rediscovery task for server:" + node.getHostPort());
	        scheduledPoolProxy.schedule(createDiscoveryTask(getAsSet(node)),
	                reconnectionInterval, TimeUnit.MILLISECONDS);
	    }
	}
	
	/**
	 * Exceptions are logged here because the task runs through submit, and its future is never
	 * read.
	 */
	private Runnable createDiscoveryTask(final Set<JmxNodeInfo> nodes) {
	    return new Runnable() {
            @Override
            public void run() {
                try {
                    discover(nodes);
                } catch (Exception e) {
                    ERROR_LOGGER.logError("JMX Discovery Failed for nodes " + nodes, e);
                }
            }
        };
	}
	
	private void discover(Set<JmxNodeInfo> jmxNodes) {
        LOGGER.logDebugMessage("Running connection discovery for servers: " + jmxNodes);
	    for (JmxNodeInfo node : jmxNodes) {
	        startPollingNode(node);
	    }
	}

	/**
	 * @return 
	 *         <code>ScheduledThreadPoolExecutor</code> which will run the scheduled discovery and control tasks
	 */
	private ScheduledThreadPoolExecutor createNewBoundedThreadPool() {
		// After shutdown, periodic and delayed tasks do not run again, and cancelled tasks are
		// removed from the queue at once instead of waiting for their delay.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
				Configuration.getInitialPoolSize(), Utils
						.createNewThreadFactoryInstance("work scheduling thread"));
		executor.setMaximumPoolSize(Configuration.getMaxPoolSize());
		executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		executor.setRemoveOnCancelPolicy(true);
		return executor;
	}

	private void stopDiscovery() {
		if (schedulingBoundedPool != null) {
			schedulingBoundedPool.shutdownNow();
		}
	}

	protected void startPollingNew(Set<JmxNodeInfo> nodes) {
	    // An empty request is a no-op.
	    if (nodes.isEmpty()) {
	        return;
	    }
		int maxConnections = Configuration.getMaxJmxConnections();
		Set<JmxNodeInfo> newNodes = new HashSet<JmxNodeInfo>(nodes);
		newNodes.removeAll(configuredNodes);
	    // Only nodes not already configured count toward the limit, and a request that would
	    // exceed it is rejected as a whole. Example: with a limit of 10, 8 configured nodes and a
	    // request of {A (already configured), B, C, D}, there are 3 new nodes; 8 + 3 = 11, so
	    // nothing is added, not even A.
	    if (getConfigNodeCount() + newNodes.size() > maxConnections) {
            LOGGER.logDebugMessage("Ignoring polling request for new nodes: " + nodes
                    + " because it will make agent exceed Jmx connections limit of " + maxConnections);
	        return;
	    }
	    
		addToConfigNodes(nodes);
		
		LOGGER.logDebugMessage("Using existing executor for polling new nodes: " + nodes);
		// Discovery covers every requested node, including ones already configured;
		// startPollingNode skips those that already have a poller.
		submitDiscoveryTask(nodes);
	}
	
	/**
	 * Discovery tasks can run concurrently on scalablePool. Synchronizing serializes connecting
	 * and registering, so two tasks for the same node cannot both create a poller. On a connection
	 * failure it returns null after scheduling a retry.
	 */
	private synchronized PollingBehavior startPollingNode(final JmxNodeInfo node) {
	    boolean isLocalConnection = false;
	    try {
            ContextualFuture scheduledFuture = pollingTasks.get(node);
    		if (scheduledFuture != null) {
    			LOGGER.logDebugMessage("Jmx Poller already exists for server " + node.getConnInfo().getHostPort() + ".Skipped starting new one.");
    			return scheduledFuture.getPollingTask();
    		}
    		
    		JMXConnector connector = ConnectionUtils.getJmxServerConnector(node.getConnInfo());
    		MBeanServerConnection mbeanServer;
    
    		JmxConnectionInfo connInfo = node.getConnInfo();
    		// A port of 0 selects this JVM's own platform MBean server. The connector obtained
    		// above is still closed on stop if it is non-null.
    		if (connInfo.getHostPort().endsWith(":0")) {
    			/*
    			 * connect to the platform mbean server. This is useful when monitoring the VM in which the agent itself is running,
    			 */
    			isLocalConnection = true;
    			mbeanServer = ManagementFactory.getPlatformMBeanServer();
    		} else {
    			mbeanServer = connector.getMBeanServerConnection();
    		}
            LOGGER.logInfoMessage("Jmx client successfully connected to server " + node.getConnInfo().getHostPort());
    		// Listeners hear of the stop first, then the schedule is cancelled and the map entry
    		// removed, and only then is the connection closed.
    		final Runnable onStopCallback = new Runnable() {
    			@Override
    			public void run() {
    				notifyListenersOnStop(node);
    				cancelPollingTask(node);
    				if (connector != null) {
    					ConnectionUtils.closeJmxServerConnector(connector);
    				}
    			}
    		};
    		// Lets the poller ask for the node to be connected again after reconnectionInterval.
    		Runnable reregisterCallback = new Runnable() {
    			@Override
    			public void run() {
    				rediscover(node);
    			}
    		};
    		PollingTask task = new JmxNodePoller(Configuration.getAgent(), mbeanServer, node, onStopCallback, reregisterCallback, scheduledPoolProxy);
    		ContextualFuture contextFuture = new ContextualFuture(task);
		    ContextualFuture result = pollingTasks.get(node);
		    if (result == null || result.equals(contextFuture)) {
		        configUpdate.lock();
		        try {
		            // The node may have been stopped while this method was connecting. In that
		            // case the connection is closed instead of being scheduled.
		            if (isPolling(node)) {
		                pollingTasks.put(node, contextFuture);
		                // In ABSOLUTE_LOW mode the poller is still scheduled, but listeners are
		                // not told that polling started.
		                if (OverheadMode.ABSOLUTE_LOW != OverheadAdministrator.getOverheadMode()) {
		                	notifyListenersOnStart(node);
		                }
		                // Scheduling goes through the proxy with an initial delay of 0. The future
		                // is stored after the map entry, so it can briefly be null;
		                // cancelPollingTask allows for that.
		                ScheduledFuture<?> future = scheduledPoolProxy.scheduleAtFixedRate(task, Configuration.getPollingIntervalMillis(node), TimeUnit.MILLISECONDS);
		                contextFuture.setFuture(future);
		                LOGGER.logDebugMessage("Scheduled Poller for server " + node.getConnInfo().getHostPort());
		            } else {
		                LOGGER.logDebugMessage("Skipped creating poller for server: " + node.getConnInfo().getHostPort() + " Because it has been removed from target nodes");
		                if (connector != null) {
		                	ConnectionUtils.closeJmxServerConnector(connector);
		                }
		            }
		        } finally {
		            configUpdate.unlock();
		        }
		    } else {
		        LOGGER.logDebugMessage("Jmx Poller already exists(2) for server  " + node.getConnInfo().getHostPort());
		    }
		    
		    logDiagnosticInfo();
		    return task;
		    
	    } catch (Exception e) {
	    	// A failing local connection is logged as a warning with the exception kept at debug
	    	// level. A remote failure goes to the error logger. Both cases retry through
	    	// rediscover.
	    	if (isLocalConnection) {
	    		LOGGER.logWarningMessage("JMX Connection Failed to Server " + node.getConnInfo().getHostPort());
	    		LOGGER.logDebugMessage("JMX Connection Exception: ", e);
	    	} else {
	    		ERROR_LOGGER.logError("JMX Connection Failed to Server " + node.getConnInfo().getHostPort(), e);
	    	}
	    	
	    	rediscover(node);
	    	return null;
	    }
    }

	private void notifyListenersOnStart(JmxNodeInfo node) {
		for (JmxPollingEventListener listener : listeners) {
			listener.notifyOnPollingStart(node);
		}
	}
	
	private void notifyListenersOnStop(JmxNodeInfo node) {
		for (JmxPollingEventListener listener : listeners) {
			listener.notifyOnPollingStop(node);
		}
	}

	private void cancelPollingTask(JmxNodeInfo node) {
		ContextualFuture cf = pollingTasks.remove(node);
		if (cf != null) {
			logDiagnosticInfo();
			ScheduledFuture<?> pollingTask = cf.getFuture();
			// Cancelling stops future triggers on the scheduling pool. A run already handed to
			// scalablePool is not reached, because AsyncTask discards the future of its submit.
			if (pollingTask != null && pollingTask.cancel(true)) {
	            LOGGER.logDebugMessage("Cancelled polling task for node: " + node);
			}
		}
	}

	@Override
	public void stopPolling(JmxNodeInfo node) {
	    LOGGER.logDebugMessage("Stopping JMX polling for node: " + node);
	    if (LOGGER.isTraceEnabled()) {
	        LOGGER.logTraceMessage("Current configured nodes: " + getConfigNodes());
	    }
        
        // Only a node that was configured is stopped. Its poller's stop() is expected to lead to
        // the stop callback that cancels and closes it.
        if (removeConfigNode(node)) {
            ContextualFuture cf = pollingTasks.get(node);
            if (cf != null) {
                cf.getPollingTask().stop();
            }
            statusUpdater.remove(node);
        }
	}

	@Override
	public void stopPolling(Set<JmxNodeInfo> nodes) {
	    for (JmxNodeInfo node : nodes) {
	        stopPolling(node);
	    }
	}
	
    /**
     * Works on a snapshot of the configured nodes. Listeners are notified here directly, in
     * addition to any notice from each poller's stop callback.
     */
    private void stopPolling() {
        LOGGER.logDebugMessage("Stopping polling client");
        for (JmxNodeInfo node : getConfigNodes()) {
            stopPolling(node);
            notifyListenersOnStop(node);
        }
    }

	private static Set<JmxNodeInfo> getAsSet(JmxNodeInfo node) {
	    Set<JmxNodeInfo> nodes = new HashSet<JmxNodeInfo>();
	    nodes.add(node);
	    return nodes;
	}

    /**
     * Runs on a scheduling thread and only hands the real task to the pool, so slow JMX calls
     * never hold up the triggers. With a fixed rate, a run longer than the period lets several
     * runs of the same task be in scalablePool at once.
     */
    private static class AsyncTask implements Runnable {
    	
    	private final ThreadPoolExecutor pool;
    	private final Runnable task;
    	
    	AsyncTask(ThreadPoolExecutor pool, Runnable task) {
    		this.pool = pool;
    		this.task = task;
    	}
    	
		@Override
    	public void run() {
    		pool.submit(task);
    	}
    }
    
    /**
     * The delegate completes when the hand-off does, not when the real task does. For that reason
     * only cancellation is forwarded, and the other methods throw, so callers must not wait on
     * these futures.
     */
    private static class AsyncFuture<T> implements Future<T> {

        final Future<T> delegate;

        AsyncFuture(Future<T> future) {
            delegate = future;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return delegate.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return delegate.isCancelled();
        }

        @Override
        public boolean isDone() {
            throw new UnsupportedOperationException("not supported");
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            throw new UnsupportedOperationException("not supported");
        }

        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            throw new UnsupportedOperationException("not supported");
        }
    }
    
    private static class AsyncScheduledFuture<T> extends AsyncFuture<T> implements ScheduledFuture<T> {

        final ScheduledFuture<T> delegate;
        
        AsyncScheduledFuture(ScheduledFuture<T> future) {
            super(future);
            delegate = future;
        }
        
        @Override
        public long getDelay(TimeUnit unit) {
            return delegate.getDelay(unit);
        }

        @Override
        public int compareTo(Delayed o) {
            return delegate.compareTo(o);
        }
    }

    /**
     * Pairs a poller with the future of its schedule. The future is volatile because it is set
     * after the object is visible in pollingTasks and is read from other threads.
     */
    private class ContextualFuture {
		private volatile ScheduledFuture<?> future;
    	private final PollingTask task;
    	ContextualFuture(PollingTask task) {
    		this.task = task;
    	}
		public ScheduledFuture<?> getFuture() {
			return future;
		}
		public void setFuture(ScheduledFuture<?> future) {
			this.future = future;
		}
		public PollingTask getPollingTask() {
			return task;
		}
    	
    }

	/**
	 * Every method wraps the task in an AsyncTask for scalablePool, schedules that wrapper on the
	 * bounded pool, and returns a cancel-only future.
	 */
	private TaskExecutor createAbstractExecutorInstance(
			final ScheduledThreadPoolExecutor schedulingBoundedPool) {
		return new TaskExecutor() {
			@Override
			public ScheduledFuture<?> scheduleAtFixedRate(Runnable task,
			        long period, TimeUnit unit) {
			    return scheduleAtFixedRate(task, 0, period, unit);
			}
			
            @Override
            public ScheduledFuture<?> scheduleAtFixedRate(Runnable task,
                    long delay, long period, TimeUnit unit) {
                return wrapAsAsyncFuture(schedulingBoundedPool.scheduleAtFixedRate(wrapAsAsyncTask(task), delay, period, unit));
            }

			@Override
			public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
			    return wrapAsAsyncFuture(schedulingBoundedPool.schedule(wrapAsAsyncTask(task), delay, unit));
			}
			
			@Override
			public Future<?> submit(Runnable task) {
				return new AsyncFuture<>(schedulingBoundedPool.submit(wrapAsAsyncTask(task)));
			}

			private Runnable wrapAsAsyncTask(Runnable task) {
			    return new AsyncTask(scalablePool, task);
			}
			
			private ScheduledFuture<?> wrapAsAsyncFuture(ScheduledFuture<?> future) {
			    return new AsyncScheduledFuture<>(future);
            }
        };
    }
	
	@Override
	public boolean addEventListener(JmxPollingEventListener listener) {
		// Once closed, listeners can no longer be added or removed, and both methods return false.
		return isClosed ? false : listeners.add(listener);
	}

	@Override
	public boolean removeEventListener(JmxPollingEventListener listener) {
		return isClosed ? false : listeners.remove(listener);
	}
	
	private void logDiagnosticInfo() {
	    if (LOGGER.isTraceEnabled()) {
            LOGGER.logTraceMessage("pollingTasks size = " + pollingTasks.size());
            LOGGER.logTraceMessage("pollingTasks = " + pollingTasks);
            LOGGER.logTraceMessage("schedulingBoundedPool queue size = " + schedulingBoundedPool.getQueue().size());
            LOGGER.logTraceMessage("schedulingBoundedPool active thread count = " + schedulingBoundedPool.getActiveCount());
            LOGGER.logTraceMessage("scalablePool active thread count = " + scalablePool.getActiveCount());
        }
	}

	public void setOverheadMode(OverheadMode mode) {
		// ABSOLUTE_LOW stops every running poller but keeps the nodes configured, so they can be
		// resumed later.
		if (mode == OverheadMode.ABSOLUTE_LOW) {
			for (ContextualFuture cf : pollingTasks.values()) {
				cf.getPollingTask().stop();
			}
		}
		// DEFAULT resubmits discovery for all configured nodes. Those nodes add nothing new, so
		// the limit check passes. The loop then submits one more discovery per node; nodes that
		// already have a poller are skipped in startPollingNode. Other modes change nothing.
		if (mode == OverheadMode.DEFAULT) {
			Set<JmxNodeInfo> nodes = getConfigNodes();
			startPollingNew(nodes);
			for (JmxNodeInfo node : nodes) {
				startPolling(node);
			}
		}
	}

	/**
	 * Always returns null; the current mode is read from OverheadAdministrator where it is needed.
	 */
	public OverheadMode getCurrentOverheadMode() {
		return null;
	}
}
