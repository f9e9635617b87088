package com.melnerio.offcard.gp.keysets;

/**
 * Key set holding the receipt key of delegated management.
 */
public interface IGpReceiptKeySet extends IGpKeySet
{
}
