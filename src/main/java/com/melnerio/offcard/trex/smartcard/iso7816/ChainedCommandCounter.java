package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.AbstractTransformer;

/**
 * Simple counter to count the number of times a specific command (command!) has been sent to the card
 *
 */
public class ChainedCommandCounter extends AbstractTransformer<APDUCommand> {
	private byte INS;
	private int count;
	
	/**
	 * Create a counter that will count all commands with the specified INS
	 * 
	 * @param INS CLA will be ignored 
	 */
	public ChainedCommandCounter(int INS) {
		// Only the low 8 bits are kept, so 0x1A4 and 0xA4 count as the same instruction.
		this.INS = (byte)INS;
		resetCount();
	}

	@Override
	public APDUCommand transform(APDUCommand apdu) {
		// whenever a command passes, check for our given INS
		if (apdu.getINS() == INS)
			count++;
		// The command is passed on unchanged; this transformer only observes and counts.
		return apdu;
	}
	
	/**
	 * Retrieves the current counter value of this transformer.
	 * 
	 */
	public int getCount() {
		return count;
	}
	/**
	 * Resets the current counter value of this transformer to 0.
	 *
	 */
	public void resetCount() {
		count = 0;
	}
}
