/*
 * Turns raw USB identifiers into readable text and small hex strings for diagnostic output. A
 * static initializer fills private lookup tables once. One table maps base classes to names.
 * Two-level tables map a base class to a subclass or protocol table; for the wireless,
 * miscellaneous and application-specific classes the protocol tables are keyed by a shifted
 * class/subclass value instead. The lookup methods only read these tables afterwards. Each name
 * lookup returns a "==> WARNING:" text instead of null when no entry fits, so callers can print
 * the result directly. Company names come from a pipe-separated file that is read on every call,
 * and main runs each lookup once with values from command-line flags.
 */
package com.melnerio.offcard.trex.usb;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Different static utils to get human readable identification strings for different device classes.
 */

public class USBUtil
{
	/**
	 * Base class codes from device and interface descriptors; the values equal the keys used in
	 * baseClassHT and subClassHT, and getProtocolName switches on three of them to choose the
	 * composite protocol key.
	 */
	public final static int BASE_CLASS_DEVICE = 0x00;
	public final static int BASE_CLASS_AUDIO = 0x01;
	public final static int BASE_CLASS_CDC_CTRL = 0x02;
	public final static int BASE_CLASS_HID = 0x03;
	public final static int BASE_CLASS_PHYSICAL = 0x05;
	public final static int BASE_CLASS_IMAGE = 0x06;
	public final static int BASE_CLASS_PRINTER = 0x07;
	public final static int BASE_CLASS_MASS_STORAGE = 0x08;
	public final static int BASE_CLASS_HUB = 0x09;
	public final static int BASE_CLASS_CDC_DATA = 0x0A;
	public final static int BASE_CLASS_SMARTCARD = 0x0B;
	public final static int BASE_CLASS_CONTENT_SECURITY = 0x0D;
	public final static int BASE_CLASS_VIDEO = 0x0E;
	public final static int BASE_CLASS_DIAGNOSTIC = 0xDC;
	public final static int BASE_CLASS_WIRELESS = 0xE0;
	public final static int BASE_CLASS_MISC = 0xEF;
	public final static int BASE_CLASS_APP_SPEC = 0xFE;
	public final static int BASE_CLASS_VENDOR_SPEC = 0xFF;

	/**
	 * Smart card subclass codes; smartCardSubClassHT registers only 0x00, so getSubClassName
	 * reports 0x01 and 0x02 under class 0x0B as not defined.
	 */
	public final static int SMARTCARD_UNDEFINED = 0x00;
	public final static int SMARTCARD_CCID = 0x01;
	public final static int SMARTCARD_ICCD = 0x02;

	/**
	 * Protocol codes for the smart card class; they equal the keys 0x00, 0x01 and 0x02 of
	 * smartCardProtocolHT.
	 */
	public final static int SMARTCARD_IF_PROT_BULK = 0x00;
	public final static int SMARTCARD_IF_PROT_CTRL_A = 0x01;
	public final static int SMARTCARD_IF_PROT_CTRL_B = 0x02;

	// Mass Storage available Command Sets
	public final static int MASS_STORAGE_NOT_REPORTED = 0x00;
	/**
	 * These command set codes equal keys of massStorageSubClassHT, which holds 0x00 through 0x08
	 * and 0xFF.
	 */
	public final static int MASS_STORAGE_RBC = 0x01;
	public final static int MASS_STORAGE_MMC = 0x02;
	public final static int MASS_STORAGE_SFF8070i = 0x03;
	public final static int MASS_STORAGE_UFI = 0x04;
	public final static int MASS_STORAGE_QIC = 0x05;
	public final static int MASS_STORAGE_SPC = 0x06;
	public final static int MASS_STORAGE_LOACKABLE = 0x07;
	public final static int MASS_STORAGE_IEEE = 0x08;
	public final static int MASS_STORAGE_VENDOR_SPEC = 0xFF;

	// Mass Storage Transfer Protocols
	public final static int MASS_STORAGE_CBI_withCBI = 0x00;
	/**
	 * Transfer protocol codes; they equal keys of massStorageProtocolHT, which also holds 0x02 and
	 * 0xFF.
	 */
	public final static int MASS_STORAGE_CBI_noCBI = 0x01;
	public final static int MASS_STORAGE_BOT = 0x50;

	// USB Specials
	public final static int USB20 = 0x200;

	// low speed device
	public final static short USB_SPEED_LOW = 0x0000;

	// full speed device
	public final static short USB_SPEED_FULL = 0x0001;

	// high speed device
	public final static short USB_SPEED_HIGH = 0x0002;

	/**
	 * Lies outside the 0 to 2 range of the speed codes above, so it can mark a speed that matches
	 * none of them.
	 */
	public final static short USB_SPEED_UNDEFINED = 0x00FF;

