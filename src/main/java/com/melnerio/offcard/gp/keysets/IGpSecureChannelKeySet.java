package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

/**
 * Secure channel keys interface definition
 * <p>
 * Secure channel keys represent just the secure channel keys like secure channel
 * encryption/MAC keys and the data encryption key.
 * </p>
 *
 */

public interface IGpSecureChannelKeySet
    extends IGpKeySet {


    /**
     * Derive secure channel keys from base keys
     * <p>
     * Derive a set of DES/3DES secure channel keys according to the specific
     * key derivation method using key derivation/diversification data.
     * </p>
     *
     * @param derivationData
     *   key derivation/diversification data; the required length depends on
     *   the key set implementation
     */

    public void derive(Bytes derivationData);


    /**
     * Get data encryption key value
     *
     * @return
     *   data encryption key value; it can be <tt>null</tt> in case the data
     *   key value is not available
     */

    public Bytes getDataEncKeyValue();


    /**
     * Get secure channel encryption key value
     *
     * @return
     *   secure channel encryption key value
     */

    public Bytes getScEncKeyValue();


    /**
     * Get MAC key value
     *
     * @return
     *   MAC key value
     */

    public Bytes getScMacKeyValue();


    /**
     * Get the key set derived from this one
     *
     * @return
     *   the derived key set; a copy with the same keys where this key set does
     *   not derive keys
     */

    public IGpSecureChannelKeySet getDerivedKeySet();


    /**
     * Get static key diversification data
     *
     * @return
     *   the key diversification data configured in this key set, used when the
     *   card cryptogram does not verify with the card's data; can be <tt>null</tt>
     */

    public Bytes getStaticKeyDivData();


} /* IGpSecureChannelKeySet */
