package com.wn.retail.jpos113.dcal;

import static com.wn.retail.jpos113.dcal.DcalTestSupport.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import com.wn.retail.jpos113.OSServiceConfiguration;

import jpos.JposConst;
import jpos.JposException;

public class KBDDeviceUSBTest {

	@Test
	public void openRefusesMissingOrIllegalOpenMode() throws Exception {
		OSServiceConfiguration missing = entry("dcalClass=KBD");
		assertEquals(JposConst.JPOS_E_NOSERVICE,
				assertThrows(JposException.class, () -> new KBDDeviceUSB("KBD", missing)).getErrorCode());
		OSServiceConfiguration illegal = entry("openMode=exclusive,process");
		assertEquals(JposConst.JPOS_E_NOSERVICE,
				assertThrows(JposException.class, () -> new KBDDeviceUSB("KBD", illegal)).getErrorCode());
	}
}
