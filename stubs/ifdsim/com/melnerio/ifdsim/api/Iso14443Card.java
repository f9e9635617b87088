/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * A contactless card (ISO 14443). Its "ATR" is an ATS, made from the contact card's ATR: TL, T0
 * 0x78 (TA, TB, TC present, FSCI 8), TA 0x80, TB 0x70, TC 0x02, then the ATR's historical bytes.
 */
public class Iso14443Card extends Card
{
	public final TypeA typeA = new TypeA();

	Iso14443Card(int index, int protocol, int terminalIndex)
	{
		super(index, protocol, terminalIndex);
	}

	@Override
	public SCData getATR()
	{
		SCData atr = super.getATR();
		if (atr.isEmpty())
		{
			return atr;
		}
		SCData historical = historicalBytes(atr);
		SCData ats = new SCData(new byte[] { (byte) (5 + historical.size()), 0x78, (byte) 0x80, 0x70, 0x02 });
		ats.append(historical);
		return ats;
	}

	/** @return the historical bytes of an ISO 7816-3 ATR */
	private static SCData historicalBytes(SCData atr)
	{
		int t0 = atr.getByte(1);
		int count = t0 & 0x0F;
		int offset = 2;
		int y = t0 >> 4;
		boolean tck = false;
		while (y != 0)
		{
			offset += Integer.bitCount(y & 0x07);
			if ((y & 0x08) == 0)
			{
				break;
			}
			int td = atr.getByte(offset++);
			tck |= (td & 0x0F) != 0;
			y = td >> 4;
		}
		count = Math.min(count, atr.size() - offset - (tck ? 1 : 0));
		return count > 0 ? atr.mid(offset, count) : new SCData();
	}

	/** The type A part of the card. */
	public static class TypeA
	{
		public final TypeASettings settings = new TypeASettings();

		TypeA()
		{
		}
	}

	/** Type A settings. */
	public static class TypeASettings
	{
		TypeASettings()
		{
		}

		/** Switches the field off when the card is deactivated. */
		public void setPowerOffInDeactivation(boolean powerOff)
		{
		}
	}
}
