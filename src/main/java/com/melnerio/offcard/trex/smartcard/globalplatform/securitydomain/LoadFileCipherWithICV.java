package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * a {@link LoadFileCipher} whose ICV is sent with the ciphered load file (tag D3)
 */
public interface LoadFileCipherWithICV extends LoadFileCipher {

    /**
     * Returns the ICV used by the last {@link #cipherLoadFile(byte[])}.
     * 
     * @return the ICV
     */
    public abstract byte[] getICV();
}
