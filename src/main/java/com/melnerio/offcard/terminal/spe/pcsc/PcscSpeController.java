/*
 * Runs PIN verification and PIN modification on a terminal's secure PIN entry keypad by sending
 * control commands through an IController. On first use it sends a feature request and parses the
 * reply's TLV children into a map from feature tag to control code. It can also query the PIN
 * properties control code, and it caches the properties derived from both. verifyPin and modifyPin
 * then pick either a single direct control code or a start/finish pair, appending a command body
 * built from the parameters with multi-byte fields in host byte order. When an event listener is
 * given, key presses are polled between start and finish, and the listener may abort.
 */
package com.melnerio.offcard.terminal.spe.pcsc;

import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.spe.ISpeController;
import com.melnerio.offcard.terminal.spe.ISpePinFormat;
import com.melnerio.offcard.terminal.spe.SpeMessageParameters;
import com.melnerio.offcard.terminal.spe.SpeModificationParameters;
import com.melnerio.offcard.terminal.spe.SpeParameters;
import com.melnerio.offcard.terminal.spe.SpeTerminalException;
import com.melnerio.offcard.terminal.spe.SpeVerificationParameters;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.StringProperties;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;

import java.util.HashMap;
import java.util.Map;

/**
 * ISpeController implementation for PC/SC compliant chip card terminals.
 * <br>
 * This class uses the PC/SC feature control codes reported by the terminal,
 * including the PIN properties and optional key press polling, to implement
 * the ISpeController interface.
 */
public class PcscSpeController implements ISpeController {

	private static final Tag FeatureVerifyPinStart = new Tag("01");
	private static final Tag FeatureVerifyPinFinish = new Tag("02");
	private static final Tag FeatureModifyPinStart = new Tag("03");
	private static final Tag FeatureModifyPinFinish = new Tag("04");
	private static final Tag FeatureGetKeyPressed = new Tag("05");
	private static final Tag FeatureVerifyPinDirect = new Tag("06");
	private static final Tag FeatureModifyPinDirect = new Tag("07");
	private static final Tag FeatureIfdPinProp = new Tag("0A");
	private static final Tag FeatureAbort = new Tag("0B");
	
	/**
	 * Two feature request control codes; getFeatureRequest chooses between them by operating
	 * system name.
	 */
	private static final Bytes GetFeatureRequestWindows = new Bytes("00 31 35 20");
	private static final Bytes GetFeatureRequestMuscle = new Bytes("42 00 0D 48");
	
	private final IController _controller;
	/**
	 * Maps each Tag found in the feature response to its control code Bytes; filled only by
	 * assertInitialized and read through hasFeature and getControlCode.
	 */
	private final Map _features = new HashMap();
	/**
	 * Stays null until initProperties finishes, so a non-null value is the sign that
	 * initialization is complete.
	 */
	private volatile StringProperties _properties;
	
	/**
	 * Creates a new PcscSpeController object with the given IController instance.
	 */
	public PcscSpeController(IController controller) {
		_controller = controller;
	}
	
	/**
	 * Runs only while _properties is null. The raw feature response is wrapped under tag "20" so
	 * its children can be iterated, and a repeated tag replaces the earlier entry. If any control
	 * call throws, _properties stays null and the next call repeats the whole sequence.
	 */
	private void assertInitialized() throws TerminalException {
		if (_properties == null) {
			Bytes featureRsp = getFeatureRequest();
			ConstructedTlv features = new ConstructedTlv("20", featureRsp);
			TlvIterator iterator = features.iterator();
			while (iterator.hasNext(false)) {
				Tlv child = iterator.getNext(false);
				_features.put(child.getTag(), child.getValue());
			}
			
			Bytes featureIfdPinProp = getControlCode(FeatureIfdPinProp);
			Bytes pinPropRsp = null;
			if (featureIfdPinProp != null) {
				// Without this feature pinPropRsp stays null, and initProperties then sets only
				// the feature-derived flags.
				pinPropRsp = _controller.control(featureIfdPinProp);
			}
			
			initProperties(pinPropRsp);
		}
	}
	
