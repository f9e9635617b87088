/*
 * Defines the installation-parameter tokens, each bound to a BER-TLV tag, and one shared inserter
 * that reads, writes, tests and removes them inside an InstallParameters object's root TLV. Each
 * operation casts the token, switches on it to choose where its tag lives (directly under the root
 * for 0xC9, inside an 0xEF container for memory, load-file, service, selection and restrict
 * parameters, or inside an 0xB6 container for the token and signature fields), then works on that
 * element. Writes rebuild the tree: the container is removed from the root, edited, added back and
 * stored with setRootTLV. Some constants share a tag (0xC6, 0xC7, 0xC8, 0x93), so they read and
 * overwrite the same stored element.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.InsertToken;
import com.melnerio.offcard.trex.core.data.Occurrence;
import com.melnerio.offcard.trex.core.data.OccurrenceType;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This enum contains all of the possible tokens used in an application's installation
 * parameters.
 * <p>
 * There are numerous and seemingly arbitrary restrictions on which token can be
 * used during the different installation steps.
 * This is, however, reflected in the enum itself: The annotations
 * {@link AppropriateFor} and {@link Occurrence} allow knowledge about the intended
 * usage of the respective tokens to reside within the code.
 */
public enum InstallParameterToken implements InsertToken<InstallParameters>
{
	/**
	 * Tag 0xC9 is the only one kept as a direct child of the root rather than inside a container.
	 */
	@AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) APPLICATION_SPECIFIC_PARAMETERS(0xC9),

	/**
	 * Shares tag 0xC6 with NON_VOLATILE_CODE_MINIMUM_MEMORY; set drops any existing element with
	 * that tag first, so the later set wins.
	 */
	@AppropriateFor(InstallRole.LOAD) @Occurrence(OccurrenceType.ONCE) NON_VOLATILE_CODE_SPACE_LIMIT(0xC6),
	@AppropriateFor({InstallRole.LOAD, InstallRole.INSTALL}) @Occurrence(OccurrenceType.ONCE) VOLATILE_DATA_SPACE_LIMIT(0xC7),
	@AppropriateFor({InstallRole.LOAD, InstallRole.INSTALL}) @Occurrence(OccurrenceType.ONCE) NON_VOLATILE_DATA_SPACE_LIMIT(0xC8),

	@AppropriateFor(InstallRole.LOAD) @Occurrence(OccurrenceType.ONCE) NON_VOLATILE_CODE_MINIMUM_MEMORY(0xC6),
	@AppropriateFor(InstallRole.LOAD) @Occurrence(OccurrenceType.ONCE) VOLATILE_DATA_MINIMUM_MEMORY(0xC7),
	/**
	 * VOLATILE_DATA_SPACE_LIMIT, VOLATILE_DATA_MINIMUM_MEMORY and this constant all map to 0xC7 in
	 * the 0xEF container.
	 */
	@AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) VOLATILE_MEMORY_QUOTA(0xC7),
	@AppropriateFor(InstallRole.LOAD) @Occurrence(OccurrenceType.ONCE) NON_VOLATILE_DATA_MINIMUM_MEMORY(0xC8),
	@AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) NON_VOLATILE_MEMORY_QUOTA(0xC8),
	@AppropriateFor(InstallRole.LOAD) @Occurrence(OccurrenceType.ONCE) CODE_RESERVED_MEMORY(0xD6),

	@AppropriateFor(InstallRole.LOAD) @Occurrence(OccurrenceType.ONCE) LOAD_FILE_DATA_BLOCK_FORMAT_ID(0xCD),
	@AppropriateFor(InstallRole.LOAD) @Occurrence(OccurrenceType.ONCE) LOAD_FILE_DATA_BLOCK_PARAMETERS(0xDD),
	@AppropriateFor({InstallRole.INSTALL, InstallRole.REGISTRY_UPDATE}) @Occurrence(OccurrenceType.ONCE) GLOBAL_SERVICE_PARAMETERS(0xCB),
	@AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) VOLATILE_RESERVED_MEMORY(0xD7),
	@AppropriateFor(InstallRole.INSTALL) @Occurrence(OccurrenceType.ONCE) NON_VOLATILE_RESERVED_MEMORY(0xD8),
	@AppropriateFor({InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.REGISTRY_UPDATE}) @Occurrence(OccurrenceType.ONCE) IMPLICIT_SELECTION_PARAMETER(0xCF),
	@AppropriateFor(InstallRole.REGISTRY_UPDATE) @Occurrence(OccurrenceType.ONCE) RESTRICT_PARAMETER(0xD9),

	/**
	 * These five tokens are stored inside the 0xB6 container; the last two both use tag 0x93.
	 */
	@AppropriateFor({InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION, InstallRole.REGISTRY_UPDATE}) @Occurrence(OccurrenceType.ONCE) TOKEN_ISSUER_ID(0x42),
	@AppropriateFor({InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION, InstallRole.REGISTRY_UPDATE}) @Occurrence(OccurrenceType.ONCE) CARD_IMAGE_NUMBER(0x45),
	@AppropriateFor({InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION, InstallRole.REGISTRY_UPDATE}) @Occurrence(OccurrenceType.ONCE) APPLICATION_PROVIDER_IDENTIFIER(0x5F20),
	@AppropriateFor({InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION, InstallRole.REGISTRY_UPDATE}) @Occurrence(OccurrenceType.ONCE) TOKEN_IDENTIFIER_NUMBER(0x93),
	@AppropriateFor({InstallRole.LOAD, InstallRole.INSTALL, InstallRole.MAKE_SELECTABLE, InstallRole.EXTRADITION, InstallRole.REGISTRY_UPDATE}) @Occurrence(OccurrenceType.ONCE) DIGITAL_SIGNATURE_COUNTER(0x93);

	/**
	 * BER tag of the element; it can span two bytes, as 0x5F20 does.
	 */
	int tag;

	InstallParameterToken(int tag) { this.tag = tag; }

	/**
	 * Read by the inserter after casting the generic token back to this enum.
	 */
	private int tag() { return tag; }

	// Proxy class instance facility
	@Override
	public InstallParameterInserter getInserter() { return INSERTER; }

	/**
	 * One instance serves every constant, and its methods keep no state between calls; all state
	 * lives in the InstallParameters passed in.
	 */
	private final static InstallParameterInserter INSERTER = new InstallParameterInserter() {

		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void set(InstallParameters object, T t, long value)
		{
			// The cast requires t to be a constant of this enum; any other InsertToken throws
			// ClassCastException.
			int tag = ((InstallParameterToken) t).tag();
			byte[] val;
			switch (((InstallParameterToken) t)) {
				// TODO make this DRY
				case NON_VOLATILE_CODE_SPACE_LIMIT:
				case NON_VOLATILE_CODE_MINIMUM_MEMORY:
				case VOLATILE_DATA_SPACE_LIMIT:
				case VOLATILE_DATA_MINIMUM_MEMORY:
				case VOLATILE_MEMORY_QUOTA:
				case NON_VOLATILE_DATA_SPACE_LIMIT:
				case NON_VOLATILE_DATA_MINIMUM_MEMORY:
				case NON_VOLATILE_MEMORY_QUOTA:
				case CODE_RESERVED_MEMORY:
					// Values 0 to 0x7FFF become two big-endian bytes, e.g. 0x1234 gives {0x12,
					// 0x34}; larger values up to 0x7FFFFFFF take four bytes, e.g. 0x8000 gives
					// {0x00, 0x00, 0x80, 0x00}.
					if ((value >= 0) && (value <= 0x7FFF)) {
						val = new byte[] {(byte) (value >> 8), (byte) value};
					} else if ((value > 0x7FFF) && (value <= 0x7FFFFFFF)) {
						val = new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
					} else {
						throw new IllegalArgumentException("value " + value + "/0x" + Long.toHexString(value).toUpperCase() + " too large for " + t.name().replace('_', ' ').toLowerCase() + " (has more than 32 significant bits)");
					}
					break;
				// Reserved-memory values always take two bytes, so the full 0 to 0xFFFF range is
				// allowed, e.g. 0xFFFF gives {0xFF, 0xFF}.
				case VOLATILE_RESERVED_MEMORY:
				case NON_VOLATILE_RESERVED_MEMORY:
					if ((value >= 0) && (value <= 0xFFFF)) {
						val = new byte[] {(byte) (value >> 8), (byte) value};
					} else {
						throw new IllegalArgumentException("value " + value + "/0x"
								+ Long.toHexString(value).toUpperCase() + " too large for "
								+ t.name().replace('_', ' ').toLowerCase()
								+ " (has more than 16 significant bits)");
					}
					break;
				// Byte-valued tokens must go through the byte[] overload instead.
				default:
					throw new UnsupportedOperationException("cannot set numerical value " + value + "/0x" + Long.toHexString(value).toUpperCase() + " for installation parameter " + t);
			}
			// remove and add return the updated TLV, so each result is reassigned; the 0xEF
			// container is taken out of the root, the old element with this tag is replaced, and
			// the container is added back.
			TLV root = object.getRootTLV();
			TLV efTlv = root.find(0xEF);
			TLV tlv = new TLV(tag, val, TLV.Type.BER_TLV);

			root = root.remove(efTlv);
			if (efTlv != null) {
				efTlv = efTlv.remove(efTlv.find(tag)).add(tlv);
			} else {
				// Without an existing 0xEF container, a new one is built holding just this
				// element.
				efTlv = new TLV(0xEF, tlv, TLV.Type.BER_TLV);
			}

			object.setRootTLV(root.add(efTlv));
		}

		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void set(InstallParameters object, T t, byte[] value)
		{
			// subTag names the element to replace in the root: the token's own tag for root-level
			// tokens, or the 0xEF or 0xB6 container otherwise.
			int tag = ((InstallParameterToken) t).tag();
			int subTag;
			boolean inSub;
			switch (((InstallParameterToken) t)) {
			case APPLICATION_SPECIFIC_PARAMETERS:
				inSub = false;
				// With subTag equal to the tag, sub is any existing 0xC9 element, which is
				// replaced directly without a container.
				subTag = tag;
				break;
			case LOAD_FILE_DATA_BLOCK_FORMAT_ID:
			case LOAD_FILE_DATA_BLOCK_PARAMETERS:
			case GLOBAL_SERVICE_PARAMETERS:
			case IMPLICIT_SELECTION_PARAMETER:
			case RESTRICT_PARAMETER:
				inSub = true;
				subTag = 0xEF;
				break;
			case TOKEN_ISSUER_ID:
			case CARD_IMAGE_NUMBER:
			case APPLICATION_PROVIDER_IDENTIFIER:
			case TOKEN_IDENTIFIER_NUMBER:
			case DIGITAL_SIGNATURE_COUNTER:
				inSub = true;
				subTag = 0xB6;
				break;
			default:
				throw new UnsupportedOperationException("cannot set value " + LogUtil.toString(value) + " for installation parameter " + t);
			}
			TLV root = object.getRootTLV();
			TLV sub = root.find(subTag);
			// A null value is stored as an element with an empty value.
			TLV tlv = new TLV(tag, value != null ? value : new byte[] {}, TLV.Type.BER_TLV);

			if (inSub) {
				root = root.remove(sub);
				if (sub != null) {
					// Any earlier child with the same tag is removed before the new one is added,
					// which keeps each tag at most once per container.
					sub = sub.remove(sub.find(tag)).add(tlv);
				} else {
					sub = new TLV(subTag, tlv, TLV.Type.BER_TLV);
				}
				root = root.add(sub);
			} else {
				root = root.remove(sub).add(tlv);
			}

			object.setRootTLV(root);
		}

		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> long getAsLong(InstallParameters object, T t)
		{
			// Only memory tokens in the 0xEF container have a numeric form; the bytes are read
			// back big-endian, so {0x12, 0x34} gives 0x1234 and two- and four-byte encodings from
			// set both come back unchanged.
			long result = 0;
			switch (((InstallParameterToken) t)) {
			case NON_VOLATILE_CODE_SPACE_LIMIT:
			case NON_VOLATILE_CODE_MINIMUM_MEMORY:
			case VOLATILE_DATA_SPACE_LIMIT:
			case VOLATILE_DATA_MINIMUM_MEMORY:
			case VOLATILE_MEMORY_QUOTA:
			case NON_VOLATILE_DATA_SPACE_LIMIT:
			case NON_VOLATILE_DATA_MINIMUM_MEMORY:
			case NON_VOLATILE_MEMORY_QUOTA:
			case CODE_RESERVED_MEMORY:
			case VOLATILE_RESERVED_MEMORY:
			case NON_VOLATILE_RESERVED_MEMORY:
				try {
					byte[] value = object.getRootTLV().find(0xEF).find(((InstallParameterToken) t).tag()).getValue();
					for (int i = 0; i < value.length; i++)
						result = (result << 8) | (value[i] & 0xFF);
					return result;
				} catch (NullPointerException npx) {
					throw new NoSuchElementException(t.name());
				}
			default:
				throw new UnsupportedOperationException("cannot get numerical value for installation parameter " + t);
			}
		}

		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> byte[] get(InstallParameters object, T t)
		{
			byte[] result;
			int tag = ((InstallParameterToken) t).tag();
			// Lookup follows the same three placements that the byte[] set uses; a missing element
			// raises NoSuchElementException rather than returning null.
			switch (((InstallParameterToken) t)) {
			case APPLICATION_SPECIFIC_PARAMETERS:
				try {
					result = object.getRootTLV().find(tag).getValue();
				} catch (NullPointerException npx) {
					throw new NoSuchElementException(t.name());
				}
				break;
			case LOAD_FILE_DATA_BLOCK_FORMAT_ID:
			case LOAD_FILE_DATA_BLOCK_PARAMETERS:
			case GLOBAL_SERVICE_PARAMETERS:
			case IMPLICIT_SELECTION_PARAMETER:
			case RESTRICT_PARAMETER:
				try {
					result = object.getRootTLV().find(0xEF).find(tag).getValue();
				} catch (NullPointerException npx) {
					throw new NoSuchElementException(t.name());
				}
				break;
			case TOKEN_ISSUER_ID:
			case CARD_IMAGE_NUMBER:
			case APPLICATION_PROVIDER_IDENTIFIER:
			case TOKEN_IDENTIFIER_NUMBER:
			case DIGITAL_SIGNATURE_COUNTER:
				try {
					result = object.getRootTLV().find(0xB6).find(tag).getValue();
				} catch (NullPointerException npx) {
					throw new NoSuchElementException(t.name());
				}
				break;
			default:
				throw new UnsupportedOperationException("cannot get value for installation parameter " + t);
			}
			return result;
		}

		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> boolean contains(InstallParameters object, T t)
		{
			// Unlike get, a missing container or element gives false rather than an exception.
			boolean result = false;
			int tag = ((InstallParameterToken) t).tag();
			TLV root = object.getRootTLV();
			switch (((InstallParameterToken) t)) {
			// TODO make this DRY
			case NON_VOLATILE_CODE_SPACE_LIMIT:
			case NON_VOLATILE_CODE_MINIMUM_MEMORY:
			case VOLATILE_DATA_SPACE_LIMIT:
			case VOLATILE_DATA_MINIMUM_MEMORY:
			case VOLATILE_MEMORY_QUOTA:
			case NON_VOLATILE_DATA_SPACE_LIMIT:
			case NON_VOLATILE_DATA_MINIMUM_MEMORY:
			case NON_VOLATILE_MEMORY_QUOTA:
			case CODE_RESERVED_MEMORY:
			case VOLATILE_RESERVED_MEMORY:
			case NON_VOLATILE_RESERVED_MEMORY:
			case LOAD_FILE_DATA_BLOCK_FORMAT_ID:
			case LOAD_FILE_DATA_BLOCK_PARAMETERS:
			case GLOBAL_SERVICE_PARAMETERS:
			case IMPLICIT_SELECTION_PARAMETER:
			case RESTRICT_PARAMETER:
				// The memory tokens and the load-file, service, selection and restrict tokens are
				// all checked in the 0xEF container.
				TLV efTlv = root.find(0xEF);
				result = (efTlv != null) && (efTlv.find(tag) != null);
				break;
			case APPLICATION_SPECIFIC_PARAMETERS:
				result = root.find(tag) != null;
				break;
			case TOKEN_ISSUER_ID:
			case CARD_IMAGE_NUMBER:
			case APPLICATION_PROVIDER_IDENTIFIER:
			case TOKEN_IDENTIFIER_NUMBER:
			case DIGITAL_SIGNATURE_COUNTER:
				TLV subTlv = root.find(0xB6);
				result = (subTlv != null) && (subTlv.find(tag) != null);
				break;
			default:
				throw new IllegalStateException("cannot handle unknown installation parameter " + t);
			}
			return result;
		}

		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void add(InstallParameters object, T t, long value)
		{
			// Every token is marked for a single occurrence, so appending a second value is
			// refused; set replaces the value instead.
			throw new UnsupportedOperationException("cannot add any value for installation parameter " + t);
		}

		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void add(InstallParameters object, T t, byte[] value)
		{
			throw new UnsupportedOperationException("cannot add any value for installation parameter " + t);
		}

		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<Long> getAllAsLong(InstallParameters object, T t)
		{
			// No token holds several values, so both multi-value reads throw regardless of the
			// object's contents.
			throw new NoSuchElementException(t.name());
		}

		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<byte[]> getAll(InstallParameters object, T t)
		{
			throw new NoSuchElementException(t.name());
		}

		@SuppressWarnings("null")
		@Override
		public <T extends Enum<?> & InsertToken<InstallParameters>> void remove(InstallParameters object, T t)
		{
			// Removing a token that is absent leaves the tree as it is for the container cases,
			// since setRootTLV is called only when the element was found.
			int tag = ((InstallParameterToken) t).tag();
			TLV root = object.getRootTLV();
			TLV sub;
			TLV tlv;
			switch (((InstallParameterToken) t)) {
			// TODO make this DRY
			case NON_VOLATILE_CODE_SPACE_LIMIT:
			case NON_VOLATILE_CODE_MINIMUM_MEMORY:
			case VOLATILE_DATA_SPACE_LIMIT:
			case VOLATILE_DATA_MINIMUM_MEMORY:
			case VOLATILE_MEMORY_QUOTA:
			case NON_VOLATILE_DATA_SPACE_LIMIT:
			case NON_VOLATILE_DATA_MINIMUM_MEMORY:
			case NON_VOLATILE_MEMORY_QUOTA:
			case CODE_RESERVED_MEMORY:
			case VOLATILE_RESERVED_MEMORY:
			case NON_VOLATILE_RESERVED_MEMORY:
			case LOAD_FILE_DATA_BLOCK_FORMAT_ID:
			case LOAD_FILE_DATA_BLOCK_PARAMETERS:
			case GLOBAL_SERVICE_PARAMETERS:
			case IMPLICIT_SELECTION_PARAMETER:
			case RESTRICT_PARAMETER:
				sub = root.find(0xEF);
				tlv = (sub != null) ? sub.find(tag) : null;
				if (tlv != null) {
					root = root.remove(sub);
					sub = sub.remove(tlv);

					// A container left with no children is not added back, so removing its last
					// element also drops the 0xEF wrapper.
					if (sub.numberOfChildTLVs() > 0) {
						root = root.add(sub);
					}

					object.setRootTLV(root);
				}
				break;
			case APPLICATION_SPECIFIC_PARAMETERS:
				// Root-level tokens are removed directly from the root with no container handling.
				object.setRootTLV(root.remove(root.find(tag)));
				break;
			case TOKEN_ISSUER_ID:
			case CARD_IMAGE_NUMBER:
			case APPLICATION_PROVIDER_IDENTIFIER:
			case TOKEN_IDENTIFIER_NUMBER:
			case DIGITAL_SIGNATURE_COUNTER:
				sub = root.find(0xB6);
				tlv = (sub != null) ? sub.find(tag) : null;
				if (tlv != null) {
					root = root.remove(sub);
					sub = sub.remove(tlv);

					// Same rule for 0xB6: once its last child is removed, the whole container is
					// dropped.
					if (sub.numberOfChildTLVs() > 0) {
						root = root.add(sub);
					}

					object.setRootTLV(root);
				}
				break;
			default:
				throw new IllegalStateException("cannot handle unknown installation parameter " + t);
			}
		}
	};
}
