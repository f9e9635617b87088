package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;

/**
 * Key set holding the receipt key of delegated management.
 */
public interface IGpReceiptKeySet extends IGpKeySet
{
   /**
    * @return the receipt key value
    */
   Bytes getKeyValue();
}
