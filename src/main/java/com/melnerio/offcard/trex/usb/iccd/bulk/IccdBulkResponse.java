package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBResponse;

/**
 * This class represents a ICCD1.01 ICC Bulk Response.
 */
public class IccdBulkResponse extends USBResponse {

	/**
	 * ICC status values, held in bits 0..1 of the status byte.
	 */
	public static final int ICC_PresentAndActive = 0x00;

	public static final int ICC_PresentNotActive = 0x01;

	public static final int ICC_NotPresent = 0x02;

	public static final int ICC_RFU = 0x03;

	public static final int ICC_IGNORE = 0xFF;

	/**
	 * Command status values, held in bits 6..7 of the status byte.
	 */
	public static final int CMD_NoError = 0x00;

	public static final int CMD_Failed = 0x01;

	public static final int CMD_TimeExtension = 0x02;

	public static final int CMD_RFU = 0x03;

	public static final int CMD_IGNORE = 0xFF;

	// well known error codes

	public final static int ERR_ICC_MUTE = 0xFE;

	public final static int ERR_XFR_OVERRUN = 0xFC;

	public final static int ERR_HARDWARE = 0xFB;

	public final static int ERR_IGNORE = 0x81;

	/** Expected cmd status during checkOK */
	short expStatus = 0;

	/** Expected cmd error during checkOk */
	short expError = 0;

	/**
	 * Offsets mirror the request header. Response data starts at byte 10.
	 */
	int offsetMessageType = 0;
	// offset is short but value is 4 bytes long!
	int offsetLength = 1;
	int offsetSlot = 5;
	int offsetSequence = 6;
	int offsetStatus = 7;
	int offsetError = 8;
	int offsetChain = 9;
	int offsetData = 10;

	/**
	 * Create a response from a SCData
	 * 
	 * @param resp the response data
	 */
	public IccdBulkResponse(SCData resp) {
		super(resp);
	}

	/**
	 * Create a response from a byte[]
	 * 
	 * @param resp the response bytes
	 */
	public IccdBulkResponse(byte[] resp) {
		super(resp);
	}

	/**
	 * This method is used to decode status byte and return its meaning
	 * as a String.
	 * 
	 * @return The explanation of the status byte as a string value.
	 */
	public String decodeStatus() {

		String message = "";
		int bmIccStatus = getIccStatus();
		switch (bmIccStatus) {
		case ICC_PresentAndActive:
			message = "USB-ICC is present and activated";
			break;
		case ICC_PresentNotActive:
			message = "USB-ICC is present but not activated";
			break;
		case ICC_NotPresent:
			message = "USB-ICC is virtually not present";
			break;
		case ICC_RFU:
			message = "Status RFU";
			break;
		default:
			message = String.format("Unknown Icc status 0x%x", bmIccStatus);
			break;
		}

		int bmCommandStatus = getCommandStatus();
		switch (bmCommandStatus) {
		case CMD_NoError:
			message += ", Processed without error";
			break;
		case CMD_Failed:
			message += ", Failed, Error condition = " + getError();
			break;
		case CMD_TimeExtension:
			message += ", Time extension is required";
			break;
		case CMD_RFU:
			message += ", Command Status RFU";
			break;
		default:
			message = String.format("Unknown cmd status 0x%x",
					bmCommandStatus);
			break;
		}

		return message;

	}

	/**
	 * This method is used to access the status word from the response
	 * data.
	 * 
	 * @return The status word from the response data.
	 */
	public int getSW() {
		assert getMessageLength() > 0 : "Cannot get SW from response with no data";

		// Everything after the header is treated as response data, regardless of dwLength.
		SCData responseData = scData.mid(offsetData, scData.size()
				- offsetData);

		assert responseData.size() >= 2 : "Cannot get SW from response APDU with length<2";

		return responseData.getSW();
	}

	/**
	 * This method is used to access the ICC bulk request message type.
	 * 
	 * @return The ICC bulk request message type.
	 */
	public short getMessageType() {
		return scData.getByte(offsetMessageType);
	}

