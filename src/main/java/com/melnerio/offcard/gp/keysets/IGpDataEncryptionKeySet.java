package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

/**
 * Key set that serves as a data encryptor and also exposes its raw key value.
 */
public interface IGpDataEncryptionKeySet extends IGpKeySet,
                                                 IGpDataEncryptor
{
   /**
    * Returns the data encryption key value.
    * @return Returns the data encryption key value.
    */
   Bytes getKeyValue();
}
