/*
 * Builds an issuer security domain handle for a Smartsim CX card whose command set differs from
 * the parent GP 2.1.1 profile. The constructor lets the parent bind the channel and AID, then
 * clones the parent's version properties and overrides capability flags and values on the copy.
 * Finally it wraps the edited copy in a new GpVersion and installs it in the APDU builder, so
 * later APDUs follow these settings.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GpVersionProperty;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxIssuerSecurityDomain extends Gp211IssuerSecurityDomain
{
	/**
	 * Constructor.
	 *
	 * @param channel
	 *            is the channel.
	 * @param aid
	 *            is the AID of the ISD.
	 */
	public SmartsimCxIssuerSecurityDomain(IChannel channel, Aid aid)
	{
		// Construct issuer security domain.
		super(channel, aid);

		// Reconfigure GpVersion properties of client.
		IProperties props = (IProperties) getGpVersion().getProperties().clone();

		// GET DATA.
		props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);

		// GET STATUS.
		props.setBooleanProperty("Cmd.GetFreeSpace", true);
		props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
		props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
		props.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
		props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
		props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
		// The search criteria set holds a single hex entry, FE; the other set strings in this
		// constructor separate entries with colons or spaces.
		props.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");

		// INSTALL.
		props.setBooleanProperty("Cmd.Install.Token", false);
		props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
		props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
		props.setBooleanProperty("Cmd.Install.Install.B1", true);
		// The FE variants of INSTALL and registry update are enabled together with the registry
		// update P1 flag above.
		props.setBooleanProperty("Cmd.Install.Install.Fe", true);
		props.setBooleanProperty("Cmd.Install.RegistryUpdate.Fe", true);

		// LOAD.
		props.setBooleanProperty("Cmd.Load.Confidential.Des", true); // Allow loading ciphered packages.

		// PUT KEY.
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
		// Enabling this key set with key version 0x75 and key index 0x01 pairs with the
		// confidential DES load allowed above.
		props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
		props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 0x75);
		props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 0x01);

		// STORE DATA.
		props.setBooleanProperty("Cmd.StoreData", true);
		props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
		props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
		props.setBooleanProperty("Cmd.StoreData.Ber", true);
		props.setBooleanProperty("Cmd.StoreData.Dgi", true);
		props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
		// DGI is the default STORE DATA format; BER stays available but must be chosen.
		props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
		// Colon-separated BER tags: 42, 45, 4F and 66.
		props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");

		// Cards life cycle states.
		props.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");

		// Secured OTA channel.
		props.setBooleanProperty("Ota.GetResponse", true);
		// Space-separated key versions; the first entry is 40, while the remaining entries run
		// from 01 to 0F.
		props.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
		props.setBooleanProperty("Ota.Ram", true);
		props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
		props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

		// Privileges.
		props.setIntProperty("Privileges.Version", GpVersionProperty.GP_V22);
		props.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
		props.setStringProperty("Privileges.Appl.Set", "1E 44 F0");
		// Colon-separated list of nine three-byte privilege values accepted for security domains.
		props.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");

		// Secured data channel over GlobalPlatform Secure Channel Protocol.
		props.setStringProperty("Scp.Option", "55");
		props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
		props.setBooleanProperty("Scp.KeySet.3Aes", false);

		// Security domain hierarchy is supported by this card.
		props.setIntProperty("Sd.Hierarchy.Version", GpVersionProperty.GP_V22);

		// HTTP RAM.
		props.setBooleanProperty("Http.Ram", true);

		//
		// Reinitialize instance of client using explicit GpVersion.
		//
		GpVersion libraVersion = new GpVersion(props);
		// Because props is a clone, the overrides above only reach the APDU builder through this
		// call.
		this.getApduBuilder().setVersion(libraVersion);
	}
}