	/**
	 * Returns a clone so callers can append command data without changing the stored code; returns
	 * null for an absent feature, which is why callers check hasFeature first.
	 */
	private Bytes getControlCode(Tag feature) {
		Bytes speControlCode = (Bytes) _features.get(feature);
		
		if (speControlCode != null) {
			speControlCode = (Bytes) speControlCode.clone();
		}
		return speControlCode;
	}
	
	/**
	 * The OS name is upper-cased before matching. An unrecognised OS tries the first request and
	 * falls back to the second only when the first throws TerminalException. Each call sends its
	 * own clone of the constant.
	 */
	private Bytes getFeatureRequest() throws TerminalException {
		if (Legacy.getOsName().toUpperCase().indexOf("WINDOWS") >= 0) {
			return _controller.control((Bytes) GetFeatureRequestWindows.clone());
		} else if (Legacy.getOsName().toUpperCase().indexOf("LINUX") >= 0) {
			return _controller.control((Bytes) GetFeatureRequestMuscle.clone());
		} else if (Legacy.getOsName().toUpperCase().indexOf("MAC") >= 0) {
			return _controller.control((Bytes) GetFeatureRequestMuscle.clone());
		} else {
			try {
				return _controller.control((Bytes) GetFeatureRequestWindows.clone());
			} catch (TerminalException ignore) {
				return _controller.control((Bytes) GetFeatureRequestMuscle.clone());
			}
		}			
	}
	
	/**
	 * Produces either 6 zero bytes when no message parameters exist, or a count byte, a 2-byte
	 * language id and one to three index bytes. The required index count is 1 plus one each for
	 * confirmNew and requestOld, so both set needs 3 indices.
	 */
	private Bytes getMessageData(SpeModificationParameters parameters) {
		SpeMessageParameters msgParameters = parameters.getMessageParameters();
		if (msgParameters == null) {
			return new Bytes(6);
		} else {
			if (msgParameters.getLanguageId() > 0xffff) {
				throw new IllegalArgumentException("Illegal language identifier");
			}
			// The language id is reversed on hosts that are not big-endian, like the other
			// multi-byte fields in these commands.
			Bytes langId = new Bytes(2).setLong(0, msgParameters.getLanguageId(), 2);
			if (!Legacy.isBigEndian()) {
				langId.swapByteOrder();
			}
			
			Bytes messageData = new Bytes();
			int[] indexes = msgParameters.getMessageIndexes();
			if (indexes.length == 0) {
				// With no indices the block is 0xFF, the language id and three zero bytes, 6 bytes
				// in total, the same length as the no-parameters case.
				messageData.append(0xff);
				messageData.append(langId);
				messageData.append(3, 0);
			} else {
				int reqMsgs = 1 + (parameters.getConfirmNew() ? 1 : 0) + (parameters.getRequestOld() ? 1 : 0);
				if (indexes.length != reqMsgs) {
					throw new IllegalArgumentException("Wrong number of message indices");
				}
				messageData.append(indexes.length);
				messageData.append(langId);
				messageData.append(indexes[0]);
				if (indexes.length > 1) {
					messageData.append(indexes[1]); 
				}
				if (indexes.length > 2) {
					messageData.append(indexes[2]);
				}
			}
			return messageData;
		}
	}

	/**
	 * Same layout as the modification variant but with room for only one index, so it is always 4
	 * bytes: count (0 when absent, 0xFF when empty, 1 otherwise), language id, index.
	 */
	private Bytes getMessageData(SpeVerificationParameters parameters) {
		SpeMessageParameters msgParameters = parameters.getMessageParameters();
		if (msgParameters == null) {
			return new Bytes(4);
		} else {
			if (msgParameters.getLanguageId() > 0xffff) {
				throw new IllegalArgumentException("Illegal language identifier");
			}
			Bytes langId = new Bytes(2).setLong(0, msgParameters.getLanguageId(), 2);
			if (!Legacy.isBigEndian()) {
				langId.swapByteOrder();
			}
			
			Bytes messageData = new Bytes();
			int[] indexes = msgParameters.getMessageIndexes();
			if (indexes.length == 0) {
				messageData.append(0xff);
				messageData.append(langId);
				messageData.append(0);
			} else {
				if (indexes.length != 1) {
					throw new IllegalArgumentException("Number of message indices larger than 1");
				}
				messageData.append(1);
				messageData.append(langId);
				messageData.append(indexes[0]);
			}
			return messageData;
		}
	}

