/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * A card on the single wire protocol (SWP). Its APDUs (APDU gate, card emulation) reach the card
 * like any other virtual card's; there is no SWP/HCI peer, so SHDLC frames sent are journaled and
 * a receive waits its timeout and reports 0 bytes.
 */
public class SwpCard extends Card
{
	private SwpCardSettings settings = new SwpCardSettings();
	private int internalProtocol;

	SwpCard(int index, int protocol, int terminalIndex)
	{
		super(index, protocol, terminalIndex);
	}

	/**
	 * @param host the HCI host ID
	 * @param gates the gate IDs as hex, e.g. "41"
	 */
	public SwpService registerService(int host, String gates)
	{
		IfdsimJournal.record("card " + index + " HCI host " + host + " gates " + gates + " registered");
		return new SwpService(host, gates);
	}

	/** @return a copy of the settings; setSettings makes changes take effect */
	public SwpCardSettings getSettings()
	{
		return settings.copy();
	}

	public void setSettings(SwpCardSettings settings)
	{
		this.settings = settings.copy();
	}

	/** Ends the HCI session of the card. */
	public void hciDeactivation()
	{
		IfdsimJournal.record("card " + index + " HCI deactivation");
	}

	public void setInternalProtocol(int protocol)
	{
		this.internalProtocol = protocol;
	}

	public void sendSHDLCMessage(SCData frame)
	{
		IfdsimJournal.record("card " + index + " SHDLC (protocol " + internalProtocol + ") SEND: " + frame);
	}

	/**
	 * Waits up to timeout ms for an SHDLC frame and appends it to frame.
	 *
	 * @return the number of bytes received: 0 here
	 */
	public int receive(SCData frame, int timeout)
	{
		if (timeout > 0)
		{
			try
			{
				Thread.sleep(timeout);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
		return 0;
	}
}
