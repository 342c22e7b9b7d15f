/*
 * Pairs a statistic name, kept as a plain string rather than a StatisticKey, with its numeric
 * value.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

public class StatisticValue {
    private String statistic;
    private Number value;

    public String getStatistic() {
        return statistic;
    }

    public void setStatistic(String statistic) {
        this.statistic = statistic;
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        this.value = value;
    }
}
