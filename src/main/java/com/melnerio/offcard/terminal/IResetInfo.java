package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IXmlNsSerializable;

/**
 * What a card answers to a reset: an ATR or an ATS.
 */
public interface IResetInfo extends IXmlNsSerializable
{
	public Bytes toBytes();

	public boolean isValid();

	public String getName();

	public void setName(String name);

	public HistoricalBytes getHistoricalBytes();
}
