/*
 * Holds a set of byte-string protocol values and a parallel set of mask values, and converts them
 * to and from a nested TLV encoding. The values travel inside an outer A0 element and the masks
 * inside an outer A1 element; both use the inner tags 80 to 86. Parsing with assign() first calls
 * clear(), then sends each inner value through the matching setter, so every length check applies
 * to decoded data as well as to direct calls. The shared flag requestedByOpen decides whether
 * toBytes(), toString() and isEmpty() take the masks into account. assign() sets that flag to
 * false only when an A1 element is present.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.IGenericTlvParser;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * Serialized form is produced by toBytes(); the same bytes can be fed back through the Bytes
 * constructor or assign().
 */
public class ProtocolDataTypeA implements IBytesSerializable {

	/**
	 * One-byte constants for the cidSupport field; setCidSupport itself accepts any single byte
	 * and does not compare against these.
	 */
	public interface CIDSupportIndicators {
		Bytes INDICATES = new Bytes("01");
		Bytes MAY_NOT_INDICATE = new Bytes("00");
	}

	// ============================================================================
	// Data:
	// ============================================================================

	private static final ITag UidTag = new ByteTag(0x80).setLengthCodec(ByteLengthCodec.getInstance());
	/**
	 * All tags use the one-byte length codec, and the same tag numbers 80 to 86 identify a value
	 * under A0 and its mask under A1.
	 */
	private static final ITag SakTag = new ByteTag(0x81).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag AtqaTag = new ByteTag(0x82).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag ApplDataTag = new ByteTag(0x83).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag FwiSfgiTag = new ByteTag(0x84).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag CidTag = new ByteTag(0x85).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag RateTag = new ByteTag(0x86).setLengthCodec(ByteLengthCodec.getInstance());
	/**
	 * A0 children are read directly from the outer parse via getChildren(), while the A1 value is
	 * parsed again with innerTags in assign().
	 */
	private static final ITag A0Tag = new ByteTag(0xA0, true).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag A1Tag = new ByteTag(0xA1, true).setLengthCodec(ByteLengthCodec.getInstance());
	/**
	 * innerTags is the prototype set for the second parse of an A1 value; Tags is the prototype
	 * set for the outer parse.
	 */
	private static final ITag[] innerTags = new ITag[] { UidTag, SakTag, AtqaTag, ApplDataTag, FwiSfgiTag, CidTag, RateTag };
	private static final ITag[] Tags = new ITag[] { A0Tag, A1Tag };

	/**
	 * Left at Java's default false by the no-arg constructor, because clear() does not reset it;
	 * assign() with non-empty data sets it from the presence of A1.
	 */
	private boolean requestedByOpen;
	private Bytes uniqueIdentifier;
	private Bytes sAcKnowledge;
	private Bytes answerToRequest;
	private Bytes answerToSelect;
	private Bytes fwiAndSfgi;
	private Bytes cidSupport;
	private Bytes maxDataRate;
	/**
	 * Each mask field mirrors the value field of the same tag and is filled only from an A1
	 * element or by its setter.
	 */
	private Bytes uniqueIdentifierMask;
	private Bytes sAcKnowledgeMask;
	private Bytes answerToRequestMask;
	private Bytes answerToSelectMask;
	private Bytes fwiAndSfgiMask;
	private Bytes cidSupportMask;
	private Bytes maxDataRateMask;

	// ============================================================================
	// Construction:
	// ============================================================================
	public ProtocolDataTypeA() {
		// Starts every field as an empty Bytes so getters and toBytes() never meet null.
		clear();
	}

	public ProtocolDataTypeA(Bytes data) {
		// data must be non-null; malformed content ends in IllegalArgumentException rather than a
		// partly filled object, because assign() clears first.
		assign(data);
	}

	// ============================================================================
	// Implementation:
	// ============================================================================
	public boolean isRequestedByOpen() {
		return this.requestedByOpen;
	}

	public Bytes getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public Bytes getSelectAcKnowledge() {
		return sAcKnowledge;
	}

