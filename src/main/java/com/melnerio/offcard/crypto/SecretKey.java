package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;

// {{---- SecretKey [public abstract class] --------------------------------------
public abstract class SecretKey
extends Key
implements ISecretKey
{
  // {{---- toGenericKey [public] ---------------------------------------------
  public GenericKey toGenericKey() {
    // The key value is passed as a single Bytes value, under the type reported by the subclass.
    return new GenericKey(getKeyType(), _value, _name);
  }
  // }}---- toGenericKey [public] ---------------------------------------------

  // {{---- clone [public] -----------------------------------------
  public Object clone() {
    // The value is cloned so the copy and this key never share the same Bytes.
    SecretKey retVal = (SecretKey)super.clone();
    if (_value != null) {
      retVal._value = (Bytes)(_value.clone());
    }
    return retVal;
  }
  // }}---- clone [public] -----------------------------------------

  // {{---- getValue [public, implements ISecretKey.getValue] --------------
  public Bytes getValue() {
    return _value;
  }
  // }}---- getValue [public, implements ISecretKey.getValue] --------------

  // {{---- toSourceCode [public] ----------------------------------------
  /**
   * Converts this SecretKey to a Java-source-code string.
   */
  public String toSourceCode(ICodeGenerationContext codeContext) {
    String cs = codeContext.addImport(getClass());
    StringBuffer retVal = new StringBuffer();
    // Unlike the RSA key classes, this output ends with ";" and CRLF, so it forms a complete
    // statement.
    retVal.append("new ").append(cs).append("(");
    retVal.append(_value.toSourceCode(codeContext)).append(");\r\n");
    return retVal.toString();
  }
  // }}---- toSourceCode [public] ----------------------------------------

  // {{---- toString [public] --------------------------------------------
  public String toString() {
    BasicBytesFormatter formatter = new BasicBytesFormatter();
    formatter.setBytesPerLine(16);
    formatter.setLineSeparator("\r\n");
    StringBuffer sb = new StringBuffer(super.toString());
    // Requires _value to be set, because it is formatted without a null check, 16 bytes per line.
    sb.append(_value.toString(formatter)).append("\r\n");
    return sb.toString();
  }
  // }}---- toString [public] --------------------------------------------

  // {{////---- member variables ------------------------------------------

  // {{---- _value [protected Bytes] -----------------------------------
  protected Bytes _value;
  // }}---- _value [protected Bytes] -----------------------------------

  // }}////---- member variables ------------------------------------------
}
// }}---- SecretKey [public abstract class] --------------------------------------
