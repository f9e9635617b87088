/*
 * Security domain whose APDU builder uses the GP 2.0.1 properties with two command flags switched
 * on, set once at construction.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class Gp201SecurityDomain
	extends GpSecurityDomain {

	public Gp201SecurityDomain(IChannel channel, Aid aid) {
		super(channel, aid);
		// Both flags go onto a clone, which leaves the shared V201 properties unchanged.
		IProperties props = (IProperties)GpVersion.V201.getProperties().clone();
		props.setBooleanProperty("Cmd.SetStatus.P2SdPersonalized", true);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp", true);
		GpVersion version = new GpVersion(props);
		
		// Apply version to APDU builder
		getApduBuilder().setVersion(version);

	}
}
