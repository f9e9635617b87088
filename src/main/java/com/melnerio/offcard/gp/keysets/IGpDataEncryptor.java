package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

/**
 * Encrypts sensitive data (keys, STORE DATA) with a data encryption key: a data encryption key
 * set or the session keys of a secure channel.
 */
public interface IGpDataEncryptor
{
   /**
    * Encrypts data with the default data encryption algorithm.
    *
    * @param data the plain data
    * @return the encrypted data
    */
   Bytes encryptData(Bytes data);


   /**
    * Encrypts data with the given algorithm (transformation name).
    *
    * @param algorithm the algorithm
    * @param data the plain data
    * @return the encrypted data
    */
   Bytes encryptData(String algorithm, Bytes data);


   /**
    * @return the name of the default data encryption algorithm
    */
   String getDefaultDataEncryptionAlgorithm();
}
