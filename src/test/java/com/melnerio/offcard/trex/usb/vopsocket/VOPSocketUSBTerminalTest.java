package com.melnerio.offcard.trex.usb.vopsocket;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.RestrictedCreation;

class VOPSocketUSBTerminalTest
{
	@Test
	void peerClosingBeforeTheReplyIsAnIOException(@TempDir Path dir) throws Exception
	{
		try (ServerSocket server = new ServerSocket(0))
		{
			File cfg = Files.write(dir.resolve("t.cfg"), Arrays.asList("[T]", "Port=" + server.getLocalPort())).toFile();
			Configuration all = new Configuration(cfg, null);
			// terminals come from the TRex factory, which sets the creation token around the constructor
			Field token = RestrictedCreation.class.getDeclaredField("creationToken");
			token.setAccessible(true);
			token.set(null, VOPSocketUSBTerminal.class);
			VOPSocketUSBTerminal terminal;
			try
			{
				terminal = new VOPSocketUSBTerminal("usb");
			}
			finally
			{
				token.set(null, null);
			}
			terminal.configure(all.getSection("T"), all);
			terminal.connect();
			try (Socket peer = server.accept())
			{
				// the peer ends its side of the connection without a reply
				peer.shutdownOutput();
				assertThrows(IOException.class, () -> terminal.send(VOPSocketUSBTerminal.CommandTarget.SMARTCARD, VOPSocketUSBTerminal.RESET));
			}
		}
	}
}
