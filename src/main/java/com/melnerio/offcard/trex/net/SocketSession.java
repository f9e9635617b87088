package com.melnerio.offcard.trex.net;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Socket-based {@link Session} base class.
 * 
 * @param <C> Supported command type
 * @param <R> Supported response type
 */
public abstract class SocketSession<C extends DataUnit, R extends Response<R, ?>> extends Session<C, R, Object> implements Configurable {

	/**
	 * Configurable section name.
	 */
	protected static final String SECTION_NAME = Session.class.getSimpleName() + '/' + SocketSession.class.getSimpleName();

	/** Configurable property name for host. */
	protected static final String HOST = "Host";
	
	/** Configurable property name for port. */
	protected static final String PORT = "Port";
	
	/** Configurable property name for connection timeout. */
	protected static final String CONNECT_TIMEOUT = "ConnectTimeout";
	
	/** Configurable property name for socket timeout. */
	protected static final String SO_TIMEOUT = "SoTimeout";

	private static final String DEFAULT_HOST = "localhost";
	private static final int DEFAULT_PORT = 0;
	/**
	 * 600000 ms is 10 minutes. It is the default for both the connect timeout and the socket
	 * timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 600000; // 10 minutes

	/**
	 * This map is shared by all instances, keyed by the resolved host:port string. Sessions to the
	 * same endpoint therefore share one physical interface ID. Access is synchronized because
	 * sessions may be created on different threads.
	 */
	private static final HashMap<String, Integer> interfaceIDs = new HashMap<String, Integer>();

	/**
	 * Host and port to connect socket to.
	 */
	protected InetSocketAddress hostAddress;

	/**
	 * Timeout to wait for connection establishment.
	 * A value of zero implies no timeout.
	 */
	protected int connectTimeout;

	/**
	 * Socket.
	 */
	protected Socket socket;

	/**
	 * Buffered input stream.
	 */
	protected BufferedInputStream in;

	/**
	 * Output stream.
	 */
	protected OutputStream out;

	/**
	 * Creates a new {@link SocketSession} instance.
	 * {@link #connect()} requires a preceding call to {@link #configure(ConfigSection, Configuration)}.
	 * @see #SocketSession(String, int)
	 */
	protected SocketSession() {
	}

	/**
	 * Creates a new {@link SocketSession} and uses the specified host, port definitions for {@link #connect()}.
	 * @param host Host to connect to
	 * @param port Port to connect to
	 * @throws UnknownHostException If the host is invalid
	 * @see #SocketSession()
	 */
	protected SocketSession(@LogFormat(prefix = "host=") String host, @LogFormat(prefix = "port=") int port) throws UnknownHostException {
		// The host is resolved immediately, so an unknown host fails here rather than at connect.
		this.hostAddress = new InetSocketAddress(InetAddress.getByName(host), port);
		final String key = hostAddress.toString();
		int id;
		synchronized (interfaceIDs) {
			// An ID of 0 doubles as "not yet assigned".
			id = interfaceIDs.containsKey(key) ? interfaceIDs.get(key) : 0;
			if (id == 0) {
				interfaceIDs.put(key, id = createUniquePhysicalInterfaceID());
			}
		}
		this.physicalInterfaceID = id;
	}

	/**
	 * @see Configurable#configure(ConfigSection, Configuration)
	 */
	@Override
	@NotLogged
	public void configure(ConfigSection mySection, Configuration allConfig) throws UnknownHostException {
		boolean timeoutEnabled = this.getTestContext().isTimeoutEnabled();
		// The passed-in section is replaced by the one named SECTION_NAME, so the argument is
		// ignored.
		mySection = allConfig.getSection(SECTION_NAME);

		// A host and port given to the constructor take precedence. Configuration only supplies
		// them after the no-argument constructor.
		if (this.hostAddress == null) {
			// Defaults are localhost and port 0.
			this.hostAddress = new InetSocketAddress(InetAddress.getByName(mySection.getValue(HOST, DEFAULT_HOST)), mySection.getValue(PORT, DEFAULT_PORT));
			final String key = hostAddress.toString();
			int id;
			synchronized (interfaceIDs) {
				id = interfaceIDs.containsKey(key) ? interfaceIDs.get(key) : 0;
				if (id == 0) {
					interfaceIDs.put(key, id = createUniquePhysicalInterfaceID());
				}
			}
			this.physicalInterfaceID = id;
		}
		// With timeouts disabled, both timeouts are forced to 0, which Socket treats as waiting
		// indefinitely.
		this.connectTimeout = timeoutEnabled ? mySection.getValue(CONNECT_TIMEOUT, DEFAULT_TIMEOUT) : 0;
		this.timeoutPacket = timeoutEnabled ? mySection.getValue(SO_TIMEOUT, DEFAULT_TIMEOUT) : 0;
	}

