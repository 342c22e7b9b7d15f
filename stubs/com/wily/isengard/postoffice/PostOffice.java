package com.wily.isengard.postoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class PostOffice {

	private final Map<String, List<String>> bodies = new HashMap<>();

	/**
	 * The in-process Enterprise Manager keeps each body posted to each endpoint: 200 for a new one, 409 for one it holds.
	 */
	public synchronized int deliver(String endPoint, String body) {
		List<String> held = bodies.computeIfAbsent(endPoint, e -> new ArrayList<>());
		int code = held.contains(body) ? 409 : 200;
		held.add(body);
		return code;
	}

	/**
	 * @return every body posted to the endpoint, in order, again posted ones too
	 */
	public synchronized List<String> getBodies(String endPoint) {
		return new ArrayList<>(bodies.getOrDefault(endPoint, new ArrayList<>()));
	}
}
