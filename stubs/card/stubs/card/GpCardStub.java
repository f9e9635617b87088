/*
 * Stand-in for a GlobalPlatform smart card (a device) used by the project's tools and tests. It
 * serves the VOP socket protocol as a TCP server on 127.0.0.1, or connects as the card to pcscd's
 * vsmartcard vpcd driver, and answers like a GlobalPlatform card (see Card). JDK only; it uses no
 * class of the project. Not a real card.
 */
package stubs.card;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Main class and API of the card stand-in.
 * <p>
 * Options: {@code -port N} (VOP socket server on 127.0.0.1, default 2000, 0 = a free port),
 * {@code -vpcd host:port} (be the card of vpcd instead), {@code -aid HEX} (ISD AID, default
 * A000000003000000), {@code -keys HEX} (static ENC = MAC = DEK key, default 40..4F), {@code -kvn HEX}
 * (key version number, default 20), {@code -scp 01|02|03} (default 02; implementation option 05 for
 * SCP01, 15 for SCP02 and 70 for SCP03), {@code -blank [HEX]} (also accept the completion commands
 * of a blank chip whose chip password is HEX, default 0102030405060708).
 */
public final class GpCardStub
{
	private final Card card;
	private final CountDownLatch done = new CountDownLatch(1);
	private ServerSocket server;
	private Socket socket;
	private String where;
	private int port;
	private volatile boolean closed;

	private GpCardStub(Card card)
	{
		this.card = card;
	}

	/**
	 * Starts the card in daemon background threads and returns.
	 * @param options the command line options
	 * @return the running card
	 * @throws IOException if the server socket can't be opened or vpcd can't be reached
	 */
	public static GpCardStub start(String... options) throws IOException
	{
		int port = 2000;
		String vpcd = null;
		byte[] aid = Card.hex("A000000003000000");
		byte[] key = Card.hex("404142434445464748494A4B4C4D4E4F");
		int kvn = 0x20;
		int scp = 2;
		byte[] chipPassword = null;
		for (int i = 0; i < options.length; i++)
		{
			String name = options[i];
			if ("-blank".equals(name))
			{
				chipPassword = Card.hex(i + 1 < options.length && !options[i + 1].startsWith("-")
					? options[++i] : "0102030405060708");
				continue;
			}
			if (i + 1 >= options.length)
			{
				throw new IllegalArgumentException("option " + name + " needs a value");
			}
			String value = options[++i];
			switch (name)
			{
			case "-port":
				port = Integer.parseInt(value);
				break;
			case "-vpcd":
				vpcd = value;
				break;
			case "-aid":
				aid = Card.hex(value);
				break;
			case "-keys":
				key = Card.hex(value);
				break;
			case "-kvn":
				kvn = Integer.parseInt(value.replaceFirst("^0[xX]", ""), 16);
				break;
			case "-scp":
				scp = Integer.parseInt(value, 16);
				break;
			default:
				throw new IllegalArgumentException("unknown option " + name);
			}
		}
		if (scp < 1 || scp > 3)
		{
			throw new IllegalArgumentException("-scp must be 01, 02 or 03");
		}
		int option = scp == 1 ? 0x05 : scp == 2 ? 0x15 : 0x70;
		GpCardStub stub = new GpCardStub(new Card(aid, key, kvn, scp, option, chipPassword));
		if (vpcd != null)
		{
			stub.connectVpcd(vpcd);
		}
		else
		{
			stub.serveVop(port);
		}
		return stub;
	}

	/** Starts the card and blocks; prints one line saying where it serves. */
	public static void main(String[] args) throws Exception
	{
		GpCardStub stub = start(args);
		System.out.println("GpCardStub: " + stub.where);
		System.out.flush();
		stub.done.await();
	}

	/** @return the VOP socket port (or the vpcd port when connected to vpcd) */
	public int getPort()
	{
		return port;
	}

	/** Stops serving; for vpcd this disconnects, i.e. the card is removed. */
	public void close()
	{
		closed = true;
		try
		{
			if (server != null)
			{
				server.close();
			}
		}
		catch (IOException ignore)
		{
			// closing anyway
		}
		closeSocket();
		done.countDown();
	}

	/** @return upper-case hex AIDs of the load files and applet instances in the card's registry */
	public Set<String> contents()
	{
		return card.contents();
	}

	/** @return blank-chip memory the completion commands wrote: hex address to hex data */
	public Map<String, String> eeprom()
	{
		return card.eeprom();
	}