	/**
	 * Field order: SPE timeout, key timeout, 3 format bytes, old and new insertion positions,
	 * min/max digits, a flags byte, validation condition, message data, three zero bytes, a 4-byte
	 * command length, then the command itself.
	 */
	private Bytes getModificationCommand(SpeModificationParameters parameters) {
		Bytes command = new Bytes();
		command.append(parameters.getSpeTimeout());
		command.append(parameters.getKeyTimeout());			
		command.append(getPinFormatData(parameters.getFormat()));
		if (parameters.getInsertionPositionOld() > 0xff) {
			throw new IllegalArgumentException("Insertion position of old PIN out of range");
		}
		command.append(parameters.getInsertionPositionOld());
		if (parameters.getInsertionPositionNew() > 0xff) {
			throw new IllegalArgumentException("Insertion position of new PIN out of range");
		}
		command.append(parameters.getInsertionPositionNew());						
		// Min and max digits form a two-byte value, so their order swaps with host endianness.
		if (Legacy.isBigEndian()) {
			command.append(parameters.getMinDigits());
			command.append(parameters.getMaxDigits());
		} else {
			command.append(parameters.getMaxDigits());
			command.append(parameters.getMinDigits());
		}			
		// Flags example: requestOld and confirmNew both true give 0x02 | 0x01 = 0x03.
		command.append((parameters.getRequestOld() ? 0x02 : 0) | (parameters.getConfirmNew() ? 0x01 : 0));
		
		int validationCondition = parameters.getValidationCondition();
		// Only 1 through 7 pass this check; zero and anything above 0x07 throw before any byte
		// reaches the terminal.
		if ((validationCondition == 0) || (validationCondition > 0x07)) {
			throw new IllegalArgumentException("Illegal validation condition");
		}
		command.append(validationCondition);
		command.append(getMessageData(parameters));					
		command.append(3, 0);
		// A 5-byte command yields a length of 5 in four bytes, reversed on hosts that are not
		// big-endian.
		Bytes pinCmdLength = new Bytes(4).setLong(0, parameters.getCommand().getLength(), 4);
		if (!Legacy.isBigEndian()) {
			pinCmdLength.swapByteOrder();
		}
		command.append(pinCmdLength);
		command.append(parameters.getCommand());
		return command;
	}

	/**
	 * Packs the PIN format into three bytes. Byte 0 holds the block position, the
	 * right-justification bit 0x04 and the digit encoding bits. Byte 1 holds the length field size
	 * and the block size. Byte 2 holds the length field position.
	 */
	private Bytes getPinFormatData(ISpePinFormat format) {
		Bytes pinFormat = new Bytes(3);
		int formatString = 0;
			
		// A position that is not a multiple of 8 is allowed up to 16 and shifted left by 3 (4
		// gives 0x20). A multiple of 8 up to 120 is ORed with 0x80 (8 gives 0x88, 0 gives 0x80).
		if ((format.getBlockPosition() & 0x07) != 0) {
			if (format.getBlockPosition() > 16) {
				throw new IllegalArgumentException("PIN block position is not a multiple of 8 bits");
			}
			formatString = format.getBlockPosition() << 3;
		} else {
			if (format.getBlockPosition() > 120) {
				throw new IllegalArgumentException("PIN block position is larger than 120 bits");
			}
			formatString = 0x80 | format.getBlockPosition();
		}				
		if (format.isRightJustification()) {
			formatString |= 0x04;
		}
		formatString |= format.getDigitEncoding().getEncoding();
			
		pinFormat.set(0, formatString);
		if (format.getLengthFieldSize() > 15) {
			throw new IllegalArgumentException("PIN length field size is larger than 15 bits");
		}
		if ((format.getBlockSize() & 0x07) != 0) {
			throw new IllegalArgumentException("PIN block size is not a multiple of 8 bits");
		}
		if (format.getBlockSize() > 120) {
			throw new IllegalArgumentException("PIN block size is larger than 120 bits");
		}
		// Length field size goes in the high nibble and block size in bytes in the low nibble;
		// size 4 with a 64-bit block gives 0x48.
		pinFormat.set(1, (format.getLengthFieldSize() << 4) | (format.getBlockSize() >> 3));
			
		// Non-multiples of 8 up to 16 are stored as is; multiples of 8 up to 120 become 0x10 |
		// position/8, so 16 gives 0x12.
		if ((format.getLengthFieldPosition() & 0x07) != 0) {
			if (format.getLengthFieldPosition() > 16) {
				throw new IllegalArgumentException("PIN length field position is not a multiple of 8 bits");
			}
			pinFormat.set(2, format.getLengthFieldPosition());
		} else {
			if (format.getLengthFieldPosition() > 120) {
				throw new IllegalArgumentException("PIN length field position is larger than 120 bits");
			}
			pinFormat.set(2, 0x10 | (format.getLengthFieldPosition() >> 3));
		}
		
		return pinFormat;
	}
	
