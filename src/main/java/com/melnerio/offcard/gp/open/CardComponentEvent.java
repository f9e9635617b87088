/*
 * Carries one change notification from the card component cache and proxies to listeners: an int
 * type code, the affected proxy, and optionally a status subset or an old/new value pair. The
 * cache fires ADD or SUBSET_ADD (REMOVE or SUBSET_REMOVE) by its single-event flag, and REMOVE_ALL
 * with a null component on clear.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;

public class CardComponentEvent
{
	public static final int ADD = 1 << 0;
	public static final int REMOVE = 1 << 1;
	/**
	 * REMOVE_ALL is 3, the same bits as ADD | REMOVE, so a bitwise test for ADD or REMOVE is also
	 * true for it.
	 */
	public static final int REMOVE_ALL = 3;
	public static final int SUBSET = 1 << 6;

	public static final int SUBSET_ADD = ADD | SUBSET;
	public static final int SUBSET_REMOVE = REMOVE | SUBSET;

	public static final int PROP_CHANGE = 1 << 7;
	/**
	 * Property codes set the 128 bit plus a low tag: AID 129, ASD 130, LCS 131, PRIV 132.
	 */
	public static final int PROP_CHANGE_AID = PROP_CHANGE | (1 << 0);
	public static final int PROP_CHANGE_ASD = PROP_CHANGE | (1 << 1);
	public static final int PROP_CHANGE_LCS = PROP_CHANGE | 3;
	public static final int PROP_CHANGE_PRIV = PROP_CHANGE | (1 << 2);

	public static final int SUBSET_PROP_CHANGE = SUBSET | PROP_CHANGE;

	private CardComponentProxy _cardComponent;
	private ICardComponent.IStatusSubset _subset;
	private int _type;

	private Object _oldValue;
	private Object _newValue;

	public CardComponentEvent(int type, CardComponentProxy cardComponent)
	{
		_type = type;
		_cardComponent = cardComponent;
	}

	public CardComponentEvent(int type, CardComponentProxy cardComponent, ICardComponent.IStatusSubset subset)
	{
		_type = type;
		_cardComponent = cardComponent;
		_subset = subset;
	}

	public CardComponentEvent(int type, CardComponentProxy cardComponent, Object oldValue, Object newValue)
	{
		_type = type;
		_cardComponent = cardComponent;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	public int getType()
	{
		return _type;
	}

	public CardComponentProxy getCardComponent()
	{
		return _cardComponent;
	}

	public ICardComponent.IStatusSubset getSubset()
	{
		return _subset;
	}

	public Object getOldValue()
	{
		return _oldValue;
	}

	public Object getNewValue()
	{
		return _newValue;
	}
}
