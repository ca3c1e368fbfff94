package com.wn.retail.jpos113base.kbdclaimer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** STAND-IN for the native keyboard hook, which this machine lacks. It gives the key events of the
 * data file named by the system property {@value #DATA_PROPERTY}: one event a line as a hex int
 * (e.g. 0x00410000), a line "disconnect" for a keyboard that went away. It keeps the LED state that
 * write() sets and control() reports. */
public class WindowsAdapter {

	public static final String DATA_PROPERTY = "WindowsAdapter.data";
	private static final int DISCONNECTED = -10;
	private static final long WAIT_MILLIS = 100;

	private static List<String> events = new ArrayList<String>();
	private static int next = 0;
	private static boolean opened = false;
	private static byte ledState = 0;

	/** Opens the hook and reads its data file anew: false when the file cannot be read. */
	public static synchronized boolean open(int mode) {
		String file = System.getProperty(DATA_PROPERTY);
		events = new ArrayList<String>();
		next = 0;
		if (file != null) {
			try {
				events = Files.readAllLines(Paths.get(file));
			} catch (IOException e) {
				return false;
			}
		}
		opened = true;
		return true;
	}

	/** After a short wait, as keys come from a person: the next key event; -10 for "disconnect";
	 * 0 when none is left or the hook is closed. */
	public static int read() {
		try {
			Thread.sleep(WAIT_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		String line = nextEvent();
		if (line == null) {
			return 0;
		}
		if (line.equals("disconnect")) {
			return DISCONNECTED;
		}
		return (int) (long) Long.decode(line);
	}

	private static synchronized String nextEvent() {
		while (opened && (next < events.size())) {
			String line = events.get(next++).trim();
			if (line.length() > 0) {
				return line;
			}
		}
		return null;
	}

	public static synchronized void close() {
		opened = false;
	}

	/** Sets the keyboard's LED state to data[offset]; returns <code>bytes</code>. */
	public static synchronized int write(byte[] data, int offset, int bytes) {
		ledState = data[offset];
		return bytes;
	}

	/** Puts the LED state into buffer[0]; returns 1, the bytes given. */
	public static synchronized int control(byte cmd, byte[] buffer) {
		buffer[0] = ledState;
		return 1;
	}
}
