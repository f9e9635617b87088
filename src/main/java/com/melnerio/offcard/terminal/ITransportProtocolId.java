package com.melnerio.offcard.terminal;

/**
 * Marks the identifiers of a transport protocol (T=0, T=1, ...).
 */
public interface ITransportProtocolId
{
}
