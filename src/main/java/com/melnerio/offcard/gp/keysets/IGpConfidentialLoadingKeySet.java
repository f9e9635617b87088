package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

/**
 * Key set for confidential loading: enciphers the load file (data block) sent by LOAD.
 */
public interface IGpConfidentialLoadingKeySet extends IGpKeySet
{
   /**
    * @param loadFile the load file
    * @return the enciphered load file
    */
   Bytes encipherLoadFile(Bytes loadFile);
}
