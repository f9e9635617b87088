package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base for HCI messages.
 * There are 4 kinds of HCI messages: commands, events, responses, and proprietary messages.
 * This class provides high level handling, like creation by parsing binary data,
 * accumulation of message content (revealing a generic message interface), along with provisions for message-type specific checking.
 * Java <i>assertions</i> are used to deliver warnings tied to line numbers (due to the stack trace).
 */
public abstract class HCIMessage<M extends HCIMessage<M>> extends Response<M, Timing> {
  
  /** HCI message type mask. */
  static final int TYPE_MASK = 0xC0;
  
  /** HCI message instruction parameter mask. Used to extract instruction parameter of a message. */
  static final int INSTRUCTION_MASK = 0x3F;
  
  /** Minimum HCI message "instruction" parameter value. */
  static final int MIN_INSTRUCTION = 0;
  
  /** Maximum HCI message "instruction" parameter value. */
  static final int MAX_INSTRUCTION = INSTRUCTION_MASK;
  
  /** Gets the maximum <code>byte</code> value expressed in un-signed format. */
  static final int BYTE_MAX_VALUE_UNSIGNED = 0xFF;
  
  /** Gets the maximum <code>short</code> value expressed in un-signed format. */
  static final int SHORT_MAX_VALUE_UNSIGNED = 0xFFFF;
  
  /** Empty <code>byte[]</code> value. Used as a template when initializing instances without payload data. */
  static final byte[] EMPTY_ARRAY = new byte[0];
  
  /**
   * HCI parameter. Part of the message <i>header</i> further differentiating similar messages (HCI message <i>instruction</i>).
   * In raw binary format the <i>instruction</i> is encoded as an 8-bit value ranging from 0 to 63 on the affected 6 <b>least</b> significant bits.
   */
  protected byte instruction;
  
  /** HCI message payload data. Used to carry message parameters or response data. */
  protected byte[] data;
  
  /**
   * Instantiates an <code>HCIMessage</code> with the given instruction value and optional payload data.
   * @param timing optional timing attributes; a zero timing is used if <code>null</code>.
   * @param name optional annotation for this HCI message.
   * @param instruction HCI message instruction parameter value (range 0..63).
   * @param data optional HCI message payload data.
   * @throws IllegalArgumentException if <code>instruction</code> is outside the valid range 0..63.
   */
  protected HCIMessage(Timing timing, final String name, final int instruction, final byte[] data) {
    // The super call must be the first statement, so the null timing is replaced inline with a
    // zero-millisecond timing.
    super(timing != null ? timing : new Timing(0L, TimeUnit.MILLISECONDS, true));
    
    // Check upper limit, still
    if ((instruction & INSTRUCTION_MASK) != instruction) {
      throw new IllegalArgumentException(
          "value " + instruction + '/' + "0x" + Integer.toHexString(instruction).toUpperCase() +
              " too large for instruction byte (has more than 6 significant bits)");
    }
    
    // Cast for interface compliance only, but we can be sure it's small enough
    this.instruction = (byte) instruction;
    
    // name is the inherited annotation field; guessNameFromGate may later overwrite it.
    this.name = name;
    
    // Reduce cluttering a bit, still
    this.data = ((data == null) || (data.length == 0)) ? EMPTY_ARRAY : Arrays.copyOf(data, data.length);
  }
  
  /** Returns the current instance. For type-specific delegation. */
  @SuppressWarnings("unchecked")
  protected M getThisX() {
    // This unchecked cast holds as long as every subclass binds M to its own type, as the
    // recursive bound on the class declares.
    return (M) this;
  }
  
  /**
   * Returns the instruction of this HCI message.
   * @return the instruction value.
   */
  public byte getInstruction() {
    return instruction;
  }

  /**
   * Sets the instruction of this HCI message.
   * @param instruction instruction value in valid range 0..63.
   * @return description This HCI message.
   * @throws IllegalArgumentException if {@code instruction} is outside valid range 0..63.
   */
  public M setInstruction(final int instruction) {
    if ((instruction & INSTRUCTION_MASK) != instruction)
      throw new IllegalArgumentException("value " + instruction + '/' + "0x" + Integer.toHexString(instruction).toUpperCase() +
                                         " too large for instruction byte (has more than 6 significant bits)");
    
    // Cast for interface compliance only, but we can be sure it's small enough
    this.instruction = (byte) instruction;
    
    return getThisX();
  }
  
  /**
   * Returns a copy of this HCI message payload data.
   * @return a copy of this HCI message payload data.
   */
  public byte[] getData() {
    // A zero-length array has nothing to protect, so it is returned uncopied; any non-empty
    // payload is copied.
    return (data.length == 0) ? data : Arrays.copyOf(data, data.length);
  }
  
  /**
   * Provides a copy of the specified segment in this HCI message {@link #data}, starting at the given offset.
   * @param offset starting offset.
   * @param length length of the fragment to extract. 
   * @return a copy of the requested segment in this HCI message {@link #data}.
   * @throws IndexOutOfBoundsException if {@code offset} is out of range.
   */
  public byte[] getData(final int offset, final int length) {
    final int end = offset + length;
    
    checkDataMinLength(end);
    if (end > data.length)
      throw new IndexOutOfBoundsException("requested length exceeds HCI " + type() + " data");
    
    return Arrays.copyOfRange(data, offset, end);
  }
  
  /**
   * Sets the payload data of this HCI message.
   * @param data payload data for this HCI message.
   * @return description This HCI message.
   */
  public M setData(final byte... data) {
    // The array is copied, so later changes to the caller's array do not reach this message.
    this.data = ((data == null) || (data.length == 0)) ? EMPTY_ARRAY : Arrays.copyOf(data, data.length);
    
    return getThisX();
  }
  
  /**
   * Sets the payload data of this HCI message.
   * @param data data for this HCI message.
   * @return description This HCI message.
   */
  public M setData(final ByteSequence data) {
    return setData((data != null) ? data.toByteArray() : null);
  }
  
  /**
   * Sets the payload data of this HCI message.
   * @param data payload data for this HCI message, denoted as a hex string.
   * @return description This HCI message.
   */
  public M setData(final String data) {
    // A null string empties the payload, the same as setData with a null array.
    return setData((data != null) ? StringUtil.parseByteArray(data) : null);
  }
  
  /**
   * Sets a byte of this HCI message's payload data.
   * @param offset offset of the location to set.
   * @param value byte value to write.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   * @throws IllegalArgumentException if {@code value} is outside valid range -128..255.
   */
  public M setData(int offset, final int value) {
    // The value may be written signed (-128..127) or unsigned (0..255). For example, -1 and 0xFF
    // both store the byte 0xFF.
    if ((offset < 0) || (offset >= data.length))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
    if ((value < -0x80) || (value > BYTE_MAX_VALUE_UNSIGNED))
      throw new IllegalArgumentException("value " + value + '/' + "0x" + Integer.toHexString(value).toUpperCase() +
                                         " too large for HCI " + type() + " data byte (has more than 8 significant bits)");
    this.data[offset] = (byte) value;
    return getThisX();
  }
  
  /**
   * Sets some of this HCI message's payload data.
   * @param offset offset of the first location to set.
   * @param values byte values to write.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public M setData(int offset, final byte... values) {
    if ((values != null) && (values.length > 0)) {
      // The start offset must already be inside the payload; only the tail may reach past the end.
      // For example, with 3 bytes present, offset 2 and 3 values grow the payload to 5.
      if ((offset < 0) || (offset >= data.length))
        throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
      
      // Only growth is applied here: a shorter write leaves the existing trailing bytes in place.
      if (offset + values.length > data.length)
        data = Arrays.copyOf(data, offset + values.length);
        
      System.arraycopy(values, 0, data, offset, values.length);
    }
    return getThisX();
  }
  
  /**
   * Sets some of this HCI message's payload data.
   * @param offset offset of the first location to set.
   * @param values byte values to write.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public M setData(final int offset, final ByteSequence values) {
    return (values != null) ? setData(offset, values.toByteArray()) : getThisX();
  }
  
  /**
   * Sets some of this HCI message's payload data.
   * @param offset offset of the first location to set.
   * @param values byte values to write, denoted as a hex string.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public M setData(final int offset, final String values) {
    return setData(offset, StringUtil.parseByteArray(values));
  }
  
  /**
   * Indicates whether this HCI message represents a command for an HCI-level handler.
   * @return <code>true</code> if this HCI message represents a command for an HCI-level handler, <code>false</code> otherwise.
   */
  public boolean isCommand() {
    // isAssignableFrom tests the runtime class, so subclasses of HCICommand also count as
    // commands.
    return HCICommand.class.isAssignableFrom(getClass());
  }
  
  /**
   * Indicates whether this HCI message represents an application-level event.
   * @return <code>true</code> if this HCI message represents an application-level event, <code>false</code> otherwise.
   */
  public boolean isEvent() {
    return HCIEvent.class.isAssignableFrom(getClass());
  }
  
  /**
   * Indicates whether this HCI message represents a response to a command.
   * @return <code>true</code> if this HCI message represents a response to a command, <code>false</code> otherwise.
   */
  public boolean isResponse() {
    return HCIResponse.class.isAssignableFrom(getClass());
  }
  
  /**
   * Indicates whether this HCI message represents a proprietary message.
   * @return <code>true</code> if this HCI message represents a proprietary message, <code>false</code> otherwise.
   */
  public boolean isProprietary() {
    return HCIProprietary.class.isAssignableFrom(getClass());
  }
  
