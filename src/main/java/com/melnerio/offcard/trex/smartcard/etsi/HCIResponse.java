package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

/**
 * HCI response messages.
 * <br>&nbsp;<br>
 * For HCI response messages, the instruction byte is always OR'ed with 0x80
 * &rarr; <code>instr = 0x80 &#124; &lt;instruction byte></code>.
 */
public class HCIResponse extends HCIMessage <HCIResponse> {

  /** <code>0x00</code> -- success **/
  public static final byte ANY_OK = (byte) 0x00;

  /** <code>0x01</code> -- not connected **/
  public static final byte ANY_E_NOT_CONNECTED = (byte) 0x01;

  /** <code>0x02</code> -- command parameter is unknown **/
  public static final byte ANY_E_CMD_PAR_UNKNOWN = (byte) 0x02;

  /** <code>0x03</code> -- global failure **/
  public static final byte ANY_E_NOK = (byte) 0x03;

  /** <code>0x04</code> -- no more pipes available **/
  public static final byte ADM_E_NO_PIPES_AVAILABLE = (byte) 0x04;

  /** <code>0x05</code> -- register parameter is unknown **/
  public static final byte ANY_E_REG_PAR_UNKNOWN = (byte) 0x05;

  /** <code>0x06</code> -- pipe not opened **/
  public static final byte ANY_E_PIPE_NOT_OPENED = (byte) 0x06;

  /** <code>0x07</code> -- command not supported **/
  public static final byte ANY_E_CMD_NOT_SUPPORTED = (byte) 0x07;

  /** <code>0x08</code> -- last command on going, please wait for event **/
  public static final byte ANY_E_INHIBITED = (byte) 0x08;

  /** <code>0x09</code> -- time-out, command cancelled **/
  public static final byte ANY_E_TIMEOUT = (byte) 0x09;

  /** <code>0x0A</code> -- registry access denied **/
  public static final byte ANY_E_REG_ACCESS_DENIED = (byte) 0x0A;

  /** <code>0x0B</code> -- pipe access denied **/
  public static final byte ANY_E_PIPE_ACCESS_DENIED = (byte) 0x0B;

  /** <code>0x10</code> -- RF error **/
  public static final byte WR_RF_ERROR = (byte) 0x10;

  /**
   * Create a new HCIResponse message with no parameters.
   *
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   */
  public HCIResponse(byte pInstr) {
    // Only a byte argument with no data selects this overload; an int such as new HCIResponse(5)
    // resolves to (int, byte...) and passes an empty array, not null.
    super (null, null, pInstr, null);
  }

  /**
   * Create a new HCIResponse message with no parameters.
   *
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   */
  public HCIResponse(String pCmdName, byte pInstr) {
    // Likewise a String plus an int argument resolves to (String, int, byte...) with an empty
    // array instead of reaching this overload.
    super (null, pCmdName, pInstr, null);
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pExpTiming the expected response time or <code>null</code>
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   */
  public HCIResponse(Timing pExpTiming, String pCmdName, int pInstr) {
    super (pExpTiming, pCmdName, pInstr, null);
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pExpTiming the expected response time or <code>null</code>
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the byte array used to represent the command parameters (parameter <code>parm_1</code> will be pData[0], <code>parm_2</code> = pData[1]...).
   */
  public HCIResponse(Timing pExpTiming, String pCmdName, int pInstr, byte... pData) {
    super (pExpTiming, pCmdName, pInstr, pData);
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the byte array used to represent the command parameters (parameter <code>parm_1</code> will be pData[0], <code>parm_2</code> = pData[1]...).
   */
  public HCIResponse(int pInstr, byte... pData) {
    super (null, null, pInstr, pData);
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the byte array used to represent the command parameters (parameter <code>parm_1</code> will be pData[0], <code>parm_2</code> = pData[1]...).
   */
  public HCIResponse(String pCmdName, int pInstr, byte... pData) {
    super (null, pCmdName, pInstr, pData);
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the ByteSequence representing the command parameters (parameter <code>parm_1</code> will be pData.toByteArray()[0], <code>parm_2</code> = pData.toByteArray()[1]...).
   */
  public HCIResponse(int pInstr, ByteSequence pData) {
    // A null ByteSequence throws NullPointerException before the superclass constructor runs; the
    // same holds for the other ByteSequence overloads.
    super (null, null, pInstr, pData.toByteArray ());
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pExpTiming the expected response time or <code>null</code>
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the ByteSequence representing the command parameters (parameter <code>parm_1</code> will be pData.toByteArray()[0], <code>parm_2</code> = pData.toByteArray()[1]...).
   */
  public HCIResponse(Timing pExpTiming, int pInstr, ByteSequence pData) {
    super (pExpTiming, null, pInstr, pData.toByteArray ());
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the ByteSequence representing the command parameters (parameter <code>parm_1</code> will be pData.toByteArray()[0], <code>parm_2</code> = pData.toByteArray()[1]...).
   */
  public HCIResponse(String pCmdName, int pInstr, ByteSequence pData) {
    super (null, pCmdName, pInstr, pData.toByteArray ());
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pExpTiming the expected response time or <code>null</code>
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the ByteSequence representing the command parameters (parameter <code>parm_1</code> will be pData.toByteArray()[0], <code>parm_2</code> = pData.toByteArray()[1]...).
   */
  public HCIResponse(Timing pExpTiming, String pCmdName, int pInstr, ByteSequence pData) {
    super (pExpTiming, pCmdName, pInstr, pData.toByteArray ());
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the String representing the command parameters, parsed into a byte array.
   */
  public HCIResponse(int pInstr, String pData) {
    super (null, null, pInstr, StringUtil.parseByteArray (pData));
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pExpTiming the expected response time or <code>null</code>
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the String representing the command parameters, parsed into a byte array.
   */
  public HCIResponse(Timing pExpTiming, int pInstr, String pData) {
    super (pExpTiming, null, pInstr, StringUtil.parseByteArray (pData));
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the String representing the command parameters, parsed into a byte array.
   */
  public HCIResponse(String pCmdName, int pInstr, String pData) {
    super (null, pCmdName, pInstr, StringUtil.parseByteArray (pData));
  }

  /**
   * Create a new HCIResponse message.
   *
   * @param pExpTiming the expected response time or <code>null</code>
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0x80.
   * @param pData the String representing the command parameters, parsed into a byte array.
   */
  public HCIResponse(Timing pExpTiming, String pCmdName, int pInstr, String pData) {
    super (pExpTiming, pCmdName, pInstr, StringUtil.parseByteArray (pData));
  }

  /**
   * Declared final, so subclasses keep this label.
   */
  @Override
  final String type() {
    return "response";
  }

  @Override
  public byte [] toByteArray() {
    byte [] result = super.toByteArray ();
    // Sets only the top bit, on each encoding; the stored instruction is not changed. The compound
    // OR narrows back to byte without a cast. Example: instruction 0x03 encodes as 0x83, while
    // 0xC3 stays 0xC3, so a response encoding can carry the same first byte as a proprietary
    // message.
    result [0] |= 0x80;
    return result;
  }

}