	public Bytes getAnswerToRequest() {
		return answerToRequest;
	}

	public Bytes getAnswerToSelect() {
		return answerToSelect;
	}

	public Bytes getFwiAndSfgi() {
		return fwiAndSfgi;
	}

	public Bytes getCidSupport() {
		return cidSupport;
	}

	public Bytes getMaxDataRate() {
		return maxDataRate;
	}

	public Bytes getUniqueIdentifierMask() {
		return uniqueIdentifierMask;
	}

	public Bytes getSelectAcKnowledgeMask() {
		return sAcKnowledgeMask;
	}

	public Bytes getAnswerToRequestMask() {
		return answerToRequestMask;
	}

	public Bytes getAnswerToSelectMask() {
		return answerToSelectMask;
	}

	public Bytes getFwiAndSfgiMask() {
		return fwiAndSfgiMask;
	}

	public Bytes getCidSupportMask() {
		return cidSupportMask;
	}

	public Bytes getMaxDataRateMask() {
		return maxDataRateMask;
	}

	public void setRequestedByOpen(boolean requestedByOpen) {
		this.requestedByOpen = requestedByOpen;
	}

	public void setUniqueIdentifier(Bytes uniqueIdentifier) {
		// Null or empty input resets the field to empty instead of failing; otherwise only lengths
		// 1, 5, 8 or 11 pass, so a 4-byte value throws.
		if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {
			if (!((uniqueIdentifier.getLength() == 1) || (uniqueIdentifier.getLength() == 5) || (uniqueIdentifier.getLength() == 8) || (uniqueIdentifier.getLength() == 11))) {
				throw new IllegalArgumentException("Illegal UID length.");
			}
			this.uniqueIdentifier = new Bytes(uniqueIdentifier);
		}
		else {
			this.uniqueIdentifier = new Bytes();
		}
	}

	public void setSelectAcKnowledge(Bytes acKnowledge) {
		if (acKnowledge != null && !acKnowledge.isEmpty()) {
			// Exactly one byte is accepted; a two-byte value throws while an empty one clears the
			// field.
			if (acKnowledge.getLength() != 1) {
				throw new IllegalArgumentException("Illegal SAK length.");
			}
			this.sAcKnowledge = new Bytes(acKnowledge);
		}
		else {
			this.sAcKnowledge = new Bytes();
		}
	}

	public void setAnswerToRequest(Bytes answerToRequest) {
		if (answerToRequest != null && !answerToRequest.isEmpty()) {
			if (answerToRequest.getLength() != 2) {
				throw new IllegalArgumentException("Illegal ATQA length.");
			}
			this.answerToRequest = new Bytes(answerToRequest);
		}
		else {
			this.answerToRequest = new Bytes();
		}
	}

	public void setAnswerToSelect(Bytes answerToSelect) {
		if (answerToSelect != null && !answerToSelect.isEmpty()) {
			// Any length from 1 to 16 is accepted; 17 bytes throws.
			if (answerToSelect.getLength() > 16) {
				throw new IllegalArgumentException("Illegal ATS Historical bytes length.");
			}
			this.answerToSelect = new Bytes(answerToSelect);
		}
		else {
			this.answerToSelect = new Bytes();
		}
	}

	public void setFwiAndSfgi(Bytes fwiAndSfgi) {
		if (fwiAndSfgi != null && !fwiAndSfgi.isEmpty()) {
			// Since the empty case is handled above, the check of more than 1 leaves exactly one
			// byte as the only accepted length.
			if (fwiAndSfgi.getLength() > 1) {
				throw new IllegalArgumentException("Illegal FWI and SFGI length.");
			}
			this.fwiAndSfgi = new Bytes(fwiAndSfgi);
		}
		else {
			this.fwiAndSfgi = new Bytes();
		}
	}