  /**
   * Guesses a name for this HCI message from its type, its instruction and the gate it was exchanged on.
   * A guessed name is enclosed in inverted and regular question marks; without a guess the name stays unchanged.
   * @param gate the gate identifier.
   * @param application whether the message was exchanged on the application side.
   * @return description This HCI message.
   */
  public M guessNameFromGate(int gate, boolean application) {
    String guess = null;

    // Instructions 1 to 4 are named the same on every gate. The gate-specific names below are
    // tried only for other instructions, so the inner cases cannot clash with them.
    if (isCommand()) {
      switch (instruction) {
      case 1:
        guess = "ANY_SET_PARAMETER";
        break;
      case 2:
        guess = "ANY_GET_PARAMETER";
        break;
      case 3:
        guess = "ANY_OPEN_PIPE";
        break;
      case 4:
        guess = "ANY_CLOSE_PIPE";
        break;
      default:
        // Gate-specific names depend on the gate and, for some gates, on the application flag. Any
        // combination not listed keeps guess null, so the name stays unchanged.
        switch (gate) {
          case 1:
            switch (instruction) {
            case 16:
              guess = "ADM_CREATE_PIPE";
              break;
            case 17:
              guess = "ADM_DELETE_PIPE";
              break;
            case 18:
              guess = "ADM_NOTIFY_PIPE_CREATED";
              break;
            case 19:
              guess = "ADM_NOTIFY_PIPE_DELETED";
              break;
            case 20:
              guess = "ADM_CLEAR_ALL_PIPE";
              break;
            case 21:
              guess = "ADM_NOTIFY_ALL_PIPE_CLEARED";
              break;
            default:
              guess = null;
              break;
            }
            break;
          case 17:
          case 19:
            if (!application) {
              switch (instruction) {
              case 16:
                guess = "WR_XCHG_DATA";
                break;
              default:
                guess = null;
                break;
              }
            }
            break;
          case 65:
            if (!application) {
              switch (instruction) {
              case 16:
                guess = "PRO_HOST_REQUEST";
                break;
              default:
                guess = null;
                break;
              }
            }
            break;
          default:
            break;
          }
        break;
      }
    }
    else if (isEvent()) {
      // Event instructions 1 to 3 are named on every gate. Higher values depend on the gate and on
      // the application side.
      switch (instruction) {
      case 1:
        guess = "EVT_HCI_END_OF_OPERATION";
        break;
      case 2:
        guess = "EVT_POST_DATA";
        break;
      case 3:
        guess = "EVT_HOT_PLUG";
        break;
      default:
        switch (gate) {
        case 17:
        case 19:
          // The same gate and instruction give different names depending on the side: 16 is
          // EVT_TARGET_DISCOVERED on one side and EVT_READER_REQUESTED on the other.
          if (application) {
            switch (instruction) {
            case 16:
              guess = "EVT_TARGET_DISCOVERED";
              break;
            default:
              guess = null;
              break;
            }
          }
          else {
            switch (instruction) {
            case 16:
              guess = "EVT_READER_REQUESTED";
              break;
            case 17:
              guess = "EVT_END_OPERATION";
              break;
            default:
              guess = null;
              break;
            }
          }
          break;
        case 33:
        case 34:
        case 35:
        case 36:
          if (application) {
            switch (instruction) {
            case 16:
              guess = "EVT_SEND_DATA";
              break;
            case 17:
              guess = "EVT_FIELD_ON";
              break;
            case 18:
              guess = "EVT_CARD_DEACTIVATED";
              break;
            case 19:
              guess = "EVT_CARD_ACTIVATED";
              break;
            case 20:
              guess = "EVT_FIELD_OFF";
              break;
            default:
              guess = null;
              break;
            }
          }
          else {
            switch (instruction) {
            case 16:
              guess = "EVT_SEND_DATA";
              break;
            default:
              guess = null;
              break;
            }
          }
          break;
        case 65:
          if (application) {
            switch (instruction) {
            case 16:
              guess = "EVT_STANDBY";
              break;          
            default:
              guess = null;
              break;
            }
          }
          else {
            switch (instruction) {
            case 16:
              guess = "EVT_CONNECTIVITY";
              break;          
            case 18:
              guess = "EVT_TRANSACTION";
              break;          
            case 19:
              guess = "EVT_OPERATION_ENDED";
              break;
            default:
              guess = null;
              break;
            }
          }
          break;
        default:
          break;
        }
        break;        
      }
    }
    else if (isResponse()) {
    // Response codes 0 to 11 are named on any gate. Only instruction 16 on gates 17 and 19 has a
    // gate-specific name.
    switch (instruction) {
    case 0:
      guess = "ANY_OK";
      break;
    case 1:
      guess = "ANY_E_NOT_CONNECTED";
      break;
    case 2:    
      guess = "ANY_E_CMD_PAR_UNKNOWN";
      break;      
    case 3:
      guess = "ANY_E_NOK";
      break;
    case 4:
      guess = "ADM_E_NO_PIPES_AVAILABLE";
      break;
    case 5:
      guess = "ANY_E_REG_PAR_UNKNOWN";
      break;
    case 6:
      guess = "ANY_E_PIPE_NOT_OPENED";
      break;
    case 7:
      guess = "ANY_E_CMD_NOT_SUPPORTED";
      break;
    case 8:
      guess = "ANY_E_INHIBITED";
      break;
    case 9:
      guess = "ANY_E_TIMEOUT";
      break;
    case 10:
      guess = "ANY_E_REG_ACCESS_DENIED";
      break;
    case 11:
      guess = "ANY_E_PIPE_ACCESS_DENIED";
      break;
    default:
      switch (gate) {
      case 17:
      case 19:
        switch (instruction) {
        case 16:
          guess = "WR_RF_ERROR";
          break;
        default:
          guess = null;
          break;
        }
        break;
      default:
        break;
      }
      break;    
    }
    }
    // Proprietary messages never get a guess, because none of the branches above handles them.
    if (guess != null) {
      // The guess is marked with inverted and regular question marks, for example
      // "¿ANY_OPEN_PIPE?". This keeps guessed names apart from names given explicitly.
      this.name = '\u00BF' + guess + '?';
    }
    return getThisX();
  }
  
  /**
   * Returns a byte of payload data contained by this HCI message.
   * @param offset the offset of the byte to return.
   * @return a byte of payload data contained by this HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public byte getDataByte(int offset) {
    if ((offset < 0) || (offset >= data.length))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
    
    return data[offset];
  }
  
  /**
   * Gets the number of bytes in this HCI message data.
   * @return the number of bytes in this HCI message data.
   */
  public int getDataLength() {
    return data.length;
  }
  
  /**
   * Sets the number of bytes in this HCI message data, truncating or zero-padding the payload.
   * @param newLength the new number of bytes.
   * @return description This HCI message.
   * @throws IndexOutOfBoundsException if {@code newLength} is negative.
   */
  public M setDataLength(final int newLength) {
    if (newLength < 0)
      throw new IndexOutOfBoundsException("new data length (" + newLength + ") out of range");

    // Arrays.copyOf truncates or pads with zero bytes. For example, 01 02 resized to 4 becomes 01
    // 02 00 00, and 0 gives an empty payload.
    data = Arrays.copyOf(data, newLength);

    return getThisX();
  }

  /**
   * Returns a byte of payload data contained by this HCI message, as a positive value in the range 0..255.
   * @param offset the offset of the byte to return.
   * @return a byte value in the range 0..255.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public int getDataByteUnsigned(final int offset) {
    // The mask undoes sign extension. For example, the byte 0xFE reads as 254 rather than -2.
    return 0xFF & getDataByte(offset);
  }
  
  
  /**
   * Returns a <code>short</code> of payload data contained by this HCI message.
   * @param offset the offset of the first byte constituting the <code>short</code> to return.
   * @return a <code>short</code> of payload data contained by this HCI message.
   * @throws IndexOutOfBoundsException {@code offset+1} is out of range, as both constituing bytes must be available.
   */
  public short getDataShort(final int offset) {
    // Both bytes must exist, so the last valid offset is length - 2. On a payload shorter than two
    // bytes, every offset is rejected.
    if ((offset < 0) || (offset >= data.length - 1))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
    // The high byte is sign-extended by the shift and the low byte is masked to stay non-negative.
    // For example, 12 34 gives 0x1234 and FF FE gives -2.
    return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
  }
  
  /**
   * Returns a <code>short</code> of payload data contained by this HCI message, as a positive value.
   * @param offset the offset of the first byte constituting the <code>short</code> to return.
   * @return a <code>short</code> of payload data contained by this HCI message.
   * @throws IndexOutOfBoundsException {@code offset+1} is out of range, as both constituing bytes must be available.
   */
  public int getDataShortUnsigned(final int offset) {
    // Masking with 0xFFFF turns the signed short into 0..65535. For example, FF FE gives 65534.
    return SHORT_MAX_VALUE_UNSIGNED & getDataShort(offset);
  }
  
  /**
   * Sets a short of this HCI message's payload data.
   * @param offset offset of the first location to set.
   * @param value short value to write.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   * @throws IllegalArgumentException if {@code value} is outside valid range -32,768..65,535.
   */
  public M setDataShort(int offset, final int value) {
    // Two bytes are written, so the offset may be at most length - 2.
    if ((offset < 0) || (offset > data.length - 2))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
    // Signed and unsigned notations are both accepted. For example, -2 and 0xFFFE both write FF
    // FE.
    if ((value < -0x8000) || (value > SHORT_MAX_VALUE_UNSIGNED))
      throw new IllegalArgumentException("value " + value + '/' + "0x" + Integer.toHexString(value).toUpperCase() +
                                         " too large for HCI " + type() + " data short (has more than 16 significant bits)");

    // The value is written big-endian, high byte first. For example, 0x1234 becomes 12 34.
    this.data[offset++] = (byte) (value >> 8);
    this.data[offset] = (byte) value;
    
    return getThisX();
  }

  /**
   * Returns an <code>int</code> of payload data contained by this HCI message.
   * @param offset the offset of the first byte constituting the <code>int</code> to return.
   * @return a <code>int</code> of payload data contained by this HCI message.
   * @throws IndexOutOfBoundsException {@code offset+3} is out of range, as all constituing bytes must be available.
   */
  public int getDataInt(final int offset) {
    // The upper half keeps its sign and the lower half is read unsigned, so it cannot smear sign
    // bits into the upper half. For example, 00 01 FF FF gives 0x0001FFFF. The two short reads
    // together check that all four bytes exist.
    return (getDataShort(offset) << 16) | getDataShortUnsigned(offset + 2);
  }
  
