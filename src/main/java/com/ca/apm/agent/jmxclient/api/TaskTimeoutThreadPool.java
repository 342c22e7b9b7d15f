package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A modified thread pool where each job is allowed to run within a fixed timeout.
 */
public class TaskTimeoutThreadPool extends ThreadPoolExecutor {

	/**
	 * Task completion timeout.
	 */
	private final long timeout;

	/**
	 * Task completion timeout unit
	 */
	private final TimeUnit unit;

	/**
	 * {@link TaskExecutor} to schedule timeout task by.
	 */
	private final TaskExecutor timeoutExecutor;

	/**
	 * Registry of all running tasks.
	 */
	private final Map<Runnable, ScheduledFuture<?>> tasks = new ConcurrentHashMap<Runnable, ScheduledFuture<?>>();

	/**
	 * Creates new in-fixed-time task processing thread pool.
	 * 
	 * @param scheduledExecutor {@link TaskExecutor} to schedule timeout task by.
	 */
	public TaskTimeoutThreadPool(TaskExecutor scheduledExecutor) {
		this(5, TimeUnit.SECONDS, scheduledExecutor);
	}

	/**
	 * Creates new in-fixed-time task processing thread pool.
	 * 
	 * @param timeout task completion timeout.
	 * @param unit task completion timeout unit.
	 * @param scheduledExecutor {@link TaskExecutor} to schedule timeout task by.
	 */
	public TaskTimeoutThreadPool(long timeout, TimeUnit unit, TaskExecutor scheduledExecutor) {
		super(0, Integer.MAX_VALUE, 60 * 5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), Utils.createNewThreadFactoryInstance("worker thread"));
		this.timeout = timeout;
		this.unit = unit;
		this.timeoutExecutor = scheduledExecutor;
	}

	@Override
	public void shutdown() {
		// clean up
		this.tasks.clear();
		super.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		// clean up
		this.tasks.clear();
		return super.shutdownNow();
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		ScheduledFuture<?> future = timeoutExecutor.schedule(new TimeoutTask(t), timeout, unit);

		tasks.put(r, future);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);

		ScheduledFuture<?> future = tasks.remove(r);
		if (future != null) {
			future.cancel(false);
		}
	}

	/**
	 * Timeout Task.
	 */
	static class TimeoutTask implements Runnable {

		Thread trackedThread;

		TimeoutTask(Thread trackedThread) {
			this.trackedThread = trackedThread;
		}

		@Override
		public void run() {
			if (!trackedThread.isInterrupted()) {
				trackedThread.interrupt();
			}
		}
	}

}
