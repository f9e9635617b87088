package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

/**
 * GlobalPlatform delegated management key set interface definition
 *
 */

public interface IGpDelegatedManagementKeySet
    extends IGpKeySet, IGpTokenParameter {


    /**
     * Create a token over the given data with the delegated management key
     *
     * @param dataForTokenCalculation
     *   the token calculation data
     * @return
     *   the token
     */

    public GpToken createToken(Bytes dataForTokenCalculation);


    /**
     * Get the length of the tokens this key set creates
     *
     * @return
     *   the token length in bytes
     */

    public int getGeneratedTokenLength();


} /* IGpDelegatedManagementKeySet */