	/**
	 * This method is used to access the ICC bulk request message length.
	 * 
	 * @return The ICC bulk request message length.
	 */
	public long getMessageLength() {

		// Reads bytes 1..4 as little-endian. For example, 05 01 00 00 gives 261.
		int length_1 = (scData.getByte(offsetLength + 1) << 8)
				| scData.getByte(offsetLength);

		int length_2 = (scData.getByte(offsetLength + 3) << 8)
				| scData.getByte(offsetLength + 2);

		long messageLength = (length_2 << 16) | length_1;
		return messageLength;
	}

	/**
	 * This method is used to access the ICC bulk request slot number.
	 * 
	 * @return The ICC Bulk request slot number.
	 */
	public short getSlot() {

		return scData.getByte(offsetSlot);
	}

	/**
	 * This method is used to access the transaction sequence number.
	 * 
	 * @return The transaction sequence number.
	 */
	public short getSequence() {

		return scData.getByte(offsetSequence);
	}

	/**
	 * This method is used to access the Status byte. The meaning of the status
	 * byte is defined per PC_to_RDR ICC Bulk message.
	 * 
	 * @return The Status byte.
	 */
	public short getStatus() {

		return scData.getByte(offsetStatus);
	}

	/**
	 * This method is used to remove additional data from the Status byte and
	 * leave the Icc status.
	 * 
	 * @return The ICC status from the status byte.
	 */
	public short getIccStatus() {

		short status = scData.getByte(offsetStatus);
		// Keeps bits 0..1. For example, status 0x41 gives 1 (present but not active).
		return (short) (status & 0x03);
	}

	/**
	 * This method is used to remove additional data from the Status byte and
	 * leave the error code from cmd execution.
	 * 
	 * @return The cmd error from the status byte.
	 */
	public short getCommandStatus() {

		short status = scData.getByte(offsetStatus);
		// Keeps bits 6..7. For example, status 0x41 gives 1 (Failed).
		return (short) ((status & 0xC0) >> 6);
	}

	/**
	 * This method is used to access the error evaluated by executing ICC bulk
	 * command.
	 * 
	 * @return The error code from ICC bulk request.
	 */
	public short getError() {

		return scData.getByte(offsetError);
	}

	/**
	 * This method is used to access the chain parameter which may be returned
	 * by PC_to_RDR_XfrBlock message.
	 * 
	 * @return The chain parameter from ICC bulk request.
	 */
	public short getChain() {

		return scData.getByte(offsetChain);
	}

	/**
	 * This method is used to access the response APDU from ICC bulk response
	 * message
	 * 
	 * @return The response APDU.
	 */
	public SCData getApdu() {

		// Returns an empty SCData when dwLength is 0.
		SCData responseData = new SCData();

		// strip the trailing status word
		if (getMessageLength() > 0) {

			responseData = scData.mid(offsetData, scData.size()
					- offsetData);
			// Drops the trailing two-byte status word. For example, 6 data bytes leave 4.
			return responseData.left(responseData.size() - 2);
		}

		return responseData;
	}

	/**
	 * This method is used to access the response APDU from ICC bulk response
	 * message
	 *
	 * @return The response APDU.
	 */
	public SCData getResponseData() {

		// Unlike getApdu, this keeps the status word. It is also empty when dwLength is 0.
		SCData responseData = new SCData();

		if (getMessageLength() > 0) {

			responseData = scData.mid(offsetData, scData.size()
					- offsetData);
		}

		return responseData;
	}

	/** Getter for expStatus. */
	public short getExpStatus() {
		return expStatus;
	}

	/** Setter for expStatus. */
	public IccdBulkResponse setExpStatus(int expStatus) {
		// Returns this so expectations can be chained before checkOK.
		this.expStatus = (short) expStatus;
		return this;
	}

	/** Getter for expError. */
	public short getExpError() {
		return expError;
	}

	/** Setter for expError. */
	public IccdBulkResponse setExpError(int expError) {
		this.expError = (short) expError;
		return this;
	}

	/**
	 * Checks whether the command status and the error fields were as specified
	 * in the testcase. If not the test will fail.
	 */
	@Override
	public IccdBulkResponse checkOK() {
		// These checks are Java asserts, so they fail the test only when assertions are enabled.
		// Otherwise checkOK just returns this.
		assert getCommandStatus() == expStatus : "Command status != " + expStatus;
		assert getError() == expError : "Error Code != " + expError;
		
		return this;
	}

}
