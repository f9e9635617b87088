package com.melnerio.offcard.gp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.gp.card.components.ICardApplet;
import com.melnerio.offcard.gp.keysets.GpKeyFile;
import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.HelloCap;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.lite.ApduEvent;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.IApduListener;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.card.GpCardStub;

/**
 * SmartCardManager's sequence through GpService against the card stand-in (VOP socket on a free
 * port), once with an SCP02 and once with an SCP03 card: autodetect (falls back to the default
 * ISD), delete the old load file (tolerated failure), load the CAP file, delete the old instance,
 * install, list the applets, select the new one and send an APDU; then the same load again, where
 * the delete of the old load file succeeds.
 */
class GpServiceTest
{
	@TempDir
	Path dir;

	@ParameterizedTest
	@ValueSource(strings = { "02", "03" })
	void smartCardManagerSequence(String scp) throws Exception
	{
		GpCardStub card = GpCardStub.start("-port", "0", "-scp", scp);
		ChannelConfig config = new ChannelConfig();
		config.setName("simulation");
		config.setParameter("Host", "127.0.0.1");
		config.setParameter("Port", Integer.toString(card.getPort()));
		config.setOpenTimeout(3000);
		config.setAccessMode("Shared");
		ICardChannel channel = null;
		try
		{
			channel = VopCardChannel.open(config);
			List<String> sent = new ArrayList<String>();
			channel.addApduListener(new IApduListener()
			{
				public void apduSent(ApduEvent e)
				{
					sent.add(e.getApdu().toString());
				}

				public void apduReceived(ApduEvent e)
				{
				}
			});
			GpService gpService = new GpService(channel);
			GpKeyFile keys = new GpKeyFile(new File(getClass().getResource("/smartcardmanager/gdoffcard.key").toURI()).getPath());
			keys.load();
			gpService.getKeyRepository().add(keys);

			// the CPLC matches no registered card type: the caller sets the ISD AID
			assertFalse(gpService.autodetect());
			gpService.setIssuerSecurityDomainAid(new Aid("A0 00 00 00 03 00 00 00", "IssuerSecurityDomain"));
			channel.reset("Reset");

			Path capPath = dir.resolve("hello.cap");
			Files.write(capPath, HelloCap.build());
			ICapFile capFile = new CapFile(capPath.toString());
			Aid packageAid = capFile.getPackageAid();
			Aid appletInstanceAid = new Aid("F0 00 00 01 00 01 01 01");

			assertThrows(CardException.class, () -> gpService.deleteCardComponent(packageAid, true));
			load(gpService, capFile);
			assertThrows(CardException.class, () -> gpService.deleteCardComponent(appletInstanceAid, true));
			HashMap<String, Object> aip = new HashMap<String, Object>();
			aip.put("Package AID", packageAid);
			aip.put("Applet Class AID", capFile.getAppletAids()[0]);
			aip.put("Applet Instance AID", appletInstanceAid);
			gpService.install(aip, true);
			assertTrue(card.contents().contains("F00000010001"));
			assertTrue(card.contents().contains("F000000100010101"));

			ICardApplet found = null;
			for (ICardApplet applet : gpService.getApplets())
				if (applet.getAid().equals(appletInstanceAid))
					found = applet;
			found.select();
			ResponseApdu response = found.send(new CommandApdu("00 01 02 03 04 AA BB CC DD"));
			assertEquals(0x9000, response.getStatusWord());
			// every management command went through the secure channel of the chosen protocol
			assertTrue(sent.contains("00 01 02 03 04 AA BB CC DD"), sent.toString());
			assertTrue(sent.stream().anyMatch(apdu -> apdu.startsWith("84 82 01 00 10")));

			// a second load deletes the old load file (and with it the instance) first
			gpService.deleteCardComponent(packageAid, true);
			assertFalse(card.contents().contains("F000000100010101"));
			load(gpService, capFile);
			assertTrue(card.contents().contains("F00000010001"));
		}
		finally
		{
			if (channel != null)
				channel.close("Unpower");
			card.close();
		}
	}

	static void load(GpService gpService, ICapFile capFile) throws Exception
	{
		capFile.setLoadOption(ICapFile.ComponentId.Descriptor, false);
		capFile.setLoadOption(ICapFile.ComponentId.Debug, false);
		HashMap<String, Object> plp = new HashMap<String, Object>();
		plp.put("CapFile", capFile);
		plp.put("Security Domain AID", gpService.getIssuerSecurityDomainAid());
		gpService.load(plp);
	}
}