	/**
	 * Text fragments for messages; getCompanyName builds its default result from Warning and
	 * NotFound, while the other lookups write the warning prefix inline.
	 */
	public final static String NotFound = "not found";
	public final static String Warning = "==> WARNING: ";
	/**
	 * Indentation prefixes for nested log output: the plain names start a new line first, the nb
	 * variants only indent, by four or eight spaces.
	 */
	public final static String LogPrefix11 = "\n    ";
	public final static String LogPrefix11nb = "    ";
	public final static String LogPrefix12 = "\n        ";
	public final static String LogPrefix12nb = "        ";
	/**
	 * Separator line of asterisks for framing log sections.
	 */
	public final static String LogLine = "********************************************************************************";

	/**
	 * Maps base class code to name; it is filled once in the static initializer and only read
	 * afterwards, like every table below.
	 */
	private static Hashtable<Integer, String> baseClassHT = new Hashtable<Integer, String>();
	/**
	 * Two-level table: base class code to that class's own table, which maps subclass code to
	 * name.
	 */
	private static Hashtable<Integer, Hashtable<Integer, String>> subClassHT = new Hashtable<Integer, Hashtable<Integer, String>>();
	private static Hashtable<Integer, String> deviceSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> audioSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> cdcSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> hidSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> physicalSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> imageSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> printerSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> massStorageSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> hubSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> cdcDataSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> smartCardSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> contentSecuritySubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> videoSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> diagnosticSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> wirelessSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> miscSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> appSpecSubClassHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> vendorSpecSubClassHT = new Hashtable<Integer, String>();

	/**
	 * Most classes are keyed here by the plain base class code, but wireless, miscellaneous and
	 * application-specific classes use baseClassID << (8 + subClassID), because their protocol
	 * tables depend on the subclass.
	 */
	private static Hashtable<Integer, Hashtable<Integer, String>> protocolHT = new Hashtable<Integer, Hashtable<Integer, String>>();
	private static Hashtable<Integer, String> deviceProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> audioProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> cdcProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> hidProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> physicalProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> imageProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> printerProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> massStorageProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> hubProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> cdcDataProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> smartCardProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> contentSecurityProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> videoProtocolHT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> diagnosticProtocolHT = new Hashtable<Integer, String>();
	/**
	 * Each of these tables is registered in protocolHT under a composite key for one subclass.
	 */
	private static Hashtable<Integer, String> wirelessProtocolSC1HT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> wirelessProtocolSC2HT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> miscProtocolSC1HT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> miscProtocolSC2HT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> miscProtocolSC3HT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> appSpecProtocolSC1HT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> appSpecProtocolSC2HT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> appSpecProtocolSC3HT = new Hashtable<Integer, String>();
	private static Hashtable<Integer, String> vendorSpecProtocolHT = new Hashtable<Integer, String>();

