/*
 * Issuer security domain whose APDU builder starts from the version the superclass constructor
 * leaves and turns off Cmd.InitializeUpdate.P2Kid.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
   @see  GpIssuerSecurityDomain
*/
public class Gp211IssuerSecurityDomain
	extends GpIssuerSecurityDomain {

	public Gp211IssuerSecurityDomain(IChannel channel, Aid aid) {
		super(channel, aid);
		// Unlike the sibling classes, this clones the current version's properties rather than a
		// fixed GP version constant.
		IProperties props = (IProperties)getGpVersion().getProperties().clone();
		props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);				
		GpVersion libraVersion = new GpVersion(props);
		
		// Apply version to APDU builder
		getApduBuilder().setVersion(libraVersion);
	}
}