  /**
   * Returns a <code>int</code> of payload data contained by this HCI message, as a positive value.
   * @param offset the offset of the first byte constituting the <code>int</code> to return.
   * @return a <code>int</code> of payload data contained by this HCI message.
   * @throws IndexOutOfBoundsException {@code offset+3} is out of range, as all constituing bytes must be available.
   */
  public long getDataIntUnsigned(final int offset) {
    // The long mask keeps the full 32-bit pattern as a non-negative value. For example, FF FF FF
    // FF gives 4294967295.
    return 0xFFFFFFFFL & getDataInt(offset);
  }
  
  /**
   * Sets an int of this HCI message's payload data.
   * @param offset offset of the first location to set.
   * @param value <code>int</code> value to write.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public M setDataInt(int offset, final int value) {
    // Four bytes are written, so the offset may be at most length - 4.
    if ((offset < 0) || (offset > data.length - 4))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");

    // The value is written big-endian. For example, 0x01020304 becomes 01 02 03 04.
    this.data[offset++] = (byte) (value >> 24);
    this.data[offset++] = (byte) (value >> 16);
    this.data[offset++] = (byte) (value >> 8);
    this.data[offset] = (byte) value;
    
    return getThisX();
  }
  
  /**
   * Returns a <code>long</code> of payload data contained by this HCI message.
   * @param offset the offset of the first byte constituting the <code>long</code> to return.
   * @return a <code>long</code> contained by this HCI message data.
   * @throws IndexOutOfBoundsException {@code offset+7} is out of range, as all constituing bytes must be available.
   */
  public long getDataLong(final int offset) {
    // The low half is read unsigned so its top bit cannot sign-extend over the high half.
    return ((long) getDataInt(offset)) << 32 | getDataIntUnsigned(offset + 4);
  }
  
  /**
   * Sets a long of this HCI message's payload data.
   * @param offset offset of the first location to set.
   * @param value <code>long</code> value to write.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public M setDataLong(int offset, final long value) {
    // The full eight-byte range is checked before the first write. Otherwise a range that fits
    // only the first int would leave the high half written and then fail on the low half.
    if ((offset < 0) || (offset > data.length - 8))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");

    // The value is written big-endian. For example, 0x0102030405060708 becomes 01 02 03 04 05 06
    // 07 08.
    return setDataInt(offset, (int) (value >> 32)).setDataInt(offset + 4, (int) value);
  }
  
  /**
   * Returns the {@link TLV}s within the payload data of this HCI Message, beginning from the specified offset up to the end of the payload.
   * @param offset offset to start from.
   * @return the decoded items.
   */
  public TLV[] getTLVs(final int offset) {
    // The length is the rest of the payload from offset onward.
    return TLV.decode(data, offset, data.length - offset);
  }
  
  /**
   * Returns the {@link TLV}s within the payload data of this HCI Message, beginning from the specified offset up to the end of the payload.
   * Each item is scanned for conformance with an allowed type ({@code allowed}).
   * @param offset offset to start from.
   * @param allowed allowed value types.
   * @return the decoded items.
   */
  public TLV[] getTLVs(final int offset, TLV.Type... allowed) {
    return TLV.decode(data, offset, data.length - offset, allowed);
  }
  
  /**
   * Returns the {@link TLV} items within the payload data of this HCI Message, limited by a specified length.
   * @param offset offset to start from.
   * @param length total length to scan.
   * @return the decoded items.
   */
  public TLV[] getTLVs(final int offset, final int length) {
    return TLV.decode(data, offset, length);
  }
  
  /**
   * Returns the {@link TLV} items within the payload data of this HCI Message, limited by a specified length.
   * Each item is scanned for conformance with an allowed type ({@code allowed}).
   * @param offset offset to start from.
   * @param length total length to scan.
   * @param allowed allowed value types.
   * @return the decoded items.
   */
  public TLV[] getTLVs(final int offset, final int length, TLV.Type... allowed) {
    return TLV.decode(data, offset, length, allowed);
  }
  
  /**
   * Returns the first {@link TLV} within the payload data of this HCI Message, beginning from the specified offset up to the end of the payload.
   * @param offset offset to start from.
   * @return the first item found beginning at {@code offset}.
   */
  public TLV getTLV(final int offset) {
    // If decoding yields no item, indexing [0] throws ArrayIndexOutOfBoundsException.
    return getTLVs(offset)[0];
  }
  
  /**
   * Returns the first {@link TLV} within the payload data of this HCI Message, beginning from the specified offset up to the end of the payload.
   * The items are scanned for conformance with an allowed type ({@code allowed}).
   * @param offset offset to start from.
   * @param allowed allowed value types.
   * @return the first item found beginning at {@code offset}.
   */
  public TLV getTLV(final int offset, TLV.Type... allowed) {
    return getTLVs(offset, allowed)[0];
  }
  
  /**
   * Returns the first {@link TLV} item within the payload data of this HCI Message, beginning from the specified offset, limited by a specified length.
   * @param offset offset to start from.
   * @param length total length to scan.
   * @return the first item found beginning at {@code offset}.
   */
  public TLV getTLV(final int offset, final int length) {
    return getTLVs(offset, length)[0];
  }
  
  /**
   * Returns the first {@link TLV} item within the payload data of this HCI Message, beginning from the specified offset, limited by a specified length.
   * The items are scanned for conformance with an allowed type ({@code allowed}).
   * @param offset offset to start from.
   * @param length total length to scan.
   * @param allowed allowed value types.
   * @return the first item found beginning at {@code offset}.
   */
  public TLV getTLV(final int offset, final int length, TLV.Type... allowed) {
    return getTLVs(offset, length, allowed)[0];
  }
  
  /**
   * Appends a single byte to the payload data of this HCI message.
   * Use {@link #setData(int, int)} to set a specific byte value.
   * @param value single payload data byte for this HCI message.
   * @return description This HCI message.
   */
  public M appendData(final int value) {
    // As in setData(int, int), signed and unsigned notations are both accepted, so -1 and 0xFF
    // append the same byte.
    if ((value < -0x80) || (value > BYTE_MAX_VALUE_UNSIGNED))
      throw new IllegalArgumentException("value " + value + '/' + "0x" + Integer.toHexString(value).toUpperCase() +
                                         " too large for HCI " + type() + " data byte (has more than 8 significant bits)");
    
    data = Arrays.copyOf(data, data.length + 1);
    data[data.length - 1] = (byte) value;
    
    return getThisX();
  }
  
  /**
   * Appends to the payload data of this HCI message.
   * To set a specific byte value, use {@link #setData(int, byte...)}.
   * @param data additional payload data for this HCI message.
   * @return description This HCI message.
   */
  public M appendData(final byte... data) {
    // A null or empty argument leaves the payload unchanged.
    if ((data != null) && (data.length > 0)) {
      final int oldlen = this.data.length;
      final int vallen = data.length;
      
      // The payload grows first, and the new bytes are then copied in after the old end.
      this.data = Arrays.copyOf(this.data, oldlen + vallen);
      System.arraycopy(data, 0, this.data, oldlen, vallen);
    }
    return getThisX();
  }
  
  /**
   * Appends to the payload data of this HCI message.
   * To set a specific byte value, use {@link #setData(int, ByteSequence)}.
   * @param data additional payload data for this HCI message.
   * @return description This HCI message.
   */
  public M appendData(final ByteSequence data) {
    return (data != null) ? appendData(data.toByteArray()) : getThisX();
  }
  
  /**
   * Appends to the payload data of this HCI message.
   * To set a specific byte value, use {@link #setData(int, String)}.
   * @param data additional payload data for this HCI message, denoted as a hex string.
   * @return description This HCI message.
   */
  public M appendData(final String data) {
    return appendData(StringUtil.parseByteArray(data));
  }
  
  /**
   * Appends a short value to the payload data of this HCI message.
   * To set a specific short value, use {@link #setDataShort(int, int)}.
   * @param value the <code>short</code> value to append.
   * @return the affected HCI message.
   * @throws IllegalArgumentException if {@code value} is out of range (-32,768..+65,535).
   */
  public M appendDataShort(final int value) {
    // Both notations are accepted: -1 and 0xFFFF both append FF FF.
    if ((value < -0x8000) || (value > SHORT_MAX_VALUE_UNSIGNED))
      throw new IllegalArgumentException("value " + value + '/' + "0x" + Integer.toHexString(value).toUpperCase() +
                                         " too large for HCI " + type() + " data short (has more than 16 significant bits)");
    
    data = Arrays.copyOf(data, data.length + 2);
    data[data.length - 2] = (byte) (value >> 8);
    data[data.length - 1] = (byte) value;
    
    return getThisX();
  }
  
  /**
   * Appends an <code>int</code> to the payload data of this HCI message.
   * To set a specific location, use {@link #setDataInt(int, int)}.
   * @param value the <code>int</code> value to append.
   * @return the affected HCI message.
   */
  public M appendDataInt(final int value) {
    // No range check is needed here, because every int value fits into four bytes.
    data = Arrays.copyOf(data, data.length + 4);
    data[data.length - 4] = (byte) (value >> 24);
    data[data.length - 3] = (byte) (value >> 16);
    data[data.length - 2] = (byte) (value >> 8);
    data[data.length - 1] = (byte) value;
    
    return getThisX();
  }
  
  /**
   * Appends a <code>long</code> to the payload data of this HCI message.
   * To set a specific long value, use {@link #setDataLong(int, long)}.
   * @param value the <code>long</code> value to append.
   * @return the affected HCI message.
   */
  public M appendDataLong(final long value) {
    // The high int is appended first, so the long ends up big-endian.
    return appendDataInt((int) (value >> 32)).appendDataInt((int) value);
  }
  
  /**
   * Removes a single byte from the payload data of this HCI message.
   * @param offset the byte offset.
   * @return description The value of removed data byte.
   * @throws IndexOutOfBoundsException if {@code offset} is out of range.
   */
  public byte removeData(final int offset) {
    if ((offset < 0) || (offset >= data.length))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
    
    final byte result = data[offset];
    
    // The tail is shifted left over the removed byte, and then the last slot is cut off. For
    // example, removing offset 1 from 0A 0B 0C leaves 0A 0C and returns 0B.
    System.arraycopy(data, offset + 1, data, offset, data.length - offset - 1);
    data = Arrays.copyOf(data, data.length - 1);
    
    return result;
  }
  