	/**
	 * Runs before any static method can be called, because Java completes class initialization
	 * first. Each inner table is filled and then linked under its base class key.
	 */
	static
	{
		baseClassHT.put(new Integer(0x00), "Use class info from Interface Descriptor");
		baseClassHT.put(new Integer(0x01), "Audio");
		baseClassHT.put(new Integer(0x02), "Communications and CDC Control");
		baseClassHT.put(new Integer(0x03), "HID (Human Interface Device)");
		baseClassHT.put(new Integer(0x05), "Physical");
		baseClassHT.put(new Integer(0x06), "Image");
		baseClassHT.put(new Integer(0x07), "Printer");
		baseClassHT.put(new Integer(0x08), "Mass Storage");
		baseClassHT.put(new Integer(0x09), "Hub");
		baseClassHT.put(new Integer(0x0A), "CDC-Data");
		baseClassHT.put(new Integer(0x0B), "Smart Card");
		baseClassHT.put(new Integer(0x0D), "Content Security");
		baseClassHT.put(new Integer(0x0E), "Video");
		baseClassHT.put(new Integer(0xDC), "Diagnostic Device");
		baseClassHT.put(new Integer(0xE0), "Wireless Controller");
		baseClassHT.put(new Integer(0xEF), "Miscellaneous");
		baseClassHT.put(new Integer(0xFE), "Application Specific");
		baseClassHT.put(new Integer(0xFF), "Vendor Specific");

		deviceSubClassHT.put(new Integer(0x00), "Use SubClass info from Interface Descriptor");
		subClassHT.put(new Integer(0x00), deviceSubClassHT);

		audioSubClassHT.put(new Integer(0x00), "Undefined");
		audioSubClassHT.put(new Integer(0x01), "Audio Control");
		audioSubClassHT.put(new Integer(0x02), "Audio Streaming");
		audioSubClassHT.put(new Integer(0x03), "Midi Streaming");
		subClassHT.put(new Integer(0x01), audioSubClassHT);

		cdcSubClassHT.put(new Integer(0x00), "RESERVED");
		cdcSubClassHT.put(new Integer(0x01), "Direct Line Control Model");
		cdcSubClassHT.put(new Integer(0x02), "Abstract Control Model");
		cdcSubClassHT.put(new Integer(0x03), "Telephone Control Model");
		cdcSubClassHT.put(new Integer(0x04), "Multi-Channel Contrl Model");
		cdcSubClassHT.put(new Integer(0x05), "CAPI Control Model");
		cdcSubClassHT.put(new Integer(0x06), "Ethernet Networking Control Model");
		cdcSubClassHT.put(new Integer(0x07), "ATM Networking Control Model");
		// 0x0C is the only CDC subclass after 0x07; codes 0x08 to 0x0B fall through to the warning
		// in getSubClassName.
		cdcSubClassHT.put(new Integer(0x0C), "Ethernet Emulation Model (EEM)");
		subClassHT.put(new Integer(0x02), cdcSubClassHT);

		hidSubClassHT.put(new Integer(0x00), "No Subclass");
		hidSubClassHT.put(new Integer(0x01), "Boot Interface Subclass");
		subClassHT.put(new Integer(0x03), hidSubClassHT);

		physicalSubClassHT.put(new Integer(0x00), "No Subclass");
		physicalSubClassHT.put(new Integer(0x01), "Boot Interface Subclass");
		subClassHT.put(new Integer(0x05), physicalSubClassHT);

		// The image and printer tables have no 0x00 entry, so subclass 0 under those classes
		// yields a warning.
		imageSubClassHT.put(new Integer(0x01), "Still Image Capture Device");
		subClassHT.put(new Integer(0x06), imageSubClassHT);

		printerSubClassHT.put(new Integer(0x01), "Printers");
		subClassHT.put(new Integer(0x07), printerSubClassHT);

		massStorageSubClassHT.put(new Integer(0x00), "CMD Set not reported");
		massStorageSubClassHT.put(new Integer(0x01), "RBC T10");
		massStorageSubClassHT.put(new Integer(0x02), "MMC-5(ATAPI)");
		massStorageSubClassHT.put(new Integer(0x03), "SFF-8070i (obsolete)");
		massStorageSubClassHT.put(new Integer(0x04), "UFI (Floppy DiskDrive FDD)");
		massStorageSubClassHT.put(new Integer(0x05), "QIC157 (obsolete)");
		massStorageSubClassHT.put(new Integer(0x06), "SCSI transp. command set");
		massStorageSubClassHT.put(new Integer(0x07), "Lockable Mass Sorage");
		massStorageSubClassHT.put(new Integer(0x08), "IEE1667");
		massStorageSubClassHT.put(new Integer(0xFF), "Vendor Specific");
		subClassHT.put(new Integer(0x08), massStorageSubClassHT);

		hubSubClassHT.put(new Integer(0x00), "HUB Subclass");
		subClassHT.put(new Integer(0x09), hubSubClassHT);

		cdcDataSubClassHT.put(new Integer(0x00), "Unused");
		// Lowercase hex keys such as 0x0a and 0x0e are the same integers as the uppercase
		// BASE_CLASS constants.
		subClassHT.put(new Integer(0x0a), cdcDataSubClassHT);

		smartCardSubClassHT.put(new Integer(0x00), "Unused");
		subClassHT.put(new Integer(0x0b), smartCardSubClassHT);

		contentSecuritySubClassHT.put(new Integer(0x00), "Content Security Subclass");
		subClassHT.put(new Integer(0x0d), contentSecuritySubClassHT);

		videoSubClassHT.put(new Integer(0x00), "Undefined");
		videoSubClassHT.put(new Integer(0x01), "Video Control");
		videoSubClassHT.put(new Integer(0x02), "Video Streaming");
		videoSubClassHT.put(new Integer(0x03), "Video Interface Collection");
		subClassHT.put(new Integer(0x0e), videoSubClassHT);

		// The diagnostic, wireless, miscellaneous and application-specific subclass tables also
		// start at 0x01, so subclass 0 under them gets the warning.
		diagnosticSubClassHT.put(new Integer(0x01), "Diagnostic Device Subclass");
		subClassHT.put(new Integer(0xDC), diagnosticSubClassHT);

		wirelessSubClassHT.put(new Integer(0x01), "RF Controller");
		wirelessSubClassHT.put(new Integer(0x02), "Device Wire Adapter");
		subClassHT.put(new Integer(0xE0), wirelessSubClassHT);

		miscSubClassHT.put(new Integer(0x01), "Sync. Device");
		miscSubClassHT.put(new Integer(0x02), "Common Class");
		miscSubClassHT.put(new Integer(0x03), "Cable based");
		subClassHT.put(new Integer(0xEF), miscSubClassHT);

		appSpecSubClassHT.put(new Integer(0x01), "Firmware Upgrade");
		appSpecSubClassHT.put(new Integer(0x02), "IRDA Bridge");
		appSpecSubClassHT.put(new Integer(0x03), "Test and Measurement Device");
		subClassHT.put(new Integer(0xFE), appSpecSubClassHT);

		vendorSpecSubClassHT.put(new Integer(0x00), "Vendor Specific");
		subClassHT.put(new Integer(0xFF), vendorSpecSubClassHT);

		/** Table for Protocols */

		deviceProtocolHT.put(new Integer(0x00), "Use Protocol info from Interface Descriptor");
		// Protocol tables registered under a plain base class code are found by that code alone,
		// so the subclass does not affect the lookup for those classes.
		protocolHT.put(new Integer(0x00), deviceProtocolHT);

		audioProtocolHT.put(new Integer(0x00), "Undefined");
		protocolHT.put(new Integer(0x01), audioProtocolHT);

		cdcProtocolHT.put(new Integer(0x00), "No class spec. protocol");
		cdcProtocolHT.put(new Integer(0x01), "Common AT commands (Hayes)");
		cdcProtocolHT.put(new Integer(0x07), "EEM");
		cdcProtocolHT.put(new Integer(0xFF), "Vendor-specific");
		protocolHT.put(new Integer(0x02), cdcProtocolHT);

		hidProtocolHT.put(new Integer(0x00), "None");
		hidProtocolHT.put(new Integer(0x01), "Keyboard");
		hidProtocolHT.put(new Integer(0x02), "Mouse");
		protocolHT.put(new Integer(0x03), hidProtocolHT);

		physicalProtocolHT.put(new Integer(0x00), "None");
		physicalProtocolHT.put(new Integer(0x01), "Keyboard");
		physicalProtocolHT.put(new Integer(0x02), "Mouse");
		protocolHT.put(new Integer(0x05), physicalProtocolHT);

		imageProtocolHT.put(new Integer(0x01), "Still Imaging Device Protocol");
		protocolHT.put(new Integer(0x06), imageProtocolHT);

		printerProtocolHT.put(new Integer(0x00), "Reserved, Undefined");
		printerProtocolHT.put(new Integer(0x01), "Unidirectional Interface");
		printerProtocolHT.put(new Integer(0x02), "Bi-directional Interface");
		printerProtocolHT.put(new Integer(0x03), "1284.4 comp. Bi-directional Interface");
		printerProtocolHT.put(new Integer(0xFF), "Vendor Specific");
		protocolHT.put(new Integer(0x07), printerProtocolHT);

		massStorageProtocolHT.put(new Integer(0x00), "CBI with command compl. Interrupt");
		massStorageProtocolHT.put(new Integer(0x01), "CBI without command compl. Interrupt");
		massStorageProtocolHT.put(new Integer(0x02), "Obsolete");
		massStorageProtocolHT.put(new Integer(0x50), "Bulk Only");
		massStorageProtocolHT.put(new Integer(0xFF), "Vendor Specific");
		protocolHT.put(new Integer(0x08), massStorageProtocolHT);

		hubProtocolHT.put(new Integer(0x00), "Full Speed Hub");
		hubProtocolHT.put(new Integer(0x01), "Hi-speed Hub with single TT");
		hubProtocolHT.put(new Integer(0x02), "Hi-speed Hub with multiple TTs");
		protocolHT.put(new Integer(0x09), hubProtocolHT);

		cdcDataProtocolHT.put(new Integer(0x00), "No class spec. protocol");
		cdcDataProtocolHT.put(new Integer(0x30), "Phys. IF Prot. for ISDN BRI");
		cdcDataProtocolHT.put(new Integer(0x31), "HDLC");
		cdcDataProtocolHT.put(new Integer(0x32), "Transparent");
		cdcDataProtocolHT.put(new Integer(0x50), "Mgmt. Prot. for Q.921");
		cdcDataProtocolHT.put(new Integer(0x51), "Data Link Prot. for Q.931");
		cdcDataProtocolHT.put(new Integer(0x52), "TEI-multiplexor for Q.921");
		cdcDataProtocolHT.put(new Integer(0x90), "Data compression procedures");
		cdcDataProtocolHT.put(new Integer(0x91), "EURO-ISDN Prot.");
		cdcDataProtocolHT.put(new Integer(0x92), "V.24 rate adaption to ISDN");
		cdcDataProtocolHT.put(new Integer(0x93), "CAPI Commands");
		cdcDataProtocolHT.put(new Integer(0xFD), "Host based driver");
		cdcDataProtocolHT.put(new Integer(0xFE), "using Prot. Unit Functional Descriptors");
		cdcDataProtocolHT.put(new Integer(0xFF), "vendor-specific");
		protocolHT.put(new Integer(0x0A), cdcDataProtocolHT);

		smartCardProtocolHT.put(new Integer(0x00), "Bulk transfer");
		smartCardProtocolHT.put(new Integer(0x01), "Version A");
		smartCardProtocolHT.put(new Integer(0x02), "Version B");
		protocolHT.put(new Integer(0x0b), smartCardProtocolHT);

		contentSecurityProtocolHT.put(new Integer(0x00), "Content Security protocol");
		protocolHT.put(new Integer(0x0d), contentSecurityProtocolHT);

		videoProtocolHT.put(new Integer(0x00), "Protocol undefined");
		protocolHT.put(new Integer(0x0e), videoProtocolHT);

		diagnosticProtocolHT.put(new Integer(0x01), "Diagnostic Device protocol");
		protocolHT.put(new Integer(0xDC), diagnosticProtocolHT);

		// keys of the subclass dependent tables: base class shifted left by (8 + subclass)
		wirelessProtocolSC1HT.put(new Integer(0x01), "Bluetooth Programming Interface");
		wirelessProtocolSC1HT.put(new Integer(0x02), "UWB Radio Ctrl Interface");
		wirelessProtocolSC1HT.put(new Integer(0x03), "Remote NDIS");
		// Worked key: 0xE0 << (8 + 1) = 0xE0 << 9 = 0x1C000. Every composite key is at least this
		// large, above the 0x00 to 0xFF range of plain keys, so the two kinds of key cannot
		// collide in protocolHT.
		protocolHT.put(new Integer(0xE0 << (8 + 0x01)), wirelessProtocolSC1HT);

		wirelessProtocolSC2HT.put(new Integer(0x01), "Host Wire Adapt. Ctrl/Data Interface");
		wirelessProtocolSC2HT.put(new Integer(0x02), "Device Wire Adapt. Ctrl/Data Interface");
		wirelessProtocolSC2HT.put(new Integer(0x03), "Device Wire Adapt. Isochronous Interface");
		// Subclass 2 gives 0xE0 << 10 = 0x38000, which differs from the subclass 1 key because the
		// shift grows with the subclass.
		protocolHT.put(new Integer(0xE0 << (8 + 0x02)), wirelessProtocolSC2HT);

		miscProtocolSC1HT.put(new Integer(0x01), "Active Sync Device");
		miscProtocolSC1HT.put(new Integer(0x02), "Palm Sync.");
		protocolHT.put(new Integer(0xEF << (8 + 0x01)), miscProtocolSC1HT);

		miscProtocolSC2HT.put(new Integer(0x01), "Interface Association Descriptor");
		miscProtocolSC2HT.put(new Integer(0x02), "Wire Adapt. Multifunc. Peripheral programming interface");
		protocolHT.put(new Integer(0xEF << (8 + 0x02)), miscProtocolSC2HT);

		miscProtocolSC3HT.put(new Integer(0x01), "Cable Based Assoc. Framework");
		protocolHT.put(new Integer(0xEF << (8 + 0x03)), miscProtocolSC3HT);

		appSpecProtocolSC1HT.put(new Integer(0x01), "Device Firmware Upgrade");
		protocolHT.put(new Integer(0xFE << (8 + 0x01)), appSpecProtocolSC1HT);

		appSpecProtocolSC2HT.put(new Integer(0x00), "IRDA Bridge Device");
		// Application-specific subclasses 2 and 3 register protocol 0x00, while the subclass 1
		// table holds only 0x01.
		protocolHT.put(new Integer(0xFE << (8 + 0x02)), appSpecProtocolSC2HT);

		appSpecProtocolSC3HT.put(new Integer(0x00), "USB Test and Measurement Device");
		appSpecProtocolSC3HT.put(new Integer(0x01), "USB Test and Measurement Device USB488");
		protocolHT.put(new Integer(0xFE << (8 + 0x03)), appSpecProtocolSC3HT);

		vendorSpecProtocolHT.put(new Integer(0x00), "Vendor Specific");
		protocolHT.put(new Integer(0xFF), vendorSpecProtocolHT);
	}

