package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Enumeration of application-specific privileges.
 */
public enum ApplicationPrivilege implements ByteSequence {

	/**
	 * no privileges set
	 */
	NO_PRIVILEGES("<no privileges>", 0x000000, 0xFFFFFF, -1),

	/**
	 * Privilege <em>Security Domain</em>.
	 */
	SECURITY_DOMAIN("Security Domain", 0x800000, 0x800000, 0),

	/**
	 * Privilege <em>DAP Verification</em>.
	 */
	DAP_VERIFICATION("DAP Verification", 0xC00000, 0xC10000, 1),

	/**
	 * Privilege <em>Delegated Management</em>.
	 */
	DELEGATED_MANAGEMENT("Delegated Management", 0xA00000, 0xA00000, 2),

	/**
	 * Privilege <em>Card Lock</em>.
	 */
	CARD_LOCK("Card Lock", 0x100000, 0x100000, 3),

	/**
	 * Privilege <em>Card Terminate</em>.
	 */
	CARD_TERMINATE("Card Terminate", 0x080000, 0x080000, 4),

	/**
	 * Privilege <em>Default Selected</em>.
	 */
	DEFAULT_SELECTED("Default Selected", 0x040000, 0x040000, 5),

	/**
	 * Privilege <em>CVM Management</em>.
	 */
	CVM_MANAGEMENT("CVM Management", 0x020000, 0x020000, 6),

	/**
	 * Privilege <em>Mandated DAP Verification</em>.
	 */
	MANDATED_DAP_VERIFICATION("Mandated DAP Verification", 0xC10000, 0xC10000, 7),

	/**
	 * Privilege <em>Card Reset</em>, sharing its bits with
	 * {@link #DEFAULT_SELECTED}.
	 */
	CARD_RESET("Card Reset", 0x040000, 0x040000, 5),

	/**
	 * Privilege <em>Trusted Path</em>.
	 */
	TRUSTED_PATH("Trusted Path", 0x008000, 0x008000, 8),

	/**
	 * Privilege <em>Authorized Management</em>.
	 */
	AUTHORIZED_MANAGEMENT("Authorized Management", 0x804000, 0x804000, 9),

	/**
	 * Privilege <em>Token Verification</em>.
	 */
	TOKEN_VERIFICATION("Token Verification", 0x002000, 0x002000, 10),

	/**
	 * Privilege <em>Global Delete</em>.
	 */
	GLOBAL_DELETE("Global Delete", 0x001000, 0x001000, 11),

	/**
	 * Privilege <em>Global Lock</em>.
	 */
	GLOBAL_LOCK("Global Lock", 0x000800, 0x000800, 12),

	/**
	 * Privilege <em>Global Registry</em>.
	 */
	GLOBAL_REGISTRY("Global Registry", 0x000400, 0x000400, 13),

	/**
	 * Privilege <em>Final Application</em>.
	 */
	FINAL_APPLICATION("Final Application", 0x000200, 0x000200, 14),

	/**
	 * Privilege <em>Global Service</em>.
	 */
	GLOBAL_SERVICE("Global Service", 0x000100, 0x000100, 15),

	/**
	 * Privilege <em>Receipt Generation</em>.
	 */
	RECEIPT_GENERATION("Receipt Generation", 0x000080, 0x000080, 16),

	/**
	 * Privilege <em>Global Activation</em>.
	 */
	GLOBAL_ACTIVATION("Global Activation", 0x000040, 0x000040, 17),

	/**
	 * Privilege <em>Ciphered Load File Data Block</em>. Synonymous to
	 * {@link #GLOBAL_ACTIVATION}.
	 */
	CIPHERED_LOAD_FILE_DATA_BLOCK("Ciphered Load File Data Block", 0x000040, 0x000040, 17),

	/**
	 * Privilege <em>Contactless Activation</em>.
	 */
	CONTACTLESS_ACTIVATION("Contactless Activation", 0x000020, 0x000020, 18),

	/**
	 * Privilege <em>Contactless Self-Activation</em>.
	 */
	CONTACTLESS_SELF_ACTIVATION("Contactless Self-Activation", 0x000010, 0x000010, 19),

	/**
	 * Pseudo-privilege to enforce encoding the privileges with 3 bytes.
	 */
	ENFORCE_3_BYTE_ENCODING("<enforce 3-byte-encoding>", 0x000000, 0xFFFFFF, -1);

