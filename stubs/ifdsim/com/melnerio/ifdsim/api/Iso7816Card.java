/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * A contact card (ISO 7816). Electrical settings and timings are taken but nothing measures or
 * applies them (only the voltage is kept); a PPS is taken as accepted (its answer echoes the
 * request).
 */
public class Iso7816Card extends Card
{
	public final Settings settings = new Settings();
	public final T1Protocol T1 = new T1Protocol();
	public final Tpdu tpduout = new Tpdu();

	private Sequence sequence = new Sequence();

	Iso7816Card(int index, int protocol, int terminalIndex)
	{
		super(index, protocol, terminalIndex);
	}

	public Sequence getSequence(int number)
	{
		return sequence;
	}

	public void setSequence(Sequence sequence)
	{
		this.sequence = sequence;
	}

	public CommandTimings getCommandTimings()
	{
		return new CommandTimings();
	}

	/** Sends a PPS request; the card stand-in has no PPS, so the answer is the request itself. */
	public void pps(SCData request)
	{
		requireActivated();
		IfdsimJournal.record("card " + index + " PPS: " + request);
		tpduout.last = new SCData(request.toShortArray());
	}

	/** Electrical and timing settings; times in ETU, frequency in Hz, voltage in mV. */
	public static class Settings
	{
		private int voltage = 5000;

		Settings()
		{
		}

		public int getVoltage()
		{
			return voltage;
		}

		public void setVoltage(int voltage)
		{
			this.voltage = voltage;
		}

		public void setFrequency(int frequency)
		{
		}

		public void setClockDivider(int clockDivider)
		{
		}

		public void setIwt(int iwt)
		{
		}

		public void setWwt(int wwt)
		{
		}

		public void setCwt(int cwt)
		{
		}

		public void setBwt(int bwt)
		{
		}
	}

	/** The T=1 protocol layer. */
	public static class T1Protocol
	{
		public final T1Settings settings = new T1Settings();

		T1Protocol()
		{
		}
	}

	/** T=1 settings. */
	public static class T1Settings
	{
		T1Settings()
		{
		}

		/** Lets the terminal negotiate the IFS after the ATR. */
		public void setAutosetIFS(boolean autosetIFS)
		{
		}
	}

	/** The last TPDU the card sent. */
	public static class Tpdu
	{
		private SCData last = new SCData();

		Tpdu()
		{
		}

		public SCData get()
		{
			return new SCData(last.toShortArray());
		}
	}
}