	/**
	 * Private, so the class is never instantiated and serves only as a holder for static helpers
	 * and constants.
	 */
	private USBUtil()
	{
	}

	/**
	 * Returns bits 8 to 15 as a value from 0 to 255; the mask drops the sign bits, so 0x1234 gives
	 * 0x12 and -1 gives 0xFF.
	 */
	public static short getHighByte(int value)
	{
		return (short) ((value >> 8) & 0x000000FF);
	}

	/**
	 * Returns bits 0 to 7 as a value from 0 to 255, e.g. 0x1234 gives 0x34.
	 */
	public static short getLowByte(int value)
	{
		return (short) (value & 0x000000FF);
	}

	/**
	 * Returns bits 0 to 15 as a value from 0 to 65535, e.g. 0x12345678 gives 0x5678.
	 */
	public static int getLowWord(long value)
	{
		return (int) (value & 0x0000FFFF);
	}

	/**
	 * Returns bits 16 to 31, e.g. 0x12345678 gives 0x1234; bits above 31 are discarded.
	 */
	public static int getHighWord(long value)
	{
		return (int) ((value >> 16) & 0x0000FFFF);
	}

	/**
	 * Reverses the four bytes of the low 32 bits. Value 0x12345678 splits into the words 0x1234
	 * and 0x5678, and the bytes are placed back as 0x78, 0x56, 0x34, 0x12, giving 0x78563412. Bits
	 * above 31 are dropped.
	 */
	public static long longChangeByteOrder(long value)
	{
		int HighWord = getHighWord(value);
		int LowWord = getLowWord(value);

		long returnValue = 0;
		// The cast to long before the shift stops a top byte of 0x80 or more from making the
		// result negative, which an int shift by 24 would do.
		returnValue = ((long) getLowByte(LowWord) << 24);
		returnValue += (getHighByte(LowWord) << 16);
		returnValue += (getLowByte(HighWord) << 8);
		returnValue += (getHighByte(HighWord));

		return returnValue;
	}

