package com.melnerio.offcard.terminal.vop.lite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.CommandApduControlListener;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.util.LogicalChannelChannelDecorator;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import stubs.card.GpCardStub;

/**
 * The VOP socket channel on the card stand-in, through the registry with the factory's
 * "name;host;port" configuration; an open that times out.
 */
class VopChannelTest
{
	private static final CommandApdu SELECT_ISD = new CommandApdu("00A4040008A000000003000000");

	private GpCardStub card;

	@BeforeEach
	void start() throws Exception
	{
		card = GpCardStub.start("-port", "0");
		ChannelRegistry.getInstance().removeAll();
	}

	@AfterEach
	void stop() throws Exception
	{
		ChannelRegistry.getInstance().removeAll();
		card.close();
	}

	@Test
	void registryChannelWithListenerAndLogicalChannel() throws Exception
	{
		ChannelRegistry registry = ChannelRegistry.getInstance();
		registry.add(new VopCardChannelFactory(), "Sim;127.0.0.1;" + card.getPort());
		ChannelConfig[] list = registry.getChannelList();
		assertEquals(1, list.length);
		assertEquals("Sim", list[0].getName());

		IChannelMonitor monitor = registry.openMonitor(list[0]);
		assertTrue(monitor.isCardPresent());
		ICardChannel channel = registry.openChannel(list[0]);
		assertTrue(channel.getResetInfo().toBytes().getLength() > 0, "ATR");

		// the console listener prints each exchange: command name, APDU and status
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		channel.addApduListener(new CommandApduControlListener());
		System.setOut(new PrintStream(printed, true));
		ResponseApdu response;
		try
		{
			response = channel.send(SELECT_ISD);
		}
		finally
		{
			System.setOut(out);
		}
		channel.removeAllApduListeners();
		assertEquals(0x9000, response.getStatusWord());
		String text = printed.toString();
		assertTrue(text.contains("SELECT") && text.contains("00 A4 04 00 08") && text.contains("SW12 <-\t: 90 00"), text);

		// MANAGE CHANNEL opens logical channel 1; its commands carry the channel in the class byte
		LogicalChannelChannelDecorator logical = new LogicalChannelChannelDecorator(channel);
		int number = logical.openLogicalChannel();
		assertEquals(1, number);
		logical.setLogicalChannel(number);
		assertEquals(0x9000, logical.send(SELECT_ISD).getStatusWord());
		logical.closeLogicalChannel(number);
		assertFalse(logical.isLogicalChannelOpen(number));
		// closing the current channel falls back to the basic channel
		assertEquals(0x9000, logical.send(SELECT_ISD).getStatusWord());
		// with 1 to 3 open the card gives channel 4, which the class byte cannot carry: a failure
		assertEquals(1, logical.openLogicalChannel());
		assertEquals(2, logical.openLogicalChannel());
		assertEquals(3, logical.openLogicalChannel());
		assertEquals(-1, logical.openLogicalChannel());

		channel.reset("Unpower");
		assertTrue(channel.isAlive());
		channel.close("Unpower");
		assertFalse(channel.isAlive());
		monitor.close();
	}

	@Test
	void openTimesOutWhenNobodyAnswers() throws Exception
	{
		// a server that accepts nothing: once its backlog is full, further connects get no answer,
		// and the open fails with the timeout exception, not a plain TerminalException
		List<Socket> clients = new ArrayList<Socket>();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket server = new ServerSocket(0, 1, loopback))
		{
			boolean full = false;
			for (int i = 0; i < 20 && !full; i++)
			{
				Socket s = new Socket();
				clients.add(s);
				try
				{
					s.connect(new InetSocketAddress(loopback, server.getLocalPort()), 300);
				}
				catch (SocketTimeoutException e)
				{
					full = true;
				}
			}
			assertTrue(full);
			ChannelConfig config = new ChannelConfig("Silent");
			config.setParameter("Host", loopback.getHostAddress());
			config.setParameter("Port", Integer.toString(server.getLocalPort()));
			config.setOpenTimeout(300);
			long start = System.currentTimeMillis();
			assertThrows(TerminalTimeoutException.class, () -> VopCardChannel.open(config));
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		finally
		{
			for (Socket s : clients)
				s.close();
		}
	}
}
