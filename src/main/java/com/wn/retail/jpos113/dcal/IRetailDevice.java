/*
 * Declares, as abstract methods, the life cycle and I/O of a DCAL. The callers in this document
 * add a listener, claim, enable, and later disable, release and close, in that order. A LOCK is
 * enabled without any claim.
 */
package com.wn.retail.jpos113.dcal;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposException;

/** The device layer (DCAL) as a device service holds it: opened from its configuration, then
 * claimed, enabled, and read through a {@link DCALEventListener}. */
public abstract class IRetailDevice {

	public abstract boolean isOpened();

	public abstract void close() throws JposException;

	public abstract void claim() throws JposException;

	/**
	 * With timeout 0 and another instance of the same entry holding the claim, the tests expect a
	 * JposException with JPOS_E_TIMEOUT.
	 */
	public abstract void claim(int timeout) throws JposException;

	public abstract void release() throws JposException;

	public abstract boolean isClaimed();

	public abstract void enable() throws JposException;

	public abstract void disable() throws JposException;

	public abstract boolean isEnabled();

	public abstract void addEventListener(DCALEventListener l) throws JposException;

	public abstract void removeEventListener(DCALEventListener l);

	public abstract void flush(int timeout) throws JposException;

	public abstract String getDescription(int idx);

	public abstract OSServiceConfiguration getOSServiceConfiguration();

	public abstract boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException;

	public abstract int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException;

	/**
	 * The callers write one byte and read a one-byte reply; the tests expect a reply that misses
	 * the timeout to end in JPOS_E_TIMEOUT.
	 */
	public abstract int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset,
			int maxBytes, int timeout) throws JposException;
}
