package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.util.Aid;

/**
 * A load file (package) on a card, known by its AID.
 */
public class CardPackage
	extends CardComponent
	implements ICardPackage
{
	/**
	 * @param aid AID of the package
	 */
	public CardPackage(Aid aid)
	{
		super(aid);
	}
}
