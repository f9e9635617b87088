/*
 * Decodes a hub class descriptor at construction into a port count, a characteristics word, power
 * timing, current and two per-port bitmaps. Getters slice the characteristics word into bit
 * fields, and a printable dump turns those fields into text. Both bitmaps are sized from the port
 * count, and the power-control mask is read directly after the removable bitmap.
 */
package com.melnerio.offcard.trex.usb.descriptor.specific;

import com.melnerio.ifdsim.api.SCData;

import java.util.Arrays;

public class HubDescriptor extends ClassSpecificDescriptor {

	short bNbrPorts = 0;
	int wHubCharacteristics = 0;
	short bPwrOn2PwrGood = 0;
	short bHubContrCurrent = 0;
	short bmDeviceRemovable[] = null;
	short bmPortPwrCtrlMask[] = null;

	public HubDescriptor(SCData desc) {
		super(0x09, desc);

		if(!isDeviceDescriptorValid(0x09, getDescriptorType())) {
			System.err.println("Wrong descriptor type for Hub: " + byte2hex(getDescriptorType()));
		}

		bNbrPorts = getByte(2);
		wHubCharacteristics = getShort(3);
		bPwrOn2PwrGood = getByte(5);
		bHubContrCurrent = getByte(6);
		// Ports are numbered from 1 onto bits, so the size is one byte per eight ports plus one: 4
		// or 7 ports need 1 byte, and 8 ports need 2.
		int bytesNeeded = (bNbrPorts/8)+1;
		bmDeviceRemovable = new short[bytesNeeded];
		bmPortPwrCtrlMask = new short[bytesNeeded];
		for(int i=0;i<bytesNeeded;i++){
			int index = 7 + i;
			bmDeviceRemovable[i] = getByte(index);
			// Mask bytes follow the removable bytes immediately; with 1 byte each, the removable
			// byte sits at offset 7 and the mask at 8.
			index = 7+bytesNeeded + i;
			bmPortPwrCtrlMask[i] = getByte(index);
		}
	}

	@Override
	public String getPrintable() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("\n    === HUB DESCRIPTOR (class specific) ===");
		sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
		sb.append("\n    Descriptor Type = " + byte2hex(getDescriptorType()));
		sb.append("\n    Number of Ports = " + byte2hex(getNbrPorts()));
		sb.append("\n    Hub Charact. = " + short2hex(getHubCharacteristics()));
		String s="";
		// Bits 0-1 of the characteristics: 0 is ganged, 1 is individual, and 2 and 3 both print as
		// no switching.
		switch(getLogicalPowerSwitchingMode()){
		case 0x00: s=" => Ganged Power Switching";break;
		case 0x01: s=" => Individual Power Switching";break;
		default: s=" => No Power Switching, only for 1.0 compliance";break;
		}
		sb.append("\n        Power Switching Mode = " + byte2hex(getLogicalPowerSwitchingMode()) + s);
		switch(getCompoundDevice()){
		case 0x00: s=" => Hub is not part of a compound device";break;
		case 0x01: s=" => Hub is part of a compound device";break;
		default:break;
		}
		sb.append("\n        Compound Device = " + byte2hex(getCompoundDevice()) +  s);
		switch(getOverCurrentProtectionMode()){
		case 0x00: s=" => Global Over-current Protection";break;
		case 0x01: s=" => Individual Over-current Protection";break;
		default: s=" => No Over-current Protection";break;
		}
		sb.append("\n        Over-current Protection = " + byte2hex(getOverCurrentProtectionMode()) +  s);
		// A think-time field n means (n+1)*8 full-speed bit times, so n=2 prints 24.
		s=String.format(" => TT requires at most %d FS bit times", (getTTThinkTime()+1)*8);
		sb.append("\n        TT Think Time = " + byte2hex(getTTThinkTime()) +  s);
		sb.append("\n        Port Indicators Supported = " + byte2hex(getPortIndicatorsSupported()));
		// The field counts 2 ms units, so a value of 50 prints as 100 ms.
		sb.append("\n    Power on to Power Good time = " + getPwrOn2PwrGood()*2 + " ms");
		sb.append("\n    Maximum current requirements = " + getHubContrCurrent() + " mA");
		for(int p=1;p<=getNbrPorts();p++){
		String r="";
		// A set bit means the device is not removable, so a value of 1 inserts "NOT ".
		if(getDeviceRemovable(p)==1)
			r="NOT ";
			sb.append("\n    Port("+p+"): Device is "+r+"removable");
		}
		return sb.toString();
	}

	public short getNbrPorts(){
		return bNbrPorts;
	}

	public int getHubCharacteristics(){
		return wHubCharacteristics;
	}

	public short getLogicalPowerSwitchingMode(){
		return (short) (wHubCharacteristics & 3);
	}

	public short getCompoundDevice(){
		return (short) ((wHubCharacteristics &4)>>2);
	}

	public short getOverCurrentProtectionMode(){
		// Bits 3-4, so characteristics 0x0009 give mode 1 (individual).
		return (short) ((wHubCharacteristics &0x18)>>3);
	}

	public short getTTThinkTime(){
		return (short) ((wHubCharacteristics &0x60)>>5);
	}

	public short getPortIndicatorsSupported(){
		return (short) ((wHubCharacteristics &0x80)>>7);
	}

	public short getPwrOn2PwrGood(){
		return bPwrOn2PwrGood;
	}

	public short getHubContrCurrent(){
		return bHubContrCurrent;
	}

	/**
	 * Returns a copy, so callers cannot alter the parsed bitmap.
	 */
	public short[] getDeviceRemovable(){
		return Arrays.copyOf(bmDeviceRemovable, bmDeviceRemovable.length);
	}

	/**
	 * Port p maps to bit p%8 of byte p/8, so port 9 is bit 1 of byte 1; a port beyond the bitmap
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public short getDeviceRemovable(int port){
		int p = port%8;
		int offs = port/8;
		return (short) ((bmDeviceRemovable[offs]>>p)&1);
	}

	public short [] getPortPwrCtrlMaskDescriptorLength(){
		return Arrays.copyOf(bmPortPwrCtrlMask, bmPortPwrCtrlMask.length);
	}

	@Override
	protected boolean doContentCheck() {
		// Accepts the content unconditionally without checking any bytes.
		contentCheckDone = true;
		contentValid = true;
		return contentValid;
	}
}
