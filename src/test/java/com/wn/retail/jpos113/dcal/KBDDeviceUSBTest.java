/*
 * Drives KBDDeviceUSB through WindowsAdapter for the keyboard and HIDUSBUsbDriverAccess for lock
 * and card. Each is fed from a data file named by a system property that must be set before the
 * DCAL starts. The helper adds openMode=process to every entry, which the open test shows is
 * required. System properties stay set across tests, so each test sets the data it needs first.
 */
package com.wn.retail.jpos113.dcal;

import static com.wn.retail.jpos113.dcal.DcalTestSupport.dataFile;
import static com.wn.retail.jpos113.dcal.DcalTestSupport.entry;
import static com.wn.retail.jpos113.dcal.MSRUSBDataParserTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;

import org.junit.Test;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DcalTestSupport.Recorder;
import com.wn.retail.jpos113base.kbdclaimer.WindowsAdapter;
import com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess;

import jpos.JposConst;
import jpos.JposException;

/** Runs the DCAL against the stand-ins of the keyboard hook and the HID driver. */
public class KBDDeviceUSBTest {

	/**
	 * The first line of each HID data file answers enable: ten zero bytes let it succeed, and
	 * lockEnableFailsOnNonZeroStatus shows a nonzero byte makes it fail.
	 */
	private static final String ENABLE_REPLY = "00 00 00 00 00 00 00 00 00 00";

	/** A claimed, enabled DCAL opened with openMode=process and the given values. */
	private static IRetailDevice start(String dcalClass, Recorder recorder, String... values) throws Exception {
		String[] lines = Arrays.copyOf(values, values.length + 1);
		lines[values.length] = "openMode=process";
		return DcalTestSupport.start(KBDDeviceUSB::new, dcalClass, recorder, lines);
	}

	@Test
	public void openRefusesMissingOrIllegalOpenMode() throws Exception {
		OSServiceConfiguration missing = entry("dcalClass=KBD");
		assertEquals(JposConst.JPOS_E_NOSERVICE,
				assertThrows(JposException.class, () -> new KBDDeviceUSB("KBD", missing)).getErrorCode());
		// A value naming two modes is refused just as a missing one is.
		OSServiceConfiguration illegal = entry("openMode=exclusive,process");
		assertEquals(JposConst.JPOS_E_NOSERVICE,
				assertThrows(JposException.class, () -> new KBDDeviceUSB("KBD", illegal)).getErrorCode());
	}

	@Test
	public void keysReachListenerExceptKeylockSequence() throws Exception {
		System.setProperty(WindowsAdapter.DATA_PROPERTY, dataFile("0x01410203",
				// CTRL, CTRL, CTRL, keylock indicator twice, position key down and up: swallowed
				"0x00110000", "0x00110C00", "0x00110800", "0x004B0000", "0x004B0800", "0x00320000", "0x00320800",
				// broken after one CTRL, then after two: replayed
				"0x00110000", "0x00420000", "0x00110000", "0x00110C00", "0x00430000"));
		Recorder recorder = new Recorder();
		IRetailDevice dcal = start("KBD", recorder);
		try {
			// Each event int arrives as its four bytes, high byte first, so 0x01410203 gives 01 41
			// 02 03.
			for (String key : new String[] { "01 41 02 03", "00 11 00 00", "00 42 00 00", "00 11 00 00", "00 11 0C 00",
					"00 43 00 00" }) {
				assertArrayEquals(hex(key), recorder.nextInput());
			}
			// Offset 1 writes only the 5, and writeRead returning 1 with reply 5 matches
			// WindowsAdapter keeping data[offset] as its LED state and control returning 1.
			dcal.write(new byte[] { 9, 5 }, 1, 1, 0);
			byte[] reply = new byte[1];
			assertEquals(1, dcal.writeRead(new byte[] { 0x10 }, 0, 1, reply, 0, 1, 0));
			assertEquals(5, reply[0]);
		} finally {
			dcal.close();
		}
	}

