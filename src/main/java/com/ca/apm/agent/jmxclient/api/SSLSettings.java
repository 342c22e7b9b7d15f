package com.ca.apm.agent.jmxclient.api;

/**
 * SSL settings of a JMX connection. The connection takes its key and trust stores from the JVM's own javax.net.ssl
 * settings, so none are held here.
 */
public class SSLSettings {
}
