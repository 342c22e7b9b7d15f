/*
 * Holds the agent's remote JMX metric limit and reports whether it has been reached. The limit
 * comes from the property introscope.agent.remotejmx.clamp and falls back to 500 when the value
 * does not parse or is not positive. It is also registered as a hot configuration property whose
 * set call replaces the limit and clears the hit and warning state. isClampHit compares the
 * inherited metricCounter with the limit and writes 1 or 0 to the Clamp Status metric. One shared
 * instance is created lazily by getInstance.
 */
package com.ca.apm.agent.jmxclient.api;

import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.clamp.GenericClamp;
import com.wily.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.wily.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.concurrent.atomic.AtomicInteger;

public class JmxClamp extends GenericClamp {
    private Integer clampDefaultValue;
    /**
     * Current limit, changed by initializeClamp and by setClamp.
     */
    private AtomicInteger jmxClamp;
    private volatile PositiveIntegerConfigurationProperty jmxClampProperty;
    private static JmxClamp instance;
    /**
     * Recomputed on every isClampHit call and cleared by setClamp.
     */
    private boolean isClampHit;
    private final String clampStatusMetric = "Agent Stats|Sustainability|Remote JMX Clamp:Clamp Status";
    private IIntegerFluctuatingCounterDataAccumulator clampAccumulator;

    private JmxClamp(IAgent agent) {
        super(agent);
        jmxClamp = new AtomicInteger();
        clampDefaultValue = new Integer(500);
        isClampHit = false;
        clampAccumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(clampStatusMetric);
        initializeClamp();
    }

    protected void initializeClamp() {
        try {
            // A missing property fails here too, since Integer.parseInt throws
            // NumberFormatException for null.
            jmxClamp.set(Integer.parseInt(agent.IAgent_getConfigurationManager().getProperty("introscope.agent.remotejmx.clamp")));
        } catch (NumberFormatException e) {
            jmxClamp.set(clampDefaultValue);
        }

        jmxClampProperty = new PositiveIntegerConfigurationProperty("introscope.agent.remotejmx.clamp", clampDefaultValue, "",
                agent.IAgent_getModuleFeedback(), module, agent.IAgent_getStringLocalizer()) {
            // Routes new values of the hot property into setClamp, which assumes an Integer value.
            public void set(Object value) {
                setClamp((Integer) value);
            }
        };

        // For example, "0" parses without error but fails this check, so the limit becomes 500.
        if (isClampValueValid(jmxClamp.get())) {
            jmxClamp.set(jmxClamp.get());
        } else {
            log("JMX clamp is set to an invalid value of 0 or less, retaining default value of " + clampDefaultValue, 'd');
            jmxClamp.set(clampDefaultValue);
        }

        // Registers the property with the configuration manager so later changes reach the
        // overridden set.
        agent.IAgent_getConfigurationManager().add(jmxClampProperty, true);
    }

    protected boolean isClampValueValid(int clamp) {
        if (clamp > 0) {
            return true;
        }
        return false;
    }

    public boolean isClampHit() {
        // With metricCounter at 500 and a limit of 500 the clamp counts as hit, since the test is
        // >=.
        isClampHit = metricCounter.get() >= jmxClamp.get();
        updateSustainabilityMetric();
        return isClampHit;
    }

    private void setClamp(int newClampValue) {
        jmxClamp.set(newClampValue);
        isClampHit = false;
        // Clearing hasWarned lets printClampWarning log once more the next time the limit is
        // reached.
        hasWarned = false;
        updateSustainabilityMetric();

        log("JMX clamp is set to a new value of " + newClampValue, 'd');
        log("JMX metrics are now unclamped", 'i');
    }

    /**
     * The agent argument is used only on the first call; later calls return the instance built
     * then.
     */
    public static JmxClamp getInstance(IAgent agent) {
        if (instance == null) {
            instance = new JmxClamp(agent);
        }
        return instance;
    }

    private void updateSustainabilityMetric() {
        if (isClampHit) {
            clampAccumulator.IIntegerCounterDataAccumulator_setValue(1);
        } else {
            clampAccumulator.IIntegerCounterDataAccumulator_setValue(0);
        }
    }

    /**
     * Logs the warning at most once until setClamp clears hasWarned.
     */
    public void printClampWarning() {
        if (!hasWarned) {
            log("JMX metric clamp has been hit, no additional JMX metrics will be reported", 'w');
            hasWarned = true;
        }
    }
}
