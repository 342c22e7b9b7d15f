/*
 * Reads one MBean's attributes and operations over an MBeanServerConnection and passes each
 * returned value to the MetricValueListeners subscribed to it. The constructor groups subscribers
 * by attribute name and by Operation, so one remote read serves every listener of that attribute
 * or operation. Each poll fetches all attributes in one getAttributes call, drops attributes
 * missing from the result and closes their listeners, and validates each value before updating,
 * closing any listener that rejects it. It then invokes each operation the same way and finally
 * refreshes the shared JmxClamp status. onStop closes every remaining listener.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/*
 * This code is not thread-safe. Requiring synchronization of methods of this class.
 */
public class JmxBeanPoller {

    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

    private final ObjectName name;

    /**
     * Holds the keys of attListeners and is what each poll requests; it shrinks when attributes go
     * missing from a poll result.
     */
    private String[] attributes; // attribute names

    /**
     * Entries are removed once their attribute is found missing during a poll.
     */
    private Map<String, List<MetricValueListener<?>>> attListeners; // map of List of MVLs for every attribute

    /**
     * Process-wide singleton from JmxClamp.getInstance; poll calls it last to refresh the clamp
     * status metric.
     */
    JmxClamp clamp;

    /**
     * Fixed at construction as the keys of opListeners, so equals and hashCode of Operation decide
     * which subscribers share one invocation.
     */
    private final Operation[] operations; // operations to invoke

    private final Map<Operation,List<MetricValueListener<?>>> opListeners;

