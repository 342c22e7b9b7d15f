/*
 * Holds one metric's name, its list of statistic measurements and its available tags, set and read
 * through plain accessors with no copying or checks.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import java.util.List;

public class MetricValue {
    private String name;
    private List<StatisticValue> measurements;
    private List<TagValue> availableTags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<StatisticValue> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(List<StatisticValue> measurements) {
        this.measurements = measurements;
    }

    public List<TagValue> getAvailableTags() {
        return availableTags;
    }

    public void setAvailableTags(List<TagValue> availableTags) {
        this.availableTags = availableTags;
    }
}
