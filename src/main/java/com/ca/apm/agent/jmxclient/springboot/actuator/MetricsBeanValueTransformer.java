/*
 * Reduces one polled actuator metric result to the Number for a single statistic. transform first
 * reads the value's text as a MetricValue with Gson and takes the first measurement whose
 * statistic matches. Any exception, or the lack of a match, falls back to walking the value as a
 * raw Map. When built with a non-negative tag length, transform also watches the "availableTags"
 * section of the text and resets the shared configuration counter when that section grows.
 */
package com.ca.apm.agent.jmxclient.springboot.actuator;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.api.BeanConfiguration;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;
import com.google.gson.Gson;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.List;
import java.util.Map;

public class MetricsBeanValueTransformer<T> implements MetricValueTransformer<T, Number>{
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
    private String statisticKey = null;
    /**
     * -1 disables tag-growth detection. Any other value is the longest tag-section length seen so
     * far.
     */
    private int latestTagContentLength = -1;
    private BeanConfiguration config;
    
    public MetricsBeanValueTransformer(String statistic, int tagContentLength, BeanConfiguration config) {
    	this.statisticKey = statistic;
    	this.latestTagContentLength = tagContentLength;
    	this.config = config;
    }

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public Number transform(T value, Map info) {
		Number result = null;
		try {
			// A null value throws here, and the raw-data fallback then returns null.
			String str = value.toString();
			
			/*
			 * If the tag section of the data is longer than last seen, new tag data came in. Remember the new
			 * length and reset the config counter so that everything is acquired again.
			 */
			int tagContentLength = str.substring(str.indexOf("availableTags")).length();
			// Example: with a baseline of 40 and a new length of 55, the baseline becomes 55 and
			// the counter is reset to 0. Equal or shorter lengths change nothing.
			if (this.latestTagContentLength > -1 && tagContentLength > this.latestTagContentLength) {
				this.latestTagContentLength = tagContentLength;
				this.config.count.set(0);
			}
			
			MetricValue mResult = new Gson().fromJson(value.toString(), MetricValue.class);
			for (StatisticValue statisticValue : mResult.getMeasurements()) {
				// With a null key, the first measurement is used whatever its statistic.
				if (statisticKey != null && !statisticKey.equals(statisticValue.getStatistic())) {
					continue;
				}
				
				result = statisticValue.getValue();
				break;
			}
        	
        } catch (Exception ex) {
        	// fall back to the raw data below
        }
		// The raw walk is also taken when a matching measurement carried a null value.
		return result == null ? retrieveValueFromRawData(value) : result;
	}
	
	protected Number retrieveValueFromRawData(T value) {
		if (value instanceof Map<?, ?>) {
			Object measurements = ((Map<?, ?>)value).get(ActuatorConstants.MEASUREMENTS_KEY);
			if (measurements instanceof List<?> && !((List<?>) measurements).isEmpty()) {
				for (Object measurement : (List<?>) measurements) {
					if (measurement instanceof Map<?, ?>) {
						Object statistic = ((Map<?, ?>) measurement).get(ActuatorConstants.STATISTIC_KEY);
						// Returns the first matching measurement whose value is a Number. Matches
						// with non-numeric values are passed over.
						if (statistic instanceof String && (statisticKey == null || statisticKey.equals(statistic))) {
							Object result = ((Map<?, ?>) measurement).get(ActuatorConstants.VALUE_KEY);
							if (result instanceof Number) {
								return (Number)result;
							}
						}
					}
				}
			}
		}
		return null;
	}

    @Override
    public boolean validate(Object val) {
        /*
         * simple check for object validation
         */
        if (val instanceof Map && val.toString().contains(ActuatorConstants.VALUE_KEY)) {
        	return true;
        }
        return false;
    }

    public String getStatisticType() {
        return statisticKey;
    }

    /**
     * Changes which measurement later calls to transform select.
     */
    public void setStatisticType(String statisticType) {
        this.statisticKey = statisticType;
    }
}
