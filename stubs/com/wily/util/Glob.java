package com.wily.util;

import java.util.regex.Pattern;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class Glob {

	private final String glob;
	private final Pattern pattern;

	/**
	 * '*' stands for any characters, '?' for one.
	 */
	public Glob(String glob) {
		this.glob = glob;
		StringBuilder regex = new StringBuilder();
		for (char c : glob.toCharArray()) {
			regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
		}
		this.pattern = Pattern.compile(regex.toString());
	}

	public boolean matches(String input) {
		return pattern.matcher(input).matches();
	}

	@Override
	public String toString() {
		return glob;
	}
}