    /**
     * Builds both listener maps in a single pass over the subscribers, then snapshots their keys
     * into the arrays that poll iterates.
     */
    JmxBeanPoller(ObjectName name, List<JmxAttributeOperationSubscriber> subscribers) {
        clamp = JmxClamp.getInstance(Configuration.getAgent());
        this.name = name;

        Map<String, List<MetricValueListener<?>>> atMap = new HashMap<>();
        Map<Operation,List<MetricValueListener<?>>> ops = new HashMap<>();
        for (JmxAttributeOperationSubscriber subscriber : subscribers) {

            // These are two separate checks, so a subscriber implementing both interfaces is
            // registered in both maps.
            if (subscriber instanceof AttributeSubscriber) {

                AttributeSubscriber atSubscriber = (AttributeSubscriber) subscriber;

                // For example, two subscribers for "HeapUsed" yield one key with two listeners, so
                // that attribute is fetched only once per poll.
                List<MetricValueListener<?>> existing = atMap.get(atSubscriber.getAttribute());
                if (existing == null) {
                    existing = new ArrayList<MetricValueListener<?>>();
                    atMap.put(atSubscriber.getAttribute(), existing);
                }
                existing.add(atSubscriber.getAttributeListener()) ;
            }

            if (subscriber instanceof OperationSubscriber) {

                OperationSubscriber opSubscriber = (OperationSubscriber) subscriber;
                List<MetricValueListener<?>> existing = ops.get(opSubscriber.getOperation());
                if (existing == null) {
                    existing = new ArrayList<MetricValueListener<?>>();
                    ops.put(opSubscriber.getOperation(), existing);
                }
                existing.add(opSubscriber.getOperationListener()) ;
            }
        }

        attListeners = atMap;
        // Array order follows HashMap iteration rather than subscriber order, and the names cannot
        // repeat.
        attributes = attListeners.keySet().toArray(new String[0]);

        opListeners = ops;
        operations = opListeners.keySet().toArray(new Operation[0]);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.logTraceMessage("Created poller for Mbean: " + this.toString() + " with "
                + attListeners.size() + " attribute listeners and "
                + opListeners.size() + " operation listeners");
        }

    }

    /**
     * Only the three caught exception types are wrapped in AttributeFetchException; any other
     * exception from getAttributes or invoke propagates unchanged.
     */
    public void poll(MBeanServerConnection server) throws Exception {

        boolean trace = LOGGER.isTraceEnabled();
        AttributeList attList = null;
        List<MetricValueListener<?>> listeners = null;
        try {
            attList = server.getAttributes(name, attributes);

        } catch (UnmarshalException | InstanceNotFoundException | ReflectionException ex) {

            LOGGER.logDebugMessage("Got exception while polling for bean: " + toString()
                    + "Object name - " +name, ex);
            // Rethrowing ends the poll, so no listener is updated and no operation is invoked on
            // this cycle.
            throw new AttributeFetchException(name, attributes, ex);
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.logTraceMessage("Polling data - name = " + name + ",  attribute values list size =  " + (attList == null ? 0 : attList.asList().size()));
        }

        //If the attributes fetched length is less than the configured attribute list size , some attributes are not available or not populated .
        // check each of the attributes and figure out the invalid attributes make sure we don't poll for them again and eventually the metrics are removed from the namespace
        if (attributes.length > attList.size()) {

            // Matching is by exact name: with a request for [A, B, C] returning only A and C, B's
            // listeners are closed and the next request is [A, C].
            List<String> invalidAttributes = new ArrayList<>();
            for (String attribute : attributes) {
                boolean found = false;
                for (Attribute att : attList.asList()) {
                    if (att.getName().equals(attribute)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    LOGGER.logDebugMessage("Attribute unavailable at the time of polling -  "+ attribute);
                    invalidAttributes.add(attribute);
                }
            }

            for (String invalidAttribute : invalidAttributes) {
                List<MetricValueListener<?>> invalidListeners = attListeners.get(invalidAttribute);
                if (invalidListeners != null) {
                    for (MetricValueListener invalidListener : invalidListeners) {
                        invalidListener.close();
                        LOGGER.logDebugMessage("Closing metric listener for  - "+invalidAttribute);
                    }
                }
                // The key is removed even when no listener list was mapped to it.
                attListeners.remove(invalidAttribute);
            }
            // Rebuilding through a list keeps the remaining names in their original order.
            List<String> tempAttList = new ArrayList<>();
            Collections.addAll(tempAttList,attributes);
            tempAttList.removeAll(invalidAttributes);
            attributes = tempAttList.toArray(new String[0]);
        }

        if(attList!=null){
            for (Attribute att : attList.asList()) {
                listeners = attListeners.get(att.getName());
                // Iterating over a copy lets listeners.remove(l) below change the real list
                // without a ConcurrentModificationException.
                for (MetricValueListener l : new ArrayList<>(listeners)) {
                    final Object v = att.getValue();
                    if (l.validate(v)) {
                        l.update(v);

                    } else {
                        LOGGER.logDebugMessage("Closing listener for invalid attribute" + att.getName());
                        l.close();
                        // The attribute is still requested on later polls even if this leaves its
                        // listener list empty.
                        listeners.remove(l);
                        if (trace) {
                            LOGGER.logTraceMessage("Attribute Value Validator - Runtime validation failed for attribute: " + att + ". Assigned listener does not support value type.");
                        }
                    }
                }
            }
        }

        // Operations are invoked one at a time after the attributes; an exception from invoke
        // stops the remaining operations.
        for (Operation op : operations) {
            listeners = opListeners.get(op);
            final Object v = server.invoke(name, op.getOperationName(), op.getOperationParams(), op.getOperationSig());
            for (MetricValueListener l : new ArrayList<>(listeners)) {
                if (l.validate(v)) {
                    l.update(v);
                } else {
                    LOGGER.logDebugMessage("Closing listener for invalid operation" + op.getOperationName());
                    l.close();
                    listeners.remove(l);
                    if (trace) {
                        LOGGER.logTraceMessage("Operation Value Validator - Runtime validation failed for operation: " + op.getOperationName() + ". Assigned listener does not support value type.");
                    }
                }
            }
        }
        // Called for its effect of recomputing the hit flag and writing the clamp status metric.
        clamp.isClampHit();
    }

    /**
     * Closes every attribute and operation listener, then empties both maps.
     */
    public void onStop() {
        LOGGER.logDebugMessage("Stopping polling for jmx bean " + name);

        for (List<MetricValueListener<?>> listeners : attListeners.values())
            for (MetricValueListener<?> listener : listeners) {
                listener.close();
            }
        attListeners.clear();

        for (List<MetricValueListener<?>> listeners : opListeners.values())
            for (MetricValueListener<?> listener : listeners) {
                listener.close();
            }
        opListeners.clear();
    }

    @Override
    public String toString() {
        // Used in the log messages of the constructor and poll.
        return "{objectName: " + name + ", attributes: " + Arrays.toString(attributes) + "}";
    }
}
