/*
 * Exposes ICCD bulk readers as an APDU terminal. Each createSession call has the test context
 * build an IccdBulkAPDUSession with the given lc, and the version string is fixed.
 */
package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * This implementation of APDUTerminal provides the ability to
 * send APDUs according to ICCD specification
 * 
 */
public class IccdBulkAPDUTerminal extends
		APDUTerminal<Session<ByteCommand, ByteResponse, ByteResponse>, ByteCommand, ByteResponse, ByteResponse> {

	protected IccdBulkAPDUTerminal(
			@LogFormat(prefix = "subtype=") String subtype) {
		super(subtype);
	}

	/**
	 * No USB setup happens here. The context invokes the session's protected constructor, which
	 * opens the USB session itself.
	 */
	@Override
	public APDUSession createSession(TestContext context, int lc) {
		return context.createSession(IccdBulkAPDUSession.class, lc);
	}

	@Override
	@NotLogged
	public String getTerminalVersion() {
		return "ICCD Bulk APDU Terminal";
	}
}
