/*
 * Drives a card terminal reached over a TCP socket, writing raw command bytes and returning the
 * reply bytes that come back. connect opens the socket and assumes the smart-card protocol is
 * selected and the card is unpowered. send writes a one-byte protocol selector only when the
 * target changes, then writes the command and gathers the reply in a shared buffer. The socket,
 * streams, current target and power flag are shared state, and the methods that use them are
 * synchronized on the terminal. disconnect powers the card off before closing the streams.
 */
package com.melnerio.offcard.trex.usb.vopsocket;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.usb.USBRequest;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.USBTerminal;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

@Deprecated
public class VOPSocketUSBTerminal extends USBTerminal<USBSession, USBRequest, USBResponse, DeviceDescriptor> implements Configurable  
{
	/**
	 * Status byte that a protocol selector and POWER_OFF must answer with; any other reply byte is
	 * turned into an IOException by error.
	 */
	private static final byte OK = 0x20;

	/**
	 * Selects the protocol a command goes to: SMARTCARD is selected with OP_SOCKET_PROTOCOL,
	 * TERMINAL with PROPRIETARY_PROTOCOL.
	 */
	static enum CommandTarget 
	{
		SMARTCARD, TERMINAL;
	}

	private static final byte[] POWER_OFF                = new byte[] { (byte)0x41 };
	static final byte[]         RESET                    = new byte[] { (byte)0x42 };
	static final byte[]         POWER_ON_AND_RESET       = new byte[] { (byte)0x43 };

	private static final byte[] OP_SOCKET_PROTOCOL       = new byte[] { (byte)0xC0 };
	private static final byte[] PROPRIETARY_PROTOCOL     = new byte[] { (byte)0xC1 };


	private String host;
	private int port;
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	/**
	 * Last protocol selected on this connection, so send writes a selector only when a different
	 * target is asked for.
	 */
	private CommandTarget currentTarget;
	/**
	 * Set when POWER_ON_AND_RESET is sent, cleared by powerCardOff and by a new connection.
	 */
	private boolean isPowered;
	/**
	 * Each reply is read into this buffer, so at most 0x20000 (131072) bytes come back per
	 * command.
	 */
	private byte[] buffer = new byte[0x20000]; 

	public VOPSocketUSBTerminal(String subtype) 
	{ 
		super(subtype);
	}

	@Override
	@NotLogged
	public void configure(final ConfigSection mySection, final Configuration allConfig)
	{
		host = mySection.getValue("Host", "127.0.0.1");
		port = mySection.getValue("Port", 2000);
	}

	@Override
	@NotLogged
	public String getTerminalVersion() { return "VOP-Socket["+host+':'+port+']'; }

	@Override
	public USBSession createSession(TestContext context, int epSend, int epReceive) 
	{
		return context.createSession(VOPSocketUSBSession.class, this, epSend, epReceive);
	}

	/**
	 * Returns a fresh copy of the reply, so the next command's reply cannot overwrite what a
	 * caller holds.
	 */
	synchronized byte[] send(CommandTarget target, byte[] command) throws IOException
	{
		if (!isConnected())
			throw new IOException("terminal is not connected.");

		if (target != currentTarget) {
			byte[] cmd;
			switch (target) {
			case SMARTCARD:
				cmd = OP_SOCKET_PROTOCOL;
				break;
			case TERMINAL:
				cmd = PROPRIETARY_PROTOCOL;
				break;
			default:
				throw new IllegalStateException("unknown command target: " + target.name());
			}

			out.write(cmd);
			// The selector reply is a single byte; at end of stream read returns -1, which casts
			// to 0xFF, is not OK, and is reported by error as an unknown error.
			buffer[0] = (byte) in.read(); 
			if (buffer[0] == OK)
				currentTarget = target;
			else VOPSocketUSBTerminal.error(buffer[0]);
		}

		out.write(command);
		// A power-on leaves the card powered, so powerCardOff sends POWER_OFF later.
		isPowered |= command == POWER_ON_AND_RESET;
		// Blocks until at least one reply byte arrives, since buffer is never empty.
		int length = in.read(buffer);
		if (length < 0)
			throw new EOFException("connection closed by the terminal");
		// A reply split into several TCP segments is read on while more of it has come.
		while (in.available() > 0 && length < buffer.length)
			length += in.read(buffer, length, buffer.length - length);
		return Arrays.copyOf(buffer, length);
	}

	synchronized void connect() throws IOException
	{
		// Does nothing when already connected, so calling it twice keeps the open socket.
		if (!isConnected()) {
			try {
				socket = new Socket(host, port);
				in = socket.getInputStream();
				out = socket.getOutputStream();
				currentTarget = CommandTarget.SMARTCARD;
				isPowered = false;
			} catch (IOException iox) {
				// On failure every stream opened so far is closed and its field cleared, so
				// isConnected stays false and connect can be tried again.
				if (out != null) {
					try {
						out.close();
					} catch (IOException iiox) {
						//nothing to do
					}
					out = null;
				}

				if (in != null) {
					try {
						in.close();
					} catch (IOException iiox) {
						//nothing to do
					}
					in = null;
				}

				if (socket != null) {
					try {
						socket.close();
					} catch (IOException iiox) {
						//nothing to do
					}
					socket = null;
				}

				throw iox;
			}
		}
	}

	synchronized boolean isConnected() { return socket != null && socket.isConnected(); }

	@SuppressFBWarnings(value={"DE_MIGHT_IGNORE"}, justification="do not bother users with exceptions when cleaning up socket")
	synchronized void disconnect() throws IOException 
	{
		// Nothing happens when the terminal is not connected.
		if (isConnected()) {
			// The card is powered off over the open socket first; if that throws, the socket is
			// still closed and the exception is passed on.
			try {
				powerCardOff();
			} finally {
				try {
					out.close();
				} catch (IOException iox) {
					//nothing to do
				}

				try {
					in.close();
				} catch (IOException iox) {
					//nothing to do
				}

				try {
					socket.close();
				} catch (IOException iox) {
					//nothing to do
				}

				out = null;
				in = null;
				socket = null;
			}
		}			
	}

	synchronized void powerCardOff() throws IOException 
	{
		if (isPowered) {
			// Goes through send, which may first switch back to the smart-card protocol if
			// TERMINAL was selected last.
			byte[] response = send(CommandTarget.SMARTCARD, POWER_OFF);
			if (response[0] != OK)
				VOPSocketUSBTerminal.error(response[0]);

			isPowered = false;
		}
	}

	synchronized boolean isCardPowered() 
	{
		return isPowered;
	}

	/**
	 * Always throws; the message starts with the code as two hex digits, then its text, and even
	 * 0x21 counts as an error here.
	 */
	static void error(byte iErr) throws IOException 
	{
		StringBuilder lError = new StringBuilder(StringUtil.toHexString(iErr, 2)).append(" - ");  
		switch(iErr) 
		{
		case (byte)0x21:
			lError.append("card present");
			break;
		case (byte)0xe0:
			lError.append("unable to perform management function");
			break;
		case (byte)0xe1:
			lError.append("card is not responding");
			break;
		case (byte)0xe2:
			lError.append("card is absent");
			break;
		case (byte)0xe3:
			lError.append("card has been removed");
			break;
		case (byte)0xe4:
			lError.append("protocol error");
			break;
		case (byte)0xe5:
			lError.append("parity error");
			break;
		default:
			lError.append("unknown error");
		}
		throw new IOException(lError.toString());
	}	
}
