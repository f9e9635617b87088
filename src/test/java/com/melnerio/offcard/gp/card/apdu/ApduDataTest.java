package com.melnerio.offcard.gp.card.apdu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.SmartCafeExpert31SecurityDomain;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpPrivileges.ApplicationPrivilege;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * GET STATUS response parsing and the encoding of privileges and INSTALL [for install] data.
 */
class ApduDataTest
{
	static GpApduBuilder builder(GpVersion version)
	{
		GpApduBuilder builder = new GpApduBuilder();
		builder.setVersion(version);
		return builder;
	}

	static ICardComponentProperties[] parse(IGetStatusResponseIterator iterator, String data, ICardComponent.IStatusSubset subset)
	{
		iterator.init(new Bytes(data), subset);
		java.util.List list = new java.util.ArrayList();
		while (iterator.hasNext())
			list.add(iterator.next());
		return (ICardComponentProperties[]) list.toArray(new ICardComponentProperties[list.size()]);
	}

	@Test
	void getStatusInformationData()
	{
		IGetStatusResponseIterator iterator = new GetStatusResponseDataIterator();
		iterator.setApduBuilder(builder(GpVersion.V211));
		// an applet (SELECTABLE, no privileges) and a security domain (privilege 80), which the
		// Applets subset leaves out
		ICardComponentProperties[] applets = parse(iterator, "07 F0000001000101 07 00 08 A000000151000000 0F 80",
			ICardComponent.Subset.Applets);
		assertEquals(1, applets.length);
		assertEquals(new Aid("F0000001000101"), applets[0].getComponentAid());
		assertEquals(0x07, applets[0].getLifeCycleState().getEncoded());
		assertFalse(applets[0].getPrivileges().isSecurityDomain());

		ICardComponentProperties[] packages = parse(iterator, "06 F00000010001 01 00 01 07 F0000001000101",
			ICardComponent.Subset.PackagesAppletClasses);
		assertEquals(new Aid("F00000010001"), packages[0].getComponentAid());
		assertArrayEquals(new Aid[] { new Aid("F0000001000101") }, packages[0].getAppletClassAids());
	}

	@Test
	void getStatusRegistryData()
	{
		// GP 2.2 cards are asked for E3 templates (P2 02)
		IGetStatusResponseIterator iterator = new GetStatusResponseDataIterator();
		iterator.setApduBuilder(builder(GpVersion.V22));
		assertEquals(0x02, iterator.getFormat());
		ICardComponentProperties[] applets = parse(iterator,
			"E3 1D 4F 08 F000000100010101 9F70 01 07 C5 03 04 00 00 C4 06 F00000010001 CC 00",
			ICardComponent.Subset.Applets);
		assertEquals(new Aid("F000000100010101"), applets[0].getComponentAid());
		assertEquals(new Aid("F00000010001"), applets[0].getPackageAid());
		assertTrue(applets[0].getPrivileges().hasPrivilege(ApplicationPrivilege.DefaultSelected));
		assertEquals(0x07, applets[0].getLifeCycleState().getEncoded());
	}

	@Test
	void privilegesEncoding()
	{
		GpPrivileges privileges = new GpPrivileges(new ApplicationPrivilege[] { ApplicationPrivilege.DefaultSelected,
			ApplicationPrivilege.CardLock });
		assertEquals(new Bytes("14"), privileges.getEncoding(GpVersion.V211));
		assertEquals(new Bytes("14 00 00"), privileges.getEncoding(GpVersion.V22));
	}

	@Test
	void installForInstallData()
	{
		InstallDataEncoder encoder = new InstallDataEncoder();
		encoder.setApduBuilder(builder(GpVersion.V211));
		Map parameters = new HashMap();
		parameters.put("Package AID", new Aid("F00000010001"));
		parameters.put("Applet Class AID", new Aid("F0000001000101"));
		parameters.put("Applet Instance AID", new Aid("F000000100010101"));
		// no privileges and no install parameters: 00 privileges and an empty C9 field
		assertEquals(new Bytes("06 F00000010001 07 F0000001000101 08 F000000100010101 01 00 02 C9 00 00"),
			encoder.encodeInstallForInstallData(parameters, true));

		parameters.put("Application Privileges", new GpPrivileges(new ApplicationPrivilege[] { ApplicationPrivilege.DefaultSelected }));
		parameters.put("Application specific install parameter (C9)", new Bytes("01 02"));
		// the memory quota goes into the system specific parameters (EF)
		parameters.put("Non volatile data space limit (C8)", new Bytes("10 00"));
		assertEquals(new Bytes("06 F00000010001 07 F0000001000101 08 F000000100010101 01 04 0A C9 02 01 02 EF 04 C8 02 10 00 00"),
			encoder.encodeInstallForInstallData(parameters, true));
	}

	@Test
	void putKeyLengthOf128Bytes()
	{
		// a BER length of 128 (e.g. a 2048-bit RSA CRT component) takes the long form 81 80
		PutKeyDataEncoder encoder = new PutKeyDataEncoder();
		assertEquals(new Bytes("7F"), encoder.getLengthField(127));
		assertEquals(new Bytes("81 80"), encoder.getLengthField(128));
	}

	@Test
	void smartCafeExpert31LoadsWithShortC4Length()
	{
		SmartCafeExpert31SecurityDomain sd = new SmartCafeExpert31SecurityDomain(null, new Aid("A000000151000000"));
		assertFalse(sd.getGpVersion().getProperties().getBooleanProperty("Cmd.Load.C4Length82", true));
	}
}
