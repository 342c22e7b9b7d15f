/*
 * Lists the statistic kinds a measurement can carry, including UNKNOWN.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

public enum StatisticKey {
    TOTAL,
    TOTAL_TIME,
    COUNT,
    MAX,
    VALUE,
    UNKNOWN,
    ACTIVE_TASKS,
    DURATION;
    
}
