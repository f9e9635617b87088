/*
 * Issuer security domain whose APDU builder uses the GP 2.0.1 properties with
 * Cmd.PutKey.KeySet.Dm.Rsa.NotGp set to true.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
   Issuer Security Domain based on GP version 2.0.1.
*/
public class Gp201IssuerSecurityDomain
	extends GpIssuerSecurityDomain {

	public Gp201IssuerSecurityDomain(IChannel channel, Aid aid) {
		super(channel, aid);
		// Only a clone is edited, so the shared V201 properties stay unchanged.
		IProperties props = (IProperties)GpVersion.V201.getProperties().clone();
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp", true);
		GpVersion version = new GpVersion(props);
		
		// Apply version to APDU builder
		_apduBuilder.setVersion(version);
	}
}