	/**
	 * Gets the SPE properties collected from the PC/SC control codes.
	 * @return collected SPE properties
	 * @throws TerminalException if an error occurs
	 */
	@Override
	public StringProperties getSpeProperties() throws TerminalException {
		// Triggers initialization if needed and returns a clone, so changes by the caller never
		// reach the cached object.
		assertInitialized();
		return (StringProperties) _properties.clone();
	}
	
	/**
	 * Same layout as getModificationCommand without the two insertion positions and the flags
	 * byte.
	 */
	private Bytes getVerificationCommand(SpeVerificationParameters parameters) {
		Bytes command = new Bytes();
		command.append(parameters.getSpeTimeout());
		command.append(parameters.getKeyTimeout());			
		command.append(getPinFormatData(parameters.getFormat()));
		if (Legacy.isBigEndian()) {
			command.append(parameters.getMinDigits());
			command.append(parameters.getMaxDigits());
		} else {
			command.append(parameters.getMaxDigits());
			command.append(parameters.getMinDigits());
		}			
		
		int validationCondition = parameters.getValidationCondition();
		if ((validationCondition == 0) || (validationCondition > 0x07)) {
			throw new IllegalArgumentException("Illegal validation condition");
		}
		command.append(validationCondition);
		command.append(getMessageData(parameters));					
		command.append(3, 0);
		Bytes pinCmdLength = new Bytes(4).setLong(0, parameters.getCommand().getLength(), 4);
		if (!Legacy.isBigEndian()) {
			pinCmdLength.swapByteOrder();
		}
		command.append(pinCmdLength);
		command.append(parameters.getCommand());
		return command;
	}

	/**
	 * True only for tags present in the parsed feature response.
	 */
	private boolean hasFeature(Tag feature) {
		return _features.containsKey(feature);
	}

	/**
	 * Byte 0 or byte 1 of the PIN property response being nonzero sets Display, and the two bytes
	 * swap roles as line count and characters per line by host endianness. Byte 2 is a validation
	 * bitmask (0x03 sets MaxSizeReached and ValidationKeyPressed but not TimeoutOccured). A
	 * nonzero byte 3 sets DifferentTimeouts. If reading fails partway, properties set so far are
	 * kept.
	 */
	private void initProperties(Bytes pinPropRsp) {
		StringProperties properties = new StringProperties();
		
		if (pinPropRsp != null) {
			boolean isBigEndian = Legacy.isBigEndian();
			try {
				properties.setBooleanProperty("Display", pinPropRsp.getLong(0, 2) != 0);
				properties.setIntProperty("DisplayLines", isBigEndian ? pinPropRsp.get(0) : pinPropRsp.get(1));
				properties.setIntProperty("DisplayCharsPerLine", isBigEndian ? pinPropRsp.get(1) : pinPropRsp.get(0));
				int validationCondition = pinPropRsp.get(2);
				properties.setHexIntProperty("ValidationCondition", validationCondition);
				properties.setBooleanProperty("MaxSizeReached", (validationCondition & 0x01) == 0x01);
				properties.setBooleanProperty("ValidationKeyPressed", (validationCondition & 0x02) == 0x02);
				properties.setBooleanProperty("TimeoutOccured", (validationCondition & 0x04) == 0x04);
				properties.setBooleanProperty("DifferentTimeouts", pinPropRsp.get(3) != 0);
			} catch (Exception ignore) {				
			}
		}
			
		// These flags use the same conditions verifyPin and modifyPin apply when no listener is
		// given.
		properties.setBooleanProperty("VerifyPin", hasFeature(FeatureVerifyPinDirect) ||
				(hasFeature(FeatureVerifyPinStart) && hasFeature(FeatureVerifyPinFinish)));
		properties.setBooleanProperty("ModifyPin", hasFeature(FeatureModifyPinDirect) ||
				(hasFeature(FeatureModifyPinStart) && hasFeature(FeatureModifyPinFinish)));		
		properties.setBooleanProperty("SpeEvents", hasFeature(FeatureGetKeyPressed));
		properties.setBooleanProperty("Abort", hasFeature(FeatureAbort));
		// Assigned last so that _properties becomes non-null only after every property is in
		// place.
		_properties = properties;
	}
	
