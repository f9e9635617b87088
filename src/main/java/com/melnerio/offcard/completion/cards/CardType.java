/*
 * Type-safe enumeration of the three supported card families, each mapping a short lookup name to
 * a display name and to the card class that create instantiates reflectively.
 */
package com.melnerio.offcard.completion.cards;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.InvalidDataException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class CardType
{
	@SuppressWarnings("unchecked")
	private static Map _nameMap;
	
	public static final CardType Universim;
	public static final CardType Cassiopeia;
	public static final CardType SmartCafe;
	
	static
	{
		// The map must exist before the constants below, because each constructor registers itself
		// in it.
		_nameMap = new HashMap();
		Universim = new CardType("sc2000", "Universim", UniversimCompletionCard.class);
		Cassiopeia = new CardType("jc2006", "Cassiopeia", CassiopeiaCompletionCard.class);
		SmartCafe = new CardType("smartcafe", "SmartCafe", SmartCafeCompletionCard.class);
	}
	
	private String _userFriendlyName;
	private Class _class;
	
	private CardType(String name, String userFriendlyName, Class clazzz)
	{
		_userFriendlyName=userFriendlyName;
		_nameMap.put(name, this);
		_class = clazzz;
	}
	
	@SuppressWarnings("unchecked")
	public String toString()
	{
		return _userFriendlyName;
	}
	
	@SuppressWarnings("unchecked")
	public static CardType from(String name)
	{
		// Lookup is by the short name, such as sc2000, not by the display name returned from
		// toString.
		CardType type=(CardType)_nameMap.get(name);
		if (type==null)
			throw new IllegalArgumentException("invalid card type name");
		return type;
	}
	
	public ICompletionCard create(IChannel channel)
	{
		try
		{
			// Any reflection failure, including an exception thrown inside the card constructor
			// such as its null-channel check, surfaces as InvalidDataException.
			Constructor ctor = _class.getConstructor(new Class[] {IChannel.class});
			return (ICompletionCard)ctor.newInstance(new Object[] {channel});
		}
		catch (Exception e)
		{
			throw new InvalidDataException("unsupported card type", e);
		}
	}
}
