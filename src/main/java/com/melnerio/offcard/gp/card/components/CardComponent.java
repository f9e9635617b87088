package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Base class for a smart card component (applet, package, etc.).
 */
public class CardComponent 
	implements ICardComponent
{
	/**
	 * This field is never replaced. The constructor and setAid() write into it through assign().
	 */
	protected Aid _aid = new Aid();
	/**
	 * Package-private so that CardApplet.setProperties can assign it directly.
	 */
	ICardComponentProperties _properties = null;

	/**
	 * CardComponent constructor.
	 * @param aid AID for the component
	 */
	public CardComponent(Aid aid)
	{
		_aid.assign(aid);
		// The proxies of gp.open read and merge into the properties of a component right after
		// creating it, so a component starts with properties holding just its AID.
		_properties = new CardComponentProperties(aid);
	}

	/**
	 * Returns a clone of the AID of the card component.
	 * 
	 * @return clone of AID
	 */
	public Aid getAid()
	{
		// Callers get a clone rather than the field object itself.
		return (Aid)_aid.clone();
	}

	/**
	 * Returns the properties associated with this component.
	 * 
	 * @return ICardComponentProperties for the component
	 */
	public ICardComponentProperties getProperties()
	{
		return _properties;
	}

	/**
	 * Sets the AID of the component.
	 * @param aid AID to set
	 */
	public void setAid(Aid aid)
	{
		_aid.assign(aid);
	}

	/**
	 * Sets the properties associated with this component.
	 * 
	 * @param properties ICardComponentProperties to set
	 */
	public void setProperties(ICardComponentProperties properties)
	{
		_properties = properties;
	}
	
	/**
	 * Configures the card component. A plain component has nothing to configure.
	 * 
	 * @param properties card component properties
	 */
	public void configure(IProperties properties)
	{
	}

	/**
	 * Returns the AID of the card component (prepared for printout
	 * as diagnosis output).
	 * 
	 * @return component AID as string
	 */
	@Override
	public String toString()
	{
		return _aid.toString();
	}

}