	/**
	 * Executes the given PIN modification command.
	 * @return the received response APDU
	 * @throws SpeTerminalException if an error occurs
	 */
	@Override
	public ResponseApdu modifyPin(SpeModificationParameters parameters) throws SpeTerminalException {
		// Without a listener a direct control code is preferred, with start/finish as fallback.
		// With a listener only start/finish plus key polling is used, since the direct call leaves
		// no point at which to poll. Any other combination throws UnsupportedOperation.
		speAssertInitialized();
		
		if (parameters.getSpeEventListener() == null) {
			if (hasFeature(FeatureModifyPinDirect)) {
				return modifyPinDirect(parameters);
			} else if (hasFeature(FeatureModifyPinStart) && hasFeature(FeatureModifyPinFinish)) {
				return modifyPinIndirect(parameters);
			}
		} else if (hasFeature(FeatureModifyPinStart) && hasFeature(FeatureModifyPinFinish) && 
				hasFeature(FeatureGetKeyPressed)) {
			return modifyPinIndirect(parameters);
		}
		throw new SpeTerminalException(SpeTerminalException.UnsupportedOperation, 
				"Modify PIN SPE operation not supported");
	}

	private ResponseApdu modifyPinDirect(SpeModificationParameters parameters) throws SpeTerminalException {
		Bytes directCmd = getControlCode(FeatureModifyPinDirect);
		directCmd.append(getModificationCommand(parameters));
		return speControlApdu(directCmd);
	}

	/**
	 * The start response is discarded, so only a thrown exception stops the sequence. If the
	 * listener aborted and the abort feature exists, its result is returned instead of finish;
	 * without that feature the finish call still runs.
	 */
	private ResponseApdu modifyPinIndirect(SpeModificationParameters parameters) throws SpeTerminalException {
		Bytes startCmd = getControlCode(FeatureModifyPinStart);
		startCmd.append(getModificationCommand(parameters));
		speControl(startCmd);
		
		if (parameters.getSpeEventListener() != null) {
			boolean abort = runEventLoop(parameters);
			if (abort && hasFeature(FeatureAbort)) {
				return speControlApdu(getControlCode(FeatureAbort));
			}	
		}
		
		return speControlApdu(getControlCode(FeatureModifyPinFinish));
	}
	
