package com.melnerio.offcard.gp.keysets;

/**
 * GlobalPlatform delegated management key set interface definition
 *
 */

public interface IGpDelegatedManagementKeySet
    extends IGpKeySet, IGpTokenParameter {


} /* IGpDelegatedManagementKeySet */