	/**
	 * Returns logically configured host name.
	 *
	 * @return Hostname
	 */
	@NotLogged
	public String getHostName() {
		return this.hostAddress.getHostName();
	}

	/**
	 * Returns the configured port.
	 *
	 * @return Port
	 */
	@NotLogged
	public int getPort() {
		return this.hostAddress.getPort();
	}

	/**
	 * Returns current connection timeout value in ms. A value of zero means the timeout is disabled (i.e. timeout of infinity).
	 *
	 * @return The connection timeout value to be used in ms.
	 */
	@NotLogged
	public int getConnectTimeout() {
		return this.connectTimeout;
	}

	/**
	 * Set the connection timeout value in ms. A timeout of zero is interpreted as an infinite timeout.
	 *
	 * @param timeout Connection timeout value to be used; must be >= 0
	 * @throws IllegalArgumentException if the timeout parameter is negative
	 */
	public void setConnectTimeout(@LogFormat(postfix = " ms") int timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout value (" + timeout + ") may not be negative");
		}
		// With timeouts disabled, the value is validated but dropped.
		if (getTestContext().isTimeoutEnabled()) {
			this.connectTimeout = timeout;
		}
	}

	/**
	 * Returns current socket timeout value in ms. A value of zero means the timeout is disabled (i.e. timeout of infinity).
	 *
	 * @return The socket timeout value to be used in ms.
	 */
	@NotLogged
	public int getSoTimeout() {
		return this.timeoutPacket;
	}

	/**
	 * Set the socket timeout value in ms. A timeout of zero is interpreted as an infinite timeout.
	 *
	 * @param timeout Socket timeout value to be used; must be >= 0
	 * @throws IllegalArgumentException if the timeout parameter is negative
	 */
	public void setSoTimeout(@LogFormat(postfix = " ms") int timeout) {
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout value (" + timeout + ") may not be negative");
		}
		// With timeouts disabled, the value is validated but dropped.
		if (getTestContext().isTimeoutEnabled()) {
			this.timeoutPacket = timeout;
		}
	}

	/**
	 * @see Session#connectRaw()
	 */
	@Override
	protected Object connectRaw() throws IOException {
		// Reconnecting an open session closes the existing socket first.
		if (isConnected()) {
			disconnect();
		}
		try {
			// create and connect socket
			this.socket = new Socket();
			this.socket.connect(this.hostAddress, this.connectTimeout);
			// This must follow connect. Reads blocking longer than this throw
			// SocketTimeoutException, which ReconnectOnTimeoutHandler retries.
			this.socket.setSoTimeout(this.timeoutPacket);

			// create I/O streams
			this.in = new BufferedInputStream(this.socket.getInputStream(), 32 * 1024);
			this.out = this.socket.getOutputStream();
			return null;
		} catch (IOException iox) {
			// A partly opened socket is torn down so that isConnected() does not report it.
			disconnectRaw();
			throw iox;
		}
	}

	/**
	 * @see Session#disconnectRaw()
	 */
	@Override
	@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "do not bother users with exceptions when cleaning up socket")
	protected void disconnectRaw() throws IOException {
		if (this.socket != null) {
			// Both directions are shut down before closing. Errors are swallowed so that cleanup
			// always reaches close and clears the fields.
			if (this.socket.isConnected()) {
				try { this.socket.shutdownInput(); } catch (IOException iox) { /* eat exception */ }
				try { this.socket.shutdownOutput(); } catch (IOException iox) { /* eat exception */ }
			}
			if (!this.socket.isClosed()) {
				try { this.socket.close(); } catch (IOException iox) { /* eat exception */ }
			}
			// Clearing the fields makes isConnected() false and makes repeated calls no-ops.
			this.socket = null;
			this.in = null;
			this.out = null;
		}
	}

	/**
	 * @see Session#isConnected()
	 */
	@Override
	@NotLogged
	public boolean isConnected() throws IOException {
		// Socket.isConnected() stays true after a close, so clearing socket in disconnectRaw is
		// what makes this false.
		return this.socket != null && this.socket.isConnected();
	}

	/**
	 * @see Session#resetRaw()
	 */
	@Override
	protected Object resetRaw() throws IOException {
		// Reset is not supported at this level. Callers always get UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Session#transmitRaw(DataUnit)
	 */
	@Override
	protected abstract R transmitRaw(C command) throws IOException;

	/**
	 * @see Session#toString()
	 */
	@Override
	public String toString() {
		return ClassUtil.getSimpleClassName(getClass()) + '[' + this.hostAddress.toString() + ']';
	}

}
