package com.melnerio.offcard.terminal.swp.lite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.melnerio.offcard.terminal.swp.IfdsimConnector;
import com.melnerio.offcard.util.CommandApdu;

import stubs.card.GpCardStub;

class SwpChannelTest
{
	@Test
	void isoModeSendsToTheIsoCard() throws Exception
	{
		GpCardStub card = GpCardStub.start("-port", "0");
		System.setProperty("ifdsim.vop.port", Integer.toString(card.getPort()));
		try
		{
			SwpChannel channel = new SwpChannel(IfdsimConnector.getInstance().openSwpCard(""));
			channel.mode(true);
			assertEquals(0x9000, channel.sendIsoCommand(new CommandApdu("00A4040008A000000003000000")).getStatusWord());
		}
		finally
		{
			SwpChannel.closeChannel();
			System.clearProperty("ifdsim.vop.port");
			card.close();
		}
	}
}
