package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Basic abstract class for load file ciphers that need an ICV. This class keeps
 * track of the used ICV.
 */
public abstract class AbstractLoadFileCipherWithICV implements LoadFileCipherWithICV {

  private byte[] icv;
  private boolean defaultICV = true;
  private SecureRandom icvGenerator = new SecureRandom();

  public boolean usesDefaultICV() {
    return defaultICV;
  }

  /**
   * Sets whether a default ICV will be used in the next call to
   * {@link #cipherLoadFile(byte[])} or not. If {@code false} a random ICV will
   * be used.<br>
   * <br>
   * The default value is {@code true} - a zero ICV will be used.
   * 
   * @param useDefaultICV If {@code true} a zero ICV will be used.
   */
  public void setDefaultICV(boolean useDefaultICV) {
    defaultICV = useDefaultICV;
  }

  /**
   * Generates an array containing random bytes or 0-bytes according to the
   * current configuration.
   * 
   * @param size The size of the ICV.
   * @return A not {@code null} byte array - will be a copy of the generated ICV.
   */
  protected byte[] generateICV(int size) {
    // Each call starts from a fresh zero array, which is filled with random bytes only when the
    // default ICV is off. The stored ICV therefore always matches the one last given to the
    // cipher.
    icv = new byte[size];
    if (!defaultICV)
      icvGenerator.nextBytes(icv);

    // A copy is returned, so the caller cannot change the stored ICV that getICV reports.
    return Arrays.copyOf(icv, icv.length);
  }

  @Override
  public byte[] getICV() {
    // This returns null while the default ICV is selected. With a random ICV, call this only after
    // cipherLoadFile has stored one.
    if (defaultICV)
      return null;

    return Arrays.copyOf(icv, icv.length);
  }

}
