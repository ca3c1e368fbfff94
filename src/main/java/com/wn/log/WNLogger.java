package com.wn.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/** The library's logger: hands on to a java.util.logging Logger, trace as FINEST, debug as FINE and
 * error as SEVERE. */
public class WNLogger {

	private final Logger logger;

	public WNLogger(Logger logger) {
		this.logger = logger;
	}

	public boolean isTraceEnabled() {
		return logger.isLoggable(Level.FINEST);
	}

	public void trace(String message) {
		logger.finest(message);
	}

	/** Logs <code>String.format(format, args)</code>, formatted only when FINE is logged. */
	public void debug(String format, Object... args) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format(format, args));
		}
	}

	public boolean isErrorEnabled() {
		return logger.isLoggable(Level.SEVERE);
	}

	public void error(String message) {
		logger.severe(message);
	}
}
