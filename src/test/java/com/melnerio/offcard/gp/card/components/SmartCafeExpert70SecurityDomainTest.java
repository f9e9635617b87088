package com.melnerio.offcard.gp.card.components;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.util.Aid;

import org.junit.jupiter.api.Test;

class SmartCafeExpert70SecurityDomainTest
{
	@Test
	void keepsItsProfileWhenPropertiesAreSet()
	{
		Aid aid = new Aid("A000000151000000");
		SmartCafeExpert70SecurityDomain sd = new SmartCafeExpert70SecurityDomain(null, aid);
		sd.setProperties(new CardComponentProperties(aid, GpVersion.V211));
		assertTrue(sd.getGpVersion().getProperties().getBooleanProperty("Scp.KeySet.3Aes", false));
	}
}
