package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * ciphers a load file for the LOAD command (tag D4)
 */
public interface LoadFileCipher {

    /**
     * Ciphers the load file data block.
     * 
     * @param loadFile the plain load file data block
     * @return the ciphered load file data block
     */
    public abstract byte[] cipherLoadFile(byte[] loadFile);
}
