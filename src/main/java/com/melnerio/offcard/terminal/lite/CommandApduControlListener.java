package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.ApduListenerUtil;
import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A listener that logs all command and response APDUs to the console.
 */
public class CommandApduControlListener implements IApduControlListener {
	/**
	 * Map that maps command descriptions to given GP INS values.
	 */
	protected static Map s_oGPInsMap = new HashMap();

	/**
	 * Map that maps command descriptions to given USIM INS values (CLA '00')
	 */
	protected static Map s_oUSIM_CLA_00_InsMap = new HashMap();

	/**
	 * Map that maps command descriptions to given USIM INS values (CLA '80')
	 */
	protected static Map s_oUSIM_CLA_80_InsMap = new HashMap();
	/**
	 * Map that maps command descriptions to given SIM INS values.
	 */
	protected static Map s_oSIMInsMap = new HashMap();

	/**
	 * Map that maps command descriptions to given status word values.
	 */
	protected static Map s_oSWMap = new HashMap();

	/**
	 * Map that maps command descriptions to INS values of proprietary
	 * implementations.
	 */
	protected static Map s_oPropInsMap = new HashMap();

	protected static byte[] s_abUSIM_CLA_00_INS;
	protected static byte[] s_abUSIM_CLA_80_INS;
	protected static byte[] s_abSIM_INS;
	protected static byte[] s_abTelco_INS;

	/* Initialize INS and status word maps */
	static {
		// Runs once at class load, so the maps are filled before any instance exists or
		// getSW12Description is called.
		initMaps();
	}

