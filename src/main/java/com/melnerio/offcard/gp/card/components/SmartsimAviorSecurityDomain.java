package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * This class limit the capabilities of Smartsim Avior to perform Personalization with a regular Security Domain.
 *
 */
public class SmartsimAviorSecurityDomain extends Gp211SecurityDomain
{
	/**
	 * Constructor.
	 *
	 * @param channel
	 *            is the channel.
	 * @param aid
	 *            is the AID of the SD.
	 */
	public SmartsimAviorSecurityDomain(IChannel channel, Aid aid)
	{
		// Construct security domain.
		super(channel, aid);

		// Reconfigure GpVersion properties of client (switch off unsupported features).
		IProperties props = (IProperties) getGpVersion().getProperties().clone();

		// Switch off capabilities not supported by the SD and switch on the few that are.

		// DELETE.
		props.setBooleanProperty("Cmd.Delete", false);
		// DELETE is disabled in every form, not only for keys as on the ISD.
		props.setBooleanProperty("Cmd.Delete.Key", false);
		props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
		props.setBooleanProperty("Cmd.Delete.Multiple", false);
		props.setBooleanProperty("Cmd.Delete.Related", false);

		// GET DATA.
		props.setBooleanProperty("Cmd.GetData.FreeSpace", false);
		props.setStringProperty("Cmd.GetData.FreeSpace.Set", "");

		// GET STATUS.
		props.setBooleanProperty("Cmd.GetStatus", false);
		// All GET STATUS subsets are off along with the command itself.
		props.setBooleanProperty("Cmd.GetStatus.P1Isd", false);
		props.setBooleanProperty("Cmd.GetStatus.P1Applets", false);
		props.setBooleanProperty("Cmd.GetStatus.P1Packages", false);
		props.setBooleanProperty("Cmd.GetStatus.P2Data", false);

		// INITIALIZE UPDATE.
		props.setBooleanProperty("Cmd.InitializeUpdate", false);
		props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);

		// INSTALL. Supported with restrictions.
		props.setBooleanProperty("Cmd.Install", false);
		props.setBooleanProperty("Cmd.Install.Token", false);
		props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
		props.setBooleanProperty("Cmd.Install.P1Load", false);
		props.setBooleanProperty("Cmd.Install.P1Install", false);
		props.setBooleanProperty("Cmd.Install.P1MakeSelectable", false);
		props.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", false);
		props.setBooleanProperty("Cmd.Install.P1Extradition", false);
		// Personalization is the only INSTALL P1 variant left enabled, together with the B1
		// install option.
		props.setBooleanProperty("Cmd.Install.P1Personalization", true);
		props.setBooleanProperty("Cmd.Install.Install.B1", true);
		props.setBooleanProperty("Cmd.Install.Install.Ca", false);
		props.setBooleanProperty("Cmd.Install.Install.Ea", false);

		// LOAD.
		props.setBooleanProperty("Cmd.Load.Dap", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);

		// PUT KEY.
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
		// OTA key sets stay enabled with key index 01. This is the only PUT KEY key set type
		// switched on here.
		props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);

		// STORE DATA.
		props.setBooleanProperty("Cmd.StoreData", false);
		// STORE DATA is fully disabled on the SD, unlike the Avior ISD, which enables it.
		props.setBooleanProperty("Cmd.StoreData.Ber", false);
		props.setBooleanProperty("Cmd.StoreData.Dgi", false);
		props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);

		// Secured OTA channel.
		props.setBooleanProperty("Ota.GetResponse", false);
		props.setStringProperty("Ota.Kv.Set", "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
		props.setBooleanProperty("Ota.Ram", true);
		props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", true);
		props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

		// Secured data channel over GlobalPlatform Secure Channel Protocol.
		props.setBooleanProperty("Scp", false); // Leave SCP disabled.
		// The SCP entries are removed so no inherited SCP version or key set setting stays active.
		props.remove("Scp.Version");
		props.remove("Scp.KeySet.3Des");
		props.remove("Scp.KeySet.DesMaster");
		props.remove("Scp.KeySet.DesMaster.Set");

		//
		// Reinitialize version of the secured channel.
		//
		GpVersion libraVersion = new GpVersion(props);
		// The restricted properties reach the APDU builder only through this call.
		this.getApduBuilder().setVersion(libraVersion);
	}


	/*
	 * {@inheritDoc}
	 *
	 * No secure channel is opened for the Avior SD; it is only selected.
	 */
	@Override
	public GpChannelState ensureSecured(int keySetVersion, GpKeyRepository keyRepository,
			GpSecureChannel.SecurityLevel securityLevel) throws TerminalException
	{
		// Just select the SD and return a channel state with the requested security level.
		this.ensureSelected();
		// keySetVersion and keyRepository are ignored. The SD is only selected, and the returned
		// state claims the requested security level without opening a channel.
		return new GpChannelState(this.getAid(), securityLevel);
	}
}
