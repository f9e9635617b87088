package com.melnerio.offcard.gp.keysets;

/**
 * Secure channel key set with the AES keys of SCP03.
 */
public interface IGpSecureChannel03KeySet extends IGpSecureChannelKeySet
{
}
