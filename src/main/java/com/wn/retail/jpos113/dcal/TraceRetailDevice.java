package com.wn.retail.jpos113.dcal;

/** Helpers for the trace log of a retail device. */
public class TraceRetailDevice {

	/** Returns <code>len</code> bytes of <code>data</code> from <code>offset</code> as hex text,
	 * e.g. "0A 00 31". */
	public static String transformFromByteArray(byte[] data, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++) {
			if (i > offset) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}
}
