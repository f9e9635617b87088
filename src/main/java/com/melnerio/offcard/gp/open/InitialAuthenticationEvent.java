package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.util.Aid;

/**
 * Implements the IAuthenticationEvent interface
 * 
 * @see com.melnerio.offcard.gp.open.IAuthenticationStrategy.IAuthenticationEvent
 */
public class InitialAuthenticationEvent implements IAuthenticationStrategy.IAuthenticationEvent
{
	/**
	 * Both values are stored as given, without copying or null checks, and the getters return them
	 * unchanged.
	 */
	private Aid _aid;
	private String _description;

	/**
	 * Constructs an InitialAuthenticationEvent object.
	 * 
	 * @param aid The AID of the card component for which authentication is asked.
	 * @param description The initial description requesting authentication.
	 */
	public InitialAuthenticationEvent(Aid aid, String description)
	{
		_aid = aid;
		_description = description;
	}

	public Aid getAid()
	{
		return _aid;
	}

	public String getDescription()
	{
		return _description;
	}
}
