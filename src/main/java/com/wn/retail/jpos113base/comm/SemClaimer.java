package com.wn.retail.jpos113base.comm;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/** A named semaphore with one slot: two SemClaimers of one name exclude each other, in one process
 * and across processes. It holds a lock on the file &lt;name&gt;.sem in java.io.tmpdir. */
public class SemClaimer {

	private static final long POLL_MILLIS = 10;

	private final FileChannel channel;
	private FileLock lock = null;

	public SemClaimer(String name) throws IOException {
		File file = new File(System.getProperty("java.io.tmpdir"), name + ".sem");
		channel = new RandomAccessFile(file, "rw").getChannel();
	}

	/** Takes the semaphore.
	 * @param timeout how long to wait for another holder, in milliseconds; negative waits for ever
	 * @param owner who claims it
	 * @return 0 when taken (or already held), -1 when another holder kept it past the timeout,
	 * -2 on an I/O error */
	public synchronized int claim(int timeout, String owner) {
		if (lock != null) {
			return 0;
		}
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			try {
				lock = channel.tryLock();
			} catch (OverlappingFileLockException e) {
				// another SemClaimer of this name in this process holds it
			} catch (IOException e) {
				return -2;
			}
			if (lock != null) {
				return 0;
			}
			if ((timeout >= 0) && (System.currentTimeMillis() >= end)) {
				return -1;
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return -1;
			}
		}
	}

	/** Gives the semaphore back: 0 when it was held, -1 when not, -2 on an I/O error. */
	public synchronized int release() {
		if (lock == null) {
			return -1;
		}
		try {
			lock.release();
		} catch (IOException e) {
			return -2;
		} finally {
			lock = null;
		}
		return 0;
	}

	/** Lets go of the semaphore and its file. */
	public synchronized void close() {
		release();
		try {
			channel.close();
		} catch (IOException e) {
			// nothing is held any more
		}
	}
}
