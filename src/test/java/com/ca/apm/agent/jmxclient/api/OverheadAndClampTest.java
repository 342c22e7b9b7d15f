/*
 * Tests of how polling reacts to the agent's overhead mode and to the metric clamp. The first test
 * switches to ABSOLUTE_LOW and back and checks that polling pauses, resumes only for the node that
 * connects, and that the clamp's internal counter follows the live metrics. The second test sets
 * the clamp low, raises it and lowers it again while the agent runs, restarting the node each
 * time. Both tests use a fresh JmxTestServer and read harvested metrics.
 */
package com.ca.apm.agent.jmxclient.api;

import static com.ca.apm.agent.jmxclient.api.JmxTestServer.metrics;
import static com.ca.apm.agent.jmxclient.api.JmxTestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ca.apm.agent.jmxclient.Configuration;
import com.wily.introscope.agent.ConfigurationManager;
import com.wily.introscope.agent.clamp.GenericClamp;
import com.wily.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.wily.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.StandardMBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class OverheadAndClampTest {

	public interface FlakyMBean {
		Long getCount();
	}

	/**
	 * The clamp's count of the metrics made and not yet closed.
	 */
	private static int clampCount() throws ReflectiveOperationException {
		// metricCounter is a private field of GenericClamp, read by reflection from the clamp
		// instance for this agent.
		Field counter = GenericClamp.class.getDeclaredField("metricCounter");
		counter.setAccessible(true);
		return ((AtomicInteger) counter.get(JmxClamp.getInstance(Configuration.getAgent()))).get();
	}

	private static long metricsUnder(String root, Map<String, Object> metrics) {
		return metrics.keySet().stream().filter(name -> name.startsWith(root)).count();
	}

	@AfterEach
	void clearSettings() {
		// Cleared after every test, since the first test sets the connection limit as a system
		// property.
		System.clearProperty("introscope.agent.remotejmx.max.connections");
	}

	@Test
	void absoluteLowOverheadStopsPollingAndDefaultPollsTheConfiguredNodesAgain() throws Exception {
		// A limit of two lets both the reachable and the unreachable node be accepted.
		System.setProperty("introscope.agent.remotejmx.max.connections", "2");
		JmxTestServer server = new JmxTestServer().start();
		JmxTestServer.SampleMBean sample = server.sample("test:type=Sample", 1);
		AtomicReference<Long> count = new AtomicReference<>(5L);
		// A method reference serves as the MBean, so Count reads whatever the reference holds.
		server.register("test:type=Flaky", new StandardMBean((FlakyMBean) count::get, FlakyMBean.class));
		JmxPollingClient client = JmxPollingClientFactory.createBasicClient();
		List<JmxNodeInfo> starts = JmxTestServer.starts(client);
		JmxNodeInfo node = new JmxNodeInfo("localhost", server.port);
		JmxNodeInfo unreachable = new JmxNodeInfo("localhost", JmxTestServer.freePort());
		String status = server.root() + ":Connection Status";
		String value = server.root() + "|test|type=Sample:Value";
		// Baseline, since the clamp instance is shared and may already count other metrics.
		int counted = clampCount();
		client.startPolling(node);
		client.startPolling(unreachable);
		JmxTestServer.waitForMetrics(value);
		// From here Count reads null while polling goes on.
		count.set(null);
		Thread.sleep(600);

		OverheadAdministrator.setOverheadMode(OverheadMode.ABSOLUTE_LOW);
		sample.setValue(2);
		Thread.sleep(600);
		Map<String, Object> metrics = metrics();
		assertFalse(metrics.containsKey(value), "not polled in ABSOLUTE_LOW");
		// In ABSOLUTE_LOW the status is still reported, as 0.
		assertEquals(0L, metrics.get(status));

		// Cleared so that only the starts after the return to DEFAULT are counted.
		starts.clear();
		OverheadAdministrator.setOverheadMode(OverheadMode.DEFAULT);
		metrics = waitFor(m -> Long.valueOf(2).equals(m.get(value)));
		assertEquals(2L, metrics.get(value));
		assertEquals(1L, metrics.get(status));
		assertEquals(List.of(node), starts, "one start, for the node that connects");
		assertFalse(metrics.containsKey("JMX|JMX System on localhost_" + unreachable.getPort() + ":Connection Status"));
		Thread.sleep(300);
		// The clamp's counter has grown by exactly the number of metrics now under this node's
		// root.
		assertEquals(metricsUnder(server.root(), metrics()), clampCount() - counted,
				"the clamp counts the live metrics");

		client.stopPolling(node);
		Thread.sleep(300);
		assertEquals(0, server.connections(), "no poller left behind");
		client.close();
		server.stop();
	}

	@Test
	void pastTheClampNoNewMetricIsMadeUntilTheClampIsRaisedWhileTheAgentRuns() throws Exception {
		String clampStatus = "Agent Stats|Sustainability|Remote JMX Clamp:Clamp Status";
		ConfigurationManager agentConfig = Configuration.getAgent().IAgent_getConfigurationManager();
		JmxTestServer server = new JmxTestServer().start();
		server.sample("test:type=Sample,name=a", 1);
		server.sample("test:type=Sample,name=b", 2);
		JmxPollingClient client = JmxPollingClientFactory.createBasicClient();
		JmxNodeInfo node = new JmxNodeInfo("localhost", server.port);
		PrintStream stderr = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// Set on the agent's live configuration rather than as a system property; 3 lets only
			// three of the node's metrics be made.
			agentConfig.setProperty("introscope.agent.remotejmx.clamp", "3");
			client.startPolling(node);
			Map<String, Object> metrics = waitFor(m -> Long.valueOf(1).equals(m.get(clampStatus)));
			assertEquals(3, metricsUnder(server.root(), metrics), "14 wanted, 3 made");
			// Counts the message in the captured stderr: one warning, however many metrics were
			// refused.
			assertEquals(1, log.toString().split("JMX metric clamp has been hit").length - 1, "warned once");
		} finally {
			System.setErr(stderr);
		}

		// Raised; once the status is back to 0, the node is restarted and all 14 metrics are made.
		agentConfig.setProperty("introscope.agent.remotejmx.clamp", "500");
		waitFor(m -> Long.valueOf(0).equals(m.get(clampStatus)));
		client.stopPolling(node);
		client.startPolling(node);
		Map<String, Object> metrics = waitFor(m -> metricsUnder(server.root(), m) == 14);
		assertEquals(14, metricsUnder(server.root(), metrics));
		assertEquals(0L, metrics.get(clampStatus));

		// Lowered to 5 and the node restarted; the status returns to 1 with five metrics.
		agentConfig.setProperty("introscope.agent.remotejmx.clamp", "5");
		client.stopPolling(node);
		client.startPolling(node);
		metrics = waitFor(m -> Long.valueOf(1).equals(m.get(clampStatus)) && metricsUnder(server.root(), m) == 5);
		assertEquals(5, metricsUnder(server.root(), metrics), "lowered while the agent runs");
		// Set back to 500 so later tests on the same agent are not clamped.
		agentConfig.setProperty("introscope.agent.remotejmx.clamp", "500");
		client.close();
		server.stop();
	}
}
