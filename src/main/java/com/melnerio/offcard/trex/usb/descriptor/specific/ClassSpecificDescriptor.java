/*
 * Interprets USB class-specific descriptors, whose type byte only has meaning relative to the
 * owning device class. A two-level table maps a base class code (audio 0x01, CDC 0x02, HID 0x03,
 * hub 0x09, smart card 0x0B, application-specific 0xFE) to the descriptor types defined for it and
 * their labels. The static lookups consult this table, and getPrintable uses the base class
 * captured at construction to label the descriptor's type byte. Subclasses pass a fixed base class
 * to the constructor and reuse the lookups to check their own type byte.
 */
package com.melnerio.offcard.trex.usb.descriptor.specific;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.usb.descriptor.BaseDescriptor;

import java.util.Hashtable;

public class ClassSpecificDescriptor extends BaseDescriptor {

	/**
	 * Type codes repeat across classes (0x21 is audio device, HID, smart card and
	 * application-specific), so a code is only meaningful together with a base class.
	 */
	public static final int	SPEC_CLASS_AUDIO_UNDEFINED	= 0x20;
	public static final int	SPEC_CLASS_AUDIO_DEVICE		= 0x21;
	public static final int	SPEC_CLASS_AUDIO_CONFIGURATION	= 0x22;
	public static final int	SPEC_CLASS_AUDIO_STRING		= 0x23;
	public static final int	SPEC_CLASS_AUDIO_INTERFACE	= 0x24;
	public static final int	SPEC_CLASS_AUDIO_ENDPOINT	= 0x25;

	public static final int	SPEC_CLASS_CDC_INTERFACE	= 0x24;
	public static final int	SPEC_CLASS_CDC_ENDPOINT		= 0x25;

	public static final int	SPEC_CLASS_HID			= 0x21;
	public static final int	SPEC_CLASS_HID_REPORT		= 0x22;
	public static final int	SPEC_CLASS_HID_PHYSICAL		= 0x23;

	public static final int	SPEC_CLASS_HUB			= 0x29;

	public static final int	SPEC_CLASS_SMARTCARD		= 0x21;

	public static final int	SPEC_CLASS_APP			= 0x21;

	/**
	 * Selects the label table; the constructor always overwrites the -1 with the caller's base
	 * class code.
	 */
	private int baseClass = -1;

	/**
	 * Per-class tables from descriptor type code to label, filled once in the static block and
	 * registered in classSpecDevDesc under their base class.
	 */
	static final Hashtable<Integer, String> audioDeviceDescriptor = new Hashtable<Integer, String>();
	static final Hashtable<Integer, String> cdcDeviceDescriptor = new Hashtable<Integer, String>();
	static final Hashtable<Integer, String> hidDeviceDescriptor = new Hashtable<Integer, String>();
	static final Hashtable<Integer, String> hubDeviceDescriptor = new Hashtable<Integer, String>();
	static final Hashtable<Integer, String> smartCardDeviceDescriptor = new Hashtable<Integer, String>();
	static final Hashtable<Integer, String> appSpecDeviceDescriptor = new Hashtable<Integer, String>();

	private static final Hashtable<Integer, Hashtable<Integer, String>> classSpecDevDesc = new Hashtable<Integer, Hashtable<Integer, String>>();

	// keyed by USB base class code
	static {
		audioDeviceDescriptor.put(0x20, "Audio Undefined");
		audioDeviceDescriptor.put(0x21, "Audio Device");
		audioDeviceDescriptor.put(0x22, "Audio Configuration");
		audioDeviceDescriptor.put(0x23, "Audio String");
		audioDeviceDescriptor.put(0x24, "Audio Interface");
		audioDeviceDescriptor.put(0x25, "Audio Endpoint");
		classSpecDevDesc.put(0x01, audioDeviceDescriptor);

		cdcDeviceDescriptor.put(0x24, "CDC Interface");
		cdcDeviceDescriptor.put(0x25, "CDC Endpoint");
		classSpecDevDesc.put(0x02, cdcDeviceDescriptor);

		hidDeviceDescriptor.put(0x21, "HID Device Descriptor");
		hidDeviceDescriptor.put(0x22, "HID Report Descriptor");
		hidDeviceDescriptor.put(0x23, "HID Physical Descriptor");
		classSpecDevDesc.put(0x03, hidDeviceDescriptor);

		hubDeviceDescriptor.put(0x29, "Hub Device Descriptor");
		classSpecDevDesc.put(0x09, hubDeviceDescriptor);

		smartCardDeviceDescriptor.put(0x21, "SmartCard Device Descriptor");
		classSpecDevDesc.put(0x0B, smartCardDeviceDescriptor);

		appSpecDeviceDescriptor.put(0x21, "Application Specific");
		classSpecDevDesc.put(0xFE, appSpecDeviceDescriptor);
	};

	public ClassSpecificDescriptor(int baseClass, SCData desc) {
		super(desc);
		this.baseClass = baseClass;
	}

	/**
	 * True only when the base class is registered and its table holds the type code, so class 0x02
	 * with type 0x21 yields false.
	 */
	public static boolean isDeviceDescriptorValid(int devclass, int desc){
		if(classSpecDevDesc.containsKey(devclass)){
			return classSpecDevDesc.get(devclass).containsKey(desc);
		}
		return false;
	}

	public static String getDeviceDescriptorDescription(int devclass, int desc){
		if(isDeviceDescriptorValid(devclass, desc)){
			return classSpecDevDesc.get(devclass).get(desc);
		}
		// The fallback shows the code in decimal, so an unknown type 0x21 gives "Description for
		// 33 not found".
		return "Description for "+desc + " not found";
	}

	@Override
	public String getPrintable() {
		short type = getDescriptorType();
		StringBuilder sb = new StringBuilder(512);
		sb.append("\n    === CLASS SPEC. DESCRIPTOR ===");
		sb.append("\n    Length of Descriptor = " + byte2hex(getDescriptorLength()));
		// The label depends on baseClass: type 0x22 reads as "HID Report Descriptor" under class
		// 0x03 but as "Audio Configuration" under 0x01.
		String s = getDeviceDescriptorDescription(baseClass, type);
		sb.append("\n    Descriptor Type = " + byte2hex(type) + " => " + s);
		sb.append("\n    Data = " + toString());
		return sb.toString();
	}
}
