/*
 * Decodes a HID class descriptor from its raw bytes at construction and exposes the fields through
 * getters and a printable dump. After the fixed header, the constructor reads the HID version, the
 * country code and a count. It then reads that many three-byte entries, each holding a
 * sub-descriptor type and length, into parallel arrays indexed alike.
 */
package com.melnerio.offcard.trex.usb.descriptor.specific;

import com.melnerio.ifdsim.api.SCData;

public class HidDescriptor extends ClassSpecificDescriptor {

	int bcdHID = 0;
	short bCountryCode = 0;
	short bNumDescriptors = 0;
	short abDescriptorType[] = null;
	int awDescriptorLength[] = null;

	public HidDescriptor(SCData desc) {
		super(0x03, desc);
		// A type outside the HID table (0x21 to 0x23) is only reported on stderr, and parsing
		// continues regardless.
		if(!isDeviceDescriptorValid(0x03, getDescriptorType())) {
			System.err.println("Wrong descriptor type for HID: " + byte2hex(getDescriptorType()));
		}

		bcdHID = getShort(2);
		bCountryCode = getByte(4);
		bNumDescriptors = getByte(5);

		// Both arrays are sized by the count byte; a count of zero leaves them empty, and the loop
		// below then does nothing.
		abDescriptorType = new short[bNumDescriptors];
		awDescriptorLength = new int[bNumDescriptors];

		for(int i=0; i<bNumDescriptors; i++){
			// Entries start at offset 6 and are 3 bytes wide, so entry 1 has its type at 9 and its
			// two-byte length at 10.
			int index = 6 + (i*3);
			abDescriptorType[i] = getByte(index);
			index = 7 + (i*3);
			awDescriptorLength[i] = getShort(index);
		}
	}

	@Override
	public String getPrintable() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("\n    === HID DESCRIPTOR (class specific) ===");
		sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
		sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
		sb.append("\n    Version of HID Spec. = " + short2hex(getBcdHID()));
		sb.append("\n    Country Code = " + byte2hex(getCountryCode()));
		sb.append("\n    Number of Descriptors = " + byte2hex(getNumDescriptors()));
		for(int i=0; i<getNumDescriptors(); i++){
			sb.append("\n    --- Descriptor "+(i+1)+" ---");
			sb.append("\n    HID Descriptor Type = " + byte2hex(getHidDescriptorType(i)));
			sb.append("\n    HID Descriptor Length = " + short2hex(getHidDescriptorLength(i)));
		}
		return sb.toString();
	}

	/**
	 * The index must be below getNumDescriptors(), otherwise the array access throws.
	 */
	public short getHidDescriptorType(int index){
		return abDescriptorType[index];
	}

	public int getHidDescriptorLength(int index){
		return awDescriptorLength[index];
	}

	public int getBcdHID(){
		return bcdHID;
	}

	public short getCountryCode() {
		return bCountryCode;
	}

	public short getNumDescriptors() {
		return bNumDescriptors;
	}

	@Override
	protected boolean doContentCheck() {
		// Marks the content as checked and valid without inspecting any bytes.
		contentCheckDone = true;
		contentValid = true;
		return contentValid;
	}
}