	public void setCidSupport(Bytes cidSupport) {
		if (cidSupport != null && !cidSupport.isEmpty()) {
			if (cidSupport.getLength() > 1) {
				throw new IllegalArgumentException("Illegal CID Support length.");
			}
			this.cidSupport = new Bytes(cidSupport);
		}
		else {
			this.cidSupport = new Bytes();
		}
	}

	public void setMaxDataRate(Bytes maxDataRate) {
		if (maxDataRate != null && !maxDataRate.isEmpty()) {
			// Only exactly three bytes are accepted, the same rule as setMaxDataRateMask.
			if (maxDataRate.getLength() != 3) {
				throw new IllegalArgumentException("Illegal MaxDataRate length.");
			}
			this.maxDataRate = new Bytes(maxDataRate);
		}
		else {
			this.maxDataRate = new Bytes();
		}
	}

	public void setUniqueIdentifierMask(Bytes uniqueIdentifierMask) {
		if (uniqueIdentifierMask != null && !uniqueIdentifierMask.isEmpty()) {
			// A mask may be much longer than its value; anything up to 255 (0xFF) bytes passes, so
			// a 256-byte mask throws.
			if (uniqueIdentifierMask.getLength() > 0xFF) {
				throw new IllegalArgumentException("Illegal UID Mask length.");
			}
			this.uniqueIdentifierMask = new Bytes(uniqueIdentifierMask);
		}
		else {
			this.uniqueIdentifierMask = new Bytes();
		}
	}

	public void setSelectAcKnowledgeMask(Bytes acKnowledgeMask) {
		if (acKnowledgeMask != null && !acKnowledgeMask.isEmpty()) {
			if (acKnowledgeMask.getLength() != 1) {
				throw new IllegalArgumentException("Illegal SAK Mask length.");
			}
			this.sAcKnowledgeMask = new Bytes(acKnowledgeMask);
		}
		else {
			this.sAcKnowledgeMask = new Bytes();
		}
	}

	public void setAnswerToRequestMask(Bytes answerToRequestMask) {
		if (answerToRequestMask != null && !answerToRequestMask.isEmpty()) {
			// Unlike the value, which must be exactly two bytes, the mask may be one or two bytes.
			if (answerToRequestMask.getLength() > 2) {
				throw new IllegalArgumentException("Illegal ATQA Mask length.");
			}
			this.answerToRequestMask = new Bytes(answerToRequestMask);
		}
		else {
			this.answerToRequestMask = new Bytes();
		}
	}

	public void setAnswerToSelectMask(Bytes answerToSelectMask) {
		if (answerToSelectMask != null && !answerToSelectMask.isEmpty()) {
			// Same 255-byte limit as the UID mask, which is wider than the 16-byte limit on the
			// value itself.
			if (answerToSelectMask.getLength() > 0xFF) {
				throw new IllegalArgumentException("Illegal Mask for ATS Historical bytes length.");
			}
			this.answerToSelectMask = new Bytes(answerToSelectMask);
		}
		else {
			this.answerToSelectMask = new Bytes();
		}
	}

	public void setFwiAndSfgiMask(Bytes fwiAndSfgiMask) {
		if (fwiAndSfgiMask != null && !fwiAndSfgiMask.isEmpty()) {
			if (fwiAndSfgiMask.getLength() > 1) {
				throw new IllegalArgumentException("Illegal FWI and SFGI Mask length.");
			}
			this.fwiAndSfgiMask = new Bytes(fwiAndSfgiMask);
		}
		else {
			this.fwiAndSfgiMask = new Bytes();
		}
	}

	public void setCidSupportMask(Bytes cidSupportMask) {
		if (cidSupportMask != null && !cidSupportMask.isEmpty()) {
			if (cidSupportMask.getLength() > 1) {
				throw new IllegalArgumentException("Illegal CID Support Mask length.");
			}
			this.cidSupportMask = new Bytes(cidSupportMask);
		}
		else {
			this.cidSupportMask = new Bytes();
		}
	}

