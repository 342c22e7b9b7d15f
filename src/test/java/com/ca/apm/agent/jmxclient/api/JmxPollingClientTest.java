/*
 * End-to-end tests of the polling clients against JmxTestServer instances and the platform MBean
 * server: starting and stopping nodes, reconnecting, credentials, the connection limit and the
 * simple client's replacement of its set. Each test stores the client under test in the shared
 * field so AfterEach closes it. Results are read from the agent's harvested metrics, with waitFor,
 * because polling runs in the background.
 */
package com.ca.apm.agent.jmxclient.api;

import static com.ca.apm.agent.jmxclient.api.JmxTestServer.metrics;
import static com.ca.apm.agent.jmxclient.api.JmxTestServer.waitFor;
import static com.ca.apm.agent.jmxclient.api.JmxTestServer.waitForMetrics;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JmxPollingClientTest {

	/**
	 * AfterEach closes it unconditionally, so each test assigns it, through basicClient or
	 * directly.
	 */
	private JmxPollingClientCommon client;

	@AfterEach
	void closeClient() {
		client.close();
	}

	private JmxPollingClient basicClient() {
		JmxPollingClient basic = JmxPollingClientFactory.createBasicClient();
		client = basic;
		return basic;
	}

	@Test
	void pollsEachSupportedAttributeByHostAndPortAndFollowsItsValue() throws Exception {
		JmxTestServer server = new JmxTestServer().start();
		JmxTestServer.SampleMBean sample = server.sample("test:type=Sample,name=a", 5);
		basicClient().startPolling("localhost", server.port);

		// Metric path: node root, domain, key properties ordered by key, then ':' and the
		// attribute name.
		String bean = server.root() + "|test|name=a|type=Sample:";
		// Waits for the first value before changing it, so the 42 seen next comes from a later
		// poll.
		waitFor(m -> Long.valueOf(5).equals(m.get(bean + "Value")));
		sample.setValue(42);
		Map<String, Object> metrics = waitFor(m -> Long.valueOf(42).equals(m.get(bean + "Value")));
		assertEquals(42L, metrics.get(bean + "Value"));
		// String and boolean attributes are reported as strings and numbers as Long; Tags, a
		// String[], yields no metric.
		assertEquals("sample", metrics.get(bean + "Name"));
		assertEquals("true", metrics.get(bean + "Enabled"));
		assertNull(metrics.get(bean + "Tags"), "String[] is no supported type");
		// 1 marks the node as connected.
		assertEquals(1L, metrics.get(server.root() + ":Connection Status"));
		server.stop();
	}

	@Test
	void pollsNodesGivenAsNodeInfoFromServiceUrlAndAsSet() throws Exception {
		JmxTestServer first = new JmxTestServer().start();
		JmxTestServer second = new JmxTestServer().start();
		first.sample("test:type=Sample", 1);
		second.sample("test:type=Sample", 2);
		// A node built from a service URL takes its metric root, 'Url Node', from its
		// JmxMetricInfo instead of the host-based root.
		JmxNodeInfo fromUrl = new JmxNodeInfo(
				JmxConnectionInfo.newInstanceFromUrl("service:jmx:rmi:///jndi/rmi://localhost:" + first.port + "/jmxrmi"),
				new JmxMetricInfo("Url Node", "*:*", ""));
		Set<JmxNodeInfo> nodes = new HashSet<>();
		nodes.add(new JmxNodeInfo("localhost", second.port));

		basicClient().startPolling(fromUrl);
		((JmxPollingClient) client).startPolling(nodes);

		Map<String, Object> metrics = waitForMetrics("Url Node|test|type=Sample:Value", second.root() + "|test|type=Sample:Value");
		assertEquals(1L, metrics.get("Url Node|test|type=Sample:Value"));
		assertEquals(2L, metrics.get(second.root() + "|test|type=Sample:Value"));
		first.stop();
		second.stop();
	}

	@Test
	void portZeroPollsThePlatformMBeanServer() throws Exception {
		ObjectName name = new ObjectName("platformtest:type=Sample");
		ManagementFactory.getPlatformMBeanServer().registerMBean(
				new StandardMBean(new JmxTestServer.Sample(7), JmxTestServer.SampleMBean.class), name);
		// Port 0 selects this JVM's platform MBean server; its metric root still reads
		// localhost_0.
		basicClient().startPolling("localhost", 0);

		Map<String, Object> metrics = waitForMetrics("JMX|JMX System on localhost_0|platformtest|type=Sample:Value");
		assertEquals(7L, metrics.get("JMX|JMX System on localhost_0|platformtest|type=Sample:Value"));
		// Unregistered so the platform server, shared by the whole JVM, keeps no leftover MBean.
		ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
	}

	@Test
	void stopPollingAndCloseRemoveTheNodesMetricsAndTellTheListeners() throws Exception {
		JmxTestServer server = new JmxTestServer().start();
		JmxTestServer.SampleMBean sample = server.sample("test:type=Sample", 3);
		List<String> events = new CopyOnWriteArrayList<>();
		JmxPollingClient basic = basicClient();
		// Records each start and stop with the node's port, so the order of notifications can be
		// checked.
		basic.addEventListener(new JmxPollingEventListener() {
			public void notifyOnPollingStart(JmxNodeInfo node) {
				events.add("start " + node.getPort());
			}

			public void notifyOnPollingStop(JmxNodeInfo node) {
				events.add("stop " + node.getPort());
			}
		});
		JmxNodeInfo node = new JmxNodeInfo("localhost", server.port);
		String value = server.root() + "|test|type=Sample:Value";
		basic.startPolling(node);
		waitForMetrics(value);

		basic.stopPolling(node);
		assertFalse(basic.isPolling(node));
		// Both the value and the Connection Status are gone as soon as stopPolling returns.
		assertFalse(metrics().containsKey(value));
		assertFalse(metrics().containsKey(server.root() + ":Connection Status"));
		sample.setValue(4);
		Thread.sleep(600);
		// 600 ms is three 200 ms intervals, enough for the new value 4 to appear had polling gone
		// on.
		assertFalse(metrics().containsKey(value), "polling stopped");
		assertEquals(List.of("start " + server.port, "stop " + server.port), events);

		// The same node can be started again after a stop.
		basic.startPolling(node);
		waitForMetrics(value);
		basic.close();
		assertFalse(metrics().containsKey(value));
		// close stops every node, removes their metrics, empties the configured set and sends each
		// node's stop as its last event.
		assertTrue(basic.getConfigNodes().isEmpty());
		assertEquals("stop " + server.port, events.get(events.size() - 1));
		server.stop();
	}

	@Test
	void mbeanUnregisteredWhilePolledLosesItsMetricsAndTheOthersGoOn() throws Exception {
		JmxTestServer server = new JmxTestServer().start();
		server.sample("test:type=Sample,name=gone", 1);
		JmxTestServer.SampleMBean kept = server.sample("test:type=Sample,name=kept", 2);
		basicClient().startPolling("localhost", server.port);
		String gone = server.root() + "|test|name=gone|type=Sample:Value";
		String value = server.root() + "|test|name=kept|type=Sample:Value";
		waitForMetrics(gone, value);

		// Only this MBean goes; the wait needs both its metric gone and the kept MBean's new value
		// 3, which shows that polling of the rest goes on.
		server.mbeanServer.unregisterMBean(new ObjectName("test:type=Sample,name=gone"));
		kept.setValue(3);
		Map<String, Object> metrics = waitFor(m -> !m.containsKey(gone) && Long.valueOf(3).equals(m.get(value)));
		assertFalse(metrics.containsKey(gone));
		kept.setValue(4);
		assertEquals(4L, waitFor(m -> Long.valueOf(4).equals(m.get(value))).get(value));
		server.stop();
	}

	@Test
	void nodeStoppedWhileItConnectsIsNotReportedConnected() throws Exception {
		JmxTestServer server = new JmxTestServer().start();
		JmxPollingClient basic = basicClient();
		List<JmxNodeInfo> starts = JmxTestServer.starts(basic);
		JmxNodeInfo node = new JmxNodeInfo("localhost", server.port);

		basic.startPolling(node);
		// Stopped right after starting, while the connection can still be in progress; the 1 s
		// pause leaves time for a late connect to show.
		basic.stopPolling(node);
		Thread.sleep(1000);
		assertFalse(metrics().containsKey(server.root() + ":Connection Status"));
		assertTrue(starts.isEmpty());
		assertEquals(0, server.connections());
		server.stop();
	}

	@Test
	void simpleClientPollsOnlyTheLatestSet() throws Exception {
		JmxTestServer first = new JmxTestServer().start();
		JmxTestServer second = new JmxTestServer().start();
		first.sample("test:type=Sample", 1);
		second.sample("test:type=Sample", 2);
		SimpleJmxPollingClient simple = JmxPollingClientFactory.createSimpleClient();
		client = simple;
		JmxNodeInfo firstNode = new JmxNodeInfo("localhost", first.port);
		JmxNodeInfo secondNode = new JmxNodeInfo("localhost", second.port);

		// poll replaces the polled set: after switching to secondNode, the first server's metric
		// disappears.
		simple.poll(Set.of(firstNode));
		waitForMetrics(first.root() + "|test|type=Sample:Value");
		simple.poll(Set.of(secondNode));

		Map<String, Object> metrics = waitForMetrics(second.root() + "|test|type=Sample:Value");
		assertFalse(metrics.containsKey(first.root() + "|test|type=Sample:Value"));
		assertEquals(Set.of(secondNode), simple.getConfigNodes());

		((BasicJmxPollingClientImpl) simple).update(Set.of(firstNode));
		// After update with firstNode, the first server's metric comes back.
		metrics = waitForMetrics(first.root() + "|test|type=Sample:Value");
		assertEquals(1L, metrics.get(first.root() + "|test|type=Sample:Value"), "update restarts polling with the new set");
		first.stop();
		second.stop();
	}

	@Test
	void requestPastTheMaxJmxConnectionsIsIgnored() throws Exception {
		// Limits the client to one JMX connection; cleared in finally so later tests are not
		// limited.
		System.setProperty("introscope.agent.remotejmx.max.connections", "1");
		try {
			JmxPollingClient basic = basicClient();
			// A free port with nothing listening: the node counts against the limit even though it
			// cannot connect.
			basic.startPolling("localhost", JmxTestServer.freePort());
			JmxNodeInfo second = new JmxNodeInfo("localhost", JmxTestServer.freePort());
			basic.startPolling(second);
			// The request past the limit is dropped without an exception.
			assertFalse(basic.isPolling(second));
			assertEquals(1, basic.getConfigNodes().size());
		} finally {
			System.clearProperty("introscope.agent.remotejmx.max.connections");
		}
	}

	@Test
	void nodeIsTriedAgainUntilItsServerIsUpAndAfterItGoesAway() throws Exception {
		// Created but not started, so the client's first attempts fail.
		JmxTestServer server = new JmxTestServer();
		server.sample("test:type=Sample", 9);
		String status = server.root() + ":Connection Status";
		String value = server.root() + "|test|type=Sample:Value";
		basicClient().startPolling("localhost", server.port);
		Thread.sleep(700);
		// No status metric exists until the node first connects.
		assertFalse(metrics().containsKey(status), "server not up yet");

		server.start();
		assertEquals(9L, waitForMetrics(value).get(value));
		assertEquals(1L, metrics().get(status));

		server.stop();
		// Once the server stops, the status drops to 0 and the value metrics are removed, while
		// the node stays configured.
		waitFor(m -> Long.valueOf(0).equals(m.get(status)));
		assertFalse(metrics().containsKey(value));

		// Starting again after stop works because stop unexports the registry and frees the port.
		server.start();
		assertEquals(1L, waitFor(m -> Long.valueOf(1).equals(m.get(status))).get(status));
		assertEquals(9L, waitForMetrics(value).get(value));
		server.stop();
	}

	@Test
	void userAndPasswordReachAServerThatAsksForThem() throws Exception {
		JmxTestServer server = new JmxTestServer().withPassword("monitor", "secret").start();
		server.sample("test:type=Sample", 11);
		JmxConnectionInfo right = JmxConnectionInfo.newInstance("localhost", server.port);
		right.setAuthUserName("monitor");
		right.setAuthPassword("secret");
		JmxConnectionInfo wrong = JmxConnectionInfo.newInstance("localhost", server.port);
		wrong.setAuthUserName("monitor");
		wrong.setAuthPassword("guess");
		JmxPollingClient basic = basicClient();

		// Two nodes on one server, each with its own metric root, so their metrics can be told
		// apart.
		basic.startPolling(new JmxNodeInfo(right, new JmxMetricInfo("Right", "*:*", "")));
		basic.startPolling(new JmxNodeInfo(wrong, new JmxMetricInfo("Wrong", "*:*", "")));

		assertEquals(11L, waitForMetrics("Right|test|type=Sample:Value").get("Right|test|type=Sample:Value"));
		Thread.sleep(1200);
		assertFalse(metrics().containsKey("Wrong:Connection Status"));
		// At least two failed logins in 1.2 s show that the node with the wrong password is tried
		// again and never reported connected.
		assertTrue(server.failedLogins.get() >= 2, "tried again after the discovery interval");
		server.stop();
	}
}
