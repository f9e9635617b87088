package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.ota.IOtaChannel;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel.SecurityLevel;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.httpota.IHttpChannel;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

/**
 * A GlobalPlatform applet: an applet that can open a secure channel (SCP), an OTA or an HTTP
 * session and that understands the GlobalPlatform data commands.
 */
public interface IGpApplet extends ICardApplet
{
	public void closeHttpSession();

	public void closeOtaSession();

	public void closeSecureChannel();

	/**
	 * Selects this applet and authenticates with a key set of the repository unless a session at
	 * the given level is open already.
	 */
	public GpChannelState ensureSecured(int keySetVersion, GpKeyRepository keyRepository, SecurityLevel securityLevel)
		throws TerminalException;

	public void externalAuthenticate(SecurityLevel securityLevel) throws TerminalException;

	public Bytes getData(Tag tag) throws TerminalException;

	public GpVersion getGpVersion();

	public IHttpChannel getHttpChannel();

	public GpKeySetCache getKeySetCache();

	public IOtaChannel getOtaChannel();

	public IGpSecureChannelInfo getSecureChannelInfo();

	public SecurityLevel getSecurityLevel();

	public void initializeAuthentication(IGpSecureChannelKeySet keySet);

	public IGpSecureChannelKeySet initializeAuthentication(IGpSecureChannelKeySet[] keySets);

	/**
	 * @return the key set version reported by the card
	 */
	public int initializeUpdate(int keySetVersion, int keyIndex) throws TerminalException;

	public boolean isHttpSessionOpen();

	public boolean isOtaSessionOpen();

	public boolean isSecurable();

	public boolean openHttpSession(IHttpParameters parameters) throws TerminalException;

	public boolean openOtaSession(OtaKeySet keySet, OtaParameters parameters) throws TerminalException;

	public void putData(Tlv data) throws TerminalException;

	public void setStatus(IGpLifeCycleState status) throws TerminalException;

	public void storeData(DataGrouping[] dataGroupings, boolean lastBlock) throws TerminalException;

	public void updateData(Tlv data) throws TerminalException;

	public void updateData(Tlv[] data) throws TerminalException;
}