	public void setMaxDataRateMask(Bytes maxDataRateMask) {
		if (maxDataRateMask != null && !maxDataRateMask.isEmpty()) {
			if (maxDataRateMask.getLength() != 3) {
				throw new IllegalArgumentException("Illegal MaxDataRate Mask length.");
			}
			this.maxDataRateMask = new Bytes(maxDataRateMask);
		}
		else {
			this.maxDataRateMask = new Bytes();
		}
	}

	/**
	 * Replaces all current content: fields missing from data end up empty rather than keeping
	 * earlier values; empty data only clears the byte fields and leaves requestedByOpen unchanged.
	 */
	public void assign(Bytes data) {
		// initialize data.
		clear();
		if (!data.isEmpty()) {
			try {
				IGenericTlvParser parser;
				parser = new PrototypeGenericTlvParser(Tags, new ByteTag().setLengthCodec(ByteLengthCodec.getInstance()));
				// Assume no masks, then the first pass below turns the flag off if an A1 element
				// appears anywhere, whatever its position relative to A0.
				requestedByOpen = true;
				GenericTlv[] tlvs = parser.createTlvs(data);
				// check whether tlv contains mask field
				for (int ii = 0; ii < tlvs.length; ii++) {
					GenericTlv tlv = tlvs[ii];
					ITag tag = tlv.getTag();
					if (A1Tag.equals(tag)) {
						requestedByOpen = false;
					}
				}

				for (int ii = 0; ii < tlvs.length; ii++) {
					GenericTlv tlv = tlvs[ii];
					ITag tag = tlv.getTag();
					if (A0Tag.equals(tag)) {
						// A duplicate inner tag simply calls the setter again, so the later
						// occurrence wins; a value of the wrong length makes its setter throw.
						GenericTlv[] innerTlvs = tlv.getChildren();
						for (int i = 0; i < innerTlvs.length; i++) {
							GenericTlv innerTlv = innerTlvs[i];
							ITag innerTag = innerTlv.getTag();
							if (UidTag.equals(innerTag)) {
								setUniqueIdentifier(innerTlv.getValue());
							}
							else if (SakTag.equals(innerTag)) {
								setSelectAcKnowledge(innerTlv.getValue());
							}
							else if (AtqaTag.equals(innerTag)) {
								setAnswerToRequest(innerTlv.getValue());
							}
							else if (ApplDataTag.equals(innerTag)) {
								setAnswerToSelect(innerTlv.getValue());
							}
							else if (FwiSfgiTag.equals(innerTag)) {
								setFwiAndSfgi(innerTlv.getValue());
							}
							else if (CidTag.equals(innerTag)) {
								setCidSupport(innerTlv.getValue());
							}
							else if (RateTag.equals(innerTag)) {
								setMaxDataRate(innerTlv.getValue());
							}
							else {
								// Any tag under A0 other than 80 to 86 rejects the whole input.
								throw new IllegalArgumentException("Illegal ProtocolDataTypeA A0 parameters field");
							}
						}
					}
					else if (A1Tag.equals(tag)) {
						// The A1 value is re-parsed as raw bytes against innerTags instead of
						// being taken from getChildren().
						IGenericTlvParser innerParser = new PrototypeGenericTlvParser(innerTags);
						GenericTlv[] innerTlvs = innerParser.createTlvs(tlv.getValue());
						for (int i = 0; i < innerTlvs.length; i++) {
							GenericTlv innerTlv = innerTlvs[i];
							ITag innerTag = innerTlv.getTag();
							if (UidTag.equals(innerTag)) {
								setUniqueIdentifierMask(innerTlv.getValue());
							}
							else if (SakTag.equals(innerTag)) {
								setSelectAcKnowledgeMask(innerTlv.getValue());
							}
							else if (AtqaTag.equals(innerTag)) {
								setAnswerToRequestMask(innerTlv.getValue());
							}
							else if (ApplDataTag.equals(innerTag)) {
								setAnswerToSelectMask(innerTlv.getValue());
							}
							else if (FwiSfgiTag.equals(innerTag)) {
								setFwiAndSfgiMask(innerTlv.getValue());
							}
							else if (CidTag.equals(innerTag)) {
								setCidSupportMask(innerTlv.getValue());
							}
							else if (RateTag.equals(innerTag)) {
								setMaxDataRateMask(innerTlv.getValue());
							}
							else {
								throw new IllegalArgumentException("Illegal ProtocolDataTypeA A1 parameters field");
							}
						}
					}
					else {
						// Only A0 and A1 are allowed at the outer level; any other tag rejects the
						// input.
						throw new IllegalArgumentException("Illegal ProtocolDataTypeA parameters field");
					}
				}

			}
			catch (IllegalArgumentException e) {
				throw e;
			}
			catch (Exception e) {
				throw new IllegalArgumentException("Illegal ProtocolDataTypeA parameter field");
			}
		}
	}

