package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.globalplatform.GPSecretKey;
import com.melnerio.offcard.xtrex.util.CryptoUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A load file cipher that encrypts the load file with triple DES CBC and a
 * variable ICV. Padding is applied according to ISO 9797-1 - method 2.
 */
public class DESLoadFileCipher extends AbstractLoadFileCipherWithICV {

  private GPSecretKey desKey;

  /**
   * Creates a new load file cipher.
   * 
   * @param aDesKey A 16 or 24 byte DES key.
   */
  public DESLoadFileCipher(byte[] aDesKey) {
    assert (aDesKey.length == 16 || aDesKey.length == 24) : "Invalid key size";
    desKey = new GPSecretKey(aDesKey, "DESede");
  }

  public DESLoadFileCipher(SecretKey aDesKey) {
    this(aDesKey.getEncoded());
  }

  @Override
  public byte[] cipherLoadFile(byte[] loadFile) {
    // Padding to 8-byte blocks suits DESede CBC without padding. For example, 13 bytes become 16,
    // and 8 bytes become 16.
    byte[] paddedData = CryptoUtils.iso9797m2Pad(loadFile, 8);
    try {
      Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
      // The ICV is 8 bytes to match the DESede block size, and it is stored so getICV can report
      // it.
      cipher.init(Cipher.ENCRYPT_MODE, desKey, new IvParameterSpec(generateICV(8)));
      return cipher.doFinal(paddedData);
    } catch (Exception e) {
      // Cipher failures become unchecked because cipherLoadFile declares no exceptions.
      throw new IllegalStateException(e);
    }
  }

}
