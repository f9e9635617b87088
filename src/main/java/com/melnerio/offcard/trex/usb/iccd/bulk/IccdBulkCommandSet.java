package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.usb.USBCommandSet;
import com.melnerio.offcard.trex.usb.USBSession;

import java.io.IOException;

/**
 * This command set provides access to PC_to_RDR_XfrBlock, PC_to_RDR_IccPowerOn
 * and PC_to_RDR_IccPowerOff commands.
 * 
 */
public class IccdBulkCommandSet extends USBCommandSet implements Configurable {

	/**
	 * A shared singleton factory, so sequence numbers come from the one static counter in
	 * IccdBulkRequest.
	 */
	private IccdBulkRequestFactory factory = IccdBulkRequestFactory
			.getInstance();

	/** The ICCD Bulk request to be send to slot. */
	private IccdBulkRequest iccdBulkRequest = null;

	/** The ICCD Bulk response. */
	private IccdBulkResponse iccdBulkResponse = null;

	// name of interface parameter with parameters value
	protected static final String KEY_ATS_PARAMETER = "parameters";

	// name of bulk endpoint to send data
	protected static final String KEY_BULK_ENDPOINT_SEND = "BULK_EP_SEND";

	// name of bulk endpoint to receive data
	protected static final String KEY_BULK_ENDPOINT_RECV = "BULK_EP_RECV";

	// the name for this section in the general configuration file
	public static final String KEY_ICCD_CONFIG = "ICCD_CONFIG";

	/** parameter for bulk endpoint to send data */
	protected int EPSend = 0x02;
	/** parameter for bulk endpoint to receive data */
	protected int EPRecv = 0x81;

	/**
	 * Default constructor to create a new IccdBulkCommandSet.
	 * @param session the underlying session
	 */
	public IccdBulkCommandSet(USBSession session) {
		// The endpoint defaults 0x02 and 0x81 apply until configure replaces them with the
		// session's endpoints.
		super(session);
	}

	/**
	 * Sends the PC_to_RDR_IccPowerOn command to the slot.
	 * 
	 * @return the resulting IccdBulkResponse
	 * @throws IOException if an I/O error occurs.
	 */
	public IccdBulkResponse sendIccPowerOn() throws IOException {
		return sendIccPowerOn(theSession);
	}

	/**
	 * Sends the PC_to_RDR_IccPowerOn command to the slot.
	 * 
	 * @param session the session to use
	 * 
	 * @return the resulting IccdBulkResponse
	 * @throws IOException if an I/O error occurs.
	 */
	public IccdBulkResponse sendIccPowerOn(USBSession session) throws IOException {

		// The request and response fields always hold only the most recent exchange. Every send
		// overwrites them.
		iccdBulkRequest = getIccPowerOnRequest();
		iccdBulkResponse = session.transmit(iccdBulkRequest);
		// checkOK compares against the response's expected status and error, which default to 0
		// (no error).
		return iccdBulkResponse.checkOK();
	}

	/**
	 * Creates a request to send to the slot.
	 * 
	 * @return the resulting request
	 */
	public IccdBulkRequest getIccPowerOnRequest() {

		return factory.getIccPowerOnRequest();
	}

	/**
	 * Sends a PC_to_RDR_XfrBlock with given apdu to the slot and receives the
	 * resulting APDU response.
	 * 
	 * @param apdu the apdu to send
	 * 
	 * @return the resulting APDUResponse.
	 * @throws IOException if an I/O error occurs.
	 */
	public APDUResponse sendApdu(APDUCommand apdu) throws IOException {
		return sendApdu(theSession, apdu);
	}

	/**
	 * Sends a PC_to_RDR_XfrBlock with given apdu to the slot and receives the
	 * resulting APDU response.
	 * 
	 * @param session the session to use
	 * @param apdu the apdu to send
	 * 
	 * @return the resulting APDUResponse.
	 * @throws IOException if an I/O error occurs.
	 */
	public APDUResponse sendApdu(USBSession session, APDUCommand apdu) throws IOException {

		// The response data passed on still contains the status word. The timing is marked as not
		// precise.
		iccdBulkRequest = getXfrRequest(apdu);
		iccdBulkResponse = session.transmit(iccdBulkRequest).checkOK();
		Timing iccTiming = iccdBulkResponse.getTiming();

		APDUTiming timing = new APDUTiming(iccTiming.getTotalTime(),
				iccTiming.getTimeUnit(), false);
		APDUResponse resp = new APDUResponse(timing,
				iccdBulkResponse.getResponseData().toByteArray());

		return resp;
	}

