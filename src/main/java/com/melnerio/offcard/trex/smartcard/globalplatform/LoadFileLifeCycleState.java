/*
 * Maps a raw life cycle state value to a named load file state; only the lowest bit, LOADED, is
 * defined.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

/**
 * Definitions for load file life cycle state.
 */
public enum LoadFileLifeCycleState {
	LOADED(0b00000001);

	private final int stateBits;

	LoadFileLifeCycleState(int bits) {
		this.stateBits = bits & 0xFF;
	}

	public final int getBits() {
		return stateBits;
	}

	public static LoadFileLifeCycleState getClosestMatchingState(int stateBits) {
		LoadFileLifeCycleState result = null;
		// Any value with bit 0 set, such as 0x07, yields LOADED, while 0x00 or 0x06 yield null.
		if ((stateBits & 0b00000001) == 0b00000001) {
			result = LOADED;
		}
		return result;
	}

	public static boolean hasState(int stateBits, LoadFileLifeCycleState requestedState) {
		int reqBits = requestedState.stateBits;
		return (stateBits & reqBits) == reqBits;
	}
}