  /**
   * Removes a segment from the payload data of this HCI message.
   * @param offset the offset of the first byte to remove.
   * @param length the number of bytes to remove.
   * @return the removed segment of this HCI message {@link #data} as a <code>byte[]</code>. 
   * @throws IndexOutOfBoundsException if {@code offset + length} exceeds {@link #data}.length.
   */
  public byte[] removeData(final int offset, final int length) {
    final int end = offset + length;

    if (end > data.length)
      throw new IndexOutOfBoundsException("requested length exceeds HCI " + type() + " data");
    
    final byte[] result = Arrays.copyOfRange(data, offset, end);
    
    // The tail after the removed segment is shifted down before the array is shortened by length.
    System.arraycopy(data, end, data, offset, data.length - end);
    data = Arrays.copyOf(data, data.length - length);
    
    return result;
  }
  
  /**
   * Inserts a single byte in the payload data of this HCI message.
   * @param offset the byte offset.
   * @param value the value of the inserted byte.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException if {@code offset} is out of range.
   */
  public M insertData(final int offset, final int value) {
    // An offset equal to the payload length is allowed and appends the byte at the end.
    if ((offset < 0) || (offset > data.length))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
    if ((value < -0x80) || (value > BYTE_MAX_VALUE_UNSIGNED))
      throw new IllegalArgumentException("value " + value + '/' + "0x" + Integer.toHexString(value).toUpperCase() +
                                         " too large for HCI " + type() + " data byte (has more than 8 significant bits)");

    // The array grows before the shift so that the moved tail has room. System.arraycopy copes
    // with the overlapping source and target.
    data = Arrays.copyOf(data, data.length + 1);
    
    // The tail from offset moves one slot right, which frees data[offset]. For example, inserting
    // 0xFF at 1 into 0A 0B gives 0A FF 0B.
    System.arraycopy(data, offset, data, offset + 1, data.length - offset - 1);
    
    data[offset] = (byte) value;
    
    return getThisX();
  }
  
  /**
   * Inserts some payload data into the HCI message.
   * @param offset offset of the first location to set.
   * @param values byte values to write.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public M insertData(final int offset, final byte... values) {
    if ((values != null) && (values.length > 0)) {
      // The range check applies only when there is something to insert; null or empty values
      // return without checking the offset.
      if ((offset < 0) || (offset > data.length))
        throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
      
      final int vallen = values.length;
      
      data = Arrays.copyOf(data, data.length + vallen);
      
      // The tail moves right by the inserted length before the new values fill the gap.
      System.arraycopy(data, offset, data, offset + vallen, data.length - offset - vallen);
      
      System.arraycopy(values, 0, data, offset, vallen);
    }
    return getThisX();
  }

  
  /**
   * Inserts some payload data into the HCI message.
   * @param offset offset of the first location to set.
   * @param values byte values to write.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public M insertData(final int offset, final ByteSequence values) {
    return (values != null) ? insertData(offset, values.toByteArray()) : getThisX();
  }
  
  
  /**
   * Inserts some payload data into the HCI message.
   * @param offset offset of the first location to set.
   * @param values byte values to write, denoted as a hex string.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException {@code offset} is out of range.
   */
  public M insertData(final int offset, final String values) {
    return insertData(offset, StringUtil.parseByteArray(values));
  }
  
  /**
   * Inserts a short value in the payload data of this HCI message.
   * @param offset the byte offset.
   * @param value the <code>short</code> parameter to insert.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException if {@code offset} is out of range.
   * @throws IllegalArgumentException if {@code value} is out of range (-32,768..+65,535).
   */
  public M insertDataShort(int offset, final int value) {
    // An offset equal to the payload length appends the short at the end.
    if ((offset < 0) || (offset > data.length))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
    if ((value < -0x8000) || (value > SHORT_MAX_VALUE_UNSIGNED))
      throw new IllegalArgumentException("value " + value + '/' + "0x" + Integer.toHexString(value).toUpperCase() +
                                         " too large for HCI " + type() + " data short (has more than 16 significant bits)");
    
    data = Arrays.copyOf(data, data.length + 2);
    
    // Two slots are opened at offset before the big-endian bytes are written.
    System.arraycopy(data, offset, data, offset + 2, data.length - offset - 2);

    data[offset++] = (byte)(value >> 8);
    data[offset] = (byte)value;
    
    return getThisX();
  }
  
  /**
   * Inserts an <code>int</code> value in the payload data of this HCI message.
   * @param offset the byte offset.
   * @param value the <code>int</code> value to insert.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException if {@code offset} is out of range.
   */
  public M insertDataInt(int offset, final int value) {
    if ((offset < 0) || (offset > data.length))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
    
    data = Arrays.copyOf(data, data.length + 4);
    
    // Four slots are opened at offset before the big-endian bytes are written.
    System.arraycopy(data, offset, data, offset + 4, data.length - offset - 4);

    data[offset++] = (byte)(value >> 24);
    data[offset++] = (byte)(value >> 16);
    data[offset++] = (byte)(value >> 8);
    data[offset] = (byte)value;
    
    return getThisX();
  }
  
  /**
   * Inserts an <code>long</code> value in the payload data of this HCI message.
   * @param offset the byte offset.
   * @param value the <code>long</code> value to insert.
   * @return description The affected HCI message.
   * @throws IndexOutOfBoundsException if {@code offset} is out of range.
   */
  public M insertDataLong(final int offset, final long value) {
    // Full check to allow for inserting at end of data
    if ((offset < 0) || (offset > data.length))
      throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");

    // The low half goes right after the high half, so the long is inserted big-endian.
    return insertDataInt(offset, (int) (value >> 32)).insertDataInt(offset + 4, (int) value);
  }
  
  /**
   * Performs an individual validation for this HCI message.
   * @return description This HCI message, fluently returned.
   */
  @Override
  public M checkOK() {
    // This holds for values set through the constructor or setInstruction. The assertion catches
    // direct writes to the protected field.
    assert (instruction & INSTRUCTION_MASK) == instruction : "instruction value " + instruction + '/' + "0x" + Integer.toHexString(instruction).toUpperCase() +
        " too large (has more than 6 significant bits)";

    return getThisX();
  }
  
  /**
   * Executes an overall (exact) match with an expected HCI message.
   * @param message HCI message expected to match this HCI message.
   * @return description This updated message, fluently returned.
   */
  @Override
  public M checkExact(M message) {
    // All four type flags are compared, so a subclass that belongs to two type families must match
    // on both.
    assert isCommand() == message.isCommand() &&
        isEvent() == message.isEvent() &&
        isResponse() == message.isResponse() &&
        isProprietary() == message.isProprietary() :
      "actual HCI message type (HCI " + type() + ") differs from expected HCI message type (HCI " + message.type() + ')';

    // The instruction and data of the expected message are read directly from its fields, since
    // both messages are of this class.
    return checkInstruction(message.instruction).
        checkData(message.data);
  }
  
  /**
   * Performs a simple validation on the indicated message type and fluently returns the affected instance as an HCI command.
   * @throws ClassCastException if this HCI message is not an HCI command.
   */
  public HCICommand checkCommand() {
    assert isCommand() :"actual HCI message type (HCI " + type() + ") differs from expected HCI message type (HCI command)";

    // Class.cast throws ClassCastException when this message is not a command, even with
    // assertions disabled. The assertion above only adds a clearer message when assertions are
    // enabled.
    return HCICommand.class.cast(this);
  }
  
  /**
   * Performs a simple validation on the indicated message type and fluently returns the affected instance as an HCI event.
   * @throws ClassCastException if this HCI message is not an HCI event.
   */
  public HCIEvent checkEvent() {
    assert isEvent() : "actual HCI message type (HCI " + type() + ") differs from expected HCI message type (HCI event)";
    
    // This cast fails with ClassCastException for any non-event, whether or not assertions are
    // enabled.
    return HCIEvent.class.cast(this);
  }
  
  /**
   * Performs a simple validation on the indicated message type and fluently returns the affected instance as an HCI response.
   * @throws ClassCastException if this HCI message is not an HCI response.
   */
  public HCIResponse checkResponse() {
    assert isResponse() : "actual HCI message type (HCI " + type() + ") differs from expected HCI message type (HCI response)";

    // This cast fails with ClassCastException for any non-response, whether or not assertions are
    // enabled.
    return HCIResponse.class.cast(this);
  }
  
  /**
   * Performs a simple validation on the indicated message type and fluently returns the affected instance as an HCI proprietary message.
   * @throws ClassCastException if this HCI message is not an HCI proprietary message.
   */
  public HCIProprietary checkProprietary() {
    assert isProprietary() : "actual HCI message type (HCI " + type() + ") differs from expected HCI message type (HCI proprietary message)";

    // This cast fails with ClassCastException for any non-proprietary message, whether or not
    // assertions are enabled.
    return HCIProprietary.class.cast(this);
  }
  
  /**
   * Checks whether this HCI message's instruction matches either one of the given values.
   * @param instructions expected instructions (so we don't require an array parameter). At least one value must be provided.
   * @return The message, fluently returned.
   * @throws IllegalArgumentException if any of {@code instructions} is outside the range 0..63.
   */
  public M checkInstruction(final int... instructions) {
    int[] expected = instructions;
    final byte actual = instruction;
    
    // Sorting puts the limits at both ends
    if (expected.length > 1) {
      // The sort runs on a copy so the caller's varargs array keeps its order. The failure message
      // below prints it unchanged through instructions. A single value skips the copy. An empty
      // array reaches expected[0] and throws ArrayIndexOutOfBoundsException.
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }
    // After sorting, only the lowest and highest entries need a range check; every value between
    // them is inside 0..63 too.
    if (expected[0] < MIN_INSTRUCTION)
      throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() + 
                                         " too large for an instruction (has more than 6 significant bits)");
    
