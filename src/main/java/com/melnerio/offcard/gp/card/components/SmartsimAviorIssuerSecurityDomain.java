package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

/**
 * This class limit the capabilities of Smartsim Avior to perform Personalization with Issuer Security Domain.
 *
 */
public class SmartsimAviorIssuerSecurityDomain extends Gp211IssuerSecurityDomain
{
	// Members.
	private boolean _securedLifeCycleState;


	/**
	 * Constructor.
	 *
	 * @param channel
	 *            is the channel.
	 * @param aid
	 *            is the AID of the ISD.
	 */
	public SmartsimAviorIssuerSecurityDomain(IChannel channel, Aid aid)
	{
		// Construct issuer security domain.
		super(channel, aid);

		// Reconfigure GpVersion properties of client (switch off unsupported features).
		IProperties props = (IProperties) getGpVersion().getProperties().clone();

		// Limit supported commands explicitly.

		// DELETE.
		props.setBooleanProperty("Cmd.Delete.Key", false);
		props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);

		// GET DATA.
		props.setBooleanProperty("Cmd.GetData.FreeSpace", false);
		props.setStringProperty("Cmd.GetData.FreeSpace.Set", "");
		// Free space stays available through this flag even though the GET DATA free-space query
		// is switched off.
		props.setBooleanProperty("Cmd.GetFreeSpace", true);

		// GET STATUS.
		props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
		props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
		props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
		props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);

		// INITIALIZE UPDATE.
		props.setBooleanProperty("Cmd.InitializeUpdate", false);
		// Both the INITIALIZE UPDATE command and its key-identifier variant are off, which fits
		// SCP being disabled below.
		props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);

		// INSTALL. Supported with restrictions only.
		props.setBooleanProperty("Cmd.Install.Token", false);
		props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
		props.setBooleanProperty("Cmd.Install.P1Personalization", true);
		props.setBooleanProperty("Cmd.Install.Install.Native", true);
		props.setBooleanProperty("Cmd.Install.Install.B0", true);
		props.setBooleanProperty("Cmd.Install.Install.B1", true);

		// LOAD.
		props.setBooleanProperty("Cmd.Load.Dap", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);

		// PUT KEY.
		props.setHexIntProperty("Cmd.PutKey.KeySet.Kv.Min", 0x00);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);

		// STORE DATA.
		props.setBooleanProperty("Cmd.StoreData", true);
		props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
		props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
		props.setBooleanProperty("Cmd.StoreData.Ber", true);
		props.setBooleanProperty("Cmd.StoreData.Dgi", true);
		props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
		props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
		props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:66");

		// Secured OTA channel.
		props.setBooleanProperty("Ota.GetResponse", false);
		// OTA key versions 00 through 0F are allowed, 16 values in all.
		props.setStringProperty("Ota.Kv.Set", "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
		props.setBooleanProperty("Ota.Ram", true);
		props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", true);
		props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

		// Secured data channel over GlobalPlatform Secure Channel Protocol.
		props.setBooleanProperty("Scp", false); // Leave SCP disabled.
		// The SCP entries are removed rather than just disabled, so no SCP version or key set
		// setting from the base properties remains.
		props.remove("Scp.Version");
		props.remove("Scp.KeySet.3Des");
		props.remove("Scp.KeySet.DesMaster");
		props.remove("Scp.KeySet.DesMaster.Set");

		//
		// Reinitialize version of the secured channel.
		//
		GpVersion aviorVersion = new GpVersion(props);
		// The restricted properties are applied to the APDU builder only here.
		this.getApduBuilder().setVersion(aviorVersion);
	}


	/*
	 * {@inheritDoc}
	 *
	 * No secure channel is opened for the Avior ISD; it is only selected.
	 */
	@Override
	public GpChannelState ensureSecured(int keySetVersion, GpKeyRepository keyRepository,
			GpSecureChannel.SecurityLevel securityLevel) throws TerminalException
	{
		// Just select the ISD and return a channel state with the requested security level.
		this.ensureSelected();
		// keySetVersion and keyRepository are ignored. No keys are checked and no channel is
		// opened, yet the returned state reports the requested security level.
		return new GpChannelState(this.getAid(), securityLevel);
	}


	/**
	 * {@inheritDoc}
	 *
	 * Inspect SW of GET STATUS to conclude for a secured support of Avior.
	 */
	@Override
	protected Bytes getStatus(int subset, int format, Bytes searchPattern) throws TerminalException
	{
		try
		{
			return super.getStatus(subset, format, searchPattern);
		}
		catch (CardException e)
		{
			// The flag is updated only when GET STATUS fails; a successful call leaves it
			// unchanged. It becomes true only for status 6D00 while the OTA channel is closed, and
			// false for any other card error. The exception is rethrown in both cases.
			if (!this.getOtaChannel().isOpen() && e.getStatusWord() == 0x6D00)
			{
				// The card responded with 0x6D00 to GET STATUS while the OTA channel is closed.
				_securedLifeCycleState = true;
			}
			else
			{
				// Not secured in all other cases.
				_securedLifeCycleState = false;
			}

			// Pass the thrown exception transparently.
			throw e;
		}
	}


	/**
	 * {@inheritDoc}
	 *
	 * Avior specific.
	 */
	@Override
	public boolean isSecurable()
	{
		boolean securable = false;
		// "Scp" is set to false in the constructor, so this branch is normally taken only after
		// GET STATUS has set the flag. In that case securability requires a GP SCP key set or a
		// recent OTA entry in the key set cache. Otherwise the domain counts as securable without
		// checking any keys.
		if (getGpVersion().getProperties().getBooleanProperty("Scp", true) || _securedLifeCycleState)
		{

			GpKeySetCache cache = getKeySetCache();
			securable = (cache.hasGpScp() || cache.isRecentOta());
		}
		else
		{
			// Transparently secured...
			securable = true;
		}
		return securable;
	}
}
