/*
 * Drives a virtual card over a TCP socket using single-byte VOP terminal commands and raw APDU
 * bytes. configure sets the address, timeouts and retry counts; connect opens the socket through
 * internalConnect and then resets the card, and both reset and handlePps record the active
 * protocol in currentProtocol. Every exchange ends in send, which writes one command, reads the
 * reply into the shared buffer and retries or reconnects on socket timeouts. Socket, streams,
 * power flag and buffer are shared state, so most methods touching them are synchronized on the
 * terminal.
 */
package com.melnerio.offcard.trex.smartcard.vopsocket;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminal;
import com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminalIf;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@Reusable
public class VOPSocketTerminal extends APDUTerminal<VOPSocketTerminalSession, ByteCommand, ByteResponse, ByteResponse>
implements Configurable, VirtualTerminalIf {
	
	/**
	 * Sent alone before any command of four or more bytes to put the server into proprietary mode;
	 * OP_SOCKET_PROTOCOL returns it to VOP socket mode afterwards.
	 */
	private static final byte[] PROPRIETARY_PROTOCOL = new byte[] {(byte)0xc1};
	private static final byte[] OP_SOCKET_PROTOCOL = new byte[] {(byte)0xc0};

	protected InetSocketAddress hostAddress;
	protected int connectTimeout;
	protected int soTimeout;
	protected int reconnectAttempts;
	protected int resendAttempts;
	protected boolean reconnectOnSoTimeout;
	/**
	 * Socket and both streams are null while disconnected; isConnected tests the socket, and send
	 * refuses to run without it.
	 */
	protected Socket socket;  
	protected InputStream in;  
	protected OutputStream out;
	protected boolean warmResetOnly;
	/**
	 * Set when connect opens the socket and cleared by powerCardOff, so disconnect sends power-off
	 * only while it is set.
	 */
	protected boolean isPowered;

	/**
	 * Optional prefix stripped from replies to commands of four or more bytes; empty by default,
	 * which leaves replies untouched.
	 */
	protected byte[] responseStatusBytes;

	/**
	 * Reused by every send call; its 65536-byte length caps the size of one reply and is also
	 * requested as the socket receive buffer size.
	 */
	protected byte[] buffer;

	/**
	 * Created on first session creation and then shared by all APDU sessions (interfaceID) or all
	 * terminal sessions (terminalInterfaceID); zero means not assigned yet.
	 */
	protected volatile int interfaceID = 0;
	protected volatile int terminalInterfaceID = 0;

	/**
	 * Protocol from the last ATR or PPS; null until reset or handlePps has run.
	 */
	protected volatile ISO7816Protocol currentProtocol;

	public VOPSocketTerminal(@LogFormat(prefix="subtype=") String subtype) {
		super(subtype);
		buffer = new byte[65536];
	}

	@NotLogged
	@Override
	public void configure(ConfigSection mySection, Configuration allConfig) throws UnknownHostException {
		ConfigSection subSection;
		// Host and Port come from the section named after the subtype when one is set; all other
		// keys are read from mySection itself.
		if(getSubType() != null) {
			subSection = allConfig.getSection(mySection.getName() + '/' + getSubType());
		}
		else {
			subSection = mySection;
		}
		// With timeouts disabled both socket timeouts become 0, which java.net.Socket treats as
		// infinite; Math.max also turns negative configured values into 0.
		boolean timeoutEnabled = getTestContext().isTimeoutEnabled();
		hostAddress = new InetSocketAddress(InetAddress.getByName(subSection.getValue("Host", "127.0.0.1")),
				subSection.getValue("Port", 2000));

		responseStatusBytes = new Bytes(mySection.getValue("ResponseStatusBytes", "")).toByteArray();
		connectTimeout = Math.max(timeoutEnabled ? mySection.getValue("ConnectTimeout", 60000) : 0, 0);
		soTimeout = Math.max(timeoutEnabled ? mySection.getValue("SoTimeout", 600000) : 0, 0);
		// Attempt counts are extra tries: 0 means a single try, 2 means up to three.
		reconnectAttempts = Math.max(mySection.getValue("ReconnectAttempts", 0), 0);
		resendAttempts = Math.max(mySection.getValue("RetransmitCommandAttempts", 0), 0);
		reconnectOnSoTimeout = mySection.getValue("ReconnectOnSoTimeout", false);
	}

	@NotLogged
	public String getHostName() {
		return hostAddress.getHostName();
	}
	
	@NotLogged
	public int getPort() {
		return hostAddress.getPort();
	}

	@NotLogged
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	public void setConnectTimeout(@LogFormat(postfix=" ms") int timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout value (" + timeout + ") may not be negative");
		}
		// When timeouts are disabled the value is validated but ignored, so the timeout stays
		// infinite.
		if (getTestContext().isTimeoutEnabled()) {
			connectTimeout = timeout;
		}
	}

	@NotLogged
	public int getSoTimeout() {
		return soTimeout;
	}
	
	/**
	 * This method does not have an effect if no timeout checking is enabled in the configuration, 
	 * because in this case the socket timeout must be infinite.
	 */
	public void setSoTimeout(@LogFormat(postfix=" ms") int timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout value (" + timeout + ") may not be negative");
		}
		if (getTestContext().isTimeoutEnabled()) {
			soTimeout = timeout;
		}
	}

	@NotLogged
	public int getReconnectAttempts() {
		return reconnectAttempts;
	}
	
	public void setReconnectAttempts(int attempts) {
		if (attempts < 0) {
			throw new IllegalArgumentException("number of attempts (" + attempts + ") may not be negative");
		}
		reconnectAttempts = attempts;
	}

	@NotLogged
	public int getRetransmitCommandAttempts() {
		return resendAttempts;
	}
	
	public void setRetransmitCommandAttempts(int attempts) {
		if (attempts < 0) {
			throw new IllegalArgumentException("number of attempts (" + attempts + ") may not be negative");
		}
		resendAttempts = attempts;
	}

	@NotLogged
	public boolean reconnectOnSoTimeout() {
		return reconnectOnSoTimeout;
	}

	public void setReconnectOnSoTimeout(boolean reconnect) {
		reconnectOnSoTimeout = reconnect;
	}

	@NotLogged
	@Override
	public String getTerminalVersion() {
        return "VOP-Socket[" + getHostName() + ':' + getPort() + ']';
	}

	@Override
	public ISO7816Protocol getProtocol() {
		return currentProtocol;
	}

	@Override
	public synchronized APDUSession createSession(TestContext context, 
    											@LogFormat(prefix="logical_channel=")
												int logicalChannelNumber) {
        VOPSocketAPDUSession result = context.createSession(VOPSocketAPDUSession.class, this, 
                                                                        logicalChannelNumber);
		// The reset type of the most recently created APDU session decides whether connect may
		// cold-reset the card.
		warmResetOnly = result.getResetType() == APDUSession.ResetType.WARM_RESET;
		if(interfaceID == 0) {
			interfaceID = Session.createUniquePhysicalInterfaceID();
		}
        result.setPhysicalInterfaceID(interfaceID);
        return result;
	}

	@Override
	public synchronized VOPSocketTerminalSession createTerminalSession(TestContext context) {
		VOPSocketTerminalSession result = context.createSession(VOPSocketTerminalSession.class, this);
		if(terminalInterfaceID == 0) {
			terminalInterfaceID = Session.createUniquePhysicalInterfaceID();
		}
        result.setPhysicalInterfaceID(terminalInterfaceID);
        return result;
	}

	@Override
	public synchronized boolean isConnected() {
		return socket != null && socket.isConnected();
	}

	@Override
	public synchronized ATR connect() throws IOException {
        // The reset type is chosen before connecting: an already open connection or a
        // warm-reset-only session gives a warm reset, otherwise reset(true) powers off and
        // cold-resets once the socket is open.
        APDUSession.ResetType rType = isConnected() || warmResetOnly ? 
            							APDUSession.ResetType.WARM_RESET : APDUSession.ResetType.COLD_RESET;
		if(!isConnected()) {
			internalConnect();
			isPowered = true;
		}
		return reset(rType == APDUSession.ResetType.COLD_RESET);
	}

	@Override
	public synchronized ATR reset(boolean powerOff) throws IOException {
	    // A cold reset sends VOP_POWER_OFF and then VOP_POWER_ON_AND_RESET, a warm reset only
	    // VOP_RESET; all are single bytes, so send2Terminal sends them without a mode switch.
	    if(powerOff) {
	    	send2Terminal(VOP_POWER_OFF);
	    }
		ByteResponse atr = send2Terminal(powerOff ? VOP_POWER_ON_AND_RESET : VOP_RESET);
		// strip the leading VOP return code from the ATR
		byte[] bytes = atr.toByteArray();
		// The first reply byte is the VOP return code; anything other than VOP_OK is passed to
		// error.
		if(bytes[0] != VOP_OK) {
			error(bytes[0]);
		}
		ATRTiming timing = new ATRTiming(atr.getTiming().getTotalTime(), atr.getTiming().getTimeUnit(), 
				atr.getTiming().isPrecise(), 
				powerOff ? APDUSession.ResetType.COLD_RESET : APDUSession.ResetType.WARM_RESET);
		// Example: a reply of VOP_OK followed by 12 ATR bytes yields a 12-byte ATR; the timing
		// covers the whole exchange and is tagged with the reset type used.
		bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
		ATR atr2 = new ATR(timing, bytes);
		currentProtocol = atr2.getProtocolAfterATR();
		return atr2;
	}

	@SuppressWarnings("resource")
	protected void internalConnect() throws IOException {
		// reconnect counts down past zero: with reconnectAttempts 2 the body runs at most three
		// times, and setting it to -1 on success ends the loop.
		int reconnect = reconnectAttempts;
		try {
			while(reconnect-- >= 0) {
				try {
					socket = new Socket();
					try {
						// If the receive buffer size cannot be set, a fresh socket with default
						// settings is used instead.
						socket.setReceiveBufferSize(buffer.length);
					}
					catch(SocketException sx) {
						socket = new Socket();
					}
		    		socket.connect(hostAddress, connectTimeout);
		    		// The read timeout is applied only here, so later changes to soTimeout reach
		    		// the socket at the next connect.
		    		socket.setSoTimeout(soTimeout);
	                in = socket.getInputStream();
	                out = socket.getOutputStream();
	                reconnect = -1;	// success
				}
				catch(SocketTimeoutException stx) {
					// Only connect timeouts are retried; the last one, and any other IOException,
					// falls through to the outer handler.
					if(reconnect < 0) {
						throw stx;
					}
					LogUtil.logWarning("connecting to socket " + getHostName() + ':' + getPort() + " timed out");
				}
			}
		}
		catch(IOException iox) {
			// Whatever was opened is closed and nulled so isConnected reports false before the
			// exception is rethrown.
			if(out != null) {
        		try { out.close(); } catch(@SuppressWarnings("unused") IOException iiox) {} 
        		finally { out = null; }
        	}
    		if(in != null) {
        		try { in.close(); } catch(@SuppressWarnings("unused") IOException iiox) {} 
        		finally { in = null; }
        	}
        	if(socket != null) {
        		try { socket.close(); } catch(@SuppressWarnings("unused") IOException iiox) {} 
        		finally { socket = null; }
        	}
        	throw iox;
		}
	}

	@Override
	public synchronized PPS handlePps(PPS request) throws IOException {
		PPS result = null;
        // The request goes through send2Card, so no proprietary mode switch happens whatever its
        // length.
        ByteResponse resp = send2Card(request.toByteArray());
		byte[] bytes = resp.toByteArray();
		// A reply shorter than two bytes is treated as a bare VOP return code and passed to error.
		if(bytes.length < 2) {
			error(bytes[0]);
		}
		result = new PPS(resp.getTiming(), bytes);
		currentProtocol = result.getProtocol();
		return result;
	}
	
	@Override
	public synchronized void disconnect() throws IOException {
		if(isConnected()) {
			// Power-off runs first; the finally block closes the socket even when power-off fails
			// or reports an error.
			try {
				powerCardOff();
			}
			finally {
		    	internalDisconnect();
			}
		}
	}

	protected synchronized void internalDisconnect() throws IOException {
		// Streams and socket are dereferenced unconditionally, so this must run only while
		// connected; close failures are swallowed and every field is nulled, leaving isConnected
		// false.
		try { out.close(); } catch(@SuppressWarnings("unused") IOException iox) {} 
		finally { out = null; }
    	try { in.close(); } catch(@SuppressWarnings("unused") IOException iox) {} 
    	finally { in = null; }
		try { socket.close(); } catch(@SuppressWarnings("unused") IOException iox) {} 
		finally { socket = null; }
	}

	@Override
    public void close() throws Exception {
    	// Runs only while not closed; super.close runs even if disconnect throws.
    	if(!isClosed()) {
	        try {
		    	disconnect();
	        }
	        finally {
				super.close();
	        }
    	}
	}

	@SuppressWarnings("resource")
	@Override
	public synchronized ByteResponse send2Card(byte[] data) throws IOException {
		if(data.length < 4) {
			// Short data is logged but still sent unchanged.
			LogUtil.logWarning("Trying to send data to card with data length < 4.");
		}
		ByteResponse result = null;
		// Timing covers only the socket round trip, in microseconds.
		Timing timing = new Timing(TimeUnit.MICROSECONDS);
		timing.start();
		byte[] resp = send(data);
		timing.stop();
		result = new ByteResponse(timing, resp);
		return result;
	}

	@Override
	public synchronized ByteResponse send2Terminal(byte[] data) throws IOException {
		// Commands of four or more bytes are sent in proprietary mode;
		// the VOP protocol is switched back afterwards.
		if(data.length >= 4) {
			// The switch reply must start with VOP_OK; otherwise its code is passed to error
			// before the command is sent.
			byte[] resp = send(PROPRIETARY_PROTOCOL);
			if(resp[0] != VOP_OK) {
				error(resp[0]);
			}
		}
		ByteResponse result = null;
		Timing timing = new Timing(TimeUnit.MICROSECONDS);
		// Timing starts after the mode switch, so it measures only the command itself.
		timing.start();
		byte[] resp = send(data);
		timing.stop();
		if(data.length >= 4) {
			// Returns the server to VOP socket mode once the reply has been read.
			send(OP_SOCKET_PROTOCOL);
		}
		result = new ByteResponse(timing, resp);
		return result;
	}

	@SuppressWarnings("boxing")
	synchronized byte[] send(byte[] command) throws IOException {
		byte[] result = null;
		int resend = resendAttempts;
		boolean protocolOk = false;
		boolean notYetReconnected = true;
		boolean terminalCommand = false;
		// No connection is opened here; callers must connect first.
		if(!isConnected()) {
			throw new IOException("terminal is not connected.");
		}
		while(resend-- >= 0) {
			try {
				// Note: could be a proprietary terminal command or ISO7816 apdu...
				terminalCommand = command.length <= 1;
				protocolOk = true;
				out.write(command);
				out.flush();
				int readLength = 0;
				// The first read blocks until data arrives or soTimeout expires; later reads only
				// take bytes already available, so reading stops as soon as nothing more is
				// buffered.
				do {
					int count = in.read(buffer, readLength, buffer.length - readLength);
					// End of stream means the server closed the connection.
					if(count < 0) {
						throw new IOException("connection closed by virtual card server");
					}
					readLength += count;
				}
				while(in.available() > 0 && readLength < buffer.length);
				// Eliminate the configured response status bytes from the start of the response
				int offs = 0;
				// Stripping applies only to replies to commands of at least four bytes and only
				// when the reply is longer than the prefix; matching stops at the first differing
				// byte, so with a two-byte prefix whose first byte alone matches, one byte is
				// removed.
				if(command.length >= 4) {
					if(responseStatusBytes != null && responseStatusBytes.length > 0 
						&& readLength > responseStatusBytes.length) {
						while(offs < responseStatusBytes.length 
						&& buffer[offs] == responseStatusBytes[offs]) {
							offs++;
						}
					}
				}
				result = Arrays.copyOfRange(buffer, offs, readLength);
                // Success ends the retry loop.
                resend = -1;
			}
			catch(SocketTimeoutException stx) {
				if(resend < 0) {
					// Once retries are used up, one reconnect is allowed per call and restores the
					// full resend budget; a timeout after that is rethrown.
					if(reconnectOnSoTimeout && notYetReconnected) {
						internalDisconnect();
						internalConnect();
						resend = resendAttempts;
						notYetReconnected = false;
						continue;
					}
					throw stx;
				}
				StringBuilder message = new StringBuilder("socket timeout occurred while ");
				if(!protocolOk) {
					message.append("switching VOP socket protocol to ")
						.append(terminalCommand ? "terminal command " : "APDU ").append("mode");
				}
				else {
					message.append("sending ").append(terminalCommand ? "terminal command " : "APDU ")
						.append(StringUtil.toHexString(command, 2));
				}
				LogUtil.logWarning(message.toString());
			}
		}
		return result;
	}

	synchronized void powerCardOff() throws IOException {
		// Power-off is sent only while the card is marked powered; the flag is cleared after the
		// reply code has been checked.
		if(isPowered) {
			byte[] response = send(VOP_POWER_OFF);
			if(response[0] != VOP_OK) {
				error(response[0]);
			}
			isPowered = false;
		}
	}

	synchronized boolean isCardPowered() {
		return isPowered;
	}

	/**
	 * Hands VOP return codes to VirtualTerminal.error, which may throw CardMuteException.
	 */
	static void error(byte errorcode) throws CardMuteException {
		VirtualTerminal.error(errorcode);
	}
	
	@Override
	public void setPacketTimeout(int timeout) {
		// Only the field changes; the new value reaches the socket at the next internalConnect.
		soTimeout = timeout;
	}
}
