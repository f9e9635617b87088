package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import com.melnerio.offcard.trex.smartcard.globalplatform.GPSecretKey;
import com.melnerio.offcard.xtrex.util.CryptoUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A load file cipher that encrypts the load file with AES CBC and a variable
 * ICV. Padding is applied according to ISO 9797-1 - method 2.
 */
public class AESLoadFileCipher extends AbstractLoadFileCipherWithICV {

  private GPSecretKey aesKey;

  /**
   * Creates a new load file cipher.
   * 
   * @param aAesKey A 16, 24 or 32 byte AES key.
   */
  public AESLoadFileCipher(byte[] aAesKey) {
    assert (aAesKey.length == 16 || aAesKey.length == 24 || aAesKey.length == 32) : "Invalid key size";
    aesKey = new GPSecretKey(aAesKey, "AES");
  }

  public AESLoadFileCipher(SecretKey aAesKey) {
    this(aAesKey.getEncoded());
  }

  @Override
  public byte[] cipherLoadFile(byte[] loadFile) {
    // ISO 9797-1 method 2 padding brings the data to a whole number of 16-byte AES blocks, as
    // NoPadding CBC requires. For example, 20 bytes become 32, and 16 bytes also become 32.
    byte[] paddedData = CryptoUtils.iso9797m2Pad(loadFile, 16);
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
      // generateICV stores the ICV it returns, so getICV reports the exact ICV used here. 16 is
      // the AES block size.
      cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(generateICV(16)));
      return cipher.doFinal(paddedData);
    } catch (Exception e) {
      // Cipher failures become unchecked because cipherLoadFile declares no exceptions.
      throw new IllegalStateException(e);
    }
  }

}
