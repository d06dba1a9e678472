// Stand-in for the Google Analytics v3 client: its logger. The level decides whether a tracker
// writes hits to the log (VERBOSE and INFO do).
package com.google.analytics.tracking.android;

public class Logger {
	public enum LogLevel {
		VERBOSE, INFO, WARNING, ERROR
	}

	private LogLevel logLevel = LogLevel.INFO;

	public void setLogLevel(LogLevel level) {
		logLevel = level;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}
}
