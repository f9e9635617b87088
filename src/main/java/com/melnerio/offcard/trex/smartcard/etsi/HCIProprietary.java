package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

/**
 * HCI proprietary messages.
 * <br>&nbsp;<br>
 * HCI proprietary messages always have instruction &rarr; <code>instr = 0xC0 &#124; &lt;instruction byte></code>.
 */
public class HCIProprietary extends HCIMessage <HCIProprietary> {

  /**
   * Create a new HCIProprietary message.
   *
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   */
  public HCIProprietary(byte pInstr) {
    // Only a byte argument with no data selects this overload; an int such as new
    // HCIProprietary(5) resolves to (int, byte...) and passes an empty array, not null.
    super (null, null, pInstr, null);
  }

  /**
   * Create a new HCIProprietary message.
   *
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   */
  public HCIProprietary(String pCmdName, byte pInstr) {
    // Likewise a String plus an int argument resolves to (String, int, byte...) with an empty
    // array.
    super (null, pCmdName, pInstr, null);
  }

  /**
   * Create a new HCIProprietary message.
   *
   * @param pExpTiming the expected response time or <code>null</code>
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   */
  public HCIProprietary(Timing pExpTiming, String pCmdName, int pInstr) {
    super (pExpTiming, pCmdName, pInstr, null);
  }

  /**
   * Create a new HCIProprietary message.
   *
   * @param pExpTiming the expected response time or <code>null</code>
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   * @param pData the byte array used to represent the command parameters (parameter <code>parm_1</code> will be pData[0], <code>parm_2</code> = pData[1]...).
   */
  public HCIProprietary(Timing pExpTiming, String pCmdName, int pInstr, byte... pData) {
    super (pExpTiming, pCmdName, pInstr, pData);
  }

  /**
   * Create a new HCIProprietary message.
   *
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   * @param pData the byte array used to represent the command parameters (parameter <code>parm_1</code> will be pData[0], <code>parm_2</code> = pData[1]...).
   */
  public HCIProprietary(int pInstr, byte... pData) {
    super (null, null, pInstr, pData);
  }

  /**
   * Create a new HCIProprietary message.
   *
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   * @param pData the byte array used to represent the command parameters (parameter <code>parm_1</code> will be pData[0], <code>parm_2</code> = pData[1]...).
   */
  public HCIProprietary(String pCmdName, int pInstr, byte... pData) {
    super (null, pCmdName, pInstr, pData);
  }

  /**
   * Create a new HCIProprietary message.
   *
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   * @param pData the ByteSequence representing the command parameters (parameter <code>parm_1</code> will be pData.toByteArray()[0], <code>parm_2</code> = pData.toByteArray()[1]...).
   */
  public HCIProprietary(int pInstr, ByteSequence pData) {
    // A null ByteSequence throws NullPointerException before the superclass constructor runs.
    super (null, null, pInstr, pData.toByteArray ());
  }

  /**
   * Create a new HCIProprietary message.
   *
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   * @param pData the ByteSequence representing the command parameters (parameter <code>parm_1</code> will be pData.toByteArray()[0], <code>parm_2</code> = pData.toByteArray()[1]...).
   */
  public HCIProprietary(String pCmdName, int pInstr, ByteSequence pData) {
    super (null, pCmdName, pInstr, pData.toByteArray ());
  }

  /**
   * Create a new HCIProprietary message.
   *
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   * @param pData the String representing the command parameters, parsed into a byte array.
   */
  public HCIProprietary(int pInstr, String pData) {
    super (null, null, pInstr, StringUtil.parseByteArray (pData));
  }

  /**
   * Create a new HCIProprietary message.
   *
   * @param pCmdName the command name (for verbose logging)
   * @param pInstr the instruction byte - will automatically be OR'ed with 0xC0.
   * @param pData the String representing the command parameters, parsed into a byte array.
   */
  public HCIProprietary(String pCmdName, int pInstr, String pData) {
    super (null, pCmdName, pInstr, StringUtil.parseByteArray (pData));
  }

  /**
   * Declared final, so subclasses keep this label.
   */
  @Override
  final String type() {
    return "proprietary message";
  }

  @Override
  public byte [] toByteArray() {
    byte [] result = super.toByteArray ();
    // The prefix is applied on each encoding, so the stored instruction stays as given. The
    // compound OR narrows back to byte without a cast. Example: 0x05 becomes 0xC5, and 0x85 also
    // becomes 0xC5, since bits already set stay set.
    result [0] |= 0xC0;
    return result;
  }

}
