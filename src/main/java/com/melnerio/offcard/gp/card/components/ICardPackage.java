package com.melnerio.offcard.gp.card.components;

/**
 * A load file (package) on a card.
 */
public interface ICardPackage extends ICardComponent
{
}