	private static void assertPositions(String offset, String positions) throws Exception {
		// The property name ends in the usage, so this data serves the entry with usage=0x1500;
		// the key byte comes last in each report, as in the proxy test, and the positions match
		// that test's.
		System.setProperty(HIDUSBUsbDriverAccess.DATA_PROPERTY_PREFIX + "0x1500", dataFile(ENABLE_REPLY,
				"00 05 00 00 00 30", "00 05 00 00 00 32", "00 05 00 00 00 54"));
		Recorder recorder = new Recorder();
		IRetailDevice dcal = start("LOCK", recorder, "usage=0x1500", "keylockKeypositionOffset=" + offset);
		try {
			recorder.expectBytes(positions);
		} finally {
			dcal.close();
		}
	}

	@Test
	public void lockPositionsAreMappedWithOffset() throws Exception {
		assertPositions("0", "00 02 07");
		assertPositions("1", "01 03 07");
	}

	@Test
	public void lockStartsAgainAfterTwoInstancesWereDisabled() throws Exception {
		System.setProperty(HIDUSBUsbDriverAccess.DATA_PROPERTY_PREFIX + "0x1500",
				dataFile(ENABLE_REPLY, "00 05 00 00 00 31"));
		Recorder recorder = new Recorder();
		IRetailDevice a = start("LOCK", recorder, "usage=0x1500");
		try {
			IRetailDevice b = start("LOCK", new Recorder(), "usage=0x1500");
			try {
				// Both instances use the same usage and data file, yet a single 02 is expected
				// before the disables.
				recorder.expectBytes("02");
				a.disable();
				// the last disable, by the instance that did not open the device, closes it
				b.disable();
				a.enable();
				recorder.expectBytes("02");
			} finally {
				b.close();
			}
		} finally {
			a.close();
		}
	}

	@Test
	public void lockEnableFailsOnNonZeroStatus() throws Exception {
		System.setProperty(HIDUSBUsbDriverAccess.DATA_PROPERTY_PREFIX + "0x1500",
				dataFile("00 00 00 00 00 00 00 01 00 00"));
		// This reply differs from ENABLE_REPLY only in its eighth byte, and start then fails with
		// FAILURE, so DcalTestSupport.start closes the DCAL before rethrowing.
		assertEquals(JposConst.JPOS_E_FAILURE, assertThrows(JposException.class,
				() -> start("LOCK", new Recorder(), "usage=0x1500")).getErrorCode());
	}

	@Test
	public void cardIsParsedAndDelivered() throws Exception {
		System.setProperty(HIDUSBUsbDriverAccess.DATA_PROPERTY_PREFIX + "0x1600",
				dataFile(ENABLE_REPLY, "00 0E 00 00 00 31 30 41 42 3F 32 30 31 32 3F"));
		Recorder recorder = new Recorder();
		IRetailDevice dcal = start("MSR", recorder, "usage=0x1600");
		try {
			// The report has one byte more at its front than the proxy test's record, and the same
			// parsed output is expected.
			assertArrayEquals(hex("03 03 41 42 3F 03 31 32 3F FD"), recorder.nextInput());
		} finally {
			dcal.close();
		}
	}

	@Test
	public void disconnectGoesOfflineAndReconnectOnline() throws Exception {
		System.setProperty(HIDUSBUsbDriverAccess.DATA_PROPERTY_PREFIX + "0x1500", dataFile(ENABLE_REPLY,
				"00 05 00 00 00 31", "disconnect", ENABLE_REPLY, "00 05 00 00 00 54"));
		Recorder recorder = new Recorder();
		IRetailDevice dcal = start("LOCK", recorder, "usage=0x1500");
		try {
			assertArrayEquals(new byte[] { 2 }, recorder.nextInput());
			assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, recorder.nextStatus());
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, recorder.nextStatus());
			assertArrayEquals(new byte[] { 7 }, recorder.nextInput());
		} finally {
			dcal.close();
		}
		// WindowsAdapter turns the disconnect line into -10, and the keyboard must show the same
		// OFFLINE and ONLINE pair between its two keys; reusing the recorder works only because
		// the lock part consumed all its inputs and statuses.
		System.setProperty(WindowsAdapter.DATA_PROPERTY, dataFile("0x00410000", "disconnect", "0x00420000"));
		IRetailDevice keyboard = start("KBD", recorder);
		try {
			assertArrayEquals(hex("00 41 00 00"), recorder.nextInput());
			assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, recorder.nextStatus());
			assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, recorder.nextStatus());
			assertArrayEquals(hex("00 42 00 00"), recorder.nextInput());
		} finally {
			keyboard.close();
		}
	}
}
