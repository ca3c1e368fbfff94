package com.wn.retail.jpos113base.usb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/** STAND-IN for the native HID driver, which this machine lacks. The device of usage U (e.g.
 * 0x1500, lower case, no leading zeros) gives the reports of the data file named by the system
 * property {@value #DATA_PROPERTY_PREFIX}U: one report a line as hex bytes, a line "disconnect" for
 * a device that went away. Without that property there is no such device. */
public class HIDUSBUsbDriverAccess {

	public static final String DATA_PROPERTY_PREFIX = "HIDUSBUsbDriverAccess.data.";
	private static final int REPORT_LENGTH = 63;
	private static final int DISCONNECTED = -10;
	private static final long WAIT_MILLIS = 100;

	private List<String> reports = null;
	private int next = 0;
	private boolean opened = false;

	/** Chooses the device by its usage and reads its data file. */
	public synchronized void setDeviceParams(int instanceNo, int usage, int usagePage, int useWinAPI) {
		String file = System.getProperty(DATA_PROPERTY_PREFIX + "0x" + Integer.toHexString(usage));
		reports = null;
		next = 0;
		if (file != null) {
			try {
				reports = Files.readAllLines(Paths.get(file));
			} catch (IOException e) {
				// no such device
			}
		}
	}

	/** 1 when opened, also again after a disconnect; -1 when there is no such device. */
	public synchronized int open() {
		if (reports == null) {
			return -1;
		}
		opened = true;
		return 1;
	}

	public synchronized boolean isOpened() {
		return opened;
	}

	public synchronized void close() {
		opened = false;
	}

	public int getInputLength() {
		return REPORT_LENGTH;
	}

	public int getOutputLength() {
		return REPORT_LENGTH;
	}

	public String getVendorProductId() {
		return "stand-in 0000:0000";
	}

	public String getManufacturerName() {
		return "stand-in HID device";
	}

	public int write(byte[] data, int len, int timeout) {
		return len;
	}

	public int read(byte[] buffer, int timeout) {
		return read(buffer, buffer.length, timeout);
	}

	/** After a short wait (no longer than <code>timeout</code>), as a device takes a while to
	 * report: the next report, zero-padded to getInputLength()+1 bytes, at most <code>max</code>;
	 * -10 for "disconnect", which closes the device; 0 when none is left; -1 when closed. */
	public int read(byte[] buffer, int max, int timeout) {
		try {
			Thread.sleep(Math.min(timeout, WAIT_MILLIS));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		String line;
		synchronized (this) {
			if (!opened) {
				return -1;
			}
			line = null;
			while ((line == null) && (next < reports.size())) {
				line = reports.get(next++).trim();
				if (line.length() == 0) {
					line = null;
				}
			}
			if ("disconnect".equals(line)) {
				opened = false;
				return DISCONNECTED;
			}
		}
		if (line == null) {
			return 0;
		}
		String[] hex = line.split("\\s+");
		int n = Math.min(Math.max(hex.length, REPORT_LENGTH + 1), max);
		Arrays.fill(buffer, 0, n, (byte) 0);
		for (int i = 0; i < Math.min(hex.length, n); i++) {
			buffer[i] = (byte) Integer.parseInt(hex[i], 16);
		}
		return n;
	}
}