	/**
	 * @param privilegeName
	 *            the (human readable) name of the privilege
	 * @param privilegeBits
	 *            the bits as defined in the GlobalPlatform specification
	 */
	private ApplicationPrivilege(String privilegeName, int privilegeBits, int privilegeMask, int privilegeNumber) {
		// A privilege matches when (field & privilegeMask) == privilegeBits. DAP_VERIFICATION uses
		// mask 0xC10000 with bits 0xC00000, so a first byte of 0xC1 decodes as
		// MANDATED_DAP_VERIFICATION only. Number -1 marks pseudo-privileges, and equal numbers
		// mark synonyms sharing bits.
		this.privilegeName = privilegeName;
		this.privilegeBits = privilegeBits;
		this.privilegeMask = privilegeMask;
		this.privilegeNumber = privilegeNumber;
	}

	public int getPrivilegeNumber() {
		return this.privilegeNumber;
	}

	@Override
	final public byte[] toByteArray() {
		// The 3-byte flag is only honoured in encode, so ENFORCE_3_BYTE_ENCODING.toByteArray() is
		// the single byte 0x00.
		return ApplicationPrivilege.toByteArray(this.privilegeBits, false);
	}

	@Override
	final public int getLength() {
		// One byte when only the first byte carries bits: SECURITY_DOMAIN gives 1 and TRUSTED_PATH
		// gives 3. Both pseudo-privileges have bits 0 and give 1.
		return (this.privilegeBits & 0xFF0000) == this.privilegeBits ? 1 : 3;
	}

	@Override
	final public String toString() {
		return this.privilegeName;
	}

	/**
	 * Tests whether the specified (byte-array-encoded) privileges have the
	 * specified privilege.
	 *
	 * @param privilegeBits
	 *            the bit-field (interpreted as {@link ApplicationPrivilege}s)
	 * @param requestedPrivilege
	 *            the privilege to check for
	 * @return <code>true</code>, if the bit-field has the specified privilege
	 */
	public static boolean hasPrivilege(final byte[] privilegeBits, final ApplicationPrivilege requestedPrivilege) {
		// A one-byte field is aligned to the top byte, so {0x80} and {0x80,0x00,0x00} both have
		// SECURITY_DOMAIN. NO_PRIVILEGES matches only a field with no bits set.
		return (toBitField(privilegeBits) & requestedPrivilege.privilegeMask) == requestedPrivilege.privilegeBits;
	}

	/**
	 * Tests whether the specified (byte-array-encoded) privileges have all of
	 * the specified privileges.
	 *
	 * @param privilegeBits
	 *            the privileges (interpreted as {@link ApplicationPrivilege}s)
	 * @param requestedPrivileges
	 *            the privileges to test for
	 * @return true, if all privileges are set
	 * @throws java.lang.IllegalArgumentException
	 *             if the privileges are encoded in more than three bytes
	 */
	public static boolean hasPrivileges(final byte[] privilegeBits, final ApplicationPrivilege... requestedPrivileges) {
		// A null or empty list of requested privileges yields true.
		boolean result = true;
		int bits = toBitField(privilegeBits);
		if (requestedPrivileges != null) {
			for (ApplicationPrivilege privilege : requestedPrivileges) {
				result &= (bits & privilege.privilegeMask) == privilege.privilegeBits;
			}
		}
		return result;
	}

	/**
	 * Encodes a list of application-specific privileges as byte-sequence.
	 *
	 * @param privileges
	 *            the byte representations of the privileges
	 * @return the encoding of the privileges.
	 */
	public static byte[] encode(final ApplicationPrivilege... privileges) {
		// Bits are ORed, so duplicates are harmless. encode(SECURITY_DOMAIN) gives {0x80}, and
		// adding TRUSTED_PATH gives {0x80,0x80,0x00}. SECURITY_DOMAIN with ENFORCE_3_BYTE_ENCODING
		// gives {0x80,0x00,0x00}, and no privileges gives {0x00}.
		int result = 0;
		boolean enforce3ByteEncoding = false;
		if (privileges != null) {
			for (ApplicationPrivilege privilege : privileges) {
				if (privilege == ENFORCE_3_BYTE_ENCODING) {
					enforce3ByteEncoding = true;
				} else {
					result |= privilege.privilegeBits;
				}
			}
		}
		return ApplicationPrivilege.toByteArray(result, enforce3ByteEncoding);
	}

	/**
	 * Decodes an array of bytes into a list of application-specific privileges.
	 *
	 * @param privilegeBits
	 *            the byte-encodings of the privileges
	 * @return an array with all privileges that are encoded by the specified
	 *         bytes
	 */
	public static ApplicationPrivilege[] decode(final byte[] privilegeBits) {
		ArrayList<ApplicationPrivilege> list = new ArrayList<ApplicationPrivilege>();
		int bits = toBitField(privilegeBits);
		for (ApplicationPrivilege privilege : ApplicationPrivilege.values()) {
			// Pseudo-privileges are skipped because, with a full mask and zero bits, they would
			// match a field with no bits set. Synonyms such as DEFAULT_SELECTED and CARD_RESET are
			// both returned, in declaration order.
			if (privilege != NO_PRIVILEGES && privilege != ENFORCE_3_BYTE_ENCODING) {
				if ((bits & privilege.privilegeMask) == privilege.privilegeBits) {
					list.add(privilege);
				}
			}
		}
		return list.toArray(new ApplicationPrivilege[list.size()]);
	}

