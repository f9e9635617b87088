package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;

/**
 * Enumeration of application-specific life-cycle states.
 */
public enum ApplicationLifeCycleState implements ByteSequence {

	/**
	 * Application life-cycle state <code>INSTALLED</code> (bit <code>b1</code>
	 * is set).
	 */
	INSTALLED(0x03),
	/**
	 * Application life-cycle state <code>SELECTABLE</code> (bits <code>b3</code>
	 * and <code>b1</code> are set).
	 */
	SELECTABLE(0x07),
	/**
	 * Application life-cycle state <code>PERSONALIZED</code> (bits <code>b4</code>,
	 * <code>b3</code>, <code>b2</code>, and <code>b1</code> are set, available
	 * only for Security Domains).
	 */
	PERSONALIZED(0x0F),
	/**
	 * Application life-cycle state <code>LOCKED</code> (bit <code>b8</code> is
	 * set).
	 */
	LOCKED(0x80),
	/**
	 * Application life-cycle state <code>UNLOCKED</code> (bit <code>b8</code> is
	 * not set).
	 */
	UNLOCKED(0x7F);

	/**
	 * @param stateBits
	 *            the bits as defined in the GlobalPlatform-specification
	 */
	private ApplicationLifeCycleState(final int stateBits) {
		// Masking keeps getBits within 0x00..0xFF. Every constant already fits.
		this.stateBits = stateBits & 0xFF;
	}

	/**
	 * Returns the bit value representing this state (&le; <code>0xFF</code>).
	 *
	 * @return the byte value as defined in the GlobalPlatform specification
	 */
	final public int getBits() {
		return this.stateBits;
	}

	@Override
	final public byte[] toByteArray() {
		// LOCKED's 0x80 becomes the byte -128 here, while getBits still returns 128.
		return new byte[] { (byte) this.stateBits };
	}

	@Override
	final public int getLength() {
		return 1;
	}

	/**
	 * Returns the closest matching life-cycle state for the provided value.
	 *
	 * <ol>
	 * <li>If bit <code>b1</code> is not set (i.e. the value is &lt;
	 * <code>0x03</code>), <code>UNLOCKED</code> will be returned.</li>
	 * <li>If bit <code>b1</code> is set, but bit <code>b3</code> is not set
	 * (i.e. <code>0x03</code> =&le; value &lt;<code>0x07</code>),
	 * {@link #INSTALLED} will be returned.</li>
	 * <li>If bit <code>b3</code> is set (i.e. the value is &ge;
	 * <code>0x07</code>) bit <code>b4</code> is not set, but
	 * {@link #SELECTABLE} will be returned</li>
	 * <li>If <code>isSecurityDomain</code> is <code>true</code> and bit
	 * <code>b4</code> is set (i.e. the value is &ge; <code>0x0F</code>)
	 * {@link #PERSONALIZED} will be returned.</li>
	 * <li>If bit <code>b8</code> is set (i.e. the value is &ge;
	 * <code>0x80</code>) {@link #LOCKED} will be returned (overriding any
	 * previously determined state).</li>
	 * </ol>
	 *
	 * @param stateBits
	 *            the bit-field interpreted as
	 *            {@link ApplicationLifeCycleState}s
	 * @param isSecurityDomain
	 *            allows {@link #PERSONALIZED} to be returned if
	 *            <code>true</code>
	 * @return the closest matching {@link ApplicationLifeCycleState}
	 */
	public static ApplicationLifeCycleState getClosestMatchingState(final int stateBits, final boolean isSecurityDomain) {
		// Falls back to UNLOCKED unless both bits of 0x03 are set, e.g. for 0x01 or 0x00. Example:
		// 0x0F gives SELECTABLE unless isSecurityDomain is true, and 0x8F always gives LOCKED.
		ApplicationLifeCycleState result = UNLOCKED;
		if ((stateBits & INSTALLED.stateBits) == INSTALLED.stateBits) {
			result = INSTALLED;
		}
		// INSTALLED must be evaluated before SELECTABLE, because SELECTABLE has all bits set that are set in INSTALLED
		if ((stateBits & SELECTABLE.stateBits) == SELECTABLE.stateBits) {
			result = SELECTABLE;
		}
		// SELECTABLE must be evaluated before PERSONALIZED, because PERSONALIZED has all bits set that are set in SELECTABLE
		if (isSecurityDomain && (stateBits & PERSONALIZED.stateBits) == PERSONALIZED.stateBits) {
			result = PERSONALIZED;
		}
		// LOCKED is evaluated last, so it overrides any previously determined state
		if ((stateBits & LOCKED.stateBits) == LOCKED.stateBits) {
			result = LOCKED;
		}
		return result;
	}

	/**
	 * Tests whether the specified bit-field contains the specified
	 * life-cycle-state - obeying the rules specified by GlobalPlatform. I.e.
	 * the bits representing this life-cycle-state within the specified bit-field
	 * have to match the requested bit-mask.
	 *
	 * <em>Implementation notice</em>: evaluating
	 * <code>((stateBits & requestedState.getBits()) == requestedState.getBits())</code>
	 * would consider a state to be {@link #UNLOCKED} only if all bits
	 * <code>b7</code> to <code>b1</code> are set, therefore only bit
	 * <code>b8</code> is checked for <code>UNLOCKED</code>.
	 *
	 * @param stateBits
	 *            the bit-field interpreted as
	 *            {@link ApplicationLifeCycleState}s
	 * @param requestedState
	 *            the state to check for
	 * @return <code>true</code>, if the bit-field contains the specified
	 *         life-cycle-state (requires matching of all bits that are set in
	 *         <code>requestedState</code>)
	 */
	public static boolean hasState(final int stateBits, final ApplicationLifeCycleState requestedState) {
		final int reqBits = requestedState.stateBits;
		boolean result;
		if (requestedState == UNLOCKED) {
			// Only b8 decides: hasState(0x07, UNLOCKED) is true and hasState(0x87, UNLOCKED) is
			// false.
			result = (stateBits & LOCKED.stateBits) == 0;
		} else {
			// States are cumulative bit patterns. hasState(0x0F, INSTALLED) and hasState(0x0F,
			// SELECTABLE) are both true, while hasState(0x05, INSTALLED) is false because 0x02 is
			// missing.
			result = (stateBits & reqBits) == reqBits;
		}
		return result;
	}

	/**
	 * the bits as defined in the GlobalPlatform-specification
	 */
	private final int stateBits;
}
