/*
 * Splits each value passed to update into per-key child listeners, creating each child on first
 * sight and caching it by key so later updates reuse it. A Map is treated as flat name/value
 * pairs, and each entry feeds a fluctuating-counter child named root:key. An ArrayList is treated
 * as a list of thread records: each Map item is keyed by its sanitized threadName, and each other
 * field feeds a string or fluctuating-counter child named root|thread:field. close() closes every
 * cached child.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.api.JmxMetricInfo;
import com.ca.apm.agent.jmxclient.metrics.ListenerFactoriesRepo;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActuatorAdapter<R, T> implements MetricValueListener<R>{
    /**
     * Shared by both branches of update. Keys are the raw map key in the Map branch, and the
     * sanitized thread name joined directly to the field name in the list branch. Entries can hold
     * null when a field value was neither String nor Long.
     */
    private Map<String, MetricValueListener<T>> metricListeners;
    private final String rootMetricName;
    /**
     * Thread names taken from configuration. An empty list means every thread record is reported,
     * and a non-empty list limits reporting to exact, case-sensitive name matches.
     */
    private List<String> springbootThreads;

    @SuppressWarnings("unchecked")
    public ActuatorAdapter(String rootMetricName, JmxMetricInfo jmxMetricInfo){
        this.rootMetricName = rootMetricName;
        this.metricListeners = new HashMap<String, MetricValueListener<T>>();
        this.springbootThreads = jmxMetricInfo.getConfigThreads();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void update(R data) {
        if(data instanceof Map){
            for(Object key : ((Map<Object, Object>) data).keySet()){

                MetricValueListener<T> delagate = this.metricListeners.get(key);
                Object val = ((Map<Object, Object>) data).get(key);

                if (delagate == null){
                    String metricName = this.rootMetricName + ":" + key;
                    // Keys are cast to String when stored, so a non-String key fails with
                    // ClassCastException after its child has been created.
                    delagate = (MetricValueListener<T>) ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY.createMetricListener(metricName);
                    metricListeners.put((String) key, delagate);
                }
                delagate.update((T) val);
            }
            return;
        }

        if(data instanceof ArrayList){
            for(Object item : ((ArrayList<Object>) data)){
              if(item instanceof Map){
                // If a record has no threadName field, both names stay empty and its metrics are
                // named root|:field.
                String threadName = "";
                String prettyName = "";
                  for(Object name : ((Map<Object, Object>) item).keySet()){
                  // The key match ignores case, but every key is cast to String, so a map with
                  // non-String keys throws here.
                  if(((String) name).equalsIgnoreCase("threadName")){
                    threadName = (String) (((Map<Object, Object>) item).get(name));
                    prettyName = threadName.replace('#', '_');
                    prettyName = prettyName.replace('|', '_');
                    prettyName = prettyName.replace(':', '_');
                  }
                  }
                  // A second pass is needed because the thread name must be known before any field
                  // is filtered or named, whatever order the map iterates in.
                  for(Object name : ((Map<Object, Object>) item).keySet()){
                  if(((String) name).equalsIgnoreCase("threadName")){
                    continue;
                  } else if (!this.springbootThreads.isEmpty() && !this.springbootThreads.contains(threadName)){
                    continue; //Exclude non-"configuration" thread names
                  }
                   Object keyVal = ((Map<Object, Object>) item).get(name);
                   if (keyVal instanceof String) {
                       keyVal = ((String) keyVal).replace('#', '_');
                   }

                    // Example: threadName "pool#1:a" becomes "pool_1_a". Its field "blockedCount"
                    // is cached under "pool_1_ablockedCount" and reported as
                    // root|pool_1_a:blockedCount.
                    MetricValueListener<T> delagate = this.metricListeners.get(prettyName + name);

                    if (delagate == null){
                        String metricName = this.rootMetricName + "|" + prettyName +  ":" + name;
                        // Values that are neither String nor Long leave the child null. That null
                        // is cached, so creation is tried again on every update, and the null
                        // check below skips the value.
                        if (keyVal instanceof String) {
                            delagate = (MetricValueListener<T>) ListenerFactoriesRepo.STRING_FACTORY.createMetricListener(metricName);
                        } else if (keyVal instanceof Long)
                            delagate = (MetricValueListener<T>) ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY.createMetricListener(metricName);
                        metricListeners.put(prettyName + name, delagate);
                    }
                    if(delagate != null) {
                        delagate.update((T) keyVal);
                    }
                }
              }
            }
            return;
        }
    }

    @Override
    public boolean validate(Object data) {
        // Accepts exactly the two shapes update handles. Other List implementations are rejected
        // because update only tests for ArrayList.
        if(data instanceof Map || data instanceof ArrayList){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() {
        for(MetricValueListener<T> delagate : this.metricListeners.values()){
            // Skips the null entries that update can cache for unsupported value types.
            if(delagate != null) {
                delagate.close();
            }
        }
    }

}
