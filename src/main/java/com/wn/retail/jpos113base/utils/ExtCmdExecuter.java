package com.wn.retail.jpos113base.utils;

import java.io.IOException;
import java.util.StringTokenizer;

import com.wn.log.WNLogger;

/** Runs an external command, such as a proxy daemon. */
public class ExtCmdExecuter {

	/** Runs the command line, split at blanks, with this process's standard streams.
	 * @param async <code>true</code> returns 0 once the process started; <code>false</code> waits
	 * 			for it and returns its exit code, starting it again up to <code>maxTries</code> times
	 * 			while it fails
	 * @throws IOException if the command cannot be started */
	public static int executeCommand(String command, WNLogger logger, boolean async, int maxTries)
			throws IOException, InterruptedException {
		StringTokenizer st = new StringTokenizer(command, " ");
		String[] args = new String[st.countTokens()];
		for (int i = 0; i < args.length; i++) {
			args[i] = st.nextToken();
		}
		for (int tries = 1; ; tries++) {
			logger.debug("executing (try %d): %s", tries, command);
			Process process = new ProcessBuilder(args).inheritIO().start();
			if (async) {
				return 0;
			}
			int exitCode = process.waitFor();
			logger.debug("exit code %d: %s", exitCode, command);
			if ((exitCode == 0) || (tries >= maxTries)) {
				return exitCode;
			}
		}
	}
}
