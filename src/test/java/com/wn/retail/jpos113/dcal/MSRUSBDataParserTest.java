/*
 * Checks parseMsrData on whole records and on a slice, under both ignore flags, its refusal of
 * arguments that do not fit, and exceptionToString; hex builds the byte arrays and is shared by
 * the DCAL tests.
 */
package com.wn.retail.jpos113.dcal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class MSRUSBDataParserTest {

	/** Bytes from hex text such as "0A 00 31". */
	static byte[] hex(String text) {
		// Any whitespace splits, and extra blanks are harmless; an empty string still yields one
		// empty part, and parseInt then throws NumberFormatException.
		String[] parts = text.trim().split("\\s+");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// Parsing as int and then casting keeps values above 7F, so FD becomes -3, which
			// Byte.parseByte would refuse.
			bytes[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}

	private static byte[] parse(String record, boolean ignoreStart, boolean ignoreEnd) {
		byte[] data = hex(record);
		return MSRUSBDataParser.parseMsrData(data, 0, data.length, ignoreStart, ignoreEnd);
	}

	@Test
	public void threeTracksGiveCountThenStatusAndDataOfEach() {
		// a report id before the record, as KBDDeviceUSB reads it
		byte[] data = hex("00 12 00 00 00 31 30 41 42 3F 32 30 31 32 3F 33 30 39 3F 00 00");
		// Offset 1 with length data.length - 1 skips the leading report byte and keeps the two
		// trailing zeros inside the slice.
		assertArrayEquals(hex("03 03 41 42 3F 03 31 32 3F 02 39 3F"),
				MSRUSBDataParser.parseMsrData(data, 1, data.length - 1, false, false));
	}

	@Test
	public void trackStatusErrors() {
		String record = "08 00 00 00 31 31 32 32";
		// One record under both settings of ignoreStart: only the second output byte differs, 00
		// when set and FF when not.
		assertArrayEquals(hex("03 00 FE FD"), parse(record, true, false));
		assertArrayEquals(hex("03 FF FE FD"), parse(record, false, false));
	}

	@Test
	public void missingEndSentinel() {
		// With ignoreEnd the track bytes come back followed by 3F; without it the output is 03 FC
		// FD FD.
		assertArrayEquals(hex("03 05 41 42 43 31 3F FD FD"), parse("0A 00 00 00 31 30 41 42 43 31", false, true));
		assertArrayEquals(hex("03 FC FD FD"), parse("0A 00 00 00 31 30 41 42 43 31", false, false));
	}

	@Test
	public void unknownByteStopsParsing() {
		// The bytes after 7E do not appear in the output.
		assertArrayEquals(hex("03 02 41 3F FD FD"), parse("0D 00 00 00 31 30 41 3F 7E 32 30 42 3F", false, false));
	}

	@Test
	public void refusesArgumentsThatDoNotFit() {
		byte[] ok = hex("05 00 00 00 7E");
		assertThrows(IllegalArgumentException.class, () -> MSRUSBDataParser.parseMsrData(null, 0, 5, false, false));
		assertThrows(IllegalArgumentException.class, () -> MSRUSBDataParser.parseMsrData(ok, -1, 5, false, false));
		// Offset 5 on the five-byte array leaves no room, even with length 0.
		assertThrows(IllegalArgumentException.class, () -> MSRUSBDataParser.parseMsrData(ok, 5, 0, false, false));
		assertThrows(IllegalArgumentException.class, () -> MSRUSBDataParser.parseMsrData(ok, 0, 3, false, false));
		assertThrows(IllegalArgumentException.class, () -> MSRUSBDataParser.parseMsrData(ok, 0, 6, false, false));
		// These records are the right size, but each differs from ok in one byte, first byte 06 or
		// 00 or third byte 01, and each is refused.
		assertThrows(IllegalArgumentException.class, () -> parse("06 00 00 00 7E", false, false));
		assertThrows(IllegalArgumentException.class, () -> parse("00 00 00 00 7E", false, false));
		assertThrows(IllegalArgumentException.class, () -> parse("05 00 01 00 7E", false, false));
	}

	@Test
	public void exceptionToStringListsCauseChain() {
		String text = MSRUSBDataParser.exceptionToString(new IllegalStateException("outer", new IOException("inner")));
		assertTrue(text, text.contains("java.lang.IllegalStateException: outer\n"));
		assertTrue(text, text.contains("Caused by: java.io.IOException: inner\n"));
	}
}
