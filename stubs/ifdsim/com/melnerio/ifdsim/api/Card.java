/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A virtual card. Its traffic goes to a card served over the VOP socket protocol (the card
 * stand-in of stubs/card) at the host and port of the system properties ifdsim.vop.host
 * (default localhost) and ifdsim.vop.port (default 2000); ifdsim.vop.timeout (ms, default 30000)
 * bounds the wait for an answer. All virtual cards share one connection: there is one card.
 * VOP: 0x43 power on + reset, 0x42 reset (both answered 0x20 + ATR), 0x41 power off (0x20);
 * anything of two or more bytes is an APDU, answered by the raw response APDU.
 */
public class Card
{
	/** The error code of SendFailedException when the card gives no answer (mute). */
	static final int ERROR_CARD_MUTE = 51;

	/** The error code of SendFailedException when the card is not activated. */
	static final int ERROR_NOT_ACTIVATED = 50;

	/** The error code of SendFailedException when the card answers a power command with an error. */
	static final int ERROR_POWER = 52;

	private static final Link LINK = new Link();

	public Terminal terminal;

	int index;
	private int protocol;
	private final int terminalIndex;
	private boolean activated;
	private SCData atr = new SCData();

	Card(int index, int protocol, int terminalIndex)
	{
		this.index = index;
		this.protocol = protocol;
		this.terminalIndex = terminalIndex;
		this.terminal = new Terminal(terminalIndex);
	}

	public int getIndex()
	{
		return index;
	}

	/** Powers the card on and reads its ATR. */
	public void activate()
	{
		atr = power(0x43);
		activated = true;
	}

	/** Warm reset. */
	public void reset()
	{
		requireActivated();
		atr = power(0x42);
	}

	public void deactivate()
	{
		if (activated)
		{
			activated = false;
			power(0x41);
		}
	}

	public boolean isActivated()
	{
		return activated;
	}

	/** @return the ATR of the last activation or reset (empty before the first) */
	public SCData getATR()
	{
		return new SCData(atr.toShortArray());
	}

	/** Sends a command APDU and returns the response APDU (data + SW1 SW2). */
	public SCData send(SCData command)
	{
		requireActivated();
		IfdsimJournal.record("card " + index + " APDU: " + command);
		SCData response = new SCData(LINK.exchange(command.toByteArray()));
		IfdsimJournal.record("card " + index + " RESP: " + response);
		return response;
	}

	/** Removes this card from the simulator. */
	public void delete()
	{
		Ifdsim.STATE.deleteCard(this);
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	/** @return the index of the terminal that holds this card */
	public int getTerminal()
	{
		return terminalIndex;
	}

	void requireActivated()
	{
		if (!activated)
		{
			throw new SendFailedException(ERROR_NOT_ACTIVATED, "virtual card " + index + " is not activated");
		}
	}

	/**
	 * Sends a one-byte VOP power command and returns the ATR that follows the 0x20 status (empty
	 * for power off).
	 */
	SCData power(int command)
	{
		IfdsimJournal.record("card " + index + " POWER " + Integer.toHexString(command).toUpperCase());
		byte[] answer = LINK.exchange(new byte[] { (byte) command });
		if (answer[0] != 0x20)
		{
			throw new SendFailedException(ERROR_POWER, String.format("card answered power command %02X with %02X", command, answer[0] & 0xFF));
		}
		SCData result = new SCData(Arrays.copyOfRange(answer, 1, answer.length));
		if (!result.isEmpty())
		{
			IfdsimJournal.record("card " + index + " ATR: " + result);
		}
		return result;
	}

	/** Sends raw bytes to the card and returns its answer, for the card types that frame traffic. */
	static byte[] exchange(byte[] request)
	{
		return LINK.exchange(request);
	}

	/** Drops the VOP connection; the next exchange opens a new one. */
	static void closeLink()
	{
		LINK.close();
	}

	/**
	 * The VOP socket connection. A reply comes in one burst: it is read until the stream pauses.
	 */
	private static final class Link
	{
		private Socket socket;
		private String connectedTo;

		synchronized byte[] exchange(byte[] request)
		{
			String host = System.getProperty("ifdsim.vop.host", "localhost");
			int port = Integer.getInteger("ifdsim.vop.port", 2000).intValue();
			String target = host + ':' + port;
			try
			{
				if (socket == null || !target.equals(connectedTo))
				{
					close();
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, port), 3000);
					s.setTcpNoDelay(true);
					socket = s;
					connectedTo = target;
				}
				socket.setSoTimeout(Integer.getInteger("ifdsim.vop.timeout", 30000).intValue());
				OutputStream out = socket.getOutputStream();
				out.write(request);
				out.flush();
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[70000];
				int length = in.read(buffer);
				if (length < 0)
				{
					throw new IOException("connection closed by the card at " + target);
				}
				while (true)
				{
					if (in.available() == 0)
					{
						// a short grace period for a reply split by the network
						Thread.sleep(5);
						if (in.available() == 0)
						{
							break;
						}
					}
					int more = in.read(buffer, length, Math.min(in.available(), buffer.length - length));
					if (more <= 0)
					{
						break;
					}
					length += more;
				}
				return Arrays.copyOf(buffer, length);
			}
			catch (IOException e)
			{
				close();
				throw new SendFailedException(ERROR_CARD_MUTE, "no answer from the card at " + target + ": " + e.getMessage());
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				close();
				throw new SendFailedException(ERROR_CARD_MUTE, "interrupted while waiting for the card at " + target);
			}
		}

		synchronized void close()
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch (IOException e)
				{
					// nothing left to release
				}
				socket = null;
				connectedTo = null;
			}
		}
	}
}
