/*
 * Runs an RMI JMX connector server on a loopback port with its own MBeanServer for tests, plus
 * static helpers that read and wait for the agent's harvested metrics. A test builds it,
 * optionally adds a password check, calls start, registers MBeans through sample or register, and
 * stops it; start may be called again on the same port after stop.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * A JMX connector server on localhost with MBeans of its own, and the host's view of the agent's metrics.
 */
public class JmxTestServer {

	public interface SampleMBean {
		long getValue();

		void setValue(long value);

		String getName();

		boolean isEnabled();

		String[] getTags();

		long add(int amount, String unit);
	}

	/**
	 * value is volatile so a value set through the proxy on one thread is seen by the threads that
	 * serve the polls.
	 */
	public static class Sample implements SampleMBean {
		private volatile long value;

		public Sample(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}

		public void setValue(long value) {
			this.value = value;
		}

		public String getName() {
			return "sample";
		}

		public boolean isEnabled() {
			return true;
		}

		public String[] getTags() {
			return new String[] { "a" };
		}

		public long add(int amount, String unit) {
			return value + amount;
		}
	}

	/**
	 * Binds the registry and the connector's RMI sockets to the loopback address only; backlog 0
	 * makes ServerSocket use its default.
	 */
	private static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

	public final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
	public final int port;
	public final AtomicInteger failedLogins = new AtomicInteger();
	private final Map<String, Object> env = new HashMap<>();
	private Registry registry;
	private JMXConnectorServer connectorServer;

	public JmxTestServer(int port) {
		this.port = port;
		// env is read when start builds the connector, so every setting has to be put in before
		// start.
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, LOOPBACK);
	}

	public JmxTestServer() throws IOException {
		this(freePort());
	}

	public static int freePort() throws IOException {
		// Binding port 0 lets the OS pick a free port; closing the socket releases it for the
		// server to bind.
		try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	public JmxTestServer withPassword(String user, String password) {
		env.put(JMXConnectorServer.AUTHENTICATOR, (javax.management.remote.JMXAuthenticator) credentials -> {
			String[] pair = (String[]) credentials;
			// Credentials arrive as a String[] of user and password; null or a mismatch counts a
			// failure and refuses the connection.
			if (pair == null || !user.equals(pair[0]) || !password.equals(pair[1])) {
				failedLogins.incrementAndGet();
				throw new SecurityException("wrong credentials");
			}
			return new javax.security.auth.Subject();
		});
		return this;
	}

	public JmxTestServer start() throws IOException {
		// The registry listens on port, and the connector binds its stub there under jmxrmi, the
		// name in the URL path.
		registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), env, mbeanServer);
		connectorServer.start();
		return this;
	}

	public void stop() throws IOException {
		connectorServer.stop();
		// The forced unexport frees the registry port, which is what allows a later start on the
		// same port.
		UnicastRemoteObject.unexportObject(registry, true);
	}

	public int connections() {
		// Number of client connections open right now.
		return connectorServer.getConnectionIds().length;
	}

	public SampleMBean sample(String objectName, long value) throws Exception {
		register(objectName, new StandardMBean(new Sample(value), SampleMBean.class));
		// Returns a proxy rather than the Sample itself, so calls go through the MBean server, as
		// the client's reads do.
		return JMX.newMBeanProxy(mbeanServer, new ObjectName(objectName), SampleMBean.class);
	}

	public void register(String objectName, Object mbean) throws Exception {
		mbeanServer.registerMBean(mbean, new ObjectName(objectName));
	}

	public String root() {
		// The default metric root of a node given as localhost and this port.
		return "JMX|JMX System on localhost_" + port;
	}

	public static Map<String, Object> metrics() {
		return Configuration.getAccumulatorFactory().harvest();
	}

	/**
	 * Waits up to 10 seconds for the agent's metrics to satisfy the condition, and returns them.
	 */
	public static Map<String, Object> waitFor(Predicate<Map<String, Object>> condition) throws InterruptedException {
		Map<String, Object> metrics = metrics();
		// At most 100 checks, 100 ms apart; on timeout the last map is returned anyway, so the
		// caller's assertions fail with its contents.
		for (int i = 0; i < 100 && !condition.test(metrics); i++) {
			Thread.sleep(100);
			metrics = metrics();
		}
		return metrics;
	}

	public static Map<String, Object> waitForMetrics(String... names) throws InterruptedException {
		// Satisfied once every given name is present, whatever its value.
		return waitFor(m -> m.keySet().containsAll(Arrays.asList(names)));
	}

	/**
	 * The nodes whose polling starts from now on, as the client tells its listeners.
	 */
	public static List<JmxNodeInfo> starts(JmxPollingClientCommon client) {
		// A concurrent list, so the test can read it while notifications add to it.
		List<JmxNodeInfo> starts = new CopyOnWriteArrayList<>();
		client.addEventListener(new JmxPollingEventListener() {
			public void notifyOnPollingStart(JmxNodeInfo node) {
				starts.add(node);
			}

			public void notifyOnPollingStop(JmxNodeInfo node) {
			}
		});
		return starts;
	}
}
