/*
 * Unit checks of host and port parsing from JMX service URLs, object-name patterns turned into
 * regexes, the per-node polling interval and the once-per-message error logging of
 * ControlledErrorLogger.
 */
package com.ca.apm.agent.jmxclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void hostAndPortOutOfJmxServiceUrls() {
		assertArrayEquals(new String[] { "db1", "9010" }, Utils.findHostPort("service:jmx:rmi:///jndi/rmi://db1:9010/jmxrmi"));
		assertArrayEquals(new String[] { "db2", "5555" }, Utils.findHostPort("service:jmx:jmxmp://db2:5555"));
		// A URL without a port gives a one-element array and one without a host part gives an
		// empty array, so the array length tells which parts were found.
		assertArrayEquals(new String[] { "db3" }, Utils.findHostPort("service:jmx:rmi:///jndi/rmi://db3/jmxrmi"));
		assertArrayEquals(new String[0], Utils.findHostPort("service:jmx:local"));
	}

	@Test
	void objectNamePatternsSplitOnSemicolonsBecomeRegexes() {
		// The trailing semicolon and the spaces around each pattern still leave two regexes; '*'
		// matches the rest of the name and '?' one character, so x1 matches and xy1 does not.
		List<String> regexes = Utils.getObjectNameRegex("java.lang:type=GarbageCollector,*; app:name=?1 ;");
		assertEquals(2, regexes.size());
		assertTrue("java.lang:type=GarbageCollector,name=G1 Young".matches(regexes.get(0)));
		assertFalse("java_lang:type=GarbageCollector,name=G1 Young".matches(regexes.get(0)), "a dot is a dot");
		assertTrue("app:name=x1".matches(regexes.get(1)));
		assertFalse("app:name=xy1".matches(regexes.get(1)));
	}

	@Test
	void nodePollingIntervalWinsOverTheSettingWhenAboveZero() {
		JmxNodeInfo node = new JmxNodeInfo("localhost", 1);
		// With no interval set on the node the setting gives 200 ms; 50 set on the node replaces
		// it.
		assertEquals(200L, Configuration.getPollingIntervalMillis(node));
		node.getMetricInfo().setPollingInterval(50);
		assertEquals(50L, Configuration.getPollingIntervalMillis(node));
	}

	@Test
	void repeatedErrorIsLoggedAsErrorOnce() {
		PrintStream stderr = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			ControlledErrorLogger errors = Configuration.createErrorLoggerInstance();
			errors.logError("server down", new RuntimeException("refused"));
			errors.logError("server down", new RuntimeException("refused"));
			errors.logError("other server down", new RuntimeException("refused"));
		} finally {
			System.setErr(stderr);
		}
		// Splitting on the error tag and subtracting one counts its occurrences: the first 'server
		// down' and 'other server down' give two, while the repeat only reaches debug level.
		assertEquals(2, log.toString().split("\\[ERROR\\]").length - 1, log.toString());
	}
}
