package com.melnerio.offcard.trex.smartcard.iso14443;

import com.melnerio.offcard.trex.core.data.Response;

import java.util.Arrays;

/**
 * Parsed lazily: the first getter call decodes the raw bytes. Until then, the constructor defaults
 * apply.
 */
public class ATS extends Response<ATS, ATSTiming> {

	/**
	 * Indexed by FSCI 0..8 and gives the frame size in bytes; FSCI 5 gives 64.
	 */
	private static final int[] FSDI_LOOKUP_TABLE = { 16, 24, 32, 40, 48, 64, 96, 128, 256 };
	
	private byte[] ats;
	private byte[] historicalBytes;
	private boolean[] hasTATBTC;

	private boolean atsParsed;
	private int[] rxDivisors;
	private int[] txDivisors;
	private boolean independentDForRXandTX;
	private int frameWaitingTimeExponent;
	private int startupFrameGuardTimeExponent;
	private boolean nadSupported;
	private boolean cidSupported;
	private int frameSize;

	
	public ATS(ATSTiming timing, byte[] atsBytes) {
		super(timing);
		this.ats = Arrays.copyOf(atsBytes, atsBytes.length);
		this.historicalBytes = new byte[0];
		this.hasTATBTC = new boolean[3];
		this.rxDivisors = new int[0];
		this.txDivisors = new int[0];
		this.frameSize = FSDI_LOOKUP_TABLE[2];
		this.frameWaitingTimeExponent = 4;
		this.atsParsed = false;
	}

	public byte[] getHistoricalBytes() {
		if (!atsParsed) {
			parseATS();
		}
		return Arrays.copyOf(historicalBytes, historicalBytes.length);
	}

	public int getFrameSize() {
		if (!atsParsed) {
			parseATS();
		}
		return frameSize;
	}

	public int getFrameWaitingTimeExponent() {
		if (!atsParsed) {
			parseATS();
		}
		return frameWaitingTimeExponent;
	}

	public int getStartupFrameGuardTimeExponent() {
		if (!atsParsed) {
			parseATS();
		}
		return startupFrameGuardTimeExponent;
	}

	public int[] getSupportedReceiptionBitrateDivisors() {
		if (!atsParsed) {
			parseATS();
		}
		return Arrays.copyOf(rxDivisors, rxDivisors.length);
	}
	
	public int[] getSupportedTransmissionBitrateDivisors() {
		if (!atsParsed) {
			parseATS();
		}
		return Arrays.copyOf(txDivisors, txDivisors.length);
	}

	public boolean hasIndependentTXandRXDivisors() {
		if (!atsParsed) {
			parseATS();
		}
		return independentDForRXandTX;
	}
	
	public boolean supportsNAD() {
		if (!atsParsed) {
			parseATS();
		}
		return nadSupported;
	}

	public boolean supportsCID() {
		if (!atsParsed) {
			parseATS();
		}
		return cidSupported;
	}

	@Override
	public ATS checkOK() {
		if (!atsParsed) {
			parseATS();
		}
		return this;
	}

	@Override
	public byte[] toByteArray() {
		return Arrays.copyOf(ats, ats.length);
	}

	@Override
	public int getLength() {
		return ats.length;
	}

	private void parseATS() {
		int pointer = 0;
		// The first byte is the total length and counts itself. For example, with length 5 and
		// only TA present, T0 is at 1, TA at 2, and bytes 3..4 are historical.
		int length = ats[pointer++] & 0xFF;
		
		assert (length != 0) : "The length of the ATS cannot be 0";
		
		// a length of 1 means the ATS is absent; nothing is parsed in this case
		if (length == 1) return;
		
		// The optional bytes are expected in the order TA, TB, TC
		
		parseT0(ats[pointer++]);
		
		// The order TA, TB, TC matters, because the pointer moves past only the bytes that T0
		// marks as present.
		if (hasTATBTC[0]) {
			parseTA(ats[pointer++]);
		}
		if (hasTATBTC[1]) {
			parseTB(ats[pointer++]);
		}
		if (hasTATBTC[2]) {
			parseTC(ats[pointer++]);
		}
		
		// everything left up to the length byte's value are historical bytes
		historicalBytes = Arrays.copyOfRange(ats, pointer, length);
		// This is set only after a full parse. With a length of 1 it stays false, so every getter
		// parses again and returns the defaults.
		atsParsed = true;
	}

