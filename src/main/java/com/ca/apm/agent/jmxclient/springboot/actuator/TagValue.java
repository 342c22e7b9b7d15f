/*
 * Holds a tag name and its list of values, exposed through getters only.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import java.util.List;

public class TagValue {
    private String tag;
    private List<String> values;

    public String getTag() {
        return tag;
    }

    public List<String> getValues() {
        return values;
    }
}
