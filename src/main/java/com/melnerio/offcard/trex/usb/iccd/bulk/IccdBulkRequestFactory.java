package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.ifdsim.api.SCData;

/**
 * This class creates all necessary IccdBulkRequest and therefore hides all
 * details about setting Message Type etc. This includes only
 * - PC_to_RDR_IccPowerOn
 * - PC_to_RDR_IccPowerOff
 * - PC_to_RDR_XfrBlock
 * 
 */
public class IccdBulkRequestFactory {

	private static IccdBulkRequestFactory instance = null;

	private IccdBulkRequestFactory() {
		// hide constructor
	}

	/**
	 * Gets the single instance of IccdBulkRequestFactory.
	 * 
	 * @return single instance of IccdBulkRequestFactory
	 */
	public static IccdBulkRequestFactory getInstance() {
		// Lazily created on first use.
		if (instance == null) {
			instance = new IccdBulkRequestFactory();
		}

		return instance;
	}

	/**
	 * Creates a PC_to_RDR_IccPowerOn request.
	 * 
	 * @return the new IccdBulkRequest
	 */
	public IccdBulkRequest getIccPowerOnRequest() {

		IccdBulkRequest req = new IccdBulkRequest();

		// create a PC_to_RDR_IccPowerOn request
		// bySlot and req.bySeq is always set
		req.setMessageType(0x62);
		req.setMessageLength(0);
		req.setSlot(0);
		// Each factory call takes a new sequence number, even if the request is never sent.
		req.setSequence(IccdBulkRequest.nextSeqCtr());
		req.setByte7(0x01); // bPowerSelect
		req.setByte8(0x00); // abRFU
		req.setByte9(0x00); // abRFU
		return req;
	}

	/**
	 * Create a PC_to_RDR_IccPowerOff request.
	 * 
	 * @return the new request
	 */
	public IccdBulkRequest getIccPowerOffRequest() {

		IccdBulkRequest req = new IccdBulkRequest();

		// create a PC_to_RDR_IccPowerOff request
		// bySlot and req.bySeq is always set
		req.setMessageType(0x63);
		req.setMessageLength(0);
		req.setSlot(0);
		req.setSequence(IccdBulkRequest.nextSeqCtr());
		req.setByte7(0x00); // abRFU
		req.setByte8(0x00); // abRFU
		req.setByte9(0x00); // abRFU
		return req;
	}

	/**
	 * Create a PC_to_RDR_XfrBlock request.
	 * 
	 * @param apdu the apdu data to send
	 * @return the new request
	 */
	public IccdBulkRequest getXfrBlockRequest(SCData apdu) {

		assert apdu != null : "No data for XfrBlockRequest given!";

		IccdBulkRequest req = new IccdBulkRequest();

		// create a PC_to_RDR_XfrBlock request
		// bySlot and req.bySeq is always set
		req.setMessageType(0x6f);
		req.setMessageLength(apdu.size());
		req.setSlot(0);
		req.setSequence(IccdBulkRequest.nextSeqCtr());
		// Bytes 8 and 9 stay zero from the constructor.
		req.setByte7(0x00); // bBWI

		// The APDU is appended after the 10-byte header.
		req.setApdu(apdu);
		return req;
	}
}
