/*
 * Opens a JMX connector for a node's connection info and closes it again. Port 0 means the
 * platform MBeanServer of this JVM, so no connector is made and callers get null. The connection
 * environment gets credentials when a user name is set, and an SSL RMI client socket factory when
 * SSL is on. A failure to close a connector is logged at debug level and not rethrown.
 */
package com.ca.apm.agent.jmxclient;

import com.ca.apm.agent.jmxclient.api.JmxConnectionInfo;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.rmi.ssl.SslRMIClientSocketFactory;

public class ConnectionUtils {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	/**
	 * @return a connected connector, null for port 0 (the platform MBeanServer of this JVM is polled then)
	 */
	public static JMXConnector getJmxServerConnector(JmxConnectionInfo connInfo) throws IOException {
		if (connInfo.getPort() == 0) {
			return null;
		}
		Map<String, Object> env = new HashMap<String, Object>();
		if (connInfo.getAuthUserName() != null) {
			// The credentials are a two-element array of user name and password; the password may
			// be null.
			env.put(JMXConnector.CREDENTIALS, new String[] { connInfo.getAuthUserName(), connInfo.getAuthPassword() });
		}
		if (connInfo.isSslEnabled()) {
			// the JVM's own javax.net.ssl settings give the key and trust stores
			SslRMIClientSocketFactory socketFactory = new SslRMIClientSocketFactory();
			env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, socketFactory);
			if (connInfo.isRegistrySecure()) {
				// Puts the same SSL socket factory on the JNDI RMI registry lookup, so that the
				// registry is also reached over SSL.
				env.put("com.sun.jndi.rmi.factory.socket", socketFactory);
			}
		}
		LOGGER.logDebugMessage("Connecting to JMX server " + connInfo);
		return JMXConnectorFactory.connect(new JMXServiceURL(connInfo.getUrl()), env);
	}

	public static void closeJmxServerConnector(JMXConnector connector) {
		try {
			connector.close();
		} catch (IOException e) {
			LOGGER.logDebugMessage("Could not close JMX connector", e);
		}
	}
}
