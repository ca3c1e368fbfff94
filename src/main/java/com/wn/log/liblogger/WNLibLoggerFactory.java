package com.wn.log.liblogger;

import java.util.logging.Logger;

import com.wn.log.WNLogger;

/** Gives the library's loggers, each on the java.util.logging Logger of its name. */
public class WNLibLoggerFactory {

	public static WNLogger getLogger(String name) {
		return new WNLogger(Logger.getLogger(name));
	}
}
