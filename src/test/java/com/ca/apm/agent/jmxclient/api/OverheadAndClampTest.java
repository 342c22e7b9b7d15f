package com.ca.apm.agent.jmxclient.api;

import static com.ca.apm.agent.jmxclient.api.JmxTestServer.metrics;
import static com.ca.apm.agent.jmxclient.api.JmxTestServer.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ca.apm.agent.jmxclient.Configuration;
import com.wily.introscope.agent.ConfigurationManager;
import com.wily.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.wily.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OverheadAndClampTest {

	@Test
	void absoluteLowOverheadStopsPollingAndDefaultPollsTheConfiguredNodesAgain() throws Exception {
		JmxTestServer server = new JmxTestServer().start();
		JmxTestServer.SampleMBean sample = server.sample("test:type=Sample", 1);
		JmxPollingClient client = JmxPollingClientFactory.createBasicClient();
		JmxNodeInfo node = new JmxNodeInfo("localhost", server.port);
		String status = server.root() + ":Connection Status";
		String value = server.root() + "|test|type=Sample:Value";
		client.startPolling(node);
		JmxTestServer.waitForMetrics(value);

		OverheadAdministrator.setOverheadMode(OverheadMode.ABSOLUTE_LOW);
		sample.setValue(2);
		Thread.sleep(600);
		Map<String, Object> metrics = metrics();
		assertFalse(metrics.containsKey(value), "not polled in ABSOLUTE_LOW");
		assertEquals(0L, metrics.get(status));

		OverheadAdministrator.setOverheadMode(OverheadMode.DEFAULT);
		metrics = waitFor(m -> Long.valueOf(2).equals(m.get(value)));
		assertEquals(2L, metrics.get(value));
		assertEquals(1L, metrics.get(status));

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
			agentConfig.setProperty("introscope.agent.remotejmx.clamp", "3");
			client.startPolling(node);
			Map<String, Object> metrics = waitFor(m -> Long.valueOf(1).equals(m.get(clampStatus)));
			assertEquals(3, metrics.keySet().stream().filter(name -> name.startsWith(server.root())).count(), "14 wanted, 3 made");
			assertEquals(1, log.toString().split("JMX metric clamp has been hit").length - 1, "warned once");
		} finally {
			System.setErr(stderr);
		}

		agentConfig.setProperty("introscope.agent.remotejmx.clamp", "500");
		waitFor(m -> Long.valueOf(0).equals(m.get(clampStatus)));
		client.stopPolling(node);
		client.startPolling(node);
		Map<String, Object> metrics = waitFor(m -> m.keySet().stream().filter(name -> name.startsWith(server.root())).count() == 14);
		assertEquals(14, metrics.keySet().stream().filter(name -> name.startsWith(server.root())).count());
		assertEquals(0L, metrics.get(clampStatus));
		client.close();
		server.stop();
	}
}
