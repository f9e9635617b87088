package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.USBTestCase;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * The specific testcase with the IccdBulkAPDUTerminal.
 * 
 */
public class IccdBulkTestCase extends USBTestCase {

	protected IccdBulkCommandSet cmdSet;

	/** The ICCD Bulk request to be send to slot. */
	@SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD",justification="for use by subclasses")
	protected IccdBulkRequest iccdBulkRequest = null;

	/** The ICCD Bulk response. */
	protected IccdBulkResponse iccdBulkResponse = null;

	/**
	 * Send IccPowerOn at the beginning of the testcase.
	 */
	protected boolean autoIccPowerOn = false;

	/**
	 * Send IccPowerOff at the end of the testcase.
	 */
	protected boolean autoIccPowerOff = false;

	/**
	 * Initializes the testcase.
	 */
	@Override
	public void init(TestContext context) throws Exception {
		super.init(context);
		// The command set shares the test case's session, so endpoints read in configure come from
		// that session.
		cmdSet = context.createCommandSet(IccdBulkCommandSet.class, session);
	}

	@Override
	public Result preprocessing() throws Exception {
		super.preprocessing();
		// select Transfer mode bulk transfers
		session.setTransferMode(USBSession.TRANSFER_MODE_BULK);
		session.setEndpoints(cmdSet.getEPSend(), cmdSet.getEPRecv());

		// autoIccPowerOn and autoIccPowerOff default to false. Subclasses enable them.
		if (autoIccPowerOn == true) {
			logStep("Send automatic IccPowerOn");
			iccdBulkResponse = cmdSet.sendIccPowerOn();
			logInfo("ATR: " + iccdBulkResponse.getResponseData());
			logInfo("Status: " + iccdBulkResponse.decodeStatus());
		}

		return Result.OK;
	}

	@Override
	public Result focus() throws Exception {
		return Result.OK;
	}

	@Override
	public Result postprocessing() throws Exception {
		if (autoIccPowerOff == true) {
			logStep("Send automatic IccPowerOff");
			iccdBulkResponse = cmdSet.sendIccPowerOff();
			logInfo("Status: " + iccdBulkResponse.decodeStatus());
		}

		// Mode 0 and endpoints 0, 0 are restored only after the optional power-off, since that
		// still needs the bulk endpoints.
		session.setTransferMode(USBSession.TRANSFER_MODE_CONTROL);
		session.setEndpoints(0, 0);

		return super.postprocessing();
	}

};
