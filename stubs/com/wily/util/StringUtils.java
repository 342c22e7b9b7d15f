package com.wily.util;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class StringUtils {

	/**
	 * Replaces every occurrence of target in source.
	 */
	public static String replace(String source, String target, String replacement) {
		return source.replace(target, replacement);
	}
}
