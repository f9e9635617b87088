/*
 * Issuer security domain using the GP 2.2 properties with Cmd.InitializeUpdate.P2Kid turned off,
 * applied to the APDU builder during construction.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class Gp22IssuerSecurityDomain
	extends GpIssuerSecurityDomain {

	public Gp22IssuerSecurityDomain(IChannel channel, Aid aid) {
		super(channel, aid);
		// The clone keeps the shared V22 properties free of this override.
		IProperties props = (IProperties)GpVersion.V22.getProperties().clone();
		props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);				
		GpVersion libraVersion = new GpVersion(props);
		
		// Apply version to APDU builder
		getApduBuilder().setVersion(libraVersion);
	}
}
