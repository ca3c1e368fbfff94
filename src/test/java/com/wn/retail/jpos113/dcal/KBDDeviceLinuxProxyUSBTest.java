/*
 * Drives KBDDeviceLinuxProxyUSB with stubs/proxyd as its daemon, fed from a data file, and checks
 * what reaches a Recorder for KBD, LOCK and MSR: key reports, the LED reply, lock positions, a
 * card, and an enable whose daemon makes no pipes. DCALs are closed in finally blocks, so a failed
 * assertion still closes them.
 */
package com.wn.retail.jpos113.dcal;

import static com.wn.retail.jpos113.dcal.DcalTestSupport.dataFile;
import static com.wn.retail.jpos113.dcal.DcalTestSupport.entry;
import static com.wn.retail.jpos113.dcal.MSRUSBDataParserTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.wn.retail.jpos113.dcal.DcalTestSupport.Recorder;

import jpos.JposConst;
import jpos.JposException;

/** Runs the DCAL against stubs/proxyd over real named pipes. */
public class KBDDeviceLinuxProxyUSBTest {

	/** A claimed, enabled DCAL whose daemon is stubs/proxyd with the given data and options. */
	private static IRetailDevice start(String dcalClass, Recorder recorder, String daemonOptions, String... values)
			throws Exception {
		// A fresh directory per call keeps one test's from- and to- pipe names apart from
		// another's.
		String fifos = Files.createTempDirectory("fifos").toString();
		String[] lines = Arrays.copyOf(values, values.length + 4);
		// The options begin with the data file path, as callers pass dataFile(...), and may carry
		// flags such as --led=5; one command serves both daemon values.
		lines[values.length] = "inputproxydaemon=stubs/proxyd " + daemonOptions;
		lines[values.length + 1] = "lockmsrdaemon=stubs/proxyd " + daemonOptions;
		lines[values.length + 2] = "infifo=" + fifos + "/from-";
		lines[values.length + 3] = "outfifo=" + fifos + "/to-";
		return DcalTestSupport.start(KBDDeviceLinuxProxyUSB::new, dcalClass, recorder, lines);
	}

	private static int askLed(IRetailDevice dcal, byte[] reply, int timeout) throws JposException {
		return dcal.writeRead(new byte[] { 'L' }, 0, 1, reply, 0, 1, timeout);
	}

	@Test
	public void keysReachListenerButLedReportsAndMisalignedBytesDoNot() throws Exception {
		Recorder recorder = new Recorder();
		// two stray bytes before a report: the report at the marker is dropped, then reads are aligned
		IRetailDevice dcal = start("KBD", recorder,
				dataFile("7F 7F EE 00 40 00 01", "EE 00 41 00 01", "EE 00 00 07 00", "EE 00 42 00 01"));
		try {
			// Only the second and fourth lines arrive, each without its leading EE byte; the
			// third, an LED report by the test's name, is not handed on.
			assertArrayEquals(hex("00 41 00 01"), recorder.nextInput());
			assertArrayEquals(hex("00 42 00 01"), recorder.nextInput());
		} finally {
			dcal.close();
		}
	}

	@Test
	public void writeReadRepliesWithLedStateOrTimesOut() throws Exception {
		IRetailDevice dcal = start("KBD", new Recorder(), dataFile() + " --led=5");
		byte[] reply = new byte[1];
		try {
			// With --led=5 the daemon answers: writeRead is expected to return 0 while putting 5
			// into reply[0].
			assertEquals(0, askLed(dcal, reply, 2000));
			assertEquals(5, reply[0]);
		} finally {
			dcal.close();
		}
		IRetailDevice silent = start("KBD", new Recorder(), dataFile());
		try {
			// Without --led the daemon stays silent, so the 200 ms writeRead must end in
			// JPOS_E_TIMEOUT; reply is reused and not checked.
			assertEquals(JposConst.JPOS_E_TIMEOUT,
					assertThrows(JposException.class, () -> askLed(silent, reply, 200)).getErrorCode());
		} finally {
			silent.close();
		}
	}

	private static void assertPositions(String offset, String positions) throws Exception {
		Recorder recorder = new Recorder();
		IRetailDevice dcal = start("LOCK", recorder, dataFile("30", "32", "54"),
				"keylockKeypositionOffset=" + offset);
		try {
			recorder.expectBytes(positions);
		} finally {
			dcal.close();
		}
	}

	@Test
	public void lockPositionsAreMappedWithOffset() throws Exception {
		// The offset is added to the first two positions (30 and 32 give 00 and 02, or 01 and 03),
		// while 54 gives 07 either way.
		assertPositions("0", "00 02 07");
		assertPositions("1", "01 03 07");
	}

	@Test
	public void lockReaderOutlivesFirstOfTwoDisablesAndStartsAgainAfterLast() throws Exception {
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		IRetailDevice a = start("LOCK", first, dataFile("30"));
		try {
			// No keylockKeypositionOffset is given, and 30 gives 01, the same as with offset 1
			// above.
			first.expectBytes("01");
			IRetailDevice b = start("LOCK", second, dataFile());
			try {
				a.disable();
				// the reader goes on for b, and a's closed pipe hands no old position on
				assertNull(second.inputs.poll(1500, TimeUnit.MILLISECONDS));
				// Only this second disable is expected to stop the reader, so enabling a again
				// starts it anew and 01 comes again.
				b.disable();
				a.enable();
				first.expectBytes("01");
			} finally {
				b.close();
			}
		} finally {
			a.close();
		}
	}

	@Test
	public void cardIsParsedAndBadDataDropped() throws Exception {
		Recorder recorder = new Recorder();
		IRetailDevice dcal = start("MSR", recorder,
				dataFile("05 00 01 00 7E", "0E 00 00 00 31 30 41 42 3F 32 30 31 32 3F"), "productid=0x101");
		try {
			assertArrayEquals(hex("03 03 41 42 3F 03 31 32 3F FD"), recorder.nextInput());
		} finally {
			dcal.close();
		}
	}

	@Test
	public void enableFailsWhenDaemonMakesNoPipes() throws Exception {
		KBDDeviceLinuxProxyUSB dcal = new KBDDeviceLinuxProxyUSB("KBD",
				entry("inputproxydaemon=true", "repetitionsToConnect=1", "infifo=target/none-from-",
						"outfifo=target/none-to-"));
		try {
			dcal.claim(1000);
			assertEquals(JposConst.JPOS_E_NOSERVICE, assertThrows(JposException.class, dcal::enable).getErrorCode());
		} finally {
			dcal.close();
		}
	}
}