	/**
	 * Formats the value as 0x followed by at least two uppercase hex digits, e.g. 10 gives 0x0A;
	 * wider values print more digits, e.g. 0x100 gives 0x100.
	 */
	public static String byte2hex(short value)
	{
		return String.format("0x%02X", value);
	}

	/**
	 * Prints the two low bytes separately, high byte first, so 0x1234 gives "0x12 0x34"; bits
	 * above 15 are ignored.
	 */
	public static String short2hex(int value)
	{
		return String.format("0x%02X 0x%02X", getHighByte(value), getLowByte(value));
	}

	/**
	 * Prints the low 32 bits as two four-digit groups, most significant first, so 0x12345678 gives
	 * "0x1234 0x5678".
	 */
	public static String int2hex(long value)
	{
		long tmp = value;
		short HighWord = 0;
		short LowWord = 0;

		tmp = value & 0xFFFF0000;
		tmp = tmp >> 16;
		// Narrowing to short can make the word negative, which does not matter because getHighByte
		// and getLowByte mask back to 0 to 255.
		HighWord = (short) tmp;
		tmp = value & 0x0000FFFF;
		LowWord = (short) tmp;

		return String.format("0x%02X%02X 0x%02X%02X", getHighByte(HighWord), getLowByte(HighWord), getHighByte(LowWord), getLowByte(LowWord));
	}