	private synchronized void closeSocket()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException ignore)
		{
			// closing anyway
		}
	}

	// ------------------------------------------------------------------------------------------
	// VOP socket: one client at a time

	private void serveVop(int requestedPort) throws IOException
	{
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 1);
		port = server.getLocalPort();
		where = "VOP socket on 127.0.0.1:" + port;
		Thread thread = new Thread(() -> {
			try
			{
				while (!closed)
				{
					Socket client = server.accept();
					synchronized (this)
					{
						socket = client;
					}
					try
					{
						serveVopClient(client);
					}
					catch (IOException e)
					{
						// client gone
					}
					finally
					{
						card.powerOff();
						closeSocket();
					}
				}
			}
			catch (IOException e)
			{
				// server closed
			}
			finally
			{
				done.countDown();
			}
		}, "GpCardStub-vop-" + port);
		thread.setDaemon(true);
		thread.start();
	}

	private void serveVopClient(Socket client) throws IOException
	{
		client.setTcpNoDelay(true);
		InputStream in = client.getInputStream();
		OutputStream out = client.getOutputStream();
		boolean proprietary = false;
		byte[] buffer = new byte[70000];
		while (true)
		{
			int length = in.read(buffer);
			if (length <= 0)
			{
				return;
			}
			while (in.available() > 0 && length < buffer.length)
			{
				length += in.read(buffer, length, buffer.length - length);
			}
			length = completeApdu(client, in, buffer, length);
			byte[] message = Arrays.copyOf(buffer, length);
			byte[] reply;
			if (length == 1)
			{
				int command = message[0] & 0xFF;
				switch (command)
				{
				case 0x40:
				case 0x42:
				case 0x43:
					reply = SecureChannel.concat(new byte[] {0x20}, card.reset());
					break;
				case 0x41:
					card.powerOff();
					reply = new byte[] {0x20};
					break;
				case 0x48:
					reply = new byte[] {(byte)(card.isPowered() ? 0xE1 : 0x21)};
					break;
				case 0xC0:
					proprietary = false;
					reply = new byte[] {0x20};
					break;
				case 0xC1:
					proprietary = true;
					reply = new byte[] {0x20};
					break;
				default:
					reply = new byte[] {(byte)0xE0};
					break;
				}
			}
			else if (proprietary)
			{
				reply = new byte[] {0x20};
			}
			else if (!card.isPowered())
			{
				reply = new byte[] {(byte)0xE1};
			}
			else if ((message[0] & 0xFF) == 0xFF && length <= 6)
			{
				// PPS: accepted as requested
				reply = message;
			}
			else
			{
				reply = card.process(message);
			}
			out.write(reply);
			out.flush();
		}
	}

	/** Reads the rest of an APDU whose Lc promises more bytes than have come (TCP split). */
	private static int completeApdu(Socket client, InputStream in, byte[] buffer, int length) throws IOException
	{
		if (length < 6 || (buffer[0] & 0xFF) == 0xFF)
		{
			return length;
		}
		int expected = buffer[4] != 0 ? 5 + (buffer[4] & 0xFF)
			: length >= 7 ? 7 + (((buffer[5] & 0xFF) << 8) | (buffer[6] & 0xFF)) : length;
		int timeout = client.getSoTimeout();
		client.setSoTimeout(200);
		try
		{
			while (length < expected && length < buffer.length)
			{
				int n = in.read(buffer, length, buffer.length - length);
				if (n <= 0)
				{
					break;
				}
				length += n;
			}
		}
		catch (SocketTimeoutException e)
		{
			// take what came
		}
		finally
		{
			client.setSoTimeout(timeout);
		}
		return length;
	}

	// ------------------------------------------------------------------------------------------
	// vsmartcard vpcd: 2-byte big-endian length, then a control byte or an APDU

	private void connectVpcd(String address) throws IOException
	{
		int colon = address.lastIndexOf(':');
		String host = colon < 0 ? address : address.substring(0, colon);
		port = colon < 0 ? 35963 : Integer.parseInt(address.substring(colon + 1));
		Socket vpcd = new Socket();
		vpcd.connect(new InetSocketAddress(host, port), 3000);
		vpcd.setTcpNoDelay(true);
		socket = vpcd;
		where = "card of vpcd at " + host + ":" + port;
		Thread thread = new Thread(() -> {
			try
			{
				InputStream in = vpcd.getInputStream();
				OutputStream out = vpcd.getOutputStream();
				while (!closed)
				{
					int high = in.read();
					int low = in.read();
					if (high < 0 || low < 0)
					{
						return;
					}
					byte[] message = in.readNBytes((high << 8) | low);
					byte[] reply = null;
					if (message.length == 1)
					{
						switch (message[0])
						{
						case 0:
							card.powerOff();
							break;
						case 1:
						case 2:
							card.reset();
							break;
						case 4:
							reply = Card.ATR;
							break;
						default:
							break;
						}
					}
					else
					{
						reply = card.process(message);
					}
					if (reply != null)
					{
						byte[] frame = SecureChannel.concat(new byte[] {(byte)(reply.length >> 8), (byte)reply.length}, reply);
						out.write(frame);
						out.flush();
					}
				}
			}
			catch (IOException e)
			{
				// vpcd gone or card closed
			}
			finally
			{
				closeSocket();
				done.countDown();
			}
		}, "GpCardStub-vpcd");
		thread.setDaemon(true);
		thread.start();
	}
}
