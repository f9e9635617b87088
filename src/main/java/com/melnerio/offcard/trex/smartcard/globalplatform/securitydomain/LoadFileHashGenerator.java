package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * computes the hash of a load file, used in INSTALL [for load], in tokens and in DAP blocks
 */
public interface LoadFileHashGenerator {

    /**
     * Computes the load file data block hash.
     * 
     * @param executableLoadFile the load file data block
     * @return the hash
     */
    public abstract byte[] generateHash(byte[] executableLoadFile);
}
