package com.wily.introscope.agent.stat;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class DataAccumulatorFactory {

	private final Map<String, Accumulator> accumulators = new ConcurrentHashMap<>();

	public IIntegerFluctuatingCounterDataAccumulator safeGetIntegerFluctuatingCounterDataAccumulator(String name) {
		return get(name);
	}

	public ILongFluctuatingCounterDataAccumulator safeGetLongFluctuatingCounterDataAccumulator(String name) {
		return get(name);
	}

	public ILongIntervalCounterDataAccumulator safeGetLongIntervalCounterDataAccumulator(String name) {
		return get(name);
	}

	public IStringEveryEventDataAccumulator safeGetStringEveryEventDataAccumulator(String name) {
		return get(name);
	}

	public void removeDataAccumulator(IDataAccumulator accumulator) {
		accumulators.values().remove(accumulator);
	}

	/**
	 * The host reads the current metrics, name to value; an interval counter's interval ends here.
	 */
	public Map<String, Object> harvest() {
		Map<String, Object> metrics = new TreeMap<>();
		for (Map.Entry<String, Accumulator> entry : accumulators.entrySet()) {
			Object value = entry.getValue().harvest();
			if (value != null) {
				metrics.put(entry.getKey(), value);
			}
		}
		return metrics;
	}

	private Accumulator get(String name) {
		return accumulators.computeIfAbsent(name, n -> new Accumulator());
	}

	private static class Accumulator implements IIntegerFluctuatingCounterDataAccumulator, ILongFluctuatingCounterDataAccumulator,
			ILongIntervalCounterDataAccumulator, IStringEveryEventDataAccumulator {

		private Object value;
		private boolean interval;

		public synchronized void IIntegerCounterDataAccumulator_setValue(int value) {
			this.value = (long) value;
		}

		public synchronized void ILongCounterDataAccumulator_setValue(long value) {
			this.value = value;
		}

		/**
		 * An interval counter adds up the data points of its interval.
		 */
		public synchronized void ILongAggregatingDataAccumulator_recordDataPoint(long value) {
			this.value = (this.value == null ? 0L : (Long) this.value) + value;
			interval = true;
		}

		public synchronized void IStringEveryEventDataAccumulator_addString(String value) {
			this.value = value;
		}

		synchronized Object harvest() {
			Object current = value;
			if (interval) {
				value = 0L;
			}
			return current;
		}

		public IGatherer IDataAccumulator_getGatherer() {
			return now -> {
				Object current = harvest();
				return new IHarvestedValue[] { index -> current == null ? 0 : ((Number) current).doubleValue() };
			};
		}
	}
}
