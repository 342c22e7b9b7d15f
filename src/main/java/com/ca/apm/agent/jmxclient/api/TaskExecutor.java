package com.ca.apm.agent.jmxclient.api;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Submits and schedules tasks for execution.
 */
public interface TaskExecutor {

	Future<?> submit(Runnable task);

	/**
	 * Runs the command once, after the given delay.
	 */
	ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit);

	/**
	 * Takes only a period, unlike the four-argument overload; the first run's delay is left to the
	 * implementation.
	 */
	ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long period, TimeUnit unit);

	/**
	 * 
	 * Creates and executes a periodic action that becomes enabled first after the given initial delay, and subsequently with the
	 * given period; that is executions will commence after initialDelay then initialDelay+period, then initialDelay + 2 * period,
	 * and so on.
	 * 
	 * @param command
	 *            the task to execute
	 * @param initialDelay
	 *            the time to delay first execution
	 * @param period
	 *            the period between successive executions
	 * @param unit
	 *            the time unit of the initialDelay and period parameters
	 * @return a ScheduledFuture representing pending completion of the task, and whose get() method will throw an exception
	 *         upon cancellation
	 */
	ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit);

}
