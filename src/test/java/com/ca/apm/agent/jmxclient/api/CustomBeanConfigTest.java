package com.ca.apm.agent.jmxclient.api;

import static com.ca.apm.agent.jmxclient.api.JmxTestServer.metrics;
import static com.ca.apm.agent.jmxclient.api.JmxTestServer.waitFor;
import static com.ca.apm.agent.jmxclient.api.JmxTestServer.waitForMetrics;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Spring Boot actuator and WebSphere Liberty MBeans, each exposing the methods of an interface as operations.
 */
class CustomBeanConfigTest {

	/**
	 * The shape of the actuator Metrics operations that the agent calls by name.
	 */
	public interface MetricsEndpoint {
		Map<String, Object> listNames();

		Map<String, Object> metric(String requiredMetricName, List<String> tag);
	}

	public interface DataEndpoint {
		Object getData();
	}

	public interface EndpointControl {
		List<String> listEndpoints();

		boolean isPaused(String endpoint);
	}

	/**
	 * Exposes every public method of the given interface as an operation and has no attributes, so
	 * the agent can read these beans only through operations.
	 */
	static class Operations implements DynamicMBean {
		private final Object target;
		private final Method[] methods;

		Operations(Object target, Class<?> type) {
			this.target = target;
			this.methods = type.getMethods();
		}

		public MBeanInfo getMBeanInfo() {
			MBeanOperationInfo[] operations = new MBeanOperationInfo[methods.length];
			for (int i = 0; i < methods.length; i++) {
				operations[i] = new MBeanOperationInfo(methods[i].getName(), methods[i]);
			}
			return new MBeanInfo(target.getClass().getName(), "", null, null, operations, null);
		}

		public Object invoke(String name, Object[] params, String[] signature) throws ReflectionException {
			for (Method method : methods) {
				// The match is by name and argument count only, and the signature is ignored. With
				// two overloads of the same count, the first one found wins.
				if (method.getName().equals(name) && method.getParameterCount() == params.length) {
					try {
						return method.invoke(target, params);
					} catch (ReflectiveOperationException e) {
						// This covers a method that throws too, so the agent sees a
						// ReflectionException for any failure.
						throw new ReflectionException(e);
					}
				}
			}
			throw new ReflectionException(new NoSuchMethodException(name));
		}

		public Object getAttribute(String attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException(attribute);
		}

		public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
			throw new AttributeNotFoundException(attribute.getName());
		}

		public AttributeList getAttributes(String[] attributes) {
			return new AttributeList();
		}

