package com.wn.retail.jpos113.dcal;

/** Handed in by the device service: receives the input and the power status of a DCAL. */
public interface DCALEventListener {

	/** Input from the device: <code>len</code> valid bytes from index 0 of <code>data</code>. */
	void inputAvailable(byte[] data, int len);

	/** A status change, such as <code>JposConst.JPOS_SUE_POWER_OFF_OFFLINE</code>. */
	void statusUpdateOccurred(int status);
}
