package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

import java.util.Map;

/**
 * A GlobalPlatform security domain: card content management (delete, load, install, extradite,
 * registry update), keys (PUT KEY, key information) and the GET STATUS listing of its components.
 * Parameter maps are keyed by the strings of IAppletInstallParameters, IPackageLoadParameters and
 * the like.
 */
public interface IGpSecurityDomain extends IGpApplet
{
	public void delete(Bytes object, boolean related) throws TerminalException;

	public void deleteCardComponent(Bytes aid, boolean related) throws TerminalException;

	public void deleteCardComponent(Bytes aid, boolean related, Map parameters) throws TerminalException;

	public void deleteCardComponent(Bytes[] aids, boolean related) throws TerminalException;

	public void deleteCardComponent(Bytes[] aids, boolean related, Map parameters) throws TerminalException;

	public void deleteKey(int keySetVersion, int keyIndex) throws TerminalException;

	public void extradite(Map parameters) throws TerminalException;

	public ICardApplet[] getApplets() throws TerminalException;

	public ICardComponentProperties[] getCardComponentProperties(ICardComponent.IStatusSubset subset)
		throws TerminalException;

	public ICardComponentProperties[] getCardComponentProperties(Bytes searchCriteria,
		ICardComponent.IStatusSubset subset) throws TerminalException;

	public ICardComponentProperties getCardComponentProperties(ICardComponent.IStatusSubset subset, Bytes aid)
		throws TerminalException;

	public ICardComponentProperties getCardComponentProperties(Bytes searchCriteria,
		ICardComponent.IStatusSubset subset, Bytes aid) throws TerminalException;

	public GpCardProductionLifeCycleData getCardProductionLifeCycleData() throws TerminalException;

	public GpKeyInformation getKeyInformation() throws TerminalException;

	public GpSecurityDomainManagementData getManagementData() throws TerminalException;

	public ICardPackage[] getPackages() throws TerminalException;

	public void install(Map parameters, boolean makeSelectable) throws TerminalException;

	public void installAliasAID(Map parameters, boolean makeSelectable) throws TerminalException;

	public void load(Map parameters) throws TerminalException;

	public void makeSelectable(Map parameters) throws TerminalException;

	public void personalize(Map parameters) throws TerminalException;

	public void putKey(int oldKeySetVersion, IGpKeySet keySet) throws TerminalException;

	public void putKey(int oldKeySetVersion, IGpKeySet keySet, IGpDataEncryptionKeySet dek) throws TerminalException;

	public void setCardComponentFactory(ICardComponentFactory factory);

	public void setStatus(IGpLifeCycleState status, Bytes aid) throws TerminalException;

	public void updateRegistry(Map parameters) throws TerminalException;
}