	/**
	 * Uses the same split as int2hex but prints the bytes in reverse order, so 0x12345678 gives
	 * "0x7856 0x3412", the little-endian byte sequence.
	 */
	public static String int2hexLSB(long value)
	{
		long tmp = value;
		short HighWord = 0;
		short LowWord = 0;

		tmp = value & 0xFFFF0000;
		tmp = tmp >> 16;
		HighWord = (short) tmp;
		tmp = value & 0x0000FFFF;
		LowWord = (short) tmp;

		return String.format("0x%02X%02X 0x%02X%02X", getLowByte(LowWord), getHighByte(LowWord), getLowByte(HighWord), getHighByte(HighWord));
	}

	/**
	 * Reverses the byte order, not the bit order, and returns the same result as
	 * longChangeByteOrder: 0x12345678 becomes 0x78563412, with the bits inside each byte
	 * unchanged.
	 */
	public static long toggleBitDirection(long value)
	{
		long tmp = value;
		short HighWord = 0;
		short LowWord = 0;

		tmp = value & 0xFFFF0000;
		tmp >>= 16;
		HighWord = (short) tmp;
		tmp = value & 0x0000FFFF;
		LowWord = (short) tmp;

		return ((long) getLowByte(LowWord) << 24) + (getHighByte(LowWord) << 16) + (getLowByte(HighWord) << 8) + (getHighByte(HighWord) << 0);
	}