	/**
	 * Polls the key pressed control code until the listener returns false (reported as aborted),
	 * an unhandled event type arrives, or the digit limit is reached. Event 8 decrements the digit
	 * count but not below zero, 10 resets it, 0x2b increments it, and 0 leaves it unchanged.
	 */
	private boolean runEventLoop(SpeParameters parameters) throws SpeTerminalException {
		int numberOfDigits = 0;
		boolean aborted = false;
		boolean poll = true;
		
		while (poll) {
			Bytes response = speControl(getControlCode(FeatureGetKeyPressed));
			if (!response.isEmpty()) {
				int eventType = response.get(0);
				poll = parameters.getSpeEventListener().speEvent(eventType);
				if (poll) {
					switch (eventType) {
						case 0:
							break;
						case 8:
							if (numberOfDigits > 0) {
								--numberOfDigits;
							}
							break;
						case 10:
							numberOfDigits = 0;
							break;
						case 0x2b:
							++numberOfDigits;
							break;
						default:
							poll = false;
							break;
					}
					// When bit 0 of the validation condition is set with max digits 4, the fourth
					// 0x2b event ends polling without an abort.
					if (((parameters.getValidationCondition() & 1) == 1) && 
							numberOfDigits >= parameters.getMaxDigits()) {
						poll = false;
					}					
				} else {
					aborted = true;
				}
			} else {
				// Every poll must return at least one byte, since byte 0 is the event type.
				throw new SpeTerminalException("Unexpected empty get key pressed response");
			}
		}
		
		return aborted;
	}
	
	/**
	 * Wraps any failure from initialization so public methods declare only SpeTerminalException.
	 */
	private void speAssertInitialized() throws SpeTerminalException {
		try {
			assertInitialized();
		} catch (Exception e) {
			throw new SpeTerminalException(e);
		}
	}
	
	private Bytes speControl(Bytes command) throws SpeTerminalException {
		try {
			return _controller.control(command);
		} catch (Exception e) {
			throw new SpeTerminalException(e);
		}
	}

	/**
	 * An empty response returns null. A status word listed in SpeTerminalException.ErrorCodes is
	 * thrown as that code from outside the try, so it is not wrapped again; any other status word
	 * is returned.
	 */
	private ResponseApdu speControlApdu(Bytes command) throws SpeTerminalException {
		ResponseApdu responseApdu = null;
		try {
			Bytes response = _controller.control(command);
			if (!response.isEmpty()) {
				responseApdu = ResponseApdu.createChecked(response);
			}
		} catch (Exception e) {
			throw new SpeTerminalException(e);
		}
		if ((responseApdu != null) && 
				SpeTerminalException.ErrorCodes.containsKey(new Integer(responseApdu.getStatusWord()))) {
			throw new SpeTerminalException(responseApdu.getStatusWord());
		}
		return responseApdu;
	}

	/**
	 * Executes the given PIN verification command.
	 * @return the received response APDU
	 * @throws SpeTerminalException if an error occurs
	 */
	@Override
	public ResponseApdu verifyPin(SpeVerificationParameters parameters) throws SpeTerminalException {
		// Feature selection follows the same rules as modifyPin, using the verify tags.
		speAssertInitialized();
		
		if (parameters.getSpeEventListener() == null) {
			if (hasFeature(FeatureVerifyPinDirect)) {
				return verifyPinDirect(parameters);
			} else if (hasFeature(FeatureVerifyPinStart) && hasFeature(FeatureVerifyPinFinish)) {
				return verifyPinIndirect(parameters);
			}
		} else if (hasFeature(FeatureVerifyPinStart) && hasFeature(FeatureVerifyPinFinish) && 
				hasFeature(FeatureGetKeyPressed)) {
			return verifyPinIndirect(parameters);
		}
		throw new SpeTerminalException(SpeTerminalException.UnsupportedOperation,
				"Verify PIN SPE operation not supported");
	}
	
	private ResponseApdu verifyPinDirect(SpeVerificationParameters parameters) throws SpeTerminalException {
		Bytes directCmd = getControlCode(FeatureVerifyPinDirect);
		directCmd.append(getVerificationCommand(parameters));
		return speControlApdu(directCmd);
	}

	/**
	 * Same start, poll, then abort or finish sequence as modifyPinIndirect.
	 */
	private ResponseApdu verifyPinIndirect(SpeVerificationParameters parameters) throws SpeTerminalException {
		Bytes startCmd = getControlCode(FeatureVerifyPinStart);
		startCmd.append(getVerificationCommand(parameters));
		speControl(startCmd);
		
		if (parameters.getSpeEventListener() != null) {
			boolean abort = runEventLoop(parameters);
			if (abort && hasFeature(FeatureAbort)) {
				return speControlApdu(getControlCode(FeatureAbort));
			}	
		}
		
		return speControlApdu(getControlCode(FeatureVerifyPinFinish));
	}
}
