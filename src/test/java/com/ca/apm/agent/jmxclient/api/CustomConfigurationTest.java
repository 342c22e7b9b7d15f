/*
 * Integration tests of custom metric configuration against a live JmxTestServer: each test writes
 * module directories with a jmx.yml, and sometimes scripts, under a temporary folder, points a
 * node at them and reads the agent's harvested metrics. BeforeEach registers a Sample MBean with
 * value 6 and a Gauge MBean, so the expected numbers below derive from those values. AfterEach
 * closes the client before stopping the server. A few tests drive the configuration classes
 * directly, without polling.
 */
package com.ca.apm.agent.jmxclient.api;

import static com.ca.apm.agent.jmxclient.api.JmxTestServer.metrics;
import static com.ca.apm.agent.jmxclient.api.JmxTestServer.waitFor;
import static com.ca.apm.agent.jmxclient.api.JmxTestServer.waitForMetrics;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomConfigurationTest {

	/**
	 * Registered as an MXBean, so Usage is exposed as composite data, which usage.js reads with
	 * get(...).
	 */
	public interface GaugeMXBean {
		double getLoad();

		MemoryUsage getUsage();
	}

	@TempDir
	Path modules;

	private JmxTestServer server;
	private JmxTestServer.SampleMBean sample;
	/**
	 * JUnit creates a new test instance for each test, so each test gets its own client and no
	 * polling carries over.
	 */
	private final JmxPollingClient client = JmxPollingClientFactory.createBasicClient();

	@BeforeEach
	void startServer() throws Exception {
		server = new JmxTestServer().start();
		sample = server.sample("test:type=Sample", 6);
		server.register("test:type=Gauge", new StandardMBean(new GaugeMXBean() {
			public double getLoad() {
				return 0.37;
			}

			public MemoryUsage getUsage() {
				return new MemoryUsage(0, 30, 40, 100);
			}
		}, GaugeMXBean.class, true));
	}

	@AfterEach
	void stop() throws IOException {
		client.close();
		server.stop();
	}

	/**
	 * Writes jmx.yml into a fresh subdirectory and returns its path, which a node then takes as a
	 * config module path.
	 */
	private String module(String name, String jmxYml) throws IOException {
		Path module = Files.createDirectories(modules.resolve(name));
		Files.writeString(module.resolve("jmx.yml"), jmxYml);
		return module.toString();
	}

	private JmxNodeInfo node(String... modulePaths) {
		JmxNodeInfo node = new JmxNodeInfo("localhost", server.port);
		node.getMetricInfo().setConfigModulePaths(modulePaths);
		return node;
	}

	@Test
	void jmxYmlAttributeAndOperationWithNameFactorAndAdditionAndNoOtherAttributeWithoutAutoConfiguration() throws Exception {
		// From Sample's 6: Scaled is 6 × 2 + 3 = 15, the add operation called with 10 and 'ms'
		// returns 6 + 10 = 16 under the name add, and Load is 0.37 × 100, reported as 37.
		JmxNodeInfo node = node(module("custom", "version: '1'\nconfigElements:\n"
				+ "- {objectName: 'test:type=Sample', attribute: Value, metricName: '{rootNode}|Custom:Scaled', valueFactor: 2, valueAddition: 3}\n"
				+ "- {objectName: 'test:*', operationName: add, operationParameters: ['10', ms], metricName: '{rootNode}|Custom:{operation}'}\n"
				+ "- {objectName: 'test:type=Gauge', attribute: Load, metricName: '{rootNode}|Custom:Load', valueFactor: 100}\n"));
		// Without auto configuration only the listed elements are polled, which the check on the
		// |test prefix below relies on.
		node.getMetricInfo().setAutoConfigEnabled(false);
		client.startPolling(node);

		Map<String, Object> metrics = waitForMetrics(server.root() + "|Custom:add");
		assertEquals(16L, metrics.get(server.root() + "|Custom:add"));
		assertEquals(15L, metrics.get(server.root() + "|Custom:Scaled"));
		assertEquals(37L, metrics.get(server.root() + "|Custom:Load"), "multiplied, then truncated");
		assertFalse(metrics.keySet().stream().anyMatch(name -> name.startsWith(server.root() + "|test")), "auto configuration is off");

		client.stopPolling(node);
		// Read right after stopPolling with no wait, so the node's metrics must be gone by the
		// time the call returns.
		assertFalse(metrics().containsKey(server.root() + "|Custom:add"), "operation metrics go with the node");
	}

	@Test
	void javaScriptTransformerSingleAndMultiValued() throws Exception {
		String module = module("scripted", "configElements:\n"
				+ "- {objectName: 'test:type=Sample', attribute: Value, metricName: '{rootNode}|Script:Single', valueTransformer: tenfold.js}\n"
				+ "- {objectName: 'test:type=Sample', attribute: Value, metricName: '{rootNode}|Script', valueTransformer: split.js, singleValueTransfomer: false}\n"
				+ "- {objectName: 'test:type=Sample', attribute: Value, metricName: '{rootNode}|Script:Broken', valueTransformer: broken.js}\n"
				+ "- {objectName: 'test:type=Gauge', attribute: Usage, metricName: '{rootNode}|Script', valueTransformer: usage.js, singleValueTransfomer: false}\n");
		// The valueTransformer file names in jmx.yml are looked up in this scripts folder beside
		// it.
		Path scripts = Files.createDirectories(Path.of(module, "scripts"));
		Files.writeString(scripts.resolve("tenfold.js"), "function transform(value, info) { return value * 10; }");
		Files.writeString(scripts.resolve("split.js"),
				"function transform(value, info) { return { 'counter:Parts:Half': value / 2, 'string:Parts:Label': 'v' + value, 'boolean:Parts:Even': value % 2 == 0 }; }");
		// A syntax error: this element yields no Script:Broken metric, while the other three
		// elements still report.
		Files.writeString(scripts.resolve("broken.js"), "function transform(value, info) { return value * ; }");
		Files.writeString(scripts.resolve("usage.js"),
				"function transform(value, info) { return { 'counter:Usage:Free': value.get('max') - value.get('used') }; }");
		List<JmxNodeInfo> starts = JmxTestServer.starts(client);
		client.startPolling(node(module));

		Map<String, Object> metrics = waitForMetrics(server.root() + "|Script|Parts:Label", server.root() + "|Script|Parts:Half",
				server.root() + "|Script:Single", server.root() + "|Script|Usage:Free", server.root() + "|Script|Parts:Even");
		// tenfold gives 6 × 10 = 60; split's key 'counter:Parts:Half' loses its type part and adds
		// Parts as a path segment, giving 3, then 'v6' and the boolean reported as the string
		// 'true'.
		assertEquals(60L, metrics.get(server.root() + "|Script:Single"));
		assertEquals(3L, metrics.get(server.root() + "|Script|Parts:Half"));
		assertEquals("v6", metrics.get(server.root() + "|Script|Parts:Label"));
		assertEquals("true", metrics.get(server.root() + "|Script|Parts:Even"));
		// usage.js reads the MemoryUsage composite: max 100 minus used 30 gives 70.
		assertEquals(70L, metrics.get(server.root() + "|Script|Usage:Free"), "the script's keys give the types");
		assertFalse(metrics.containsKey(server.root() + "|Script:Broken"));
		Thread.sleep(300);
		// The pause spans more than one 200 ms polling tick, yet the node has started only once.
		assertEquals(1, starts.size(), "a tick during the first load neither loads again nor restarts the node");
	}

	@Test
	void rateReportsTheChangeBetweenPollsAndIntervalCounterTheIntervalsDataPoints() throws Exception {
		client.startPolling(node(module("rates", "configElements:\n"
				+ "- {objectName: 'test:type=Sample', attribute: Value, metricName: '{rootNode}|Rate', metricType: RATE}\n"
				+ "- {objectName: 'test:type=Sample', attribute: Value, metricName: '{rootNode}|Interval', metricType: INTERVAL_COUNTER}\n")));
		waitForMetrics(server.root() + "|Rate");
		// Lets a few polls happen at value 6 before the value changes.
		Thread.sleep(300);

		// Harvested and discarded, so the next harvest covers only the 700 ms after the change.
		metrics();
		sample.setValue(36);
		Thread.sleep(700);
		Map<String, Object> metrics = metrics();
		// Rate is 36 − 6 = 30. The interval counter sums the values polled in the interval; 6 and
		// 36 are both multiples of 6, so any sum is too, and two polls at 36 already give 72.
		assertEquals(30L, metrics.get(server.root() + "|Rate"));
		long interval = (Long) metrics.get(server.root() + "|Interval");
		assertTrue(interval >= 72 && interval % 6 == 0, "sum of the polled values: " + interval);
	}

	@Test
	void forceDiscoveryPicksMBeansByWhiteAndBlackList() throws Exception {
		server.sample("test:type=Sample,name=white", 1);
		server.sample("test:type=Sample,name=black", 2);
		server.sample("other:type=Sample", 3);
		// Metric root, the ';'-separated white list, the black list and the flag that forces
		// discovery; metric paths are then built from the domain and the key properties.
		JmxMetricInfo metricInfo = new JmxMetricInfo("Forced", "test:type=Sample,*;JMImplementation:*", "test:type=Sample,name=black", "true");
		client.startPolling(new JmxNodeInfo(JmxConnectionInfo.newInstance("localhost", server.port), metricInfo));

		Map<String, Object> metrics = waitForMetrics("Forced|test|name=white|type=Sample:Value",
				"Forced|JMImplementation|type=MBeanServerDelegate:MBeanServerId");
		assertEquals(1L, metrics.get("Forced|test|name=white|type=Sample:Value"));
		assertTrue(metrics.containsKey("Forced|JMImplementation|type=MBeanServerDelegate:MBeanServerId"));
		assertFalse(metrics.containsKey("Forced|test|name=black|type=Sample:Value"));
		assertFalse(metrics.containsKey("Forced|other|type=Sample:Value"));
		// The white-list pattern needs a further key after type=Sample, so the MBean from
		// BeforeEach is skipped, just as the black-listed name=black and the other domain are.
		assertFalse(metrics.containsKey("Forced|test|type=Sample:Value"), "test:type=Sample has no further key");
	}

	@Test
	void configSyncPicksUpAnMBeanRegisteredLater() throws Exception {
		JmxNodeInfo node = node();
		// A 300 ms config sync interval makes the client look again for MBeans registered after
		// polling began.
		node.getMetricInfo().setConfigSyncInterval(300);
		client.startPolling(node);
		waitForMetrics(server.root() + "|test|type=Sample:Value");

		server.sample("test:type=Later", 8);
		assertEquals(8L, waitForMetrics(server.root() + "|test|type=Later:Value").get(server.root() + "|test|type=Later:Value"));
	}

	@Test
	void autoConfigurationSkipsAnMBeanItCannotReadAndWithoutAServerGivesTheCustomConfiguration() throws Exception {
		BeanConfiguration.ConfigProvider custom = HashMap::new;
		// With only a custom provider and no MBean server, the result is the custom configuration
		// itself, here empty.
		assertEquals(Map.of(), new MixedConfigProvider(custom).getConfig());

		// Gone is listed first and is not registered; it is skipped, and Sample after it is still
		// configured.
		Set<ObjectName> names = new LinkedHashSet<>(List.of(new ObjectName("test:type=Gone"), new ObjectName("test:type=Sample")));
		assertEquals(Set.of(new ObjectName("test:type=Sample")),
				new MixedConfigProvider(server.mbeanServer, node(), ObjectName.WILDCARD, custom).getConfig(names).keySet());
	}

	@Test
	void configElementProcessorGivesAttributeSubscribersThatPoll() throws Exception {
		server.sample("test:type=Sample,name=b", 9);
		BeanConfigElement element = new BeanConfigElement("test:*", "Value");
		// One subscriber for each MBean matching test:*, here Sample and name=b, each then polled
		// by its own JmxBeanPoller.
		List<JmxAttributeOperationSubscriber> subscribers = new ConfigElementProcessor().getAttributeSubscribers(server.mbeanServer,
				new LinkedHashSet<>(List.of(new ObjectName("test:type=Sample"), new ObjectName("test:type=Sample,name=b"))), "Processed", element);
		assertEquals(2, subscribers.size());

		new JmxBeanPoller(new ObjectName("test:type=Sample"), subscribers.subList(0, 1)).poll(server.mbeanServer);
		new JmxBeanPoller(new ObjectName("test:type=Sample,name=b"), subscribers.subList(1, 2)).poll(server.mbeanServer);
		assertEquals(6L, metrics().get("Processed|test|type=Sample:Value"));
		// Unlike the paths of polled nodes, these paths join the key properties with commas inside
		// a single segment.
		assertEquals(9L, metrics().get("Processed|test|name=b,type=Sample:Value"), "each MBean a metric of its own");
	}

	@Test
	void modulesWithoutOrWithABrokenJmxYmlAreSkipped() throws Exception {
		// Two elements that differ only in the case of the attribute name; version is left out
		// here.
		String good = module("good", "configElements:\n- {objectName: 'test:type=Sample', attribute: Value}\n- {objectName: 'test:type=Sample', attribute: value}\n");
		String broken = module("broken", "configElements: [ {objectName: \n");
		String empty = Files.createDirectories(modules.resolve("empty")).toString();

		Set<BeanConfigElement> elements = ConfigurationReader.readModuleConfig(new String[] { empty, broken, good });
		// empty has no jmx.yml and broken does not parse; both are skipped without an exception,
		// and of good's two elements only the one with attribute Value is in the set.
		assertEquals(Set.of(new BeanConfigElement("test:type=Sample", "Value")), elements);
	}
}