		public AttributeList setAttributes(AttributeList attributes) {
			return new AttributeList();
		}
	}

	private JmxTestServer server;
	private final JmxPollingClient client = JmxPollingClientFactory.createBasicClient();

	@BeforeEach
	void startServer() throws Exception {
		server = new JmxTestServer().start();
	}

	@AfterEach
	void stop() throws IOException {
		client.close();
		server.stop();
		// Cleared so the skip settings do not reach other tests, which share the JVM.
		System.clearProperty("introscope.agent.remotejmx.springboot.metricEndpoint.skip.metricName");
		System.clearProperty("introscope.agent.remotejmx.springboot.metricEndpoint.skip.tagName");
	}

	@Test
	void springBoot2MetricsEachStatisticTopLevelAndPerTagValue() throws Exception {
		// Mutable and read on every call, so adding an area later shows whether the tag values are
		// fetched again on each poll.
		List<String> areas = new ArrayList<>(List.of("heap", "nonheap"));
		server.register("org.springframework.boot:type=Endpoint,name=Metrics", new Operations(new MetricsEndpoint() {
			public Map<String, Object> listNames() {
				return Map.of("names", List.of("jvm.gone", "jvm.memory.used", "jvm.gc.pause"));
			}

			public Map<String, Object> metric(String requiredMetricName, List<String> tag) {
				// A metric that answers null must be passed over without losing the other names.
				if (requiredMetricName.equals("jvm.gone")) {
					return null;
				}
				Map<String, Object> result = new LinkedHashMap<>();
				result.put("name", requiredMetricName);
				// No tag gives 300. "area:heap" gives 100 + 10 * 0 = 100, nonheap gives 110, and
				// metaspace, added later, gives 120.
				long used = tag.isEmpty() ? 300 : 100 + 10 * areas.indexOf(tag.get(0).substring("area:".length()));
				result.put("measurements", List.of(Map.of("statistic", "VALUE", "value", used), Map.of("statistic", "MAX", "value", 900)));
				// A copy, so each answer reflects the areas at the time of the call.
				result.put("availableTags", List.of(Map.of("tag", "area", "values", new ArrayList<>(areas)), Map.of("tag", "id", "values", List.of("eden"))));
				return result;
			}
		}, MetricsEndpoint.class));
		// The value is a regex, so jvm.gc.pause is skipped.
		System.setProperty("introscope.agent.remotejmx.springboot.metricEndpoint.skip.metricName", "jvm.gc.*");
		// A comma list of tag names. "404" matches no tag and must do no harm, while "id" removes
		// the eden tag.
		System.setProperty("introscope.agent.remotejmx.springboot.metricEndpoint.skip.tagName", "404,id");
		client.startPolling("localhost", server.port);

		String prefix = server.root() + "|Spring Boot Actuator|jvm.memory.used";
		// The statistic follows the colon, and a tag value becomes a "|tag.value" segment.
		Map<String, Object> metrics = waitForMetrics(prefix + ":VALUE", prefix + ":MAX", prefix + "|area.heap:VALUE", prefix + "|area.nonheap:VALUE");
		assertEquals(300L, metrics.get(prefix + ":VALUE"));
		assertEquals(900L, metrics.get(prefix + ":MAX"));
		assertEquals(100L, metrics.get(prefix + "|area.heap:VALUE"));
		assertEquals(110L, metrics.get(prefix + "|area.nonheap:VALUE"));
		assertFalse(metrics.keySet().stream().anyMatch(name -> name.contains("jvm.gc.pause")), "skipped");
		assertFalse(metrics.keySet().stream().anyMatch(name -> name.contains("|id.")), "tag skipped by its name");

		areas.add("metaspace");
		assertEquals(120L, waitForMetrics(prefix + "|area.metaspace:VALUE").get(prefix + "|area.metaspace:VALUE"));
	}

	@Test
	void springBoot1DataMapAndThreadDumpWithAndWithoutConfigThreads() throws Exception {
		server.register("org.springframework.boot:type=Endpoint,name=metricsEndpoint",
				new Operations((DataEndpoint) () -> Map.of("mem", 1000L, "uptime", 55L), DataEndpoint.class));
		server.register("org.springframework.boot:type=Endpoint,name=dumpEndpoint", new Operations((DataEndpoint) () -> {
			List<Map<String, Object>> threads = new ArrayList<>();
			for (String thread : List.of("main", "worker#1")) {
				Map<String, Object> info = new LinkedHashMap<>();
				// The id is the name's length: "main" gives 4 and "worker#1" gives 8.
				info.put("threadId", (long) thread.length());
				info.put("threadName", thread);
				info.put("threadState", "RUNNABLE");
				info.put("inNative", false);
				info.put("lockOwnerName", "holder#1");
				threads.add(info);
			}
			return threads;
		}, DataEndpoint.class));
		// Its own root "Main Only". The config threads limit its thread metrics to "main".
		JmxMetricInfo onlyMain = new JmxMetricInfo("Main Only", "*:*", "");
		onlyMain.setConfigThreads(List.of("main"));
		client.startPolling("localhost", server.port);
		client.startPolling(new JmxNodeInfo(JmxConnectionInfo.newInstance("localhost", server.port), onlyMain));

		String prefix = server.root() + "|Spring Boot Actuator";
		Map<String, Object> metrics = waitForMetrics(prefix + ":mem", prefix + ":uptime", prefix + "|worker_1:threadState",
				prefix + "|main:threadId", "Main Only|Spring Boot Actuator|main:threadState");
		assertEquals(1000L, metrics.get(prefix + ":mem"));
		assertEquals(55L, metrics.get(prefix + ":uptime"));
		assertEquals(4L, metrics.get(prefix + "|main:threadId"));
		assertEquals(8L, metrics.get(prefix + "|worker_1:threadId"));
		assertEquals("RUNNABLE", metrics.get(prefix + "|worker_1:threadState"));
		assertEquals("RUNNABLE", metrics.get("Main Only|Spring Boot Actuator|main:threadState"));
		assertFalse(metrics.containsKey("Main Only|Spring Boot Actuator|worker_1:threadId"));
		// Waits past a poll so the dump has been read again after the earlier harvests.
		Thread.sleep(300);
		// '#' becomes '_' in values as well as in the "worker_1" path.
		assertEquals("holder_1", metrics().get(prefix + "|main:lockOwnerName"), "replaced on every poll");
	}

	@Test
	void websphereLibertyEndpointsPausedState() throws Exception {
		// Copy-on-write, because the polling thread reads the set while the test adds to it.
		Set<String> paused = new CopyOnWriteArraySet<>();
		server.register("WebSphere:feature=kernel,name=ServerEndpointControl", new Operations(new EndpointControl() {
			public List<String> listEndpoints() {
				return new ArrayList<>(List.of("defaultHttpEndpoint", "adminEndpoint"));
			}

			public boolean isPaused(String endpoint) {
				return paused.contains(endpoint);
			}
		}, EndpointControl.class));
		client.startPolling("localhost", server.port);

		String prefix = server.root() + "|WebSphere|Endpoints|";
		assertEquals("false", waitForMetrics(prefix + "adminEndpoint:Paused").get(prefix + "adminEndpoint:Paused"));
		paused.add("defaultHttpEndpoint");
		// The change only shows after a poll, so wait for it.
		Map<String, Object> metrics = waitFor(m -> "true".equals(m.get(prefix + "defaultHttpEndpoint:Paused")));
		assertEquals("true", metrics.get(prefix + "defaultHttpEndpoint:Paused"));
		assertEquals("false", metrics.get(prefix + "adminEndpoint:Paused"));
	}
}