	private void parseT0(byte t0) {
		// Bit 8  : RFU = 0b
		// Bit 7  : If set to 1b, TC is transmitted ("TC_1").
		// Bit 6  : If set to 1b, TB is transmitted ("TB_1").
		// Bit 5  : if set to 1b, TA is transmitted ("TA_1").
		// Bit 4-1: Maximum frame size index
		
		assert (t0 & 0x80) == 0 : "Bit8 of T0 shall be set to 0";
		
		hasTATBTC[0] = ((t0 & 0x10) == 0x10); // checking bit5
		hasTATBTC[1] = ((t0 & 0x20) == 0x20); // checking bit6
		hasTATBTC[2] = ((t0 & 0x40) == 0x40); // checking bit7
		
		// FSCI 9..15 trips the assertion. With assertions disabled, the table lookup throws
		// ArrayIndexOutOfBoundsException.
		int fsci = t0 & 0xF; // take last 4 bits of T0
		
		assert fsci < 9 : "FSCI value must be between 0 and 8";
		
		frameSize = FSDI_LOOKUP_TABLE[fsci];
	}

	private void parseTA(byte ta) {
		assert (ta & 0x08) == 0 : "Bit4 of T0 shall be set to 0";

		// if bit 8 is 0, different divisors may be used for both directions
		independentDForRXandTX = (ta & 0x80) == 0;
		
		// Bits 3-1: supported receive divisors D = 8, 4, 2
		// Bits 7-5: supported transmit divisors D = 8, 4, 2
		
		boolean[] rawDivisors = new boolean[3];
		
		// getting receive divisors
		rawDivisors[0] = (ta & 0x01) == 0x01; // 00000001 D=2
		rawDivisors[1] = (ta & 0x02) == 0x02; // 00000010 D=4
		rawDivisors[2] = (ta & 0x04) == 0x04; // 00000100 D=8
		// The array is sized to the number of set bits. Bit i maps to D = 2^(i+1), in ascending
		// order. For example, TA 0x05 gives rx {2, 8} and tx {}.
		rxDivisors = new int[(rawDivisors[0] ? 1 : 0) + (rawDivisors[1] ? 1 : 0) + (rawDivisors[2] ? 1 : 0)];
		for (int i = 0, j = 0; i < rawDivisors.length; ++i) {
			if (rawDivisors[i]) rxDivisors[j++] = 1 << (i + 1);
		}
		// getting transmit divisors
		rawDivisors[0] = (ta & 0x10) == 0x10; // 00010000 D=2
		rawDivisors[1] = (ta & 0x20) == 0x20; // 00100000 D=4
		rawDivisors[2] = (ta & 0x40) == 0x40; // 01000000 D=8
		txDivisors = new int[(rawDivisors[0] ? 1 : 0) + (rawDivisors[1] ? 1 : 0) + (rawDivisors[2] ? 1 : 0)];
		for (int i = 0, j = 0; i < rawDivisors.length; ++i) {
			if (rawDivisors[i]) txDivisors[j++] = 1 << (i + 1);
		}
		
	}

	private void parseTB(byte tb) {
		// from ISO 14443-4
		// FWI is Frame Waiting Time Integer
		// FWT = ((256x16/fc) x 2^FWI)
		// Bit 8 - Bit 5: Frame Waiting Time Integer (FWI)
		// Bit 4 - Bit 1: Start-up Frame Guard Time Integer (SFGI)
		int tmpFrameWaitingTimeExponent = (tb & 0xF0) >> 4; 
		
		// SFGT = 256x16/fc x 2^SFGI
		int tmpStartupFrameGuardTimeExponent = (tb & 0x0F);
		// The range is enforced only when assertions are enabled. For example, TB 0x81 gives FWI 8
		// and SFGI 1.
		assert tmpFrameWaitingTimeExponent <= 14 : "FWI cannot be greater than 14";
		assert tmpStartupFrameGuardTimeExponent <= 14 : "SFGI cannot be greater than 14";
		
		frameWaitingTimeExponent = tmpFrameWaitingTimeExponent;
		startupFrameGuardTimeExponent = tmpStartupFrameGuardTimeExponent;
	}

	private void parseTC(byte tc) {
		assert(tc & 0xFC) == 0 : "Bit8 to Bit3 of TC shall be set to 0";
		// Bit 2: 1b - CID supported
		cidSupported = (tc & 0x02) == 0x02;
		// Bit 1: 1b - NAD supported
		nadSupported = (tc & 0x01) == 0x01;
	}
	

	
}
