/*
 * Static helpers shared by the JMX client. They make daemon thread factories, take host and port
 * from service URLs, fill node name templates, diff two sets, resolve host addresses, turn
 * ';'-separated ObjectName patterns into regexes or a JMX query, and read classpath resources.
 * Failures are logged at debug level and give a fallback value (the host itself, null, or fewer
 * results) instead of an exception.
 */
package com.ca.apm.agent.jmxclient;

import com.ca.apm.agent.jmxclient.api.BeanConfigElement;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;

public class Utils {

	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	/**
	 * Group 1 is the host (no '/' or ':'), and group 2 is the optional port digits after a ':'.
	 */
	private static final Pattern HOST_PORT = Pattern.compile("//([^/:]+)(?::(\\d+))?");

	public static ThreadFactory createNewThreadFactoryInstance(final String name) {
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				// Each factory has its own counter, so names run "Remote JMX <name> 1", "Remote
				// JMX <name> 2" and so on; daemon threads do not keep the JVM alive.
				Thread thread = new Thread(r, "Remote JMX " + name + " " + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		};
	}

	/**
	 * @return host and port of the last "//host:port" of a JMX service URL, the host alone, or nothing
	 */
	public static String[] findHostPort(String url) {
		String[] hostPort = new String[0];
		Matcher matcher = HOST_PORT.matcher(url);
		while (matcher.find()) {
			hostPort = matcher.group(2) == null ? new String[] { matcher.group(1) }
					: new String[] { matcher.group(1), matcher.group(2) };
		}
		return hostPort;
	}

	public static String getValidHostName(String host) {
		return host == null || host.isEmpty() ? "localhost" : host;
	}

	/**
	 * Fills the {name}, {host} and {port} of a node name template.
	 */
	public static String formatNodeName(String template, String name, String host, int port) {
		// String.valueOf turns a null name or host into "null". Example: "{name}@{host}:{port}"
		// with ("app", "h", 9999) gives "app@h:9999".
		return template.replace("{name}", String.valueOf(name)).replace("{host}", String.valueOf(host))
				.replace("{port}", String.valueOf(port));
	}

	public static String genKey(String host, int port) {
		return host + ":" + port;
	}

	/**
	 * @return the elements of existing that are not in latest (removed), and those of latest not in existing (new)
	 */
	@SuppressWarnings("unchecked")
	public static <T> Set<T>[] getDifferenceAsPairOfSets(Set<T> existing, Set<T> latest) {
		// Works on copies, so neither argument is changed. Example: existing {a, b} and latest {b,
		// c} give [{a}, {c}].
		Set<T> removed = new HashSet<T>(existing);
		removed.removeAll(latest);
		Set<T> added = new HashSet<T>(latest);
		added.removeAll(existing);
		return new Set[] { removed, added };
	}

	public static String getIpAddr(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			LOGGER.logDebugMessage("Could not resolve host " + host, e);
			// An unresolvable host is returned unchanged, so callers still get a usable label.
			return host;
		}
	}

	/**
	 * ObjectName patterns are separated by ';', since ObjectNames hold commas.
	 */
	public static List<String> splitObjectNamePatterns(String patterns) {
		List<String> result = new ArrayList<String>();
		if (patterns != null) {
			for (String pattern : patterns.split(";")) {
				// Blank pieces are dropped: "a:*; ;b:*" gives ["a:*", "b:*"].
				if (!pattern.trim().isEmpty()) {
					result.add(pattern.trim());
				}
			}
		}
		return result;
	}

	/**
	 * @return a regex for each ObjectName pattern: '*' any characters, '?' one
	 */
	public static List<String> getObjectNameRegex(String patterns) {
		List<String> regexes = new ArrayList<String>();
		for (String pattern : splitObjectNamePatterns(patterns)) {
			StringBuilder regex = new StringBuilder();
			for (char c : pattern.toCharArray()) {
				// Every other character is quoted, so ':' or '=' match literally. Example: "d?"
				// becomes the quoted 'd' followed by ".".
				regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
			}
			regexes.add(regex.toString());
		}
		return regexes;
	}

	/**
	 * @return a query for the MBeans that match any element's ObjectName (pattern), null when there are none
	 */
	public static QueryExp jmxQueryExp(Set<BeanConfigElement> elements) {
		QueryExp query = null;
		for (BeanConfigElement element : elements) {
			try {
				ObjectName name = ObjectName.getInstance(element.getObjectName());
				// The names are ORed together. Invalid names are skipped, so an empty set, or one
				// where every name is invalid, gives null.
				query = query == null ? name : Query.or(query, name);
			} catch (MalformedObjectNameException e) {
				LOGGER.logDebugMessage("Invalid ObjectName: " + element.getObjectName(), e);
			}
		}
		return query;
	}

	public static String loadJsonAsString(String resource) {
		try (InputStream in = Utils.class.getResourceAsStream(resource)) {
			// A missing resource gives null. The bytes are decoded as UTF-8.
			return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOGGER.logDebugMessage("Could not read " + resource, e);
			return null;
		}
	}
}
