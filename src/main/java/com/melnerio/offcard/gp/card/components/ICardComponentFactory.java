package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Creates the card components (applets, packages, security domains) of a card type and
 * configures them with the card type's properties.
 */
public interface ICardComponentFactory
{
	/**
	 * @param type the type of card component (ICardComponent.Type constants).
	 * @param channel a channel to the card, or <code>null</code> where not applicable.
	 * @param aid the AID of the component, or <code>null</code> where not applicable.
	 */
	public ICardComponent create(ICardComponent.Type type, IChannel channel, Aid aid);

	public IProperties getCardProperties();

	public IProperties getIsdProperties();

	public IProperties getSsdProperties();

	public ISsdInstallData getSsdInstallData();

	public void setCardProperties(IProperties cardProperties);

	public void setIsdProperties(IProperties isdProperties);

	public void setSsdProperties(IProperties ssdProperties);
}
