/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * A card on the single wire protocol (SWP). Its APDUs (APDU gate, card emulation) reach the card
 * like any other virtual card's.
 * <p>
 * With the internal protocol SHDLC (0x1F) the card plays the UICC's HCI side of the frames that
 * the tree's full-HCI session exchanges (a frame: pipe byte, bit 7 set on a packet's last
 * fragment, then at most 28 packet bytes; a packet: HCP header, then its data), and only those.
 * On activation it sends ADM_CLEAR_ALL_PIPE (14) on the administration pipe 1 and, after ANY_OK,
 * ANY_SET_PARAMETER SESSION_IDENTITY (01 01 + 8 bytes). It answers ADM_NOTIFY_PIPE_CREATED (12)
 * with ANY_OK and takes the pipe as its APDU gate pipe; ANY_OPEN_PIPE (03) on that pipe with
 * ANY_OK 00, then the ATR event (52 + the card's ATR). An event 50 on that pipe carries a C-APDU:
 * it goes to the card, its R-APDU comes back in an event 50. Everything else is only journaled,
 * as are SHDLC frames under any other protocol; receive then reports 0 bytes.
 */
public class SwpCard extends Card
{
	private static final int ADMIN_PIPE = 1;
	private static final int FRAGMENT = 28;

	private SwpCardSettings settings = new SwpCardSettings();
	private int internalProtocol;

	/** Frames of the card that receive has still to hand out. */
	private final Queue<SCData> frames = new ArrayDeque<SCData>();
	/** Packets being put together from fragments, by pipe. */
	private final Map<Integer, SCData> packets = new HashMap<Integer, SCData>();
	private int apduPipe = -1;
	private boolean identitySent;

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

	/** Powers the card on; under SHDLC the card then starts its HCI session. */
	@Override
	public synchronized void activate()
	{
		super.activate();
		clearHci();
		if (internalProtocol == Protocols.SHDLC)
		{
			queue(ADMIN_PIPE, new SCData(new byte[] { 0x14 }));
		}
	}

	@Override
	public synchronized void deactivate()
	{
		super.deactivate();
		clearHci();
	}

	public synchronized void sendSHDLCMessage(SCData frame)
	{
		IfdsimJournal.record("card " + index + " SHDLC (protocol " + internalProtocol + ") SEND: " + frame);
		if (internalProtocol != Protocols.SHDLC || !isActivated() || frame.isEmpty())
		{
			return;
		}
		int pipe = frame.getByte(0) & 0x7F;
		SCData packet = packets.remove(Integer.valueOf(pipe));
		if (packet == null)
		{
			packet = new SCData();
		}
		packet.append(frame.mid(1, frame.size() - 1));
		if ((frame.getByte(0) & 0x80) == 0)
		{
			packets.put(Integer.valueOf(pipe), packet);
		}
		else if (!packet.isEmpty())
		{
			answer(pipe, packet);
		}
	}

	/**
	 * Waits up to timeout ms for an SHDLC frame of the card and appends it to frame.
	 *
	 * @return the number of bytes received, 0 if none came
	 */
	public synchronized int receive(SCData frame, int timeout)
	{
		long end = System.currentTimeMillis() + Math.max(timeout, 0);
		long left;
		while (frames.isEmpty() && (left = end - System.currentTimeMillis()) > 0)
		{
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return 0;
			}
		}
		SCData next = frames.poll();
		if (next == null)
		{
			return 0;
		}
		IfdsimJournal.record("card " + index + " SHDLC RECEIVE: " + next);
		frame.append(next);
		return next.size();
	}

	/** The card's side of a whole packet that came on pipe. */
	private void answer(int pipe, SCData packet)
	{
		int header = packet.getByte(0);
		if (pipe == ADMIN_PIPE && header == 0x80 && !identitySent)
		{
			// ANY_OK to ADM_CLEAR_ALL_PIPE: ANY_SET_PARAMETER SESSION_IDENTITY
			identitySent = true;
			queue(ADMIN_PIPE, new SCData(new byte[] { 0x01, 0x01, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 }));
		}
		else if (pipe == ADMIN_PIPE && header == 0x12 && packet.size() >= 6)
		{
			// ADM_NOTIFY_PIPE_CREATED: source host, source gate, destination host, destination gate, pipe
			apduPipe = packet.getByte(5);
			queue(ADMIN_PIPE, new SCData(new byte[] { (byte) 0x80 }));
		}
		else if (pipe == apduPipe && header == 0x03)
		{
			queue(pipe, new SCData(new byte[] { (byte) 0x80, 0x00 }));
			SCData atr = new SCData(new byte[] { 0x52 });
			atr.append(getATR());
			queue(pipe, atr);
		}
		else if (pipe == apduPipe && header == 0x50 && packet.size() > 1)
		{
			SCData response = new SCData(new byte[] { 0x50 });
			response.append(send(packet.mid(1, packet.size() - 1)));
			queue(pipe, response);
		}
	}

	/** Queues a packet of the card in frames of the pipe byte and at most 28 packet bytes. */
	private void queue(int pipe, SCData packet)
	{
		for (int offset = 0; offset < packet.size(); offset += FRAGMENT)
		{
			int count = Math.min(FRAGMENT, packet.size() - offset);
			SCData frame = new SCData(new byte[] { (byte) (offset + count == packet.size() ? 0x80 | pipe : pipe) });
			frame.append(packet.mid(offset, count));
			frames.add(frame);
		}
		notifyAll();
	}

	private void clearHci()
	{
		frames.clear();
		packets.clear();
		apduPipe = -1;
		identitySent = false;
	}
}
