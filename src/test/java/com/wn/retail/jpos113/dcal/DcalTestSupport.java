package com.wn.retail.jpos113.dcal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposException;

/** Configuration files and a recording listener for the DCAL tests. */
final class DcalTestSupport {

	private DcalTestSupport() {
	}

	/** Builds a DCAL, as its constructor does. */
	interface Opener {
		IRetailDevice open(String dcalClass, OSServiceConfiguration entry) throws JposException;
	}

	/** Writes values such as "dcalClass=KBD" as the entry "service.Test" of a new configuration
	 * file and returns that entry. */
	static OSServiceConfiguration entry(String... values) throws IOException, JposException {
		String[] lines = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			lines[i] = "service.Test." + values[i];
		}
		System.setProperty(OSServiceConfiguration.FILE_PROPERTY, dataFile(lines));
		return new OSServiceConfiguration("service.Test");
	}

	/** Builds a DCAL on the entry of these values, hands it the recorder, claims it (but a LOCK,
	 * which needs no claim, so that several can be enabled) and enables it; closes it again when
	 * that fails. */
	static IRetailDevice start(Opener opener, String dcalClass, Recorder recorder, String... values)
			throws Exception {
		IRetailDevice dcal = opener.open(dcalClass, entry(values));
		try {
			dcal.addEventListener(recorder);
			if (!dcalClass.equals("LOCK")) {
				dcal.claim(1000);
			}
			dcal.enable();
		} catch (JposException e) {
			dcal.close();
			throw e;
		}
		return dcal;
	}

	/** Writes the lines to a new temporary data file, one a line. */
	static String dataFile(String... lines) throws IOException {
		File file = File.createTempFile("dcal", ".data");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	/** Keeps what a DCAL hands to its listener. */
	static final class Recorder implements DCALEventListener {
		final BlockingQueue<byte[]> inputs = new LinkedBlockingQueue<byte[]>();
		final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();

		public void inputAvailable(byte[] data, int len) {
			inputs.add(Arrays.copyOf(data, len));
		}

		public void statusUpdateOccurred(int status) {
			statuses.add(status);
		}

		/** The next input, waiting up to 5 s for it. */
		byte[] nextInput() throws InterruptedException {
			byte[] input = inputs.poll(5, TimeUnit.SECONDS);
			assertNotNull("no input arrived", input);
			return input;
		}

		/** Checks that the next inputs are these single bytes, such as keylock positions. */
		void expectBytes(String hexBytes) throws InterruptedException {
			for (byte b : MSRUSBDataParserTest.hex(hexBytes)) {
				assertArrayEquals(new byte[] { b }, nextInput());
			}
		}

		/** The next status, waiting up to 5 s for it. */
		int nextStatus() throws InterruptedException {
			Integer status = statuses.poll(5, TimeUnit.SECONDS);
			assertNotNull("no status arrived", status);
			return status;
		}
	}
}
