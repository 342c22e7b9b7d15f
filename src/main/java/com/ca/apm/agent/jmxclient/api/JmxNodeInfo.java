/*
 * Groups the connection, metric and topology-vertex settings that describe one monitored JMX
 * system under a display name, which defaults to "JMX System". The host-and-port constructors fill
 * name templates containing {name}, {host} and {port} through Utils.formatNodeName. They also give
 * each node the whitelist "*:*" and an empty blacklist, while the other constructors take prebuilt
 * parts.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Objects;

public class JmxNodeInfo {

	private final String name;

	private final JmxConnectionInfo connInfo;

	private final JmxMetricInfo metricInfo;

	private final JmxAtcVertexInfo vertexInfo;

	public JmxNodeInfo(String host, int port) {
		this("JMX System", host, port);
	}

	/**
	 * The metric root is formatted here from the raw host. The five-argument constructor then
	 * passes it through Utils.formatNodeName again, this time with the host from the connection
	 * info.
	 */
	public JmxNodeInfo(String name, String host, int port) {
		this(host, port, name,
				Utils.formatNodeName("JMX|{name} on {host}_{port}", name, host, port),
				Utils.formatNodeName("{name} on {host}_{port}", name, host, port));
	}

	public JmxNodeInfo(String host, int port, String name, String metricRoot) {
		this(host, port, name, metricRoot, "{name} on {host}_{port}");
	}

	public JmxNodeInfo(String host, int port, String name, String metricRoot, String atcVertexName) {
		this.name = name;
		// Uses the default "jmxrmi" service path, so the connection URL follows from the host and
		// port alone.
		this.connInfo = JmxConnectionInfo.newInstance(host, port);
		String metricNodeName = Utils.formatNodeName(metricRoot, this.name, connInfo.getHost(), connInfo.getPort());
		this.metricInfo = new JmxMetricInfo(metricNodeName, "*:*", "");
		this.vertexInfo = new JmxAtcVertexInfo(Utils.formatNodeName(atcVertexName, this.name, connInfo.getHost(), connInfo.getPort()));
	}

	public JmxNodeInfo(String name, JmxConnectionInfo connInfo, JmxMetricInfo metricInfo) {
		// connInfo must be non-null here, since its host and port feed the vertex name.
		this(name, connInfo, metricInfo, new JmxAtcVertexInfo(Utils.formatNodeName("{name} on {host}_{port}", name, connInfo.getHost(), connInfo.getPort())));
	}

	public JmxNodeInfo(String name, JmxConnectionInfo connInfo, JmxMetricInfo metricInfo, JmxAtcVertexInfo vertexInfo) {
		this.name = name;
		this.connInfo = connInfo;
		this.metricInfo = metricInfo;
		this.vertexInfo = vertexInfo;
	}

	public JmxNodeInfo(JmxConnectionInfo connInfo, JmxMetricInfo metricInfo) {
		this("JMX System", connInfo, metricInfo);
	}

	public JmxConnectionInfo getConnInfo() {
		return connInfo;
	}

	public JmxMetricInfo getMetricInfo() {
		return metricInfo;
	}

	public JmxAtcVertexInfo getAtcVertexInfo() {
		return vertexInfo;
	}

	public String getHost() {
		return this.getConnInfo().getHost();
	}

	public int getPort() {
		return this.getConnInfo().getPort();
	}

	public String getMetricRoot() {
		return this.getMetricInfo().getMetricRoot();
	}

	public String getSystemName() {
		return this.name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		JmxNodeInfo that = (JmxNodeInfo) o;

		return (Objects.equals(this.getConnInfo(), that.getConnInfo())
				&& Objects.equals(this.getMetricInfo(), that.getMetricInfo())
				&& Objects.equals(this.getAtcVertexInfo(), that.getAtcVertexInfo()));
	}

	@Override
	public int hashCode() {
		// Hashes only the host and port, which stays consistent with equals because equal
		// connection infos have equal hosts and ports.
		return Objects.hash(getHost(), getPort());
	}

	/**
	 * Unlike JmxConnectionInfo.getHostPort, builds a readable label such as "host - db1, port -
	 * 9999".
	 */
	public String getHostPort() {
		return "host - " + getHost() + ", port - " + getPort();
	}

	@Override
	public String toString() {
		return new StringBuilder().append("{name: ").append(name)
				.append(", connection info: ").append(connInfo)
				.append(", metric root path: ").append(getMetricRoot())
				.append("}")
				.toString();
	}

	/**
	 * Differs from toString by printing the whole metric info rather than only its root.
	 */
	public String detail() {
		return new StringBuilder().append("{name: ").append(name)
				.append(", connection info: ").append(connInfo)
				.append(", metricInfo: ").append(metricInfo)
				.append("}")
				.toString();
	}
}