	/**
	 * Does not touch requestedByOpen, so the flag survives a clear.
	 */
	public void clear() {
		uniqueIdentifier = new Bytes();
		sAcKnowledge = new Bytes();
		answerToRequest = new Bytes();
		answerToSelect = new Bytes();
		fwiAndSfgi = new Bytes();
		cidSupport = new Bytes();
		maxDataRate = new Bytes();
		uniqueIdentifierMask = new Bytes();
		sAcKnowledgeMask = new Bytes();
		answerToRequestMask = new Bytes();
		answerToSelectMask = new Bytes();
		fwiAndSfgiMask = new Bytes();
		cidSupportMask = new Bytes();
		maxDataRateMask = new Bytes();
	}

	/**
	 * With requestedByOpen true the masks are ignored: an object holding only a UID mask reports
	 * empty in that mode but non-empty when the flag is false.
	 */
	public boolean isEmpty() {
		boolean a0IsEmpty = false;
		if (uniqueIdentifier.isEmpty() && sAcKnowledge.isEmpty() && answerToRequest.isEmpty() && answerToSelect.isEmpty() && fwiAndSfgi.isEmpty() && cidSupport.isEmpty() && maxDataRate.isEmpty()) {
			a0IsEmpty = true;
		}
		if (isRequestedByOpen()) {
			return a0IsEmpty;
		}
		else if (a0IsEmpty && uniqueIdentifierMask.isEmpty() && answerToRequestMask.isEmpty() && answerToSelectMask.isEmpty() && fwiAndSfgiMask.isEmpty() && cidSupportMask.isEmpty() && maxDataRateMask.isEmpty()
				&& sAcKnowledgeMask.isEmpty()) return true;
		else return false;
	}

	@Override
	public Bytes toBytes() {
		// Children are written in fixed tag order 80 to 86 regardless of the order they were
		// parsed in, and empty fields are omitted.
		Bytes bytes = new Bytes();
		GenericTlv a0Tlv = new GenericTlv(A0Tag);
		if (!uniqueIdentifier.isEmpty()) a0Tlv.appendChild(new GenericTlv(UidTag, uniqueIdentifier));
		if (!sAcKnowledge.isEmpty()) a0Tlv.appendChild(new GenericTlv(SakTag, sAcKnowledge));
		if (!answerToRequest.isEmpty()) a0Tlv.appendChild(new GenericTlv(AtqaTag, answerToRequest));
		if (!answerToSelect.isEmpty()) a0Tlv.appendChild(new GenericTlv(ApplDataTag, answerToSelect));
		if (!fwiAndSfgi.isEmpty()) a0Tlv.appendChild(new GenericTlv(FwiSfgiTag, fwiAndSfgi));
		if (!cidSupport.isEmpty()) a0Tlv.appendChild(new GenericTlv(CidTag, cidSupport));
		if (!maxDataRate.isEmpty()) a0Tlv.appendChild(new GenericTlv(RateTag, maxDataRate));
		// The A0 element is appended only when it does not report itself empty, so an object with
		// no values yields no A0 bytes.
		if (!a0Tlv.isEmpty()) bytes.append(a0Tlv.toBytes());
		// mask fields are only encoded when not requested by OPEN
		if (!requestedByOpen) {
			GenericTlv a1Tlv = new GenericTlv(A1Tag);
			if (!uniqueIdentifierMask.isEmpty()) a1Tlv.appendChild(new GenericTlv(UidTag, uniqueIdentifierMask));
			if (!sAcKnowledgeMask.isEmpty()) a1Tlv.appendChild(new GenericTlv(SakTag, sAcKnowledgeMask));
			if (!answerToRequestMask.isEmpty()) a1Tlv.appendChild(new GenericTlv(AtqaTag, answerToRequestMask));
			if (!answerToSelectMask.isEmpty()) a1Tlv.appendChild(new GenericTlv(ApplDataTag, answerToSelectMask));
			if (!fwiAndSfgiMask.isEmpty()) a1Tlv.appendChild(new GenericTlv(FwiSfgiTag, fwiAndSfgiMask));
			if (!cidSupportMask.isEmpty()) a1Tlv.appendChild(new GenericTlv(CidTag, cidSupportMask));
			if (!maxDataRateMask.isEmpty()) a1Tlv.appendChild(new GenericTlv(RateTag, maxDataRateMask));
			if (!a1Tlv.isEmpty()) bytes.append(a1Tlv.toBytes());
		}
		return bytes;
	}