	/**
	 * Scans the elements in order for an equal one; an empty set returns false. For example,
	 * isInSet(5, 1, 5, 9) returns true.
	 */
	public static boolean isInSet(long pValue, long... pSetElement)
	{
		for (long iSetElement : pSetElement)
		{
			if (pValue == iSetElement)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Short variant of the same scan; a call with short arguments resolves to this overload.
	 */
	public static boolean isInSet(short pValue, short... pSetElement)
	{
		for (short iSetElement : pSetElement)
		{
			if (pValue == iSetElement)
			{
				return true;
			}
		}
		return false;
	}

	// -------------------------------------------------------------------
	/**
	 * Gets company name for companyID looked up in conf/usb.if<br>
	 * Each line of the file has the form "id|name".<br>
	 * 
	 * @param companyID
	 * @return company name
	 */
	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
	public static String getCompanyName(int companyID)
	{
		// Default result when nothing matches or reading fails, e.g. ID 0x46D gives "==> WARNING:
		// CompanyID 0x046D (1133) not found".
		String companyName = Warning + String.format("CompanyID 0x%04X (%04d) ", companyID, companyID) + NotFound;
		String tmpCompanyName = "";
		String usbif = "";
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		int id = 0;
		String line;

		try
		{
			// Relative path, so it resolves against the JVM working directory.
			usbif = "conf/usb.if";

			// Without the file, only ID 0x1059 gets a fixed name; every other ID gets the warning
			// default.
			if (!new File(usbif).exists())
			{
				if (companyID == 0x1059)
				{
					companyName = "Example Card Systems Ltd";
				}
				return (companyName);
			}

			fileReader = new FileReader(usbif);
			bufferedReader = new BufferedReader(fileReader);

			// Reads line by line until the first match; the file is read again on every call, and
			// nothing is cached.
			while ((line = bufferedReader.readLine()) != null)
			{
				// Reset for each line so that an id left over from the previous line is not
				// compared again.
				id = 0;
				StringTokenizer st = new StringTokenizer(line, "|");
				// Reads tokens in id/name pairs, so a line with more than two tokens keeps its
				// last pair. An odd token count makes nextToken throw NoSuchElementException,
				// which ends the scan in the catch block.
				while (st.hasMoreTokens())
				{
					// The id column is parsed as a decimal number; a non-numeric id throws
					// NumberFormatException, and the method returns the warning default.
					id = new Integer(st.nextToken()).intValue();
					tmpCompanyName = st.nextToken();
				}
				if (id == companyID)
				{
					// Returning here still runs the finally block, which closes the reader.
					return tmpCompanyName;
				}
			}
		}
		catch (Exception e)
		{
			// Only the exception message is printed; the scan stops and the warning default is
			// returned.
			System.err.println(e.getMessage());
		}
		finally
		{
			// Closing the BufferedReader also closes the FileReader it wraps, so fileReader needs
			// no separate close.
			if (bufferedReader != null)
			{
				try
				{
					bufferedReader.close();
				}
				catch (IOException e)
				{
					// nothing to do
				}
			}
		}

		return companyName;
	}

	/**
	 * Resolve a USB base class ID in human-readable text
	 * 
	 * @param baseClassID
	 *            base class identifier
	 * @return string representation of base class
	 */
	public static String getBaseClassName(int baseClassID)
	{

		// Default for codes that have no entry, e.g. 0x04 gives "==> WARNING: BaseClass 0x04 not
		// defined!".
		String baseClassName = String.format("==> WARNING: BaseClass 0x%02X not defined!", baseClassID);

		// The int argument autoboxes to Integer, which matches the table's key type.
		String tmp = baseClassHT.get(baseClassID);
		if (tmp != null)
		{
			baseClassName = tmp;
		}

		return baseClassName;
	}

	/**
	 * Map a USB subclass ID to a meaningful name<br>
	 * 
	 * @param baseClassID
	 *            base class identifier for class the subclass belongs to
	 * @param subClassID
	 *            subclass identifier
	 * @return human readable subclass name
	 */
	public static String getSubClassName(int baseClassID, int subClassID)
	{

		String subClassName = String.format("==> WARNING: SubClass 0x%02X for Class 0x%02X not defined!", subClassID, baseClassID);
		String tmp;
		Hashtable<Integer, String> hashtable;

		// The vendor-specific class gets this answer for any subclass, without a table lookup.
		if (baseClassID == 0xff)
		{
			return ("Vendor Specific");
		}

		// CDC class has range for "vendor specific" subclasses
		if ((baseClassID == 0x02) && ((subClassID >= 0x80) && (subClassID <= 0xfe)))
		{
			// For example, class 0x02 with subclass 0x90 returns here, while subclass 0xFF falls
			// through and gets the warning, since cdcSubClassHT has no 0xFF entry.
			return ("Vendor Specific");
		}

		// Two-step lookup: a base class without a table and a subclass without an entry both keep
		// the warning text, e.g. class 0x06 with subclass 0x00 gives "==> WARNING: SubClass 0x00
		// for Class 0x06 not defined!".
		hashtable = subClassHT.get(baseClassID);
		if (hashtable != null)
		{
			tmp = hashtable.get(subClassID);
			if (tmp != null)
			{
				subClassName = tmp;
			}
		}

		return subClassName;
	}

	/**
	 * Get Name of Protocol defined in class, subclass and protocol ID
	 * 
	 * @param baseClassID
	 *            base class identifier for class the protocol belongs to
	 * @param subClassID
	 *            subclass identifier for subclass the protocol belongs to
	 * @param protocolID
	 *            protocol identifier to lookup 
	 * @return human readable protocol
	 */
	public static String getProtocolName(int baseClassID, int subClassID, int protocolID)
	{

		// Warning default naming the protocol, class and subclass; it is kept if any lookup step
		// finds nothing.
		String protName = String.format("==> WARNING: Protocol 0x%02X for Class 0x%02X, Subclass 0x%02X not defined!", protocolID, baseClassID, subClassID);
		String tmp;
		Hashtable<Integer, String> protHashtable = null;

		// for the following classes we have to use class and subclass IDs to identify the protocol table
		switch (baseClassID)
		{
		// For these classes the subclass selects the table. For example, class 0xEF with subclass
		// 2 looks up key 0xEF << 10 = 0x3BC00, and protocol 0x01 then gives "Interface Association
		// Descriptor".
		case BASE_CLASS_WIRELESS:
		case BASE_CLASS_MISC:
		case BASE_CLASS_APP_SPEC:
			// table key: base class shifted left by (8 + subclass)
			protHashtable = protocolHT.get(baseClassID << (8 + subClassID));
			break;

		case BASE_CLASS_VENDOR_SPEC:
			// Every subclass and protocol under class 0xFF returns this text.
			return ("Vendor Specific");

		default:
			// Other classes ignore subClassID and look up by base class alone, e.g. class 0x03
			// with protocol 0x01 gives "Keyboard" for every subclass.
			protHashtable = protocolHT.get(baseClassID);
			break;
		}

		if (protHashtable != null)
		{
			tmp = protHashtable.get(protocolID);

			if (tmp != null)
			{
				protName = tmp;
			}
		}

		return protName;
	}

	/**
	 * Checks an interface subclass against the table for its class and returns the confirming
	 * sentence unless the subclass is missing from that table. Classes outside the switch, such as
	 * 0x04, keep the confirming text, with getBaseClassName's warning placed inside it.
	 */
	public static String checkClassAndSubClass(short bPInterfaceClass, short bPInterfaceSubClass)
	{
		String classSubClass = String.format("InterfaceSubClass (value=0x%02X) allowed for %s", bPInterfaceSubClass, getBaseClassName(bPInterfaceClass));
		switch (bPInterfaceClass)
		{
		case 0x00:
			// The (int) cast matters: a short would autobox to Short, which never equals an
			// Integer key, so every subclass would be rejected.
			if (!deviceSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(deviceSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x01:
			if (!audioSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(audioSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x02:
			// Only the listed CDC codes are accepted here; unlike getSubClassName, this check has
			// no 0x80 to 0xFE range, so subclass 0x90 produces a warning.
			if (!cdcSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(cdcSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x03:
			if (!hidSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(hidSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x05:
			if (!physicalSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(physicalSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x06:
			if (!imageSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(imageSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x07:
			if (!printerSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(printerSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x08:
			// A rejected mass storage subclass such as 0x09 gets a warning listing 0x00 through
			// 0x08 and 0xFF, joined by "|" in the table's iteration order.
			if (!massStorageSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(massStorageSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x09:
			if (!hubSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(hubSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x0A:
			if (!cdcDataSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(cdcDataSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x0B:
			if (!smartCardSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(smartCardSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x0D:
			if (!contentSecuritySubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(contentSecuritySubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0x0E:
			if (!videoSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(videoSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0xDC:
			if (!diagnosticSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(diagnosticSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0xE0:
			if (!wirelessSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(wirelessSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0xEF:
			if (!miscSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(miscSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0xFE:
			if (!appSpecSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(appSpecSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		case 0xFF:
			// For class 0xFF only subclass 0x00 is accepted here, whereas getSubClassName names
			// every subclass of this class Vendor Specific.
			if (!vendorSpecSubClassHT.containsKey((int)bPInterfaceSubClass))
				classSubClass = String.format("==> WARNING: InterfaceSubClass (value=0x%02X) != %s not allowed for %s", bPInterfaceSubClass, getSubClassList(vendorSpecSubClassHT), getBaseClassName(bPInterfaceClass));
			break;
		}
		return classSubClass;
	}
	
	/**
	 * Joins the table keys as two-digit hex codes separated by "|", e.g. "0x01|0x02". The order is
	 * whatever Hashtable.keySet yields, and an empty table returns null.
	 */
	private static String getSubClassList(Hashtable<Integer, String> subClassList)
	{
		String str = null;
		for (Integer i : subClassList.keySet())
		{
			if (str == null)
				str = String.format("0x%02X", i);
			else
				str = str + "|" + String.format("0x%02X", i);
		}
		return str;
	}
	
	/**
	 * Runs each lookup once and prints the results; the flags -co, -bc, -sc and -pr each take the
	 * next argument as a decimal number.
	 */
	public static void main(String[] args)
	{
		// Defaults: company 0x46D, class 0xFE, subclass 1, protocol 0. With these values the
		// protocol line prints a warning, because the subclass 1 table of class 0xFE holds only
		// protocol 0x01.
		int companyID = 0x46D;
		int baseClassID = 0xFE; // (254)
		int subClassID = 1;
		int protID = 0;

		if (args.length > 0)
		{
			for (int i = 0; i < args.length; i++)
			{
				// args[i + 1] is read without a bounds check, so a flag given as the last argument
				// throws ArrayIndexOutOfBoundsException. A hex value such as "0x10" throws
				// NumberFormatException, because new Integer parses only decimal.
				if (args[i].equals("-co"))
					companyID = new Integer(args[i + 1]).intValue();
				if (args[i].equals("-bc"))
					baseClassID = new Integer(args[i + 1]).intValue();
				if (args[i].equals("-sc"))
					subClassID = new Integer(args[i + 1]).intValue();
				if (args[i].equals("-pr"))
					protID = new Integer(args[i + 1]).intValue();
			}
		}

		System.out.println("*** UsbUtil Test ***");
		System.out.println("\n ****************************************** ");
		System.out.println(" Test for getCompanyName ");
		// The result depends on the directory the program starts in, because conf/usb.if is a
		// relative path.
		String companyName = getCompanyName(companyID);
		System.out.println(" Company Name for ID " + companyID + " = " + companyName);
		String baseClass = "";
		String subClass = "";
		String protocol = "";

		System.out.println("\n ****************************************** ");
		System.out.println(" Test for getBaseClassName ");
		baseClass = getBaseClassName(baseClassID);
		System.out.println(" Base Class for ID " + baseClassID + " = " + baseClass);

		System.out.println("\n ****************************************** ");
		System.out.println(" Test for getSubClassName ");
		subClass = getSubClassName(baseClassID, subClassID);
		// The subclass is printed in hex, while the base class and protocol lines print their IDs
		// in decimal.
		System.out.println(String.format(" Sub Class for ID 0x%02X = %s", subClassID, subClass));

		System.out.println("\n ****************************************** ");
		System.out.println(" Test for getProtocolName ");
		protocol = getProtocolName(baseClassID, subClassID, protID);
		System.out.println(" Protocol for ID " + protID + " = " + protocol);

		System.out.println("\n ****************************************** ");

	}
}
