package com.melnerio.offcard.terminal.lite;

/**
 * Listener of both APDUs and control commands.
 */
public interface IApduControlListener extends IApduListener, IControlListener
{
}
