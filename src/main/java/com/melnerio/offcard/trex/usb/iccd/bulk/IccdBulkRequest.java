package com.melnerio.offcard.trex.usb.iccd.bulk;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.USBRequest;

/**
 * This class represents a ICCD1.01 ICC Bulk Request.
 * 
 */

public class IccdBulkRequest extends USBRequest {

	// the header of an ICCD bulk request is always 10 bytes long
	private final static int IccdBulkRequestSize = 10;

	/**
	 * A static counter shared by all requests, so every request built anywhere takes the next
	 * value.
	 */
	private static short seqCtr = 0;

	/**
	 * Header layout: type at 0, little-endian length at 1..4, slot at 5, sequence at 6, and
	 * message-specific bytes at 7..9.
	 */
	private short bMessageTypeOffset = 0;
	// offset is short but value is 4 bytes long!
	private short dwLengthOffset = 1;
	private short bSlotOffset = 5;
	private short bSequenceOffset = 6;

	private short byte7Offset = 7;
	private short byte8Offset = 8;
	private short byte9Offset = 9;

	private int apduLength = 0;

	/**
	 * Create a new request.
	 */
	public IccdBulkRequest() {

		// A new request is a 10-byte zeroed header. APDU bytes are appended after it.
		data.setSize(IccdBulkRequestSize);
		// clear data
		for (int i = 0; i < IccdBulkRequestSize; i++) {
			data.setByte(i, 0);
		}

	}

	@Override
	public SCData getSCData() {
		return data;
	}

	/**
	 * Reset the sequence counter to zero.
	 */
	public static void resetSeqCtr() {
		seqCtr = 0;
	}

	/**
	 * Gets the next sequence counter.
	 * 
	 * @return the next sequence counter
	 * 
	 * @deprecated use static nextSeqCtr instead
	 */
	@Deprecated
	public short getNextSeqCtr() {
		return nextSeqCtr();
	}

	/**
	 * Gets the next sequence counter.
	 * 
	 * @return the next sequence counter.
	 */
	public static short nextSeqCtr(){
		// Returns 0..127 and wraps to 0 after handing out 127. For example, 126, 127, 0, 1.
		short ctrToUse = seqCtr++;
		if (ctrToUse >= 127)
			seqCtr = 0;

		return ctrToUse;
	}

	// formats the length as four little-endian hex bytes
	private String getLengthForRequest(long longValue) {
		// Only the low 32 bits are kept. For example, 261 becomes "05 01 00 00".
		long b1 = (longValue & 0xFF);
		long b2 = (longValue & 0xFF00) >> 8;
		long b3 = (longValue & 0xFF0000) >> 16;
		long b4 = (longValue & 0xFF000000L) >> 24;

		return String.format("%02X %02X %02X %02X", b1, b2, b3, b4);
	}

	/**
	 * Gets the message type.
	 * 
	 * @return the message type of this request
	 */
	public short getMessageType() {

		return data.getByte(bMessageTypeOffset);
	}

	/**
	 * Sets the message type.
	 * 
	 * @param messageType the message type
	 */
	public void setMessageType(int messageType) {
		data.setByte(bMessageTypeOffset, messageType);
	}

	/**
	 * Gets the message length.
	 * 
	 * @return the message length
	 */
	public long getMessageLength() {

		return data.getInt(dwLengthOffset);
	}

	/**
	 * Sets the message length.
	 * 
	 * @param length ICCD 4-bytes long length
	 */
	public void setMessageLength(long length) {

		// The length is written as four bytes at offset 1. It is not derived from the APDU, so
		// callers set it themselves.
		SCData l = SCData.parseString(getLengthForRequest(length));
		data.set(dwLengthOffset, l);
	}

	/**
	 * Gets the slot number.
	 * 
	 * @return the slot number
	 */
	public short getSlot() {

		return data.getByte(bSlotOffset);
	}

	/**
	 * Sets the slot number.
	 * 
	 * @param slot the slot number
	 */
	public void setSlot(int slot) {
		data.setByte(bSlotOffset, slot);
	}

	/**
	 * Gets the sequence.
	 * 
	 * @return the sequence
	 */
	public short getSequence() {
		return data.getByte(bSequenceOffset);
	}

	/**
	 * Sets the sequence.
	 * 
	 * @param sequence the sequence
	 */
	public void setSequence(int sequence) {
		data.setByte(bSequenceOffset, sequence);

	}

	/**
	 * Gets the byte 7.
	 * 
	 * @return the byte 7
	 */
	public short getByte7() {
		return data.getByte(byte7Offset);
	}

	/**
	 * Sets the byte 7.
	 * 
	 * @param byte7 the byte 7
	 */
	public void setByte7(int byte7) {
		data.setByte(byte7Offset, byte7);
	}

	/**
	 * Gets the byte 8.
	 * 
	 * @return the byte 8
	 */
	public short getByte8() {
		return data.getByte(byte8Offset);
	}

	/**
	 * Sets the byte 8.
	 * 
	 * @param byte8 the byte 8
	 */
	public void setByte8(int byte8) {
		data.setByte(byte8Offset, byte8);
	}

	/**
	 * Gets the byte 9.
	 * 
	 * @return the byte 9
	 */
	public short getByte9() {
		return data.getByte(byte9Offset);
	}

	/**
	 * Sets the byte 9.
	 * 
	 * @param byte9 the byte 9
	 */
	public void setByte9(int byte9) {
		data.setByte(byte9Offset, byte9);
	}

	/**
	 * Gets the APDU.
	 * 
	 * @return the APDU
	 */

	public SCData getApdu() {
		// The APDU is taken as the last apduLength bytes of the request.
		return data.right(apduLength);
	}

	/**
	 * Sets the APDU.
	 * 
	 * @param apdu the APDU
	 */
	public void setApdu(byte... apdu){
		setApdu(new SCData(apdu));
	}
	/**
	 * Sets the APDU.
	 * 
	 * @param apdu the APDU
	 */
	public void setApdu(SCData apdu) {
		// Appends after whatever the request already holds. apduLength reflects only the last
		// call.
		data.append(apdu);
		apduLength = apdu.size();
	}

	@Override
	public byte[] toByteArray() {
		return getSCData().toByteArray();
	}

	@Override
	public int getLength() {
		System.err.println("Calling IccdBulkRequest.getLenght() => getMessageLength() intendet???");
		return getSCData().size(); 
	}

}
