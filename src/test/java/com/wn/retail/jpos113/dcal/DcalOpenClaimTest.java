/*
 * Runs every test once per DCAL constructor, so both must refuse the same bad entries with the
 * same error codes and keep the same claim rules. Each entry goes to a new configuration file
 * through DcalTestSupport.entry, which also repoints the global configuration property, so no test
 * may rely on another's entry.
 */
package com.wn.retail.jpos113.dcal;

import static com.wn.retail.jpos113.dcal.DcalTestSupport.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DcalTestSupport.Opener;

import jpos.JposConst;
import jpos.JposException;

/** Opening from the configuration and claiming, the same for both DCALs. */
@RunWith(Parameterized.class)
public class DcalOpenClaimTest {

	@Parameters(name = "{0}")
	public static Object[][] dcals() {
		// Each row holds the display name for {0} and a constructor reference cast to Opener; the
		// cast works because both constructors take the class name and the entry.
		return new Object[][] {
			{ "KBDDeviceUSB", (Opener) KBDDeviceUSB::new },
			{ "KBDDeviceLinuxProxyUSB", (Opener) KBDDeviceLinuxProxyUSB::new } };
	}

	@Parameter(0)
	public String name;
	@Parameter(1)
	public Opener opener;

	private int openError(String dcalClass, String... values) throws Exception {
		OSServiceConfiguration entry = entry(values);
		// The entry is built outside the lambda, so its file exists before opening; only the error
		// code of the expected JposException is returned.
		return assertThrows(JposException.class, () -> opener.open(dcalClass, entry)).getErrorCode();
	}

	@Test
	public void openRefusesBadConfiguration() throws Exception {
		assertEquals(JposConst.JPOS_E_NOSERVICE, openError("SCANNER", "openMode=process"));
		// Offset 2 is refused with ILLEGAL, while the lock tests accept 0 and 1.
		assertEquals(JposConst.JPOS_E_ILLEGAL, openError("LOCK", "openMode=process", "keylockKeypositionOffset=2"));
		assertEquals(JposConst.JPOS_E_NOSERVICE, openError("KBD", "openMode=process", "uses=Missing"));
	}

	@Test
	public void secondClaimOfOneNameTimesOutUntilReleased() throws Exception {
		OSServiceConfiguration entry = entry("logicalName=ClaimTest", "openMode=process");
		IRetailDevice first = opener.open("KBD", entry);
		IRetailDevice second = opener.open("KBD", entry);
		try {
			// Both instances come from one entry with logicalName ClaimTest, and the claim of one
			// is expected to shut out the other until it is released.
			first.claim(0);
			JposException e = assertThrows(JposException.class, () -> second.claim(0));
			assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
			assertTrue("the semaphore refused: " + e.getMessage(), e.getMessage().contains("native error"));
			first.release();
			second.claim(0);
			assertTrue(second.isClaimed());
		} finally {
			first.close();
			second.close();
		}
	}

	@Test
	public void lockClaimedByLaterInstanceRefusesEarlierOne() throws Exception {
		OSServiceConfiguration entry = entry("openMode=process");
		IRetailDevice first = opener.open("LOCK", entry);
		IRetailDevice second = opener.open("LOCK", entry);
		try {
			second.claim(0);
			// Here the later instance claims first and the earlier one is refused, so the refusal
			// does not depend on the order of opening.
			assertEquals(JposConst.JPOS_E_TIMEOUT, assertThrows(JposException.class, () -> first.claim(0)).getErrorCode());
		} finally {
			first.close();
			second.close();
		}
	}
}