	@Override
	public String toString() {
		// Line separator appended after each printed entry.
		final String result = "\r\n";
		StringBuffer sb = new StringBuffer();
		if (!uniqueIdentifier.isEmpty()) {
			sb.append("Unique Identifier (80): ").append(uniqueIdentifier.toString()).append(result);
		}
		if (!sAcKnowledge.isEmpty()) {
			sb.append("Preformatted Select AcKnowledge (81): ").append(sAcKnowledge.toString()).append(result);
		}
		if (!answerToRequest.isEmpty()) {
			sb.append("ATQA (82): ").append(answerToRequest.toString()).append(result);
		}
		if (!answerToSelect.isEmpty()) {
			// Some fields are printed through toBytes().toString() and maxDataRate through
			// toString(true), so the text format differs from field to field.
			sb.append("Answer To Select (83): ").append(answerToSelect.toBytes().toString()).append(result);
		}
		if (!fwiAndSfgi.isEmpty()) {
			sb.append("Frame Waiting Time (84) and Start-up frame guard time (SFGI) (84): ").append(fwiAndSfgi.toBytes().toString()).append(result);
		}
		if (!cidSupport.isEmpty()) {
			sb.append("Card Identifier Support (85): ").append(cidSupport.toBytes().toString()).append(result);
		}
		if (!maxDataRate.isEmpty()) {
			sb.append("Maximum Data Rate (86): ").append(maxDataRate.toString(true)).append(result);
		}
		// add the mask values as well when not requested by OPEN
		if (!requestedByOpen) {
			// In mask mode every mask label is printed even when its mask is empty, except the FWI
			// and SFGI mask, which appears only when set.
			sb.append("Unique Identifier Mask(80): ");
			sb.append(uniqueIdentifierMask.toString()).append(result);

			sb.append("Preformatted Select AcKnowledge Mask (81): ");
			sb.append(sAcKnowledgeMask.toString()).append(result);

			sb.append("ATQA Mask(82): ");
			sb.append(answerToRequestMask.toString()).append(result);

			sb.append("Answer To Select Mask(83): ");
			sb.append(answerToSelectMask.toString()).append(result);

			if (!fwiAndSfgiMask.isEmpty()) {
				sb.append("Frame Waiting Time Mask (FWI) and Start-up frame guard time Mask(SFGI) (84): ").append(fwiAndSfgiMask.toString()).append(result);
			}
			sb.append("Card Identifier Support Mask (85): ");
			sb.append(cidSupportMask.toString()).append(result);

			sb.append("Maximum Data Rate Mask (86): ");
			sb.append(maxDataRateMask.toString(true)).append(result);
		}

		return sb.toString();
	}
}
