package com.melnerio.offcard.terminal.lite;

/**
 * Marker of the listeners a card channel or monitor accepts ({@link IApduListener},
 * {@link IControlListener}).
 */
public interface IChannelListener
{
}
