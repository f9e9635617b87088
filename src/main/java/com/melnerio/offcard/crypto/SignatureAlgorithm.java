/*
 * Splits a signature algorithm name of the form digest, "with", encryption, "and", padding into
 * three strings, and toString joins them back. Both parsing and joining use the lowercase
 * delimiters "with" and "and" and match them case-sensitively. The three fields start as empty
 * strings, so a part the parser never reaches stays empty. The setters and the three-argument
 * constructor store their values through Util.assign.
 */
package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Util;

import java.io.Serializable;

/**
 * <p>This class represents an asymmetric signature algorithm.</p>
 */
public class SignatureAlgorithm
implements Cloneable, Serializable {

  /**
   * Each part starts empty and stays empty when the parsing constructor stops before reaching it.
   */
  private String _digest = "";
  private String _encryption = "";
  private String _padding = "";

  /**
   * Fixes the serialized form's identity, so changing it stops previously serialized instances
   * from being read.
   */
  private static final long serialVersionUID = -8597171216637501969L;

  // {{---- constructor [public String] ----------------------------------------
  public SignatureAlgorithm(String signatureAlgorithm) {
    // Trace "SHA1withRSAandMGF1": "with" is found at 4, so the digest is "SHA1" and the cursor
    // moves to 8. "and" is found at 11, so the encryption is "RSA" and the cursor moves to 14. The
    // padding becomes "MGF1". With "SHA256withRSA", no "and" follows, so the padding stays empty.
    // With "SHA1WithRSA", no lowercase "with" exists, so the digest is the whole string.
    String s = Util.assign(signatureAlgorithm);
    // A one-element array lets getNextToken move the cursor for its caller. A negative value means
    // the delimiter was not found and parsing stops.
    int[] idx = {0};
    _digest = getNextToken(s, idx, "with");
    if (idx[0] < 0) return;
    _encryption = getNextToken(s, idx, "and");
    if (idx[0] < 0) return;
    // Everything after the first "and" is kept whole, so "SHA1withRSAandPSSandX" gives the padding
    // "PSSandX".
    _padding = s.substring(idx[0]);
  }
  // }}---- constructor [public String] ----------------------------------------

  // {{---- constructor [public String, String, String] -------------------------
  public SignatureAlgorithm(String digest,
    String encryptionAlgorithm, String padding) {
    _digest = Util.assign(digest);
    _encryption = Util.assign(encryptionAlgorithm);
    _padding = Util.assign(padding);
  }
  // }}---- constructor [public String, String, String] -------------------------

  // {{---- clone [public] -----------------------------------------
  public Object clone() {
    // The class implements Cloneable, so super.clone does not throw here. A shallow copy is enough
    // because the fields are immutable Strings.
    SignatureAlgorithm retVal = null;
    try {
      retVal = (SignatureAlgorithm)super.clone();
    } catch (CloneNotSupportedException cnse) {
    }
    return retVal;
  }
  // }}---- clone [public] -----------------------------------------

  // {{---- getDigest [public] ---------------------------------------------
  public String getDigest() { 
    return _digest;
  }
  // }}---- getDigest [public] ---------------------------------------------

  // {{---- getEncryption [public] -------------------------------------------
  public String getEncryption() { 
    return _encryption;
  }
  // }}---- getEncryption [public] -------------------------------------------

  // {{---- getPadding [public] --------------------------------------------
  public String getPadding() { 
    return _padding;
  }
  // }}---- getPadding [public] --------------------------------------------

  // {{---- isDigest [public] ------------------------------------------------
  public boolean isDigest(String digest) {
    // The match is exact and case-sensitive, and a null argument gives false.
    return _digest.equals(digest);
  }
  // }}---- isDigest [public] ------------------------------------------------

  // {{---- isEncryption [public] ---------------------------------------------
  public boolean isEncryption(String encryption) {
    return _encryption.equals(encryption);
  }
  // }}---- isEncryption [public] ---------------------------------------------

  // {{---- isPadding [public] -----------------------------------------------
  public boolean isPadding(String padding) {
    return _padding.equals(padding);
  }
  // }}---- isPadding [public] -----------------------------------------------

  // {{---- setDigest [public] -------------------------------------------
  public void setDigest(String digest) { 
    _digest = Util.assign(digest);
  }
  // }}---- setDigest [public] -------------------------------------------

  // {{---- setEncryption [public] ----------------------------------------
  public void setEncryption(String encryption) { 
    _encryption = Util.assign(encryption);
  }
  // }}---- setEncryption [public] ----------------------------------------

  // {{---- setPadding [public] -------------------------------------------
  public void setPadding(String padding) { 
    _padding = Util.assign(padding);
  }
  // }}---- setPadding [public] -------------------------------------------

  // {{---- toString [public] --------------------------------------------
  public String toString() {
    // The delimiter and part are added only for a non-empty encryption or padding. For example,
    // digest "SHA1", encryption "RSA" and an empty padding give "SHA1withRSA".
    StringBuffer b = new StringBuffer(_digest);
    if (_encryption.length() > 0) {
      b.append("with").append(_encryption);
    }
    if (_padding.length() > 0) {
      b.append("and").append(_padding);
    }
    return b.toString();
  }
  // }}---- toString [public] --------------------------------------------

  // {{---- getNextToken [private static String] -------------------------------
  private static String getNextToken(
    String source, int[] pIdx, String delimiter) {
    // Searches for the delimiter starting at the cursor. If the delimiter is absent, returns the
    // rest of the string and leaves the cursor negative. Otherwise returns the text before the
    // delimiter and moves the cursor past it. For "SHA1withRSA" with the cursor at 0, "with" is
    // found at 4, so the method returns "SHA1" and sets the cursor to 8.
    int idx = pIdx[0];
    pIdx[0] = source.indexOf(delimiter, idx);
    if (pIdx[0] < 0) return source.substring(idx);
    String retVal = source.substring(idx, pIdx[0]);
    pIdx[0] += delimiter.length();
    return retVal;
  }
  // }}---- getNextToken [private static String] -------------------------------
}
