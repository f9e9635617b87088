package com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain;

/**
 * generates a DAP block for the LOAD command from the load file hash
 */
public interface DAPGenerator {

    /**
     * Generates the DAP block (tag E2) over the load file hash.
     * 
     * @param loadFileHash the load file data block hash
     * @return the formatted DAP block
     */
    public abstract byte[] generateDAP(byte[] loadFileHash);
}
