package com.wily.introscope.agent.trace.intelligent;

/*
 * Stand-in for the Introscope Java agent (the host program), which supplies this class at run time.
 * Written from the calls of the JMX polling client; only the members it uses, plus what the host does.
 */
public class Logger {

	/**
	 * Levels in order; the system property introscope.agent.log.level sets the lowest one written (default INFO).
	 */
	private static final String[] LEVELS = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR" };

	public interface ILoggingHandler {
		boolean isTraceEnabled();

		boolean isDebugEnabled();

		void logTraceMessage(String message);

		void logDebugMessage(String message);

		void logDebugMessage(String message, Throwable t);

		void logInfoMessage(String message);

		void logWarningMessage(String message);

		void logError(String message);

		void logException(Throwable t);
	}

	public static ILoggingHandler getLogger(final String name) {
		return new ILoggingHandler() {
			public boolean isTraceEnabled() {
				return enabled(0);
			}

			public boolean isDebugEnabled() {
				return enabled(1);
			}

			public void logTraceMessage(String message) {
				log(0, message, null);
			}

			public void logDebugMessage(String message) {
				log(1, message, null);
			}

			public void logDebugMessage(String message, Throwable t) {
				log(1, message, t);
			}

			public void logInfoMessage(String message) {
				log(2, message, null);
			}

			public void logWarningMessage(String message) {
				log(3, message, null);
			}

			public void logError(String message) {
				log(4, message, null);
			}

			public void logException(Throwable t) {
				log(4, String.valueOf(t), t);
			}

			private void log(int level, String message, Throwable t) {
				if (enabled(level)) {
					System.err.println("[" + LEVELS[level] + "] [" + name + "] " + message);
					if (t != null) {
						t.printStackTrace(System.err);
					}
				}
			}
		};
	}

	private static boolean enabled(int level) {
		String threshold = System.getProperty("introscope.agent.log.level", "INFO").toUpperCase();
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equals(threshold)) {
				return level >= i;
			}
		}
		return level >= 2;
	}
}