    if (expected[expected.length - 1] > MAX_INSTRUCTION)
      throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() +
                                         " too large for an instruction (has more than 6 significant bits)");
    
    // Up to this point, everything perfectly normal
    if (expected.length == 1) {
      // The cast is lossless because the range checks above limit every expected value to 0..63.
      assert (byte) expected[0] == actual : "actual instruction (" + StringUtil.toHexString(actual, 2) +
                                            ") differs from expected instruction (" + StringUtil.toHexString(expected[0], 2) + ')';
    }
    else {
      // Start at high end, using an index pointing one past the active item
      int i = expected.length;
      
      while (i > 0) {
        if ((byte) expected[--i] == actual)
          return getThisX();
      }
      
      // No match, so leave a nasty warning
      assert false : "actual instruction (" + StringUtil.toHexString(actual, 2) +
                     ") differs from all expected instructions (" + StringUtil.toHexString(instructions, 2) + ')';
    }
    return getThisX();
  }
  
  /**
   * Checks this message's instruction matching either one of the given values, using a byte-level binary search.
   * @param instructions expected instructions. At least one value must be provided.
   * @return description The message, fluently returned.
   * @throws IllegalArgumentException if any of {@code instructions} is outside the range 0..63.
   */
  public M checkInstruction(final byte[] instructions) {
    byte[] expected = instructions;
    final byte actual = instruction;
    
    // As we do a binary search we must have our limits in order
    if (expected.length > 1) {
      // The sort runs on a copy so the caller's array keeps its order for the failure message and
      // any later use.
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }
    if (expected[0] < MIN_INSTRUCTION)
      throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() +
                                         " too large for an instruction (has more than 6 significant bits)");
    if (expected[expected.length - 1] > MAX_INSTRUCTION)
      throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() +
                                         " too large for an instruction (has more than 6 significant bits)");
    
    // Up to this point, everything perfectly normal
    
    if (expected.length == 1) {
      assert expected[0] == actual : "actual instruction (" + StringUtil.toHexString(actual, 2) +
                                     ") differs from expected instruction (" + StringUtil.toHexString(expected[0], 2) + ')';
    }
    else {
      // Arrays.binarySearch needs the sorted copy made above. The failure message prints the
      // caller's unsorted array instead.
      assert Arrays.binarySearch(expected, actual) >= 0 : "actual instruction (" + StringUtil.toHexString(actual, 2) +
                                                          ") differs from all expected instructions (" + StringUtil.toHexString(instructions, 2) + ')';
    }
    return getThisX();
  }
  
  /**
   * Checks this HCI message's payload data.
   * @param data expected payload data (so we don't require an array parameter).
   * @return description This HCI message, fluently returned.
   */
  public M checkData(final byte... data) {
    // A null expectation matches only an empty payload. A non-null expectation must have the same
    // length and the same bytes.
    final boolean match = ((data == null) && (this.data.length == 0)) || Arrays.equals(this.data,  data);

    if (!match) {
      // The scan finds the first offset where the bytes differ. If one array is a prefix of the
      // other, it ends at the shorter length. For example, 01 02 03 against 01 02 gives offset 2.
      final int minlen = Math.min(this.data.length, (data != null) ? data.length : 0);
      int idx = 0;

      while ((idx < minlen) && (this.data[idx] == data[idx])) {
        idx++;
      }
      // This assertion always fails when reached, because match is false inside this branch. With
      // assertions disabled, a mismatch returns normally.
      assert match : "actual data " + StringUtil.toHexString(this.data, 2) + " differs from expected data " + StringUtil.toHexString((data != null) ? data : EMPTY_ARRAY, 2) + 
                     ", first difference at offset " + idx;
    }
    return getThisX();
  }
  
  /**
   * Checks this HCI message's payload data.
   * @param data expected payload data.
   * @return description This HCI message, fluently returned.
   */
  public M checkData(final ByteSequence data) {
    return checkData((data != null) ? data.toByteArray() : null);
  }
  
  /**
   * Checks this HCI message's payload data.
   * @param data expected payload data, denoted as a hex string.
   * @return description This HCI message, fluently returned.
   */
  public M checkData(final String data) {
    return checkData(StringUtil.parseByteArray(data));
  }
  
  /**
   * Checks this HCI message's payload data length.
   * @param length expected length, in bytes.
   * @return description This HCI message, fluently returned.
   */
  public M checkDataLength(final int length) {
    assert data.length == length :"actual data length (" + data.length + ") differs from expected data length (" + length + ')';
    return getThisX();
  }
  
  /**
   * Checks this HCI message's payload data length.
   * @param minLength minimum expected length, in bytes.
   * @return description This HCI message, fluently returned.
   */
  public M checkDataMinLength(final int minLength) {
    assert data.length >= minLength : "actual data length (" + data.length + ") is smaller than expected data minimum length (" + minLength + ')';
    return getThisX();
  }
  
  /**
   * Checks this HCI message's payload data length.
   * @param maxLength maximum expected length, in bytes.
   * @return description This HCI message, fluently returned.
   */
  public M checkDataMaxLength(final int maxLength) {
    assert data.length <= maxLength : "actual data length (" + data.length + ") is larger than expected data maximum length (" + maxLength + ')';
    return getThisX();
  }
  
  /**
   * Executes an overall (exact) match with expected HCI message independent values.
   * @param instruction expected instruction value.
   * @param data expected payload data. The array may be empty or <code>null</code>.
   * @return description This updated message, fluently returned.
   */
  public M checkExact(final int instruction, final byte... data) {
    return checkInstruction(instruction).checkData(data);
  }
  
  /**
   * Executes an overall (exact) match with expected HCI message independent values.
   * @param instruction expected instruction value.
   * @param data expected payload data. May be <code>null</code>.
   * @return description This updated message, fluently returned.
   */
  public M checkExact(final int instruction, final ByteSequence data) {
    return checkInstruction(instruction).checkData(data);
  }
  
  /**
   * Executes an overall (exact) match with expected HCI message independent values.
   * @param instruction expected instruction value.
   * @param data expected payload data, denoted as a hex string.
   * @return description This updated message, fluently returned.
   */
  public M checkExact(final int instruction, final String data) {
    return checkInstruction(instruction).checkData(data);
  }
  
  /**
   * Checks a byte of this HCI message's payload data.
   * Inclusion of equivalent parameters allows checking values against various alternatives.
   * This is a specialized method for frequent quality assurance. It is based on the local method {@link #getDataByte(int)}.
   * @param offset offset of the payload data byte to check.
   * @param values expected values. At least one must be provided. 
   * @return description This HCI message, fluently returned.
   * @throws IllegalArgumentException if any of {@code values} is outside the range -128..255.
   */
  public M checkDataByte(final int offset, final int... values) {
    int[] expected = values;
    // The length assertion reports a too-short payload before getDataByte would throw
    // IndexOutOfBoundsException.
    final byte actual = checkDataMinLength(offset + 1).getDataByte(offset);
    
    // See checkInstruction(int...) for idea
    if (expected.length > 1) {
      // The sort only moves the limits to both ends for the range checks below. The match itself
      // is a linear scan.
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }
    // Values from -128 to 255 are accepted so that both signed and unsigned notations work. For
    // example, -1 and 0xFF both check for the byte 0xFF.
    if (expected[0] < Byte.MIN_VALUE)  // Be careful. "MIN_VALUE" is "magic" for byte/short.
      throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() +
                                         " too large for a byte (has more than 8 significant bits)");
    if (expected[expected.length - 1] > BYTE_MAX_VALUE_UNSIGNED)
      throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() +
                                         " too large for a byte (has more than 8 significant bits)");
    
    if (expected.length == 1) {
      // The cast folds unsigned values into the signed byte range before comparing. For example,
      // 0x80 matches a stored byte that reads as -128.
      assert (byte) expected[0] == actual : "actual data byte (" + StringUtil.toHexString(actual, 2) +
                                            ") at offset " + offset + " differs from expected data byte (" + StringUtil.toHexString(expected[0], 2) + ')';
    }
    else {
      // Start at high end, using an index pointing one past the active item
      int i = expected.length;
      
      // A linear scan is used here instead of the binary search in checkDataInt. Values from -128
      // to 255 are cast to byte before comparing, so 255 and -1 both match a stored 0xFF. Those
      // two values sit at opposite ends of the sorted array, so a binary search for the actual
      // byte could miss one of them.
      while (i > 0) {
        if ((byte) expected[--i] == actual)
          return getThisX();
      }
      assert false : "actual data byte (" + StringUtil.toHexString(actual, 2) +
                     ") at offset " + offset + " differs from all expected data bytes (" + StringUtil.toHexString(values, 2) + ')';
    }
    return getThisX();
  }
  
  /**
   * Checks a short of this HCI message's payload data.
   * Inclusion of equivalent parameters allows checking values against various alternatives.
   * This is a specialized method for frequent quality assurance. It is be based on the local method {@link #getDataShort(int)}.
   * @param offset offset of the first payload data byte, part of the <code>short</code> value to check.
   * @param values expected values. At least one must be provided.
   * @return description This HCI message, fluently returned.
   * @throws IllegalArgumentException if any of {@code values} is outside the range -32,768..65,535.
   */
  public M checkDataShort(final int offset, final int... values) {
    int[] expected = values;
    // Two bytes are needed from offset; the assertion reports a shortfall before getDataShort
    // throws.
    final short actual = checkDataMinLength(offset + 2).getDataShort(offset);
    
    // See checkInstruction(int...) for idea
    if (expected.length > 1) {
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }
    if (expected[0] < Short.MIN_VALUE)
      throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() +
                                         " too large for a short (has more than 16 significant bits)");
    if (expected[expected.length - 1] > SHORT_MAX_VALUE_UNSIGNED)
      throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() +
                                         " too large for a short (has more than 16 significant bits)");
    
    // See checkInstruction(int...) for the idea
    if (expected.length == 1) {
      assert (short) expected[0] == actual : "actual data short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset +
                                             " differs from expected data short (" + StringUtil.toHexString(expected[0], 4) + ')';
    }
    else {
      // Start at high end, using an index pointing one past the active item
      int i = expected.length;
      
      // The scan is linear for the same reason as in checkDataByte. After the cast to short,
      // 0xFFFF and -1 are the same value but sort far apart, so a binary search on the int array
      // could miss the match.
      while (i > 0) {
        if ((short) expected[--i] == actual)
          return getThisX();
      }
      assert false : "actual data short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset +
                    " differs from all expected data shorts (" + StringUtil.toHexString(values, 4) + ')';
    }
    return getThisX();
  }
  
  /**
   * Checks an int of this HCI message's payload data.
   * Inclusion of equivalent parameters allows checking values against various alternatives.
   * This is a specialized method for frequent quality assurance. It is be based on the local method {@link #getDataInt(int)}.
   * @param offset offset of the first payload data byte, part of the <code>int</code> value to check.
   * @param values expected values. At least one must be provided.
   * @return description This HCI message, fluently returned.
   */
  public M checkDataInt(final int offset, final int... values) {
    int[] expected = values;
    final int actual = checkDataMinLength(offset + 4).getDataInt(offset);
    
    // Sorted for the binary search
    if (expected.length > 1) {
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }

    if (expected.length == 1) {
      assert expected[0] == actual : "actual data int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset +
                                     " differs from expected data int (" + StringUtil.toHexString(expected[0], 8) + ')';
    }
    else {
      // A binary search is enough here because int values are compared directly, with no narrowing
      // cast. The sorted copy is what makes the search valid.
      assert Arrays.binarySearch(expected, actual) >= 0 : "actual data int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset +
                                                          " differs from all expected data ints (" + StringUtil.toHexString(values, 8) + ')';
    }
    return getThisX();
  }
  
  /**
   * Checks a long value in this HCI message's payload data.
   * Inclusion of equivalent parameters allows checking values against various alternatives.
   * This is a specialized method for frequent quality assurance. It is be based on the local method {@link #getDataLong(int)}.
   * @param offset offset of the first payload data byte, part of the <code>long</code> value to check.
   * @param values expected values. At least one must be provided.
   * @return description This HCI message, fluently returned.
   */
  public M checkDataLong(final int offset, final long... values) {
    long[] expected = values;
    // Eight bytes are needed from offset, which is checked the same way as the shorter reads.
    final long actual = checkDataMinLength(offset + 8).getDataLong(offset);
    
    // Sorted for the binary search
    if (expected.length > 1) {
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }
    
    if (expected.length == 1) {
      assert expected[0] == actual : "actual data long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset +
                                     " differs from expected data long (" + StringUtil.toHexString(expected[0], 16) + ')';
    }
    else {
      assert Arrays.binarySearch(expected, actual) >= 0 : "actual data long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset +
                                                          " differs from all expected data longs (" + StringUtil.toHexString(values, 16) + ')';
    }
    return getThisX();
  }
  
  /**
   * Checks a byte of this HCI message's payload data with a bitmask applied.
   * Inclusion of equivalent parameters allows checking values against various alternatives.
   * This is a specialized method for frequent quality assurance. It is based on the local method {@link #getDataByte(int)}.
   * @param offset offset of the payload data byte to check.
   * @param mask mask to apply on the payload data. This is required to show clearly that bit operation is intended to match "something else". 
   * @param values expected values. At least one must be provided. 
   * @return description This HCI message, fluently returned.
   * @throws IllegalArgumentException if {@code mask} or any of {@code values} is outside the range -128..255.
   */
  public M checkDataByteWithMask(final int offset, final int mask, final int... values) {
    int[] expected = values;
    
    // getDataByte returns a sign-extended int, so the masked value is cast back to byte before
    // comparing. For example, byte 0xF3 with mask 0xF0 gives 0xF0, which reads as -16.
    final byte actual = (byte) (checkDataMinLength(offset + 1).getDataByte(offset) & mask);
    
    // See checkInstruction(int...) for idea
    if (expected.length > 1) {
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }
    // The mask may also be written signed or unsigned: -16 and 0xF0 select the same bits of the
    // byte.
    if ((mask < Byte.MIN_VALUE) || (mask > BYTE_MAX_VALUE_UNSIGNED)) { // Be careful. "MIN_VALUE" is "magic" for byte/short
      throw new IllegalArgumentException("mask value " + mask + '/' + "0x" + Integer.toHexString(mask).toUpperCase() +
                                         " too large for a byte (has more than 8 significant bits)");
    }
    if (expected[0] < Byte.MIN_VALUE)
      throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() +
                                         " too large for a byte (has more than 8 significant bits)");
    if (expected[expected.length - 1] > BYTE_MAX_VALUE_UNSIGNED)
      throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() +
                                         " too large for a byte (has more than 8 significant bits)");
    
    
    // See checkInstruction(int...) for the idea
    if (expected.length == 1) {
      assert (byte) expected[0] == actual : "actual masked data byte (" + StringUtil.toHexString(actual, 2) +
                                            ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 2) + ')';
    }
    else {
      // Start at high end, using an index pointing one past the active item
      int i = expected.length;
      
      while (i > 0) {
        if ((byte) expected[--i] == actual)
          return getThisX();
      }
      assert false : "actual masked data byte (" + StringUtil.toHexString(actual, 2) +
                     ") at offset " + offset + " differs from all expected values (" + StringUtil.toHexString(values, 2) + ')';
    }
    return getThisX();
  }
  
  /**
   * Checks a short value in this HCI message's payload data with a bitmask applied.
   * Inclusion of equivalent parameters allows checking values against various alternatives.
   * This is a specialized method for frequent quality assurance.
   * It is be based on the local method {@link #getDataShort(int)}.
   * @param offset offset of the first payload data byte, part of the <code>short</code> value to check.
   * @param mask mask to apply on the payload data. This is required to show clearly that bit operation is intended to match "something else".
   * @param values expected values, parameters may be of type <code>byte</code> as well. At least one must be provided.
   * @return description This HCI message, fluently returned.
   */
  public M checkDataShortWithMask(final int offset, final int mask, final int... values) {
    int[] expected = values;    
    // The masked value is narrowed back to short before comparing. Expected values written as
    // 0xFFFF or -1 therefore both match a stored FF FF after the cast below.
    final short actual = (short) (checkDataMinLength(offset + 2).getDataShort(offset) & mask);
    
    // See checkInstruction(int...) for idea
    if (expected.length > 1) {
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }
    if ((mask < Short.MIN_VALUE) || (mask > SHORT_MAX_VALUE_UNSIGNED))
      throw new IllegalArgumentException("mask value " + mask + '/' + "0x" + Integer.toHexString(mask).toUpperCase() +
                                         " too large for a short (has more than 16 significant bits)");    
    if (expected[0] < Short.MIN_VALUE)
      throw new IllegalArgumentException("value " + expected[0] + '/' + "0x" + Integer.toHexString(expected[0]).toUpperCase() +
                                         " too large for a short (has more than 16 significant bits)");
    if (expected[expected.length - 1] > SHORT_MAX_VALUE_UNSIGNED)
      throw new IllegalArgumentException("value " + expected[expected.length - 1] + '/' + "0x" + Integer.toHexString(expected[expected.length - 1]).toUpperCase() +
                                         " too large for a short (has more than 16 significant bits)");
    
    // See checkInstruction(int...) for the idea
    if (expected.length == 1) {
      assert (short) expected[0] == actual : "actual masked data short (" + StringUtil.toHexString(actual, 4) +
          ") at offset " + offset + " differs from expected value (" + StringUtil.toHexString(expected[0], 4) + ')';
    }
    else {
      int i = expected.length;
      
      while (i > 0) {
        if ((short) expected[--i] == actual)
          return getThisX();
      }
      assert false : "actual masked data short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset +
                     " differs from all expected values (" + StringUtil.toHexString(values, 4) + ')';
    }
    return getThisX();
  }
  
  /**
   * Checks an int value in this HCI message's payload data with a bitmask applied.
   * Inclusion of equivalent parameters allows checking values against various alternatives.
   * This is a specialized method for frequent quality assurance. It is be based on the local method {@link #getDataInt(int)}.
   * @param offset offset of the first payload data byte, part of the <code>int</code> value to check.
   * @param mask mask to apply on the payload data. This is required to show clearly that bit operation is intended to match "something else".
   * @param values expected values, parameters may be of type <code>byte</code> as well. At least one must be provided.
   * @return description This HCI message, fluently returned.
   */
  public M checkDataIntWithMask(final int offset, final int mask, final int... values) {
    int[] expected = values;    
    final int actual = checkDataMinLength(offset + 4).getDataInt(offset) & mask;
    
    // Sorted for the binary search
    if (expected.length > 1) {
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }
    
    if (expected.length == 1) {
      assert expected[0] == actual : "actual masked data int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset +
                                     " differs from expected value (" + StringUtil.toHexString(expected[0], 8) + ')';
    }
    else {
      // The mask is applied before the search, so expected values must already be given in masked
      // form. For example, mask 0xFF000000 with stored 0x12345678 compares 0x12000000.
      assert Arrays.binarySearch(expected, actual) >= 0 : "actual masked data int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset +
                                                          " differs from all expected values (" + StringUtil.toHexString(values, 8) + ')';
    }
    return getThisX();
  }

  /**
   * Checks a long value in this HCI message's payload data with a bitmask applied.
   * Inclusion of equivalent parameters allows checking values against various alternatives.
   * This is a specialized method for frequent quality assurance. It is be based on the local method {@link #getDataLong(int)}.
   * @param offset offset of the first payload data byte, part of the <code>long</code> value to check.
   * @param mask mask to apply on the payload data. This is required to show clearly that bit operation is intended to match "something else".
   * @param values expected values. At least one must be provided.
   * @return description This HCI message, fluently returned.
   */
  public M checkDataLongWithMask(final int offset, final long mask, final long... values) {
    long[] expected = values;    
    // The mask is a long, so all 64 bits are masked; expected values must be given in their masked
    // form.
    final long actual = checkDataMinLength(offset + 8).getDataLong(offset) & mask;
    
    // Sorted for the binary search
    if (expected.length > 1) {
      Arrays.sort(expected = Arrays.copyOf(expected, expected.length));
    }

    if (expected.length == 1) {
      assert expected[0] == actual : "actual masked data long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset +
                                     " differs from expected value (" + StringUtil.toHexString(expected[0], 16) + ')';
    }
    else {
      assert Arrays.binarySearch(expected, actual) >= 0 : "actual masked data long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset +
                                                          " differs from all expected values (" + StringUtil.toHexString(values, 16) + ')';
    }
    return getThisX();
  }
  
  /**
   * Checks a sequence of payload data within this HCI message.
   * @param offset starting offset of the data to check within the payload data of this HCI message.
   * @param data expected data.
   * @return description This HCI message, fluently returned.
   */
  public M checkData(final int offset, byte... data) {
    if (data == null)
      data = EMPTY_ARRAY;

    // The expected length sets how many bytes are read from offset. A null expectation was turned
    // into an empty array above, so it reads zero bytes and always matches.
    final byte[] range = getData(offset, data.length);          
    final boolean match = Arrays.equals(range, data);

    if (!match) {
      // The first difference is reported relative to offset, not to the start of the payload.
      final int minlen = Math.min(range.length, data.length);
      int idx = 0;
      
      while ((idx < minlen) && (range[idx] == data[idx])) {
        idx++;
      }
      assert match : "actual data range " + StringUtil.toHexString(range, 2) +
                     " differs from expected data range " + StringUtil.toHexString(data, 2) + 
                     ", first difference at offset " + idx;
    }
    return getThisX();
  }
  
  /**
   * Checks a sequence of payload data within this HCI message.
   * @param offset starting offset of the data to check within the payload data of this HCI message.
   * @param data expected data.
   * @return description This HCI message, fluently returned.
   */
  public M checkData(final int offset, final ByteSequence data) {
    return checkData(offset, (data != null) ? data.toByteArray() : null);
  }
  
  /**
   * Checks a sequence of payload data within this HCI message.
   * @param offset starting offset of the data to check within the payload data of this HCI message.
   * @param data expected data, denoted as a hex string.
   * @return description This HCI message, fluently returned.
   */
  public M checkData(final int offset, final String data) {
    return checkData(offset, StringUtil.parseByteArray(data));
  }
  
  /**
   * Checks a sequence of payload data within this HCI message as one or more TLVs. The offset must be within the limits of the payload data.
   * @param offset offset from where to start.
   * @return description This HCI message, fluently returned.
   */
  public M checkTLVs(final int offset) {
    // An offset equal to the payload length passes this check and leaves zero bytes to decode.
    checkDataMinLength(offset);    
    
    // Validate nicely
    try {
      getTLVs(offset);
    }
    catch (RuntimeException rx) {
      // With assertions enabled, "assert false" always throws here. The AssertionError is caught
      // only to attach the decoding exception as its cause, and is then rethrown. With assertions
      // disabled, the decoding exception is swallowed and the method returns normally.
      try {
        assert false : "actual data range " +  StringUtil.toHexString(getData(offset, data.length - offset), 2) +
                       " at offset " + offset + " does not represent a valid (sequence of) TLV(s)";
      }
      catch (AssertionError ae) {
        // initCause works because this AssertionError was built from a String message and so has
        // no cause yet. A second initCause on the same error would throw IllegalStateException.
        ae.initCause(rx);
        throw ae;
      }
    }
    return getThisX();
  }
  
  /**
   * Checks a sequence of payload data within this HCI message as one or more TLVs. The offset must be within the limits of the payload data.
   * All limits of the payload data are considered.
   * @param offset offset from where to start.
   * @param allowed allowed value types. At least one should be given.
   * @return description This HCI message, fluently returned.
   */
  public M checkTLVs(final int offset, TLV.Type... allowed) {
    checkDataMinLength(offset);
    
    // Validate nicely
    try {
      getTLVs(offset, allowed);
    }
    catch (RuntimeException rx) {
      try {
        assert false : "actual data range " +  StringUtil.toHexString(getData(offset, data.length - offset), 2) +
                       " at offset " + offset + " does not represent a valid (sequence of) " + TLV.Type.toString(allowed);
      }
      catch (AssertionError ae) {
        ae.initCause(rx);
        throw ae;
      }
    }
      return getThisX();
  }
  
  /**
   * Checks a sequence of payload data within this HCI message as one or more TLVs. The offset and length must be within the limits of the payload data.
   * For length handling, see #getTLVs(offset, length).
   * @param offset offset from where to start.
   * @param length length to parse.
   * @return description This HCI message, fluently returned.
   */
  public M checkTLVs(final int offset, final int length) {
    // checkDataMinLength is an assertion. It reports a too-short payload before decoding starts,
    // but only when assertions are enabled.
    checkDataMinLength(offset + length);
    
    // Validate nicely
    try {
      getTLVs(offset, length);
    }
    catch (RuntimeException rx) {
      try {
        assert false : "actual data range " +  StringUtil.toHexString(getData(offset, length), 2) +
                       " at offset " + offset + " does not represent a valid (sequence of) TLV(s)";
      }
      catch (AssertionError ae) {
        ae.initCause(rx);
        throw ae;
      }
    }
    return getThisX();
  }
  
  /**
   * Checks a sequence of payload data within this HCI message as one or more TLVs. The offset and length must be within the limits of the payload data.
   * For length handling, see #getTLVs(offset, length).
   * @param offset offset from where to start.
   * @param length length to parse.
   * @param allowed allowed value types. At least one should be given.
   * @return description This HCI message, fluently returned.
   */
  public M checkTLVs(final int offset, final int length, TLV.Type... allowed) {
    checkDataMinLength(offset + length);
    
    // Validate nicely
    try {
      getTLVs(offset, length, allowed);
    }
    catch (RuntimeException rx) {
      try {
        assert false : "actual data range " +  StringUtil.toHexString(getData(offset, length), 2) +
                       " at offset " + offset + " does not represent a valid (sequence of) " + TLV.Type.toString(allowed);
      }
      catch (AssertionError ae) {
        ae.initCause(rx);
        throw ae;
      }
    }
    return getThisX();
  }
  
  /**
   * Checks a single item within this HCI message, represented as a TLV. The offset must be within the limits of the payload data.
   * All limits of the payload data are considered.
   * If no item or more than one item is found, the result is invalid.
   * @param offset offset from where to start.
   * @return description This HCI message, fluently returned.
   */
  public M checkTLV(final int offset) {
    TLV[] tlvs = null;
    
    checkDataMinLength(offset);
    
    // Validate nicely
    try {
      tlvs = getTLVs(offset);
    }
    catch (RuntimeException rx) {
      try {
        // The dump covers everything from offset to the end of the payload, matching the range
        // that getTLVs(offset) decoded.
        assert false : "actual data range " +  StringUtil.toHexString(getData(offset, data.length - offset), 2) +
                       " at offset " + offset + " does not represent a valid (sequence of) TLV(s)";
      }
      catch (AssertionError ae) {
        ae.initCause(rx);
        throw ae;
      }
    }
    // tlvs is still null only if decoding failed while assertions were disabled. In that case this
    // assertion and the next one are skipped as well, so the null is never read.
    assert tlvs.length > 0 : "actual data range " +  StringUtil.toHexString(getData(offset, data.length - offset), 2) +
        " at offset " + offset + "contains no TLV";
    // Together with the assertion above, this requires exactly one decoded item.
    assert tlvs.length < 2 : "actual data range " +  StringUtil.toHexString(getData(offset, data.length - offset), 2) +
        " at offset " + offset + "contains more than one TLV";
    
    return getThisX();
  }
  
  /**
   * Checks a single item within this HCI message, represented as a TLV. The offset must be within the limits of the payload data.
   * Limited by the payload data but scanning the item for conformance with the allowed types.
   * If no item or more than one item is found, the result is invalid.
   * @param offset offset from where to start.
   * @param allowed allowed value types. At least one should be given.
   * @return description This HCI message, fluently returned.
   */
  public M checkTLV(final int offset, final TLV.Type... allowed) {
    TLV[] tlvs = null;
    
    checkDataMinLength(offset);
    
    // Validate nicely
    try {
      tlvs = getTLVs(offset, allowed);
    }
    catch (RuntimeException rx) {
      try {
        assert false : "actual data range " +  StringUtil.toHexString(getData(offset, data.length - offset), 2) +
                       " at offset " + offset + " does not represent a valid (sequence of) " + TLV.Type.toString(allowed);
      }
      catch (AssertionError ae) {
        ae.initCause(rx);
        throw ae;
      }
    }
    assert tlvs.length > 0 : "actual data range " +  StringUtil.toHexString(getData(offset, data.length - offset), 2) +
        " at offset " + offset + "contains no TLV";
    assert tlvs.length < 2 : "actual data range " +  StringUtil.toHexString(getData(offset, data.length - offset), 2) +
        " at offset " + offset + "contains more than one TLV";
    
    return getThisX();
  }
  
  /**
   * Checks a single item within this HCI message, represented as a TLV. The offset must be within the limits of the payload data.
   * Limited by a specified length, which must represent the entire item.
   * If no item or more than one item is found, the result is invalid.
   * For length handling, see #getTLVs(offset, length).
   * @param offset offset from where to start.
   * @param length length to parse.
   * @return description This HCI message, fluently returned.
   */
  public M checkTLV(final int offset, final int length) {
    TLV[] tlvs = null;
    
    checkDataMinLength(offset + length);
    
    // Validate nicely
    try {
      tlvs = getTLVs(offset, length);
    }
    catch (RuntimeException rx) {
      try {
        // Only the requested length is dumped, because that is the range decoded by
        // getTLVs(offset, length).
        assert false : "actual data range " +  StringUtil.toHexString(getData(offset, length), 2) +
            " at offset " + offset + " does not represent a valid (sequence of) TLV(s)";
      }
      catch (AssertionError ae) {
        ae.initCause(rx);
        throw ae;      
      }
    }
    // This passes only if exactly one item fills the given length; the next assertion rejects two
    // or more.
    assert tlvs.length > 0 : "actual data range " +  StringUtil.toHexString(getData(offset, length), 2) +
        " at offset " + offset + "contains no TLV";
    assert tlvs.length < 2 : "actual data range " +  StringUtil.toHexString(getData(offset, length), 2) +
        " at offset " + offset + "contains more than one TLV";
    
    return getThisX();
  }
  
  /**
   * Checks a single item within this HCI message, represented as a TLV. The offset must be within the limits of the payload data.
   * Limited by a specified length, which must represent the entire item; the latter is also scanned for conformance with the supplied types.
   * If no item or more than one item is found, the result is invalid.
   * For length handling, see #getTLVs(offset, length).
   * @param offset offset from where to start.
   * @param length length to parse.
   * @param allowed allowed value types. At least one should be given.
   * @return description This HCI message, fluently returned.
   */
  public M checkTLV(final int offset, final int length, TLV.Type... allowed) {
    TLV[] tlvs = null;
    
    checkDataMinLength(offset + length);
    
    // Validate nicely
    try {
      tlvs = getTLVs(offset, length, allowed);
    }
    catch (RuntimeException rx) {
      try {
      assert false : "actual data range " +  StringUtil.toHexString(getData(offset, length), 2) +
                     " at offset " + offset + " does not represent a valid (sequence of) " + TLV.Type.toString(allowed);
      }
      catch (AssertionError ae) {
        ae.initCause(rx);
        throw ae;      
      }
    }
    assert tlvs.length > 0 : "actual data range " +  StringUtil.toHexString(getData(offset, length), 2) +
        " at offset " + offset + "contains no TLV";
    assert tlvs.length < 2 : "actual data range " +  StringUtil.toHexString(getData(offset, length), 2) +
        " at offset " + offset + "contains more than one TLV";
    
    return getThisX();
  }
  
  /**
   * Returns the raw representation of this HCI message: the header byte followed by the payload data.
   * @return the raw representation of this HCI message.
   */
  @Override
  public byte[] toByteArray() {
    // The result is one header byte plus the payload.
    final byte[] result = new byte[1 + data.length];
    
    result[0] = (byte) ((isCommand() ? 0x00 : isEvent() ? 0x40 : isResponse() ? 0x80 : 0xC0) | (instruction & INSTRUCTION_MASK));
    
    System.arraycopy(data, 0, result, 1, data.length);
    
    return result;
  }
  
  /** Returns this HCI message length in bytes. */
  @Override
  public int getLength() {
    // The length counts the header byte, so an empty payload gives 1.
    return 1 + data.length;
  }
  
  /**
   * Creates and returns an independent copy of this HCI message.
   * Deep-copies mutable properties.
   */
  @SuppressWarnings("unchecked")
  @Override
  public M clone() throws CloneNotSupportedException {
    // super.clone copies fields shallowly. The payload is replaced below so the clone and the
    // original never share a data array.
    final M message = (M) super.clone();
    
    message.data = Arrays.copyOf(data, data.length);
    
    return message;
  }
  
  /** Returns the log string for this HCI message, with a hex and ASCII dump of the payload data. */
  @Override
  public String toLogString() {
    final StringBuilder result = new StringBuilder("HCI-");
    
    byte[] message = toByteArray();
    
    if (isCommand()) {
      result.append("CMD");
    }
    else if (isEvent()) {
      result.append("EVT");
    }
    else if (isResponse()) {
      result.append("RSP");
    }
    else {
      result.append("MSG");
    }
    
    result.append(": ");
    
    if (name != null) {
      // The continuation indent is nine spaces, so it lines up under "HCI-CMD: ".
      result.append(name).append("\n         ");
    }
    result.append(StringUtil.toHexString(message[0], 2)).append(" (").append(StringUtil.toHexString(message[0] & TYPE_MASK, 2)).
        append('|').append(StringUtil.toHexString(message[0] & INSTRUCTION_MASK, 2)).append(')');
    
    message = Arrays.copyOfRange(message, 1, message.length);
    
    while (message.length > 0) {
      result.append("\n         ");
      
      // The payload is dumped in rows of at most 16 bytes.
      int len = Math.min(16, message.length);
      
      int i = 0;
      
      while (i < len) {
        result.append(StringUtil.toHexString(message[i++], 2)).append(' ');
      }
      
      i = 16;
      
      // This loop adds 17 - len gaps of three spaces, so the ASCII column starts at the same place
      // in every row. For example, a full row of 16 gets one gap and a row of 5 gets 12.
      while (i >= len) {
        result.append("   ");
        i--;
      }
      i = 0;
      
      while (i < len) {
        char ch;
        // The mask keeps bytes 0x80 to 0xFF as characters 128 to 255 instead of sign-extending
        // them. Bytes that are not printable show as '.'.
        result.append(StringUtil.isAsciiPrintable(ch = (char) (message[i++] & 0xFF)) ? ch : '.');
      }
      
      message = Arrays.copyOfRange(message, len, message.length);
    }
    
    return result.toString();
  }
  
  /**
   * @param message HCI message byte dump.
   * @return instance of the respective HCI message class.
   * @throws IllegalArgumentException if message is empty.
   */
  public static HCIMessage<?> createMessage(final byte[] message) {
    return createMessage(null, null, message);
  }
  
  /**
   * @param name optional annotation for this HCI message.
   * @param message HCI message byte dump.
   * @return instance of the respective HCI message class.
   * @throws IllegalArgumentException if message is empty.
   */
  public static HCIMessage<?> createMessage(final String name, final byte[] message) {
    return createMessage(null, name, message);
  }
  
  /**
   * @param timing timing attributes for this HCI message; those are meaningful for responses.
   * @param message HCI message byte dump.
   * @return instance of the respective HCI message class.
   * @throws IllegalArgumentException if message is empty.
   */
  public static HCIMessage<?> createMessage(final Timing timing, final byte[] message) {
    return createMessage(timing, null, message);
  }
  
  /**
   * @param timing timing attributes for this HCI message; those are meaningful for responses.
   * @param name optional annotation for this HCI message.
   * @param message HCI message byte dump.
   * @return instance of the respective HCI message class.
   * @throws IllegalArgumentException if message is empty.
   */
  public static HCIMessage<?> createMessage(final Timing timing, final String name, final byte[] message) {
    // A null array throws NullPointerException here; an empty array is rejected because the header
    // byte is required.
    if (message.length < 1)
      throw new IllegalArgumentException("HCI message cannot be empty (header is required)");
        
    // The first byte is the header, split into basic message type and "subclause" (or instruction) number
    final int type = message[0] & TYPE_MASK;
    // The top two bits of the header select the message class and the low six bits give the
    // instruction. For example, 0x83 gives a response with instruction 3, and 0x41 gives an event
    // with instruction 1.
    final int instruction = message[0] & INSTRUCTION_MASK;
    // Skip the first byte here already
    final byte[] data = Arrays.copyOfRange(message,  1,  message.length);

    HCIMessage<?> result;
    
    // Shifting the type right by 6 gives 0 to 3. The default branch is never reached, but it lets
    // the compiler see that result is always assigned.
    switch(type >> 6) {
    case 0:
      result = new HCICommand(timing, name, instruction, data);
      break;
    case 1:
      result = new HCIEvent(timing, name, instruction, data);
      break;
    case 2:
      result = new HCIResponse(timing, name, instruction, data);
      break;
    case 3:
    default:
      result = new HCIProprietary(timing, name, instruction, data);
      break;
    }
    return result;
  }

  /**
   * @param message HCI message byte dump.
   * @return instance of the respective HCI message class.
   * @throws IllegalArgumentException if message is empty.
   */
  public static HCIMessage<?> createMessage(final ByteSequence message) {
    return createMessage(null, null, message.toByteArray());
  }
  
  /**
   * @param name optional annotation for this HCI message.
   * @param message HCI message byte dump. 
   * @return instance of the respective HCI message class.
   */
  public static HCIMessage<?> createMessage(final String name, final ByteSequence message) {
    return createMessage(null, name, message.toByteArray());
  }
  
  /**
   * @param timing timing attributes for this HCI message; those are meaningful for responses.
   * @param message HCI message byte dump.
   * @return instance of the respective HCI message class.
   */
  public static HCIMessage<?> createMessage(final Timing timing, final ByteSequence message) {
    return createMessage(timing, null, message.toByteArray());
  }
  
  /**
   * @param timing timing attributes for this HCI message; those are meaningful for responses.
   * @param name optional annotation for this HCI message.
   * @param message HCI message byte dump. 
   * @return instance of the respective HCI message class.
   */
  public static HCIMessage<?> createMessage(final Timing timing, final String name, final ByteSequence message) {
    return createMessage(timing, name, message.toByteArray());
  }

  /**
   * @param message HCI message byte dump, denoted as a hex string.
   * @return instance of the respective HCI message class.
   */
  public static HCIMessage<?> createMessage(final String message) {
    return createMessage(null, null, StringUtil.parseByteArray(message));
  }
  
  /**
   * @param name optional annotation for this HCI message.
   * @param message HCI message byte dump, denoted as a hex string.
   * @return instance of the respective HCI message class.
   */
  public static HCIMessage<?> createMessage(final String name, final String message) {
    return createMessage(null, name, StringUtil.parseByteArray(message));
  }
  
  /**
   * @param timing timing attributes for this HCI message; those are meaningful for responses.
   * @param message HCI message byte dump, denoted as a hex string.
   * @return instance of the respective HCI message class.
   */
  public static HCIMessage<?> createMessage(final Timing timing, final String message) {
    return createMessage(timing, null, StringUtil.parseByteArray(message));
  }
  
  /**
   * @param timing timing attributes for this HCI message; those are meaningful for responses.
   * @param name optional annotation for this HCI message.
   * @param message HCI message byte dump, denoted as a hex string.
   * @return instance of the respective HCI message class.
   */
  public static HCIMessage<?> createMessage(final Timing timing, final String name, final String message) {
    return createMessage(timing, name, StringUtil.parseByteArray(message));
  }
  
  /**
   * This is the short type label used in exception and assertion messages. Being package-private,
   * it can only be implemented by subclasses in this package.
   */
  abstract String type();
}