	/**
	 * Built lazily on the first call, under the class lock taken by getPrivileges.
	 */
	private static ApplicationPrivilege[][] NUMBER2PRIVILEGE = null;

	/**
	 * Get the list of Privileges with the same Privilege ID from the enum list.<br>
	 * e.g. DEFAULT_SELECTED("Default Selected", 0x040000, 0x040000, 5), CARD_RESET("Card Reset", 0x040000, 0x040000, 5)<br>
	 * @param privilegNumber
	 *            the privilege number to look up
	 * @return the privileges with that number, or an empty array if there are none
	 */
	public static synchronized ApplicationPrivilege[] getPrivileges(int privilegNumber) {
		if (NUMBER2PRIVILEGE == null) {
			NUMBER2PRIVILEGE = new ApplicationPrivilege[0][];
			for (ApplicationPrivilege p : ApplicationPrivilege.values()) {
				if (p.privilegeNumber >= 0) {
					// The table grows to the highest number seen plus one. Numbers without a
					// privilege leave a null slot.
					if (p.privilegeNumber >= NUMBER2PRIVILEGE.length) {
						// adjust the size of lookup table
						NUMBER2PRIVILEGE = Arrays.copyOf(NUMBER2PRIVILEGE, p.privilegeNumber + 1);
					}
					// update lookup table
					if (NUMBER2PRIVILEGE[p.privilegeNumber] == null) {
						NUMBER2PRIVILEGE[p.privilegeNumber] = new ApplicationPrivilege[] { p };
					} else {
						// Appending keeps declaration order, e.g. slot 5 holds DEFAULT_SELECTED
						// then CARD_RESET.
						NUMBER2PRIVILEGE[p.privilegeNumber] = Arrays.copyOf(NUMBER2PRIVILEGE[p.privilegeNumber], NUMBER2PRIVILEGE[p.privilegeNumber].length + 1);
						NUMBER2PRIVILEGE[p.privilegeNumber][NUMBER2PRIVILEGE[p.privilegeNumber].length - 1] = p;
					}
				}
			}
		}
		try {
			// A copy is returned so callers cannot change the shared table. A negative or too
			// large number, or a null slot, ends in the catch blocks and yields an empty array.
			return Arrays.copyOf(NUMBER2PRIVILEGE[privilegNumber], NUMBER2PRIVILEGE[privilegNumber].length);
		} catch (IndexOutOfBoundsException ioobx) {
			return new ApplicationPrivilege[0];
		} catch (NullPointerException npx) {
			return new ApplicationPrivilege[0];
		}
	}

	private static byte[] toByteArray(final int bits, final boolean enforce3ByteEncoding) {
		byte[] result;
		// Only 24 bits are allowed, so 0x1000000 or any negative value throws.
		if ((bits & 0xFFFFFF) != bits) {
			throw new IllegalArgumentException("the sepcified value (" + bits + ") has undefined bits set");
		} else if ((bits & 0xFF0000) == bits && !enforce3ByteEncoding) {
			result = new byte[] { (byte) (bits >> 16) };
		} else {
			result = new byte[] { (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits };
		}
		return result;
	}

	@SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
	private static int toBitField(final byte[] privileges) {
		int result = 0;
		// Cases fall through so that byte 0 always lands in bits 23..16: {0x80,0x40,0x00} gives
		// 0x804000, {0x80} gives 0x800000, and an empty array gives 0. Four or more bytes throw.
		switch (privileges.length) {
		case 0:
			break;
		case 3:
			result = privileges[2] & 0xFF;
			//$FALL-THROUGH$
		case 2:
			result |= (privileges[1] & 0xFF) << 8;
			//$FALL-THROUGH$
		case 1:
			result |= (privileges[0] & 0xFF) << 16;
			break;
		default:
			throw new IllegalArgumentException("cannot handle privileges encoded in more than three bytes: " + LogUtil.toString(privileges));
		}
		return result;
	}

	/**
	 * the (human readable) name of the privilege
	 */
	private final String privilegeName;
	/**
	 * the bits as defined in the GlobalPlatform specification
	 */
	private final int privilegeBits;
	/**
	 * the mask applicable to the bits
	 */
	private final int privilegeMask;
	/**
	 * the number associated with a privilege
	 */
	private final int privilegeNumber;
}
