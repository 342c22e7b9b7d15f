package com.ca.apm.agent.jmxclient.api;

/**
 * Describes the behavior for polling tasks in JMX polling related classes.
 */
interface PollingTask extends PollingBehavior, Runnable {
}