	/**
	 * Initializes maps with byte values (INS, SW1) and their descriptions.
	 */
	protected static void initMaps() {
		/*
		 * Fill INS map
		 */
		// GP INS values:
		s_oGPInsMap.put(new Integer(0xE4), "GP - DELETE");
		s_oGPInsMap.put(new Integer(0xCA), "GP - GET DATA");
		s_oGPInsMap.put(new Integer(0xCB), "GP - GET DATA");
		s_oGPInsMap.put(new Integer(0xF2), "GP - GET STATUS");
		s_oGPInsMap.put(new Integer(0xE6), "GP - INSTALL");
		s_oGPInsMap.put(new Integer(0xE8), "GP - LOAD");
		s_oGPInsMap.put(new Integer(0xD8), "GP - PUT KEY");
		s_oGPInsMap.put(new Integer(0xF0), "GP - SET STATUS");
		s_oGPInsMap.put(new Integer(0xE2), "GP - STORE DATA");
		s_oGPInsMap.put(new Integer(0x50), "GP - INITIALIZE UPDATE");
		s_oGPInsMap.put(new Integer(0x82), "GP - EXTERNAL AUTHENTICATE");

		// SIM:
		s_oSIMInsMap.put(new Integer(0xA4), "SIM - SELECT");
		// 0xF2 also appears in the GP map. The SIM map is only consulted for CLA 0xA0 and the GP
		// map never is, so the two never print together.
		s_oSIMInsMap.put(new Integer(0xF2), "SIM - STATUS");
		s_oSIMInsMap.put(new Integer(0xB0), "SIM - READ BINARY");
		s_oSIMInsMap.put(new Integer(0xD6), "SIM - UPDATE BINARY");
		s_oSIMInsMap.put(new Integer(0xB2), "SIM - READ RECORD");
		s_oSIMInsMap.put(new Integer(0xDC), "SIM - UPDATE RECORD");
		s_oSIMInsMap.put(new Integer(0xA2), "SIM - SEEK");
		s_oSIMInsMap.put(new Integer(0x32), "SIM - INCREASE");
		s_oSIMInsMap.put(new Integer(0x20), "SIM - VERIFY CHV");
		s_oSIMInsMap.put(new Integer(0x24), "SIM - CHANGE CHV");
		s_oSIMInsMap.put(new Integer(0x26), "SIM - DISABLE CHV");
		s_oSIMInsMap.put(new Integer(0x28), "SIM - ENABLE CHV");
		s_oSIMInsMap.put(new Integer(0x2C), "SIM - UNBLOCK CHV");
		s_oSIMInsMap.put(new Integer(0x04), "SIM - INVALIDATE");
		s_oSIMInsMap.put(new Integer(0x44), "SIM - REHABILITATE");
		s_oSIMInsMap.put(new Integer(0x88), "SIM - RUN GSM");
		s_oSIMInsMap.put(new Integer(0xFA), "SIM - SLEEP");
		s_oSIMInsMap.put(new Integer(0xC0), "SIM - GET RESPONSE");
		s_oSIMInsMap.put(new Integer(0x10), "SIM - TERMINAL PROFILE");
		s_oSIMInsMap.put(new Integer(0xC2), "SIM - ENVELOPE");
		s_oSIMInsMap.put(new Integer(0x12), "SIM - FETCH");
		s_oSIMInsMap.put(new Integer(0x14), "SIM - TERMINAL RESPONSE");

		// USIM ('80' and '00'):
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xA4), "USIM - SELECT");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xB0), "USIM - READ BINARY");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xD6), "USIM - UPDATE BINARY");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xB2), "USIM - READ RECORD");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xDC), "USIM - UPDATE RECORD");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xA2), "USIM - SEARCH RECORD");

		s_oUSIM_CLA_00_InsMap.put(new Integer(0x20), "USIM - VERIFY PIN");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x24), "USIM - CHANGE PIN");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x26), "USIM - DISABLE PIN");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x28), "USIM - ENABLE PIN");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x2C), "USIM - UNBLOCK PIN");

		s_oUSIM_CLA_00_InsMap.put(new Integer(0x04), "USIM - DEACTIVATE FILE");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x44), "USIM - ACTIVATE FILE");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x88), "USIM - AUTHENTICATE");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x89), "USIM - AUTHENTICATE");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x84), "USIM - GET CHALLENGE");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xC0), "USIM - GET RESPONSE");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x70), "USIM - MANAGE CHANNEL");
		s_oUSIM_CLA_00_InsMap
				.put(new Integer(0x73), "USIM - MANAGE SECURE CHANNEL");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0x75), "USIM - TRANSACT DATA");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xE0), "USIM - CREATE FILE");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xE4), "USIM - DELETE FILE");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xE6), "USIM - TERMINATE DF");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xE8), "USIM - TERMINATE EF");
		s_oUSIM_CLA_00_InsMap.put(new Integer(0xFE),
				"USIM - TERMINATE CARD USAGE");

		// 0xF2 and 0xCB are also GP keys. With CLA bit 0x80 set, both descriptions are joined.
		s_oUSIM_CLA_80_InsMap.put(new Integer(0xF2), "USIM - STATUS");
		s_oUSIM_CLA_80_InsMap.put(new Integer(0x32), "USIM - INCREASE");
		s_oUSIM_CLA_80_InsMap.put(new Integer(0xCB), "USIM - RETRIEVE DATA");
		s_oUSIM_CLA_80_InsMap.put(new Integer(0xDB), "USIM - SET DATA");
		s_oUSIM_CLA_80_InsMap
				.put(new Integer(0x8A), "USIM - TERMINAL CAPABILITY");

		s_oUSIM_CLA_80_InsMap.put(new Integer(0x10), "USIM - TERMINAL PROFILE");
		s_oUSIM_CLA_80_InsMap.put(new Integer(0xC2), "USIM - ENVELOPE");
		s_oUSIM_CLA_80_InsMap.put(new Integer(0x12), "USIM - FETCH");
		s_oUSIM_CLA_80_InsMap.put(new Integer(0x14), "USIM - TERMINAL RESPONSE");
		/*
		 * GP, SIM und USIM do not have any instructions which is 0xD4:
		 */
		s_oUSIM_CLA_80_InsMap.put(new Integer(0xD4), "USIM - RESIZE FILE");

		// Prepare package wide byte arrays with a byte value for each entry in
		// the
		// map that contain only INS bytes:

		s_abUSIM_CLA_00_INS = new byte[s_oUSIM_CLA_00_InsMap.size()];
		// These arrays are built only from entries put above, so an INS added after this point is
		// missing from them. Keys come out in HashMap order, not put order, and each is narrowed
		// to a signed byte, so 0xE4 becomes -28.
		Set keys = s_oUSIM_CLA_00_InsMap.keySet();
		Iterator oUSIM00Iter = keys.iterator();
		int iIdx = 0;
		while (oUSIM00Iter.hasNext()) {
			s_abUSIM_CLA_00_INS[iIdx++] = (byte) ((Integer) oUSIM00Iter.next())
					.intValue();
		}

		s_abUSIM_CLA_80_INS = new byte[s_oUSIM_CLA_80_InsMap.size()];
		keys = s_oUSIM_CLA_80_InsMap.keySet();
		Iterator usim80Iter = keys.iterator();
		iIdx = 0;
		while (usim80Iter.hasNext()) {
			s_abUSIM_CLA_80_INS[iIdx++] = (byte) ((Integer) usim80Iter.next())
					.intValue();
		}

		s_abSIM_INS = new byte[s_oSIMInsMap.size()];
		keys = s_oSIMInsMap.keySet();
		Iterator simIter = keys.iterator();
		iIdx = 0;
		while (simIter.hasNext()) {
			s_abSIM_INS[iIdx++] = (byte) ((Integer) simIter.next()).intValue();
		}

		// Prepare package wide byte array which contains all INS values
		s_abTelco_INS = new byte[s_abSIM_INS.length + s_abUSIM_CLA_00_INS.length
				+ s_abUSIM_CLA_80_INS.length];
		// iIdx is left at s_abSIM_INS.length and the next two loops carry on from there. With 22
		// SIM, 25 USIM '00' and 10 USIM '80' entries, the slots are 0..21, 22..46 and 47..56, 57
		// bytes in all. An INS in more than one map, such as 0xA4, appears more than once.
		for (iIdx = 0; iIdx < s_abSIM_INS.length; iIdx++) {
			s_abTelco_INS[iIdx] = s_abSIM_INS[iIdx];
		}
		for (int iSimIdx = 0; iSimIdx < s_abUSIM_CLA_00_INS.length; iSimIdx++, iIdx++) {
			s_abTelco_INS[iIdx] = s_abUSIM_CLA_00_INS[iSimIdx];
		}
		for (int iSimIdx = 0; iSimIdx < s_abUSIM_CLA_80_INS.length; iSimIdx++, iIdx++) {
			s_abTelco_INS[iIdx] = s_abUSIM_CLA_80_INS[iSimIdx];
		}

		/*
		 * Fill SW map:
		 */
		s_oSWMap.put(new Integer(0x9000), "Normal ending of command");
		// Keys are whole two-byte status words, read by getSW12Description. 0x62F1 and 0x6310
		// share one description.
		s_oSWMap.put(new Integer(0x9210), "Insufficient memory");
		s_oSWMap.put(new Integer(0x9240), "Writing to EEPROM not successful");
		s_oSWMap.put(new Integer(0x9300),
				"Error: SIM Application Toolkit is busy");
		s_oSWMap.put(new Integer(0x9400), "No EF selected");
		s_oSWMap.put(new Integer(0x9402), "Address range exceeded");
		s_oSWMap
				.put(new Integer(0x9404),
						"FID not found, record not found or comparison pattern not found");
		s_oSWMap.put(new Integer(0x9408),
				"Selected file type does not match command");
		s_oSWMap.put(new Integer(0x9484), "Error: GP: Algorithm not supported");
		s_oSWMap.put(new Integer(0x9485), "Error: GP: Invalid key check value");
		s_oSWMap.put(new Integer(0x9802), "No PIN defined");
		s_oSWMap.put(new Integer(0x9804),
				"Access conditions not satisfied, authentication failed");
		s_oSWMap.put(new Integer(0x9834),
				"Error, out of sequence (Command run out of sequence)");
		s_oSWMap.put(new Integer(0x9835), "ASK RANDOM or GIVE RANDOM not executed");
		s_oSWMap.put(new Integer(0x9840), "PIN verification not successful");
		s_oSWMap.put(new Integer(0x9850),
				"Error: INCREASE cannot be performed, max value reached");
		s_oSWMap.put(new Integer(0x9862),
				"Error: Authentication error, application specific");
		s_oSWMap.put(new Integer(0x9863),
				"Error: Security session or association expired");
		s_oSWMap.put(new Integer(0x6200),
				"Warning: No information given, state of non volatile memory unchanged | GP: Logical Channel already closed");
		s_oSWMap.put(new Integer(0x6281),
				"Warning: Part of returned data may be corrupted");
		s_oSWMap.put(new Integer(0x6282),
				"Warning: End of file or record reached before reading Le bytes");
		s_oSWMap.put(
				new Integer(0x6283),
				"Warning: Selected file deactivated/invalidated | GP: Card Life Cycle State is CARD_LOCKED");
		s_oSWMap.put(new Integer(0x6284),
				"Warning: File control information not formatted");
		s_oSWMap.put(new Integer(0x6285),
				"Warning: Selected file in termination state");
		s_oSWMap.put(new Integer(0x6286),
				"Warning: No input data available from a sensor on the card");
		s_oSWMap.put(new Integer(0x62F1), "Warning: More data available");
		s_oSWMap.put(new Integer(0x62F2),
				"Warning: More data available and proactive command pending");
		s_oSWMap.put(new Integer(0x62F3), "Warning: Response data available");
		s_oSWMap.put(new Integer(0x6300), "Warning: No information given");
		s_oSWMap.put(new Integer(0x6310), "Warning: More data available");
		s_oSWMap.put(new Integer(0x6381),
				"Warning: File filled up by the last write");
		s_oSWMap.put(new Integer(0x63F1), "Warning: More data expected");
		s_oSWMap.put(new Integer(0x63F2),
				"Warning: More data expected and proactive command pending");
		s_oSWMap.put(new Integer(0x6400),
				"Error: No information given, state of non-volatile memory unchanged");
		s_oSWMap.put(new Integer(0x6401),
				"Error: Immediate response required by the card");
		s_oSWMap.put(new Integer(0x6500),
				"Error: No information given, state of non-volatile memory unchanged");
		s_oSWMap.put(new Integer(0x6581), "Error: Memory failure");
		s_oSWMap.put(new Integer(0x6700), "Error: Wrong length");
		s_oSWMap.put(new Integer(0x6800),
				"Error: Functions in the class byte not supported (general)");
		s_oSWMap.put(new Integer(0x6881), "Error: Logical channel not supported");
		s_oSWMap.put(new Integer(0x6882), "Error: Secure messaging not supported");
		s_oSWMap.put(new Integer(0x6883),
				"Error: Last command of the chain expected");
		s_oSWMap.put(new Integer(0x6884), "Error: Command chaining not supported");
		s_oSWMap.put(new Integer(0x6900),
				"Error: Command not allowed (general)");
		s_oSWMap.put(new Integer(0x6981),
				"Error: Command incompatible with file structure");
		s_oSWMap.put(new Integer(0x6982), "Error: Security status not satisfied");
		s_oSWMap.put(new Integer(0x6983),
				"Error: Authentication/PIN method blocked");
		s_oSWMap.put(new Integer(0x6984),
				"Error: Reference data not usable/invalidated");
		s_oSWMap.put(new Integer(0x6985),
				"Error: Conditions of use not satisfied");
		s_oSWMap.put(new Integer(0x6986), "Error: Command not allowed");
		s_oSWMap.put(new Integer(0x6987),
				"Error: Expected secure messaging data objects missing");
		s_oSWMap.put(new Integer(0x6988),
				"Error: Incorrect secure messaging data objects");
		s_oSWMap.put(new Integer(0x6989),
				"Error: Command not allowed - secure channel - security not satisfied");
		s_oSWMap.put(new Integer(0x6A00),
				"Error: Incorrect P1 or P2 parameters (general)");
		s_oSWMap.put(new Integer(0x6A80),
				"Error: Incorrect parameters in the command data field");
		s_oSWMap.put(new Integer(0x6A81),
				"Error: Function not supported (GP: e.g. card Life Cycle State is CARD_LOCKED)");
		s_oSWMap.put(new Integer(0x6A82),
				"Error: File or application not found");
		s_oSWMap.put(new Integer(0x6A83), "Error: Record not found");
		s_oSWMap.put(new Integer(0x6A84), "Error: Not enough memory space");
		s_oSWMap.put(new Integer(0x6A85), "Error: Nc inconsistent with TLV structure");
		s_oSWMap.put(new Integer(0x6A86), "Error: Incorrect parameters P1-P2");
		s_oSWMap.put(new Integer(0x6A87), "Error: Lc inconsistent with parameters P1-P2");
		s_oSWMap.put(new Integer(0x6A88),
				"Error: Referenced data or reference data not found");
		s_oSWMap.put(new Integer(0x6A89),
				"Error: File already exists | GP: Access Rule already exists in the Secure Element");
		s_oSWMap.put(new Integer(0x6A8A), "Error: File name already exists");
		s_oSWMap.put(new Integer(0x6B00), "Error: Wrong parameter(s) P1-P2");
		s_oSWMap.put(new Integer(0x6D00),
				"Error: Instruction code not supported or invalid");
		s_oSWMap.put(new Integer(0x6E00), "Error: Class not supported");
		s_oSWMap.put(new Integer(0x6F00),
				"Error: Technical problem, no precise diagnosis");
	}

	/**
	 * Allowed SW1SW2 values when sending commands. All other values are
	 * interpreted as errors.
	 */
	protected final String[] SW1SW2_OKAY = { "9000", "91??", "61??", "6C??" };

	/**
	 * Command counter (in all configurations successfully sent commands should
	 * be counted).
	 */
	protected int s_iCmdCount = 0;

	/**
	 * Error counter
	 */
	protected int s_iErrorCount = 0;

	/**
	 * Warning counter
	 */
	protected int s_iWarningCount = 0;

	/**
	 * Flag indicating whether the warning report shall be printed in the
	 * summary
	 */
	protected boolean s_zPrintWarnings = false;

	/**
	 * Flag indicating whether warnings shall be treated as errors
	 */
	protected boolean s_zWarningAsError = false;

	/**
	 * Flag indicating whether timings shall be printed
	 */
	protected boolean s_zPrintTiming = true;

	/**
	 * Flag if to set the underlying library into a non verbose mode. In this
	 * mode the underlying library will not print any output but errors and
	 * warnings will be given into the stack traces.
	 */
	protected boolean s_zSilent = false;

	/**
	 * Last command that has been sent
	 */
	protected CommandApdu s_oLastCommand;

	/**
	 * Response APDU received last time
	 */
	protected ResponseApdu s_oLastResponse;

	/**
	 * Time measured for the last command in milli seconds.
	 */
	protected long s_lLastExecTime = 0;

	/**
	 * Maximum execution time of all commands measured so far in milli seconds.
	 */
	protected long s_lMaxExecTime = 0;

	/**
	 * Time limit for command execution. Defined in milli seconds. After each
	 * command received it is checked whether the last execution time was
	 * greater than this limit. If so a warning is raised.
	 */
	protected long s_lTimeLimit = 0;

	/**
	 * Time when the test was started
	 */
	protected long s_lStartTime = 0;

	/**
	 * Time when some timing measurement started
	 */
	protected long s_lTmpTime = 0;

	/**
	 * Vector for error stack traces
	 */
	protected Vector s_vStackErrorTraces;

	/**
	 * Vector for warning stack traces
	 */
	protected Vector s_vStackWarningTraces;

	/**
	 * Array of byte values used while timing. Only the CLA values given within
	 * this array are causing a timing measurment.
	 */
	protected byte[] s_abTimingMaskCLA;

	/**
	 * Array of byte values used while timing. Only the INS values given within
	 * this array are causing a timing measurment.
	 */
	protected byte[] s_abTimingMaskINS;

	/**
	 * Stack trace if maximum execution time on execution of APDUs has been
	 * exceeded.
	 */
	protected String s_aoMaxExecTimeStackTrace;

	/**
	 * original output stream for std-out
	 */
	protected PrintStream s_oStdOut = null;

	/**
	 * original output stream for err-out
	 */
	protected PrintStream s_oStdErr = null;

	/**
	 * Constructor.
	 * 
	 */
	public CommandApduControlListener() {
		s_vStackErrorTraces = new Vector();
		s_vStackWarningTraces = new Vector();
		// printSummary measures the overall execution time from here.
		s_lStartTime = System.currentTimeMillis();
	}

	/**
	 * Called if an APDU was received from the card unit connected to the
	 * terminal the listener is registered to.
	 * 
	 * @param e
	 *            the APDU event that was caused by the APDU received from the
	 *            card
	 */
	@Override
	public void apduReceived(ApduEvent e) {
		// Stop measurement of execution time
		s_lLastExecTime = System.currentTimeMillis() - s_lTmpTime;
		// Kept for getLastResponse and the getLastSW accessors. If apduSent never stamped
		// s_lTmpTime, the time above is the full epoch time in milliseconds.
		s_oLastResponse = new ResponseApdu(e.getApdu());

		// Check limit for execution time
		if ((s_lTimeLimit > 0) && (s_lLastExecTime > s_lTimeLimit)) {
			triggerNewWarning("Configured maximum execution time ("
					+ printTime(s_lTimeLimit) + ") exceeded: "
					+ ApduListenerUtil.printTime(s_lLastExecTime));
		}

		// Set new execution time ?
		if (s_lLastExecTime > s_lMaxExecTime) {
			// Get CLA and INS
			boolean zCLAAllowed = true;
			boolean zINSAllowed = true;
			// A null mask accepts every CLA and an empty array accepts none, so the maximum then
			// never changes. With a mask set, apduSent must have run first, since getCla is called
			// on s_oLastCommand.
			if (s_abTimingMaskCLA != null) {
				zCLAAllowed = false;
				int iCLA = s_oLastCommand.getCla();
				for (int iIdx = 0; iIdx < s_abTimingMaskCLA.length; iIdx++) {
					// Mask bytes are signed, so & 0xFF lifts (byte) 0x80 from -128 to 128 before
					// comparing with the CLA.
					if ((s_abTimingMaskCLA[iIdx] & 0xFF) == iCLA) {
						zCLAAllowed = true;
						break;
					}
				}
			}
			// Check correctness of INS
			if (s_abTimingMaskINS != null) {
				zINSAllowed = false;
				int iINS = s_oLastCommand.getIns();
				for (int iIdx = 0; iIdx < s_abTimingMaskINS.length; iIdx++) {
					if ((s_abTimingMaskINS[iIdx] & 0xFF) == iINS) {
						zINSAllowed = true;
						break;
					}
				}
			}
			// If command CLA and/or INS are okay than update measurement data
			if (zCLAAllowed && zINSAllowed) {
				// Only commands passing both masks can raise the maximum. Every command is still
				// measured and checked against the time limit.
				s_lMaxExecTime = s_lLastExecTime;
				// The new Exception records where this response was handled. If the trace cannot
				// be decoded, the previous trace stays paired with the new maximum.
				String stackTrace = getStackTrace(new Exception());
				if (null != stackTrace) {
					s_aoMaxExecTimeStackTrace = stackTrace;
				}
			}
		}

		// Check amount of response data received
		if (e.getApdu().getLength() > 2) {
			// Response data not empty
			System.out
					.println(ApduListenerUtil.formatStringForOutput(
							e.getApdu()
									.getMid(0, e.getApdu().getLength() - 2)
									.toString(), "<-\t    : ", true));
		}

		// Print out status word
		BasicBytesFormatter formatter = new BasicBytesFormatter();
		formatter.setPrefix("");
		System.out.println("SW12 <-\t: "
				+ e.getApdu()
						.getRight(2).toString(
								formatter) + "\r\n");

		// Print out execution time of command if flag has been set
		if (s_zPrintTiming) {
			System.out.println("Execution time:\t        "
					+ ApduListenerUtil.printTime(s_lLastExecTime));
		}

		// The hook runs after the status word is printed and before the wait, so its output
		// follows the response lines.
		additionalHandlingOfResponseData(e.getApdu());

		// Flushed before blocking so the output is visible while the thread waits.
		System.out.flush();

		try {
			// Wait until notified
			this.wait();
		} catch (InterruptedException e1) {
			// The interrupt ends the wait and the method returns normally. The thrown exception
			// has already cleared the thread's interrupt status.
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the stack trace of the given exception as a string.
	 * 
	 * @param ex
	 *            the exception
	 * @return the stack trace, or <code>null</code> if it could not be decoded
	 */
	private String getStackTrace(Exception ex) {
		String stackTrace = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos, true);
		try {
			// The trace starts at the caller's new Exception, not inside this method. Autoflush on
			// each line end makes it reach baos before toString reads it.
			ex.printStackTrace(ps);
			// decode the captured trace as utf-8
			stackTrace = baos.toString("utf-8");
			ps.close();
		} catch (UnsupportedEncodingException e1) {
		}
		return stackTrace;
	}

	/**
	 * Called if an APDU is sent to a card unit using the connected terminal.
	 * 
	 * @param e
	 *            the APDU event that was caused by the APDU sent to the card
	 */
	@Override
	public void apduSent(ApduEvent e) {
		// The comparison with 0xA0 and the map keys up to 0xFE only match if get returns the byte
		// as 0..255.
		int iCLA = e.getApdu().get(0);
		int iINS = e.getApdu().get(1);
		// This must be set before appendCmdDescription runs, because GP INSTALL decoding reads P1
		// from s_oLastCommand.
		s_oLastCommand = new CommandApdu(e.getApdu());

		StringBuffer szBuffer = new StringBuffer();

		// Incremented before printing, so the first command shows 000000001. Warning and error
		// headers also use this value.
		s_iCmdCount++;

		// Print command and error counter to console
		Object[] args = new Object[1];
		args[0] = new Integer(s_iCmdCount);
		System.out.println("                                    Commandcounter:\t"
				+ String.format("%09d", args));
		args[0] = new Integer(s_iErrorCount);
		System.out
				.println("                                    Errorcounter:\t"
						+ String.format("%09d", args));
		System.out.println();

		// The proprietary description comes first, and class-based descriptions are appended after
		// " | ".
		if (s_oPropInsMap.get(new Integer(iINS)) != null) {
			szBuffer.append(s_oPropInsMap.get(new Integer(iINS)));
		}

		// 0xA0 is tested first because it also has bit 0x80 set and would otherwise fall into the
		// USIM/GP branch below.
		if (iCLA == 0xA0) {
			// Handling for command Apdu in a SIM Context
			appendCmdDescription(szBuffer, s_oSIMInsMap, iINS);
		} else if ((iCLA & 0x80) == 0x80) {
			// Handling for command Apdu in a USIM Context (CLA first
			// bit set) or Extended Command Apdu with CLA first bit set
			appendCmdDescription(szBuffer, s_oUSIM_CLA_80_InsMap, iINS);
			// Both maps are tried, so an INS found in both gets two descriptions. CLA 0x80 with
			// INS 0xF2 prints "USIM - STATUS | GP - GET STATUS".
			appendCmdDescription(szBuffer, s_oGPInsMap, iINS);
			// CLA 0x84, for example, has this bit set and gets the secure channel note.
			if ((iCLA & 0x04) == 0x04) {
				szBuffer.append(" <-> (Secure Channel active)");
			}
		} else if ((iCLA & 0x80) == 0x00) {
			// Handling for command Apdu in a USIM Context (CLA first
			// bit not set)
			appendCmdDescription(szBuffer, s_oUSIM_CLA_00_InsMap, iINS);
		}
		System.out.print("Command\t: ");

		// Print command description if set
		if (szBuffer.length() > 0) {
			System.out.print(szBuffer.toString());
		}

		System.out.println();

		// Print out first five bytes of APDU (CLA INS P1 P2 P3)
		System.out.println("->\t    : "
				+ e.getApdu().getLeft(5));

		// Print out command data (if not empty)
		if (e.getApdu().getLength() > 5) {
			// Everything after the five header bytes is printed as data, so a 7-byte APDU prints
			// its last 2 bytes here.
			System.out
					.println(ApduListenerUtil.formatStringForOutput(
							e.getApdu()
									.getRight(e.getApdu().getLength() - 5)
									.toString(), "->\t    : ", true));
		}
		// The execution time taken in apduReceived starts here, after all console output. So it
		// includes additionalHandlingOfSendData and the wait below, but not the printing above.
		s_lTmpTime = System.currentTimeMillis();
		additionalHandlingOfSendData(e.getApdu());

		System.out.flush();
		// Wait until notified
		try {
			// wait() needs the caller to hold this listener's monitor, otherwise Java throws
			// IllegalMonitorStateException. The sending thread then stays blocked until another
			// thread calls notify or notifyAll on this listener.
			this.wait();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Additional handling of data that is sent to a card unit.
	 * 
	 * <p>
	 * It is called during method {@link #apduSent(ApduEvent)}.
	 * </p>
	 * 
	 * @param command
	 *            the data that has been sent to the card.
	 */
	public void additionalHandlingOfSendData(Bytes command) {

	}

	/**
	 * Additional handling of data that is received from a card unit.
	 * <p>
	 * It is called during method {@link #apduReceived(ApduEvent)}.
	 * </p>
	 * <p>
	 * <b>Remark:</b> Proprietary datatypes shall be
	 * handled within the method.
	 * </p>
	 * 
	 * @param response
	 *            the data that has been received from the card.
	 * 
	 * @see #additionalHandlingOfSendData(Bytes)
	 */
	public void additionalHandlingOfResponseData(Bytes response) {

	}

	/**
	 * This method is called if a control command is received. It delegates the
	 * call to {@link #apduReceived(ApduEvent)}.
	 */
	@Override
	public void controlReceived(ApduEvent e) {
		// Control events take the same path, so they are counted, timed and block on wait too.
		apduReceived(e);
	}

	/**
	 * This method is called if a control command is sent. It delegates the call
	 * to {@link #apduSent(ApduEvent)}.
	 */
	@Override
	public void controlSent(ApduEvent e) {
		// Same as above: control commands are counted and block until notified.
		apduSent(e);
	}

	/**
	 * Appends a command description to INS mapping to a command description
	 * string if the command INS has been found.
	 * 
	 * @param szBuffer the string buffer that stores the current command 
	 * descriptions of the given command apdu
	 * @param map      the map that maps apdu INS to descriptions
	 * @param iINS     the apdu instruction code
	 */
	protected void appendCmdDescription(StringBuffer szBuffer, Map map, int iINS) {
		// An unknown INS leaves the buffer unchanged. The separator is added only when text
		// already precedes.
		if (map.get(new Integer(iINS)) != null) {
			if (szBuffer.length() > 0) {
				szBuffer.append(" | ");
			}
			szBuffer.append(map.get(new Integer(iINS)));
			// The check compares map identity, so only the GP map's 0xE6 is decoded. 0xE6 in
			// s_oUSIM_CLA_00_InsMap (TERMINATE DF) gets no P1 suffix.
			if ((map == s_oGPInsMap)
					&& (iINS == 0xE6)) {
				int iP1 = s_oLastCommand.getP1();

				// For P1 0x0C the result is "GP - INSTALL (for MAKE SELECTABLE & for INSTALL -
				// Last (or only) command)". P1 0x00 gives "( - Last (or only) command)".
				szBuffer.append(" (");
				boolean zSomethingAppended = false;
				if ((iP1 & 0x40) != 0) {
					szBuffer.append(" for REGISTRY UPDATE");
					zSomethingAppended = true;
				}
				if ((iP1 & 0x20) != 0) {
					if (zSomethingAppended) {
						szBuffer.append(" & ");
					}
					szBuffer.append("for PERSONALIZATION");
					zSomethingAppended = true;
				}
				if ((iP1 & 0x10) != 0) {
					if (zSomethingAppended) {
						szBuffer.append(" & ");
					}
					szBuffer.append("for EXTRADITION");
					zSomethingAppended = true;
				}
				if ((iP1 & 0x08) != 0) {
					if (zSomethingAppended) {
						szBuffer.append(" & ");
					}
					szBuffer.append("for MAKE SELECTABLE");
					zSomethingAppended = true;
				}
				if ((iP1 & 0x04) != 0) {
					if (zSomethingAppended) {
						szBuffer.append(" & ");
					}
					szBuffer.append("for INSTALL");
					zSomethingAppended = true;
				}
				if ((iP1 & 0x02) != 0) {
					if (zSomethingAppended) {
						szBuffer.append(" & ");
					}
					szBuffer.append("for LOAD");
					zSomethingAppended = true;
				}
				// Look for last bit
				if ((iP1 & 0x80) == 0) {
					szBuffer.append(" - Last (or only) command");
				} else {
					szBuffer.append(" - More INSTALL commands");
				}
				// Append last bracked
				szBuffer.append(")");
			}
		} // else: Command not found
	}

	/**
	 * Resets internal data.
	 * 
	 */
	protected void resetData() {
		// Counters, timings and trace lists are left unchanged.
		s_oLastCommand = null;
		s_oLastResponse = null;
	}

	/**
	 * Prints a comment to the console.
	 * 
	 * @param szComment
	 *            the comment
	 */
	public void printComment(String szComment) {
		StringBuffer szBuffer = new StringBuffer();
		szBuffer.append("\r\n\r\n" + "******************** Comment START ********************"
				+ "\r\n");

		// Remove \r\n at beginning
		if (szComment.startsWith("\r\n")) {
			// One CRLF is removed, then a lone CR, then a lone LF. So a leading "\r\n\r\n" goes
			// away fully, but "\n\n" loses only one LF. A null comment throws NullPointerException
			// here.
			szComment = szComment.substring(2);
		}
		if (szComment.startsWith("\r")) {
			szComment = szComment.substring(1);
		}
		if (szComment.startsWith("\n")) {
			szComment = szComment.substring(1);
		}
		// Remove \r\n at end
		if (szComment.endsWith("\r\n")) {
			szComment = szComment.substring(0, szComment.length() - 2);
		}
		if (szComment.endsWith("\r")) {
			szComment = szComment.substring(0, szComment.length() - 1);
		}
		if (szComment.endsWith("\n")) {
			szComment = szComment.substring(0, szComment.length() - 1);
		}

		// Replace all occurrences of new line with new line followed by four
		// spaces
		String pattern = "\r\n";
		String replacement = "\r\n" + "    ";
		// replaceAll takes a regex, but "\r\n" has no metacharacters and the replacement has no $
		// or backslash, so it acts literally. Only CRLF breaks get indented; lines split by a lone
		// LF do not.
		szComment = szComment.replaceAll(pattern, replacement);

		szBuffer.append("    ");
		szBuffer.append(szComment);
		szBuffer.append("\r\n"
				+ "********************* Comment END *********************"
				+ "\r\n");

		System.out.println(szBuffer.toString());
	}

	/**
	 * Prints a summary of the config run.
	 * 
	 */
	public void printSummary() {
		if (s_zSilent) {
			// Leaving silent mode restores the saved streams so the summary is visible. Silent
			// mode stays off afterwards.
			setSilent(false);
		}
		System.out.println();
		System.out.println();
		System.out.println();
		System.out.print("Commands executed:\t        ");

		Object[] args = new Object[1];
		args[0] = new Integer(s_iCmdCount);
		System.out.println(String.format("%09d", args));

		System.out.print("Warnings:\t                ");
		args[0] = new Integer(s_iWarningCount);
		System.out.println(String.format("%09d", args));

		System.out.print("Errors:\t                    ");
		args[0] = new Integer(s_iErrorCount);
		System.out.println(String.format("%09d", args));

		if (s_zPrintTiming) {
			System.out.print("Overall execution time:\t    "
					+ ApduListenerUtil.printTime(System.currentTimeMillis()
							- s_lStartTime));
			System.out.println();
		}

		// Print warning report
		if ((s_iWarningCount > 0) && s_zPrintWarnings) {
			System.out
					.println("\r\n******************************************************************************");
			System.out
					.println("*************************** START WARNING REPORT *****************************");
			System.out
					.println("******************************************************************************");
			args = new Object[1];
			args[0] = new Integer(s_iWarningCount);
			System.out.println("\r\nNumber of warnings: "
					+ String.format("%09d", args));
			System.out.flush();

			for (int iIdx = 0; iIdx < s_vStackWarningTraces.size(); iIdx++) {
				System.out
						.println("\r\n******************************* WARNING "
								+ (iIdx + 1)
								+ " **************************************");
				String stackTrace = (String) s_vStackWarningTraces.get(iIdx);
				// A null entry means the trace could not be decoded, so only the banner is
				// printed.
				if (null != stackTrace) {
					System.out.print(stackTrace);
				}
				System.out.flush();
			}

			System.out
					.println("\r\n******************************************************************************");
			System.out
					.println("**************************** END WARNING REPORT ******************************");
			System.out
					.println("******************************************************************************");
		}

		if (s_iErrorCount > 0) {
			System.out
					.println("\r\n******************************************************************************");
			System.out
					.println("**************************** START ERROR REPORT ******************************");
			System.out
					.println("******************************************************************************");
			args = new Object[1];
			args[0] = new Integer(s_iErrorCount);
			System.out.println("\r\nNumber of errors: "
					+ String.format("%09d", args));
			System.out.flush();

			for (int iIdx = 0; iIdx < s_vStackErrorTraces.size(); iIdx++) {
				System.out
						.println("\r\n******************************* ERROR "
								+ (iIdx + 1)
								+ " **************************************");
				String stackTrace = (String) s_vStackErrorTraces.get(iIdx);
				if (null != stackTrace) {
					System.out.print(stackTrace);
				}
				System.out.flush();
			}
			System.out
					.println("\r\n******************************************************************************");
			System.out
					.println("***************************** END ERROR REPORT *******************************");
			System.out
					.println("******************************************************************************");
		} else {
			System.out.print("\r\nTest finished successfully");
			if (s_iWarningCount > 0) {
				System.out.print(" (with warnings)");
			}
			System.out.println();
		}
	}

	/**
	 * Triggers a new warning.
	 * 
	 * @param szMessage
	 *            warning message
	 */
	public void triggerNewWarning(String szMessage) {
		// With warnings treated as errors, the message is counted only as an error.
		// s_iWarningCount and the warning list stay unchanged.
		if (s_zWarningAsError) {
			triggerNewError(szMessage);
			return;
		}

		// Created here so the trace shows who called this method, for example apduReceived for an
		// exceeded time limit.
		Exception e = new Exception();
		// add stacktrace for latter report print
		String stackTrace = getStackTrace(e);
		if (null != stackTrace) {
			// Add information about warning
			Object[] args = new Object[1];
			args[0] = new Integer(s_iCmdCount);
			String header = String.format(
					"\r\nAt command counter %09d\r\n\r\n", args) + "Warning message was:\r\n\r\n"
							+ szMessage 
							+ "\r\n"
							+ "Warning occured at:\r\n";
			// Only the stored copy gets the header. Its counter is s_iCmdCount at trigger time,
			// for example "At command counter 000000012".
			stackTrace = header + stackTrace;
		}

		// Incremented before printing, so the first warning shows 000000001 and #1, from the same
		// value passed twice.
		s_iWarningCount++;

		System.out.println();
		System.out
				.println("******************* Warning START *******************"
						+ "\r\n");

		Object[] args = new Object[2];
		args[0] = new Integer(s_iWarningCount);
		args[1] = new Integer(s_iWarningCount);
		System.out.println("\r\nNumber of warnings: "
				+ String.format(
						"\r\n                        Warningcounter: %09d"
								+ "\t" + "    WARNING #%d"
								+ "\r\n\r\n", args));
		System.out.println("Warning message:" + "\r\n\r\n" + szMessage + "\r\n");

		System.out.println("Warning occured at:\r\n");
		e.printStackTrace(System.out);

		System.out.flush();
		System.out
				.println("\r\n******************* Warning END *********************"
						+ "\r\n");

		// Null is added too, so the list size stays equal to s_iWarningCount and the report
		// numbering matches.
		s_vStackWarningTraces.add(stackTrace);
	}

	/**
	 * Triggers a new error.
	 * 
	 * @param szErrorMsg
	 *            error message
	 */
	public void triggerNewError(String szErrorMsg) {
		Exception e = new Exception();
		// add stacktrace for latter report print
		String stackTrace = getStackTrace(e);
		if (null != stackTrace) {
			// Add information about error
			Object[] args = new Object[1];
			args[0] = new Integer(s_iCmdCount);
			String header = String.format(
					"\r\nAt command counter %09d\r\n\r\n", args) + "Error message was:\r\n\r\n"
							+ szErrorMsg 
							+ "\r\n"
							+ "Error occured at:\r\n";
			stackTrace = header + stackTrace;
		}

		// Incremented before printing, so the first error shows 000000001 and #1.
		s_iErrorCount++;

		System.out.println();
		System.out
				.println("******************* ERROR START *******************"
						+ "\r\n");

		Object[] args = new Object[2];
		args[0] = new Integer(s_iErrorCount);
		args[1] = new Integer(s_iErrorCount);
		System.out.println("\r\nNumber of errors: "
				+ String.format(
						"\r\n                        Errorcounter: %09d"
								+ "\t" + "    ERROR #%d"
								+ "\r\n\r\n", args));
		System.out.println("Error message:"
				+ "\r\n\r\n" + szErrorMsg
				+ "\r\n");

		System.out.println("Error occured at:\r\n");
		e.printStackTrace(System.out);

		System.out.println("\r\n******************* ERROR END *********************"
						+ "\r\n");

		// Null is added too, so the list size stays equal to s_iErrorCount.
		s_vStackErrorTraces.add(stackTrace);
	}

	/**
	 * Returns the time that was logged for execution of last command.
	 * 
	 * @return execution time of last command
	 */
	public long getLastExecTime() {
		return s_lLastExecTime;
	}

	/**
	 * Resets the maximum execution time returned by
	 * {@link #getMaxExecTime()} to 0.
	 */
	public void resetMaxExecTime() {
		// The stored stack trace is kept until the next new maximum. Since the comparison is
		// strict, a 0 ms command never becomes the maximum.
		s_lMaxExecTime = 0;
	}

	/**
	 * Returns the maximum execution time that was logged so far for any of the
	 * commands sent to a card unit connected to the card interface.
	 * 
	 * @return the maximum execution time measured in milli seconds
	 */
	public long getMaxExecTime() {
		return s_lMaxExecTime;
	}

	/**
	 * Returns the stack trace of the place where the command with the maximum
	 * execution time was received.
	 * 
	 * @return the stack trace
	 */
	String getMaxExecTimeStackTrace() {
		return s_aoMaxExecTimeStackTrace;
	}

	/**
	 * Returns the last command sent to a card unit connected to the card
	 * interface.
	 * 
	 * <p><b>Remark:</b> 
	 * The return value is a copy of the stored command.
	 * </p>
	 * 
	 * @return the last command sent
	 */
	public CommandApdu getLastCommand() {
		return new CommandApdu(s_oLastCommand);
	}

	/**
	 * Returns the last response received from a card unit connected to the card
	 * interface.
	 * 
	 * <p><b>Remark:</b> 
	 * The return value is a copy of the stored response.
	 * </p>
	 * 
	 * @return the last response received
	 */
	public ResponseApdu getLastResponse() {
		// This requires a received response: with s_oLastResponse null, getData throws
		// NullPointerException.
		return new ResponseApdu(s_oLastResponse.getData(), s_oLastResponse
				.getStatusWord());
	}

	/**
	 * Returns the first byte of the status word that return with the last
	 * command sent to a card unit connected to the card interface.
	 * 
	 * @return the first byte of the status word received with the last response
	 */
	public int getLastSW1() {
		// -1 marks "no response" and an error is counted, so callers should test for -1 before
		// using the value.
		if (s_oLastResponse == null) {
			triggerNewError("No response received so far");
			return -1;
		} else {
			return s_oLastResponse.getStatusByte1();
		}
	}

	/**
	 * Returns the second byte of the status word that return with the last
	 * command sent to a card unit connected to the card interface.
	 * 
	 * @return the second byte of the status word received with the last
	 *         response
	 */
	public int getLastSW2() {
		if (s_oLastResponse == null) {
			triggerNewError("No response received so far");
			return -1;
		} else {
			return s_oLastResponse.getStatusByte2();
		}
	}

	/**
	 * Returns the response status word that return with the last command sent
	 * to a card unit connected to the card interface.
	 * 
	 * @return the status word received with the last response
	 */
	public int getLastSW1SW2() {
		if (s_oLastResponse == null) {
			triggerNewError("No response received so far");
			return -1;
		} else {
			return s_oLastResponse.getStatusWord();
		}
	}

	/**
	 * Checks the last received status word for indicating some failure occured.
	 * 
	 * @return <b>true</b> indicates the status word of the last command was not
	 *         indicating an failure (e.g. 9000) ; <b>false</b> means there
	 *         might have been some failure indicated by the status word
	 */
	public boolean isLastSW1SW2Okay() {
		return ApduListenerUtil.checkSW1SW2(SW1SW2_OKAY, s_oLastResponse);
	}

	/**
	 * Prints information about maximum execution time, i.e. the execution time
	 * and the stacktrace of the place the call occured.
	 * 
	 */
	public void printMaxExecTimeInfo() {
		System.out.println("\r\nMaximum execution time: "
				+ ApduListenerUtil.printTime(s_lMaxExecTime)
				+ "\r\n\r\nStacktrace:\r\n");
		System.out.flush();
		System.out.println(s_aoMaxExecTimeStackTrace);
		System.out.flush();
	}

	/**
	 * Set output to on or more Files
	 * 
	 * @param fileStdOut
	 *            the std-out will be redirected to this file
	 * @param fileErrOut
	 *            the err-out will be redirected to this file
	 */
	public void setOutput(File fileStdOut, File fileErrOut) {
		PrintStream streamStdOut = null;
		PrintStream streamErrOut = null;

		// check if files are OK
		if (fileStdOut != null && !fileStdOut.exists())
			throw new IllegalArgumentException("STD Out file does not exists: "
					+ fileStdOut.getAbsolutePath());
		// Both files must already exist. FileOutputStream then truncates their content.
		if (fileErrOut != null && !fileErrOut.exists())
			throw new IllegalArgumentException("ERR Out file does not exists: "
					+ fileErrOut.getAbsolutePath());

		// create the stdout
		if (fileStdOut != null) {
			try {
				streamStdOut = new PrintStream(new FileOutputStream(fileStdOut));
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to compile.
				// On failure the stream stays null, and the call below switches to silent mode.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// create the errout
		if (fileErrOut != null) {

			try {
				streamErrOut = new PrintStream(new FileOutputStream(fileErrOut));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// route the output
		setOutput(streamStdOut, streamErrOut);
	}

	/**
	 * Changes the streams where the message should printed too
	 * 
	 * @param streamStdOut
	 *            streams for the messages
	 * @param streamErrOut
	 *            stream for the warnings and errors
	 */
	public void setOutput(PrintStream streamStdOut, PrintStream streamErrOut) {
		// If either stream is null, all output is discarded, including the one that was opened.
		if (streamStdOut == null || streamErrOut == null) {
			// At least one stream is missing, so go to silent mode
			setSilent(true);
		} else {
			// do save the current settings
			s_oStdOut = System.out;
			s_oStdErr = System.err;

			// route the output
			System.setOut(streamStdOut);
			System.setErr(streamErrOut);
		}
	}

	/**
	 * Returns flag if to set the underlying library into a non verbose mode. In
	 * this mode the underlying library will not print any output but errors and
	 * warnings will be given into the stack traces.
	 * 
	 * @return <b>true</b> set library to silent mode | <b>false</b> let it print
	 *         to std out and std err
	 */
	public boolean isSilent() {
		return s_zSilent;
	}

	/**
	 * Set flag if to set the underlying library into a non verbose mode. In
	 * this mode the underlying library will not print any output but errors and
	 * warnings will be given into the stack traces.
	 * 
	 * @param zSilent
	 *            <b>true</b> set library to silent mode | <b>false</b> let it
	 *            print to std out and std err
	 */
	public void setSilent(boolean zSilent) {
		// nothing todo here
		if (s_zSilent == zSilent) {
			// This makes repeated calls no-ops and keeps the streams saved earlier.
			return;
		}

		// store the state for later reference
		s_zSilent = zSilent;

		if (zSilent) {
			// save the current settings, if not yet set
			if (s_oStdOut == null)
				s_oStdOut = System.out;
			if (s_oStdErr == null)
				s_oStdErr = System.err;

			// create dummy-stream
			OutputStream out = new OutputStream() {
				// All three write overloads do nothing, so everything printed is dropped.
				@Override
				public void write(int b) throws IOException {
				}

				/**
				 * do nothing here
				 */
				@Override
				public void write(byte[] b, int off, int len)
						throws IOException {
				}

				/**
				 * do nothing here
				 */
				@Override
				public void write(byte[] b) throws IOException {
				}
			};
			// route stdout an stderr to the null-stream
			System.setOut(new PrintStream(out,true));
			System.setErr(new PrintStream(out,true));
		} else {
			// reset stdout and stderr to the original streams
			System.setOut(s_oStdOut);
			System.setErr(s_oStdErr);
		}
	}

	/**
	 * Returns the flag whether warnings shall be printed or if they lead to a
	 * failure creating an error.
	 * 
	 * @return <b>true</b> warnings lead to an error ; <b>false</b> warnings
	 *         will just be printed
	 */
	public boolean isWarningAsError() {
		return s_zWarningAsError;
	}

	/**
	 * Defines whether warnings shall be printed or if they lead to a failure
	 * creating an error.
	 * 
	 * @param zWarningAsError
	 *            <b>true</b> warnings lead to an error ; <b>false</b> warnings
	 *            will just be printed
	 */
	public void setWarningAsError(boolean zWarningAsError) {
		s_zWarningAsError = zWarningAsError;
	}

	/**
	 * Returns the flag that indicates whether timing of each command is printed
	 * out.
	 * 
	 * @return <b>true</b> each command results in printing the execution time
	 *         ; <b>false</b> timing is not printed
	 */
	public boolean isTimingOutput() {
		return s_zPrintTiming;
	}

	/**
	 * Defines whether timing of each command is printed out.
	 * 
	 * @param zTiming
	 *            <b>true</b> each command results in printing the execution time
	 *            ; <b>false</b> timing won't be printed
	 */
	public void setTimingOutput(boolean zTiming) {
		s_zPrintTiming = zTiming;
	}

	/**
	 * Defines a mask for timing. Only commands with the given byte values (INS)
	 * may change the maximum execution time. Measurement of each command is
	 * still done.
	 * 
	 * @param abINSToMeasure
	 *            array of byte containing valid INS values for timing
	 */
	public void setTimingMaskINS(byte[] abINSToMeasure) {
		// The array is kept by reference, so later changes by the caller take effect. Null removes
		// the mask, and an empty array blocks every update.
		s_abTimingMaskINS = abINSToMeasure;
	}

	/**
	 * Defines a mask for timing. Only commands with the given byte values (CLA)
	 * may change the maximum execution time. Measurement of each command is
	 * still done.
	 * 
	 * @param abCLAToMeasure
	 *            array of byte containing valid CLA values for timing
	 */
	public void setTimingMaskCLA(byte[] abCLAToMeasure) {
		// The array is kept by reference. Null removes the mask, and an empty array blocks every
		// update.
		s_abTimingMaskCLA = abCLAToMeasure;
	}

	/**
	 * Resets the command counter.
	 * 
	 */
	public void resetCmdCounter() {
		// Error and warning counts and their trace lists are left unchanged.
		s_iCmdCount = 0;
	}

	/**
	 * Defines whether the warning report is printed in the summary.
	 * 
	 * @param zPrintWarnings
	 *            <code>true</code> the warning report is printed |
	 *            <code>false</code> warnings are only counted
	 */
	public void setPrintWarnings(boolean zPrintWarnings) {
		s_zPrintWarnings = zPrintWarnings;
	}

	/**
	 * Returns the counter to occurred errors.
	 * 
	 * @return the number of errors
	 */
	public int getErrorCount() {
		return s_iErrorCount;
	}

	/**
	 * Returns the counter to occurred warnings.
	 * 
	 * @return the number of warnings
	 */
	public int getWarningCount() {
		return s_iWarningCount;
	}

	/**
	 * Defines a time limit for command execution. After execution of a command
	 * it is checked whether the defined time was exceeded and a new warning is
	 * triggered. A value of 0 disables the check; negative values are ignored.
	 * 
	 * @param lMilliSecs
	 *            time limit for execution
	 */
	public void setTimeLimit(long lMilliSecs) {
		// A negative value keeps the previous limit.
		if(lMilliSecs >= 0) {
			s_lTimeLimit = lMilliSecs;
		}
	}

	/**
	 * Returns a String representation of the given time value.
	 * 
	 * @param lTime
	 *            time that shall be printed
	 * @return the string representation of the time value
	 */
	public static String printTime(long lTime) {
		StringBuffer buffer = new StringBuffer();
		long lValue = lTime;

		// For example, 125250 ms prints "2 min, 5 s, 250 ms", and 999 prints "999 ms".
		if (lValue > 999) {
			// Check whether we have more than 60 sec
			if (lValue / 1000 >= 60) {
				buffer.append((lValue / 60000) + " min, ");
				lValue = lValue % 60000;
			}
			buffer.append((lValue / 1000) + " s, ");
			lValue = lValue % 1000;
		}
		buffer.append(lValue + " ms");

		return buffer.toString();
	}
	
	/**
	 * Returns a String containing the status word description for the status
	 * word given by the first two bytes of the parameter bytes.
	 * 
	 * @param bytes
	 *            Bytes containing the status word in the first two bytes
	 * @return the description of the status word stored in the first 
	 *         two bytes of the given <code>bytes</code>
	 */
	public static String getSW12Description(Bytes bytes) {
		StringBuffer buffer = new StringBuffer();

		int lengthSW12 = 2;
		
		// Input shorter than two bytes, or a status word not in s_oSWMap, yields an empty string.
		if(lengthSW12 <= bytes.getLength()) {
			// The leftmost two bytes are read, so a full response must be cut to its status word
			// first. The key must match the 0xSW1SW2 form, such as 0x6A82.
			int sw12 = bytes.getLeft(lengthSW12).toInt();
			
			Object obj = s_oSWMap.get(new Integer(sw12));
			
			if (null != obj) {
				buffer.append(obj);
			}
		}
		
		return buffer.toString();
	}
}
