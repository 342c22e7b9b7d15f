/*
 * Describes how to reach one JMX endpoint over RMI. The host, port and service URL are fixed at
 * construction, while credentials, SSL flags and SSL settings are set afterwards. Instances come
 * only from the static factories, which either build the URL from a host and port or derive the
 * host and port from a given URL. Equality and hashing cover every field, credentials included, so
 * two entries for the same address with different passwords are distinct.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Objects;

public class JmxConnectionInfo {

    private final String url;

    private final String host;

    private final int port;

    private String authUserName;

    private String authPassword;

    // Enable SSL Connection
    private boolean sslEnabled = false;

    // Secure Rmi Registrar validates Client (Default: false)
    private boolean isRegistrySecure = false;

    private SSLSettings sslSettings;

    /**
     * Derives the host and port from the length of what Utils.findHostPort returns. Two parts give
     * a host and a port parsed with Integer.valueOf, which throws NumberFormatException on a
     * non-numeric port. One part gives port 0, and any other length gives host "unknown" and port
     * 0. The URL itself is kept exactly as passed.
     */
    private JmxConnectionInfo(String url) {
        this.url = url;
        String[] hostPort = Utils.findHostPort(url);
        if (hostPort.length == 2) {
            this.host = Utils.getValidHostName(hostPort[0]);
            this.port = Integer.valueOf(hostPort[1]);
        } else if (hostPort.length == 1) {
            this.host = Utils.getValidHostName(hostPort[0]);
            this.port = 0;
        } else {
            this.host = "unknown";
            this.port = 0;
        }
    }

    private JmxConnectionInfo(String host, int port) {
        this(host, port, "jmxrmi");
    }

    private JmxConnectionInfo(String host, int port, String servicePath) {
        this.host = Utils.getValidHostName(host);
        this.port = port;
        this.url = String.format("service:jmx:rmi:///jndi/rmi://%s:%d/%s", host, port, servicePath);
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public void setAuthUserName(String authUserName) {
        this.authUserName = authUserName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isRegistrySecure() {
        return isRegistrySecure;
    }

    public void setRegistrySecure(boolean isRegistrySecure) {
        this.isRegistrySecure = isRegistrySecure;
    }

    public SSLSettings getSslSettings() {
        return sslSettings;
    }

    public void setSslSettings(SSLSettings sslSettings) {
        this.sslSettings = sslSettings;
    }

    public String getHostPort() {
        return Utils.genKey(host, port);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        JmxConnectionInfo that = (JmxConnectionInfo) o;

        return (Objects.equals(this.getHost(), that.getHost())
                && (this.getPort() == that.getPort())
                && (Objects.equals(this.getUrl(), that.getUrl()))
                && (Objects.equals(this.getAuthUserName(), that.getAuthUserName()))
                && (Objects.equals(this.getAuthPassword(), that.getAuthPassword()))
                && (this.isSslEnabled() == that.isSslEnabled())
                && (this.isRegistrySecure() == that.isRegistrySecure())
                && (Objects.equals(this.getSslSettings(), that.getSslSettings())));
    }

    /**
     * Hashes the same eight values that equals compares. Credentials and SSL fields are mutable,
     * so changing them while the instance is a key in a hash-based set or map leaves it filed
     * under a stale hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getHost(), port, getUrl(), getAuthUserName(), getAuthPassword(), isSslEnabled(), isRegistrySecure(), getSslSettings());
    }

    /**
     * Leaves out the user name, password and SSL settings.
     */
    @Override
    public String toString() {
        return new StringBuilder().append("host: ").append(host)
                .append(", port:").append(port).append(", url: ").append(url)
                .append(", ssl: ").append(sslEnabled).append(", registrySSL: ").append(isRegistrySecure).toString();
    }

    public static JmxConnectionInfo newInstance(String host, int port) {
        return new JmxConnectionInfo(host, port);
    }

    public static JmxConnectionInfo newInstance(String host) {
        // A bare host defaults to port 1099 and, through the two-argument factory, to the "jmxrmi"
        // service path.
        return newInstance(host, 1099);
    }

    public static JmxConnectionInfo newInstanceFromUrl(String url) {
        return new JmxConnectionInfo(url);
    }

    public static JmxConnectionInfo newInstance(String host, int port, String servicePath) {
        return new JmxConnectionInfo(host, port, servicePath);
    }
}
