/*
 * Checks end to end that, with the ATC setting on, creating a polling client posts the extension
 * template once, and that polling a node posts a graph whose first vertex carries the node's name,
 * host, port and metrics root. Assertions read what the in-process post office recorded per
 * endpoint; it keeps repeated bodies too, so each count shows every send. Short sync and resend
 * intervals keep the timing checks within seconds.
 */
package com.ca.apm.agent.jmxclient.atc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.api.JmxPollingClient;
import com.ca.apm.agent.jmxclient.api.JmxPollingClientFactory;
import com.ca.apm.agent.jmxclient.api.JmxTestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.isengard.postoffice.PostOffice;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class JmxAtcServiceTest {

	private static final String CONFIGURE = "/apm/appmap/ats/extension/configure";
	private static final String GRAPH = "/apm/appmap/ats/graph/store";

	/**
	 * setConnected on this manager tells its observers connectionDown or connectionUp, which is
	 * how the test takes the link down and up.
	 */
	private final IsengardServerConnectionManager em = Configuration.getAgent().IAgent_getIsengardServerConnection();
	private final PostOffice postOffice = em.getPostOffice();

	@AfterEach
	void clearSettings() {
		// Removes the ATC settings so a later test does not start with them.
		System.clearProperty("introscope.agent.remotejmx.atc.enabled");
		System.clearProperty("introscope.agent.remotejmx.atc.graph.sync.interval");
		System.clearProperty("introscope.agent.remotejmx.atc.graph.resend.interval");
	}

	/**
	 * Polls every 100 ms until at least count graph bodies are recorded or millis pass, then
	 * returns the list as it is; a timeout gives a shorter list, not an exception.
	 */
	private List<String> waitForGraphs(int count, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; postOffice.getBodies(GRAPH).size() < count
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		return postOffice.getBodies(GRAPH);
	}

	@Test
	void pollingANodePostsTheTemplateThenItsVertexAgainOnlyAfterTheResendIntervalWhileConnected() throws Exception {
		System.setProperty("introscope.agent.remotejmx.atc.enabled", "true");
		System.setProperty("introscope.agent.remotejmx.atc.graph.sync.interval", "200");
		System.setProperty("introscope.agent.remotejmx.atc.graph.resend.interval", "1500");
		JmxTestServer server = new JmxTestServer().start();
		JmxPollingClient client = JmxPollingClientFactory.createBasicClient();
		assertEquals(List.of(Utils.loadJsonAsString("/jmx-atc-template.json")), postOffice.getBodies(CONFIGURE));

		// With port 9999 the template gives the metrics root "JMX|Atc Node on localhost_9999", and
		// the asserted vertex name is that text without "JMX|".
		JmxNodeInfo node = new JmxNodeInfo("localhost", server.port, "Atc Node", "JMX|{name} on {host}_{port}");
		client.startPolling(node);
		List<String> graphs = waitForGraphs(1, 20000);
		assertEquals(1, graphs.size());
		JsonObject vertex = JsonParser.parseString(graphs.get(0)).getAsJsonObject().getAsJsonObject("graph")
				.getAsJsonArray("vertices").get(0).getAsJsonObject().getAsJsonObject("attributes");
		assertEquals("Atc Node on localhost_" + server.port, vertex.get("name").getAsString());
		assertEquals("localhost", vertex.get("hostname").getAsString());
		assertEquals(String.valueOf(server.port), vertex.get("jmx port").getAsString());
		assertEquals("JMX|Atc Node on localhost_" + server.port, vertex.get("jmx_metrics_root").getAsString());

		// 800 ms lies inside the 1500 ms resend interval; the following wait of up to 3000 ms
		// covers the rest of it.
		Thread.sleep(800);
		assertEquals(1, postOffice.getBodies(GRAPH).size(), "unchanged vertex within the resend interval");
		assertEquals(graphs.get(0), waitForGraphs(2, 3000).get(1), "sent again after it");

		em.setConnected(false);
		// 2000 ms exceeds the resend interval, so an unchanged count shows sending was held back.
		Thread.sleep(2000);
		assertEquals(2, postOffice.getBodies(GRAPH).size(), "nothing is sent while the connection is down");
		em.setConnected(true);
		assertEquals(3, waitForGraphs(3, 3000).size(), "sending goes on after connectionUp");

		client.stopPolling(node);
		// Again longer than the resend interval, so a resend would have shown here.
		Thread.sleep(2000);
		assertEquals(3, postOffice.getBodies(GRAPH).size(), "the graph task stops with the last node");
		client.close();
		server.stop();
	}
}