	/**
	 * Sends a PC_to_RDR_XfrBlock with given apdu to the slot and receives the
	 * resulting IccdBulkResponse.
	 * 
	 * @param apdu the apdu to send in hex format
	 * 
	 * @return the resulting IccdBulkResponse.
	 * @throws IOException if an I/O error occurs.
	 */
	public IccdBulkResponse sendXfrBlock(String apdu) throws IOException {
		return sendXfrBlock(theSession, apdu);

	}

	/**
	 * Sends a PC_to_RDR_XfrBlock with given apdu to the slot and receives the
	 * resulting IccdBulkResponse.
	 * 
	 * @param session the session to use
	 * @param apdu the apdu to send in hex format
	 * 
	 * @return the resulting IccdBulkResponse.
	 * @throws IOException if an I/O error occurs.
	 */
	public IccdBulkResponse sendXfrBlock(USBSession session, String apdu) throws IOException {
		// The hex string is parsed into bytes and sent as is.
		iccdBulkRequest = getXfrRequest(apdu);
		return session.transmit(iccdBulkRequest).checkOK();

	}

	/**
	 * Creates a request to send to the slot
	 * 
	 * @param apdu the APDU to send
	 * @return the new IccdBulkRequest
	 */
	public IccdBulkRequest getXfrRequest(APDUCommand apdu) {
		// The APDU name is logged only when one is set.
		if (apdu.getName() != null)
			logInfo("-> APDU: " + apdu.getName());

		return factory.getXfrBlockRequest(new SCData(apdu.toByteArray()));
	}

	/**
	 * Creates a request to send to the slot
	 * 
	 * @param apdu the APDU to send in hex format
	 * @return the new IccdBulkRequest
	 */
	public IccdBulkRequest getXfrRequest(String apdu) {
		return factory.getXfrBlockRequest(SCData.parseString(apdu));
	}

	/**
	 * Sends the PC_to_RDR_IccPowerOff command to the slot.
	 * 
	 * @return The IccdBulkResponse
	 * @throws IOException if an I/O error occurs
	 */
	public IccdBulkResponse sendIccPowerOff() throws IOException {
		return sendIccPowerOff(theSession);
	}

	/**
	 * Sends the PC_to_RDR_IccPowerOff command to the slot.
	 * 
	 * @param session the session to use
	 * @return the resulting IccdBulkResponse
	 * @throws IOException if an I/O error occurs
	 */
	public IccdBulkResponse sendIccPowerOff(USBSession session) throws IOException {

		// Uses the factory directly; getIccPowerOffRequest builds the same request.
		iccdBulkRequest = factory.getIccPowerOffRequest();
		iccdBulkResponse = session.transmit(iccdBulkRequest);
		return iccdBulkResponse.checkOK();
	}

	/**
	 * Creates a PC_to_RDR_IccPowerOff request.
	 * 
	 * @return the new IccdBulkRequest
	 */
	public IccdBulkRequest getIccPowerOffRequest() {
		return factory.getIccPowerOffRequest();
	}

	/**
	 * Getter for EPSend
	 * 
	 * @return EPSend the associated value
	 */
	public int getEPSend() {
		return EPSend;
	}

	/**
	 * Setter for EPSend
	 * 
	 * @param value
	 *            the new value for parameter EPSend
	 */
	public void setEPSend(int value) {
		EPSend = value;
	}

	/**
	 * Getter for EPRecv.
	 * 
	 * @return EPRecv the associated value
	 */
	public int getEPRecv() {
		return EPRecv;
	}

	/**
	 * Setter for EPRecv
	 * 
	 * @param value
	 *            the new value for parameter EPRecv
	 */
	public void setEPRecv(int value) {
		EPRecv = value;
	}

	@Override
	public void configure(ConfigSection mySection, Configuration allConfig)
			throws Exception {

		// Values set through setEPSend or setEPRecv before configure are overwritten here.
		EPSend = theSession.getEpSend();
		EPRecv = theSession.getEpReceive();

	}

}
