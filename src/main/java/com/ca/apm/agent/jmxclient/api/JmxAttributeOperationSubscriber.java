/*
 * Exposes the JMX object name that a subscriber is tied to.
 */
package com.ca.apm.agent.jmxclient.api;

import javax.management.ObjectName;

public interface JmxAttributeOperationSubscriber {
    ObjectName getObjectName();
}
