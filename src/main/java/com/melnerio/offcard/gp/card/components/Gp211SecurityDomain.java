/*
 * Security domain using the GP 2.1.1 properties with Cmd.SetStatus.P2SdPersonalized on and
 * Cmd.InitializeUpdate.P2Kid off.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class Gp211SecurityDomain
	extends GpSecurityDomain {

	public Gp211SecurityDomain(IChannel channel, Aid aid) {
		super(channel, aid);
		IProperties props = (IProperties)GpVersion.V211.getProperties().clone();
		props.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized", true);
		props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);		
		// A later configure call merges extra keys into this version, but setProperties with a
		// non-null GP version replaces it entirely.
		GpVersion version = new GpVersion(props);
		
		// Apply version to APDU builder
		getApduBuilder().setVersion(version);

	}
}
