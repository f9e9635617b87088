/*
 * Runs GlobalPlatform card-management commands for one security domain: DELETE, the INSTALL
 * variants, LOAD, PUT KEY, SET STATUS, GET DATA and GET STATUS. Each command method asks the
 * inherited APDU builder for one or more command APDUs and sends them in order. It attaches the
 * matching response-message table to each response and requires status 9000, so a rejected APDU
 * stops the sequence with an exception. Switches read from the GP version properties decide which
 * variants are allowed and how commands are chained. GET STATUS data is gathered over continuation
 * rounds, parsed by a builder-supplied iterator and turned into component objects by a factory,
 * while PUT KEY and DELETE KEY keep the inherited key-set cache in step with the card.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.apdu.IGetStatusResponseIterator;
import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Uses the channel, APDU builder, secure channel, OTA channel and key-set cache inherited from
 * GpApplet; the methods here add the security-domain commands on top of them.
 */
public class GpSecurityDomain extends GpApplet implements IGpSecurityDomain
{
	/**
	 * Builds component objects from GET STATUS results; it stays null until
	 * getCardComponentFactory fills it with the shared default or setCardComponentFactory replaces
	 * it.
	 */
	protected ICardComponentFactory _cardComponentFactory;

	public GpSecurityDomain(IChannel channel, Aid aid)
	{
		super(channel, aid);
		_cardComponentFactory = null;
	}

	/**
	 * Related deletion is refused before anything is sent when the properties don't allow it. The
	 * P1 chaining flag tells the builder whether it may split the command. The first non-9000
	 * response throws, and the remaining APDUs are not sent.
	 */
	public void delete(Bytes object, boolean related) throws TerminalException
	{
		if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false))
			throw new IllegalArgumentException("deletion of related objects not supported");
		boolean chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);

		CommandApdu[] deleteApdu = _apduBuilder.getDeleteApdu(chaining, object, related);
		for (int i = 0; i < deleteApdu.length; ++i)
		{
			ResponseApdu rApdu = send(deleteApdu[i]);
			rApdu.setResponseMessages(GpResponseMessages.DELETE);
			rApdu.checkStatus(0x9000, "DELETE");
		}
	}

	/**
	 * Same flow as delete, but the builder encodes the argument as the AID of a card component.
	 */
	public void deleteCardComponent(Bytes aid, boolean related) throws TerminalException
	{
		if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false))
			throw new IllegalArgumentException("deletion of related objects not supported");
		boolean chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);

		CommandApdu[] deleteApdu = _apduBuilder.getDeleteCardComponentApdu(chaining, aid, related);
		for (int i = 0; i < deleteApdu.length; ++i)
		{
			ResponseApdu rApdu = send(deleteApdu[i]);
			rApdu.setResponseMessages(GpResponseMessages.DELETE);
			rApdu.checkStatus(0x9000, "DELETE");
		}
	}

	/**
	 * Same as the two-argument form, with extra parameters passed through to the builder.
	 */
	public void deleteCardComponent(Bytes aid, boolean related, Map parameters) throws TerminalException
	{
		if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false))
			throw new IllegalArgumentException("deletion of related objects not supported");
		boolean chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);

		CommandApdu[] deleteApdu = _apduBuilder.getDeleteCardComponentApdu(chaining, aid, related, parameters);
		for (int i = 0; i < deleteApdu.length; ++i)
		{
			ResponseApdu rApdu = send(deleteApdu[i]);
			rApdu.setResponseMessages(GpResponseMessages.DELETE);
			rApdu.checkStatus(0x9000, "DELETE");
		}
	}

	public void deleteCardComponent(Bytes[] aids, boolean related) throws TerminalException
	{
		if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false))
			throw new IllegalArgumentException("deletion of related objects not supported");
		boolean chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);

		// Without card support for several AIDs in one DELETE, each AID is deleted on its own, and
		// an AID that fails is tried again after the rest of that pass has been removed.
		if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Multiple", false))
		{
			final ArrayList aidList = new ArrayList(Arrays.asList(aids));
			TerminalException ex = null;
			int size;
			// Each pass drops the AIDs that were deleted successfully, and the loop stops when the
			// list is empty or a pass removes nothing. Example: for A, B, C where B fails, pass 1
			// removes A and C (size 3 to 1) and pass 2 retries B. If B fails again, the size stays
			// 1 and the last caught exception is rethrown. An empty array returns after one empty
			// pass without sending anything.
			do {
				size = aidList.size();
				Iterator iter = aidList.iterator();
				while (iter.hasNext()) {
					try {
						deleteCardComponent((Bytes)iter.next(), related);
						iter.remove();
					} catch (TerminalException e) {
						ex = e;
					}
				}
				if (aidList.size() <= 0)
					return;
			} while (size != aidList.size());
			throw new TerminalException(ex);

		} else {

			// Cards that accept multiple AIDs get all of them in the builder's combined DELETE
			// APDUs.
			CommandApdu[] deleteApdu = _apduBuilder.getDeleteCardComponentApdu(chaining, aids, related);
			for (int i = 0; i < deleteApdu.length; ++i)
			{
				ResponseApdu rApdu = send(deleteApdu[i]);
				rApdu.setResponseMessages(GpResponseMessages.DELETE);
				rApdu.checkStatus(0x9000, "DELETE");
			}
		}
	}

	/**
	 * Uses the same pass-based retry as the overload without parameters, handing the parameters to
	 * each single-AID delete.
	 */
	public void deleteCardComponent(Bytes[] aids, boolean related, Map parameters) throws TerminalException
	{
		if (related && !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Related", false))
			throw new IllegalArgumentException("deletion of related objects not supported");
		boolean chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);

		if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Multiple", false))
		{
			final ArrayList aidList = new ArrayList(Arrays.asList(aids));
			TerminalException ex = null;
			int size;
			do {
				size = aidList.size();
				Iterator iter = aidList.iterator();
				while (iter.hasNext()) {
					try {
						deleteCardComponent((Bytes)iter.next(), related, parameters);
						iter.remove();
					} catch (TerminalException e) {
						ex = e;
					}
				}
				if (aidList.size() <= 0)
					return;
			} while (size != aidList.size());
			throw new TerminalException(ex);

		} else {

			CommandApdu[] deleteApdu = _apduBuilder.getDeleteCardComponentApdu(chaining, aids, related, parameters);
			for (int i = 0; i < deleteApdu.length; ++i)
			{
				ResponseApdu rApdu = send(deleteApdu[i]);
				rApdu.setResponseMessages(GpResponseMessages.DELETE);
				rApdu.checkStatus(0x9000, "DELETE");
			}
		}
	}

	@Override
	public void deleteKey(int keySetVersion, int keyIndex) throws TerminalException
	{
		// Key deletion must be enabled in the properties. Version zero is accepted only when
		// Cmd.Delete.Key.AllVersions is set, and otherwise it is rejected before any APDU goes
		// out.
		boolean chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.P1Chaining", false);
		if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Key", false))
			throw new UnsupportedOperationException("key deletion not supported");

		if (keySetVersion == 0
			&& !getGpVersion().getProperties().getBooleanProperty("Cmd.Delete.Key.AllVersions", false))
			throw new IllegalArgumentException("key set version must not be zero");

		CommandApdu[] deleteApdu = _apduBuilder.getDeleteKeyApdu(chaining, keySetVersion, keyIndex);
		for (int i = 0; i < deleteApdu.length; ++i)
		{
			ResponseApdu rApdu = send(deleteApdu[i]);
			rApdu.setResponseMessages(GpResponseMessages.DELETE);
			rApdu.checkStatus(0x9000, "DELETE");
		}

		// Deleting keys of the version the cached keys belong to would leave the cache stale, so
		// the GP part of it is cleared.
		if (keySetVersion == _keySetCache.getKeySetVersion())
			_keySetCache.clearGp();
	}

	@Override
	public void extradite(Map parameters) throws TerminalException
	{
		if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Install.P1Extradition", false))
			throw new UnsupportedOperationException("extradition not supported");

		// Runs only when the properties enable INSTALL for extradition; each builder APDU must
		// return 9000.
		CommandApdu[] installForExtraditionApdu = _apduBuilder.getInstallForExtraditionApdu(parameters, true);
		for (int i = 0; i < installForExtraditionApdu.length; ++i)
		{
			ResponseApdu rApdu = send(installForExtraditionApdu[i]);
			rApdu.setResponseMessages(GpResponseMessages.INSTALL);
			rApdu.checkStatus(0x9000, "INSTALL (for extradition)");
		}
	}

	@Override
	public ICardApplet[] getApplets() throws TerminalException
	{
		// Every object the factory creates for this subset must be a CardApplet, or the typed
		// toArray throws ArrayStoreException.
		ArrayList applets = getCardComponents(ICardComponent.Subset.Applets);
		return (CardApplet[])applets.toArray(new CardApplet[applets.size()]);
	}

	public ICardComponentFactory getCardComponentFactory()
	{
		// Falls back lazily to the shared factory instance, so a factory set earlier through
		// setCardComponentFactory is kept.
		if (_cardComponentFactory == null)
			_cardComponentFactory = CardComponentFactory.getInstance();
		return _cardComponentFactory;
	}

	public ICardComponentProperties[] getCardComponentProperties(ICardComponent.IStatusSubset subset)
		throws TerminalException
	{
		// Drains the whole GET STATUS result. Any exception from the iterator becomes a
		// CardException, while send failures already arrive as TerminalException from getStatus.
		ArrayList list = new ArrayList();
		IGetStatusResponseIterator iter = getStatus(subset);
		try {
			while (iter.hasNext())
				list.add(iter.next());
		} catch (Exception e) {
			throw new CardException("Invalid GET STATUS response", e);
		}
		return (ICardComponentProperties[])list.toArray(new ICardComponentProperties[list.size()]);
	}

	public ICardComponentProperties[] getCardComponentProperties(Bytes searchCriteria,
		ICardComponent.IStatusSubset subset) throws TerminalException
	{
		ArrayList list = new ArrayList();
		// Tag 4F with zero length means no AID filter; the caller's extra search criteria follow
		// it.
		IGetStatusResponseIterator iter = getStatus(subset, new Bytes("4F 00").append(searchCriteria));
		try {
			while (iter.hasNext())
				list.add(iter.next());
		} catch (Exception e) {
			throw new CardException("Invalid GET STATUS response", e);
		}
		return (ICardComponentProperties[])list.toArray(new ICardComponentProperties[list.size()]);
	}

	public ICardComponentProperties getCardComponentProperties(ICardComponent.IStatusSubset subset, Bytes aid)
		throws TerminalException
	{
		// Filters by the given AID TLV and returns only the first parsed entry; iterator failures
		// are rewrapped as CardException.
		IGetStatusResponseIterator iter = getStatus(subset, Tlv.create("4F", aid).toBytes());
		try {
			return iter.next();
		} catch (Exception e) {
			throw new CardException("Invalid GET STATUS response", e);
		}
	}

	public ICardComponentProperties getCardComponentProperties(Bytes searchCriteria,
		ICardComponent.IStatusSubset subset, Bytes aid) throws TerminalException
	{
		// The AID filter TLV comes first, and the caller's criteria are appended after it in the
		// same search pattern.
		Bytes searchPattern = Tlv.create("4F", aid).toBytes();
		searchPattern.append(searchCriteria);
		IGetStatusResponseIterator iter = getStatus(subset, searchPattern);
		try {
			return iter.next();
		} catch (Exception e) {
			throw new CardException("Invalid GET STATUS response", e);
		}
	}

	protected ArrayList getCardComponents(ICardComponent.IStatusSubset subset) throws TerminalException
	{
		// One component is created per GET STATUS entry, with the entry's properties attached so
		// the object needs no further query.
		ArrayList list = new ArrayList();
		IGetStatusResponseIterator iter = getStatus(subset);
		while (iter.hasNext())
		{
			ICardComponentProperties properties = iter.next();
			ICardComponent.Type type = subset.getType();
			GpPrivileges privileges = properties.getPrivileges();
			// An entry whose privileges mark it as a security domain is created with type
			// SecurityDomain whatever the subset, so the factory can return the matching class.
			if (privileges != null && privileges.isSecurityDomain())
				type = ICardComponent.Type.SecurityDomain;
			ICardComponent cc = getCardComponentFactory().create(type, getChannel(), properties.getComponentAid());
			cc.setProperties(properties);
			list.add(cc);
		}
		return list;
	}

	@Override
	public GpCardProductionLifeCycleData getCardProductionLifeCycleData() throws TerminalException
	{
		// Reads tag 9F7F through the inherited getData with 42 as its second argument; parse
		// errors are rewrapped as CardException.
		Bytes cplcData = getData(new Tag("9F 7F"), 42);
		try {
			return new GpCardProductionLifeCycleData(cplcData);
		} catch (Exception e) {
			throw new CardException("card production life cycle data is invalid", e);
		}
	}

	@Override
	public GpKeyInformation getKeyInformation() throws TerminalException
	{
		// Subset 0 is always read. With P1 chaining enabled, subsets 1 to 15 are appended in order
		// until the first failure, which silently ends the loop. Example: a card holding subsets 0
		// and 1 yields both, and the failed read of subset 2 just stops collection.
		int subsetNumber = 0;
		Bytes keyInformation = getKeyInformationData(subsetNumber);
		if (getGpVersion().getProperties().getBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", false))
		{
			try {
				for (subsetNumber = 1; subsetNumber < 16; ++subsetNumber)
					keyInformation.append(getKeyInformationData(subsetNumber));
			} catch (Exception ignore) {
			}
		}

		// The concatenated key information values are parsed as one block.
		try {
			return new GpKeyInformation(keyInformation);
		} catch (Exception e) {
			throw new CardException("key information data is invalid", e);
		}
	}

	private Bytes getKeyInformationData(int subsetNumber) throws TerminalException
	{
		// The subset number goes into P1, so only 0 to 15 are allowed.
		if (subsetNumber < 0 || subsetNumber > 15)
			throw new IllegalArgumentException("illegal key info subset number");
		Tag keyInfoTag = new Tag("E0");
		CommandApdu getDataApdu = _apduBuilder.getGetDataApdu(keyInfoTag);
		getDataApdu.setP1(subsetNumber);
		ResponseApdu rApdu = send(getDataApdu);
		rApdu.setResponseMessages(GpResponseMessages.GET_DATA);
		rApdu.checkStatus(0x9000, "GET DATA");
		try {
			// The normal path parses the response as a TLV and requires tag E0.
			Tlv rTlv = Tlv.create(rApdu.getData());
			if (!keyInfoTag.equals(rTlv.getTag()))
				throw new CardException("GET DATA returned unexpected tag");
			return rTlv.getValue();
		} catch (CardException e) {
			throw e;
		} catch (Exception e) {
			// When TLV parsing fails, a one-byte-length layout is checked by hand: the first byte
			// must be E0 and the second must equal the value length. Example: E0 04 followed by
			// four bytes has length 6 = 4 + 2, so the four value bytes are returned.
			if (rApdu.getData().isEmpty())
				throw new CardException("GET DATA returned no data");
			if (rApdu.getData().get(0) != 0xE0)
				throw new CardException("GET DATA returned unexpected tag");
			if (rApdu.getData().get(1) + 2 != rApdu.getData().getLength())
				throw new CardException("GET DATA returned invalid TLV structure");
			return rApdu.getData().getMid(2, -1);
		}
	}

	@Override
	public GpSecurityDomainManagementData getManagementData() throws TerminalException
	{
		// Empty tag 66 data is rejected before parsing.
		Bytes responseData = getData(new Tag("66"));
		if (responseData.isEmpty())
			throw new CardException("security domain management data is empty");
		try {
			GpSecurityDomainManagementData managementData = new GpSecurityDomainManagementData(responseData);
			// The parsed data is handed to the APDU builder before it is returned; a failure here
			// also ends in CardException.
			getApduBuilder().setSecurityDomainManagementData(managementData);
			return managementData;
		} catch (Exception e) {
			throw new CardException("security domain management data is invalid", e);
		}
	}

	@Override
	public ICardPackage[] getPackages() throws TerminalException
	{
		// getStatus switches this subset to plain packages on cards without support for it. Each
		// created object must be a CardPackage for the typed toArray to succeed.
		ArrayList packages = getCardComponents(ICardComponent.Subset.PackagesAppletClasses);
		return (CardPackage[])packages.toArray(new CardPackage[packages.size()]);
	}

	protected Bytes getStatus(int subset, int format, Bytes searchPattern) throws TerminalException
	{
		// Sends GET STATUS asking for the first or all entries, then collects the data of every
		// continuation the card needs. A missing or empty raw response returns empty Bytes without
		// any status check.
		CommandApdu getStatusApdu = _apduBuilder.getGetStatusApdu(subset, format | IGpApduBuilder.GetStatus.Chaining.FirstAll, searchPattern);

		Bytes responseBytes = send(getStatusApdu.toBytes());

		if (responseBytes == null || responseBytes.isEmpty())
			return new Bytes();

		ResponseApdu rApdu = new ResponseApdu(responseBytes);

		// In an encapsulated SCP03 session, the single response is only checked and returned, with
		// no continuation handling. 6A88 (referenced data not found) counts as success.
		if (isEncapsulatedSCP03SessionOpen())
		{
			rApdu.checkStatus(new int[]{0x9000, 0x6A88}, "GET STATUS");
			return rApdu.getData();
		}

		rApdu.setResponseMessages(GpResponseMessages.GET_STATUS);

		// Over an open OTA channel, unless the card signals more data with 6310, a 9000 response
		// is followed by "next" GET STATUS commands. Their data is appended until one returns a
		// different status word.
		if (getOtaChannel().isOpen()
			&& !getGpVersion().getProperties().getBooleanProperty("Ota.Ram.GetStatus.Sw6310", false)
			&& rApdu.getStatusWord() == 0x9000)
		{
			getStatusApdu = _apduBuilder.getGetStatusApdu(subset, format | IGpApduBuilder.GetStatus.Chaining.Next, searchPattern);

			ResponseApdu rsp = send(getStatusApdu);
			while (rsp.getStatusWord() == 0x9000)
			{
				rApdu.append(rsp);
				rsp = send(getStatusApdu);
			}
		}

		// 6310 means more data is pending. The command is switched to "next" and resent, appending
		// each response, until the combined status word is no longer 6310.
		if (rApdu.getStatusWord() == 0x6310)
		{
			getStatusApdu = _apduBuilder.getGetStatusApdu(subset, format | IGpApduBuilder.GetStatus.Chaining.Next, searchPattern);
			// This is decided once from the first response: if it carried no data, every round
			// first fetches pending data with GET RESPONSE over the OTA channel.
			boolean performGetResponse = rApdu.getData().isEmpty();

			do {
				if (performGetResponse)
				{
					ResponseApdu responseApdu = getOtaChannel().send(new CommandApdu(CommandApdu.Cla.Iso, CommandApdu.Ins.GetResponse, 0x00, 0x00, 0x00));
					ResponseApdu responseMac = new ResponseApdu();
					// When the Scp property is on (default true) and the security level is Mac,
					// CEncMac or EncMac, the fetched response passes through RemoveMac before it
					// is appended.
					if (getGpVersion().getProperties().getBooleanProperty("Scp", true) &&
							(getSecureChannel().getSecurityLevel().toString().equalsIgnoreCase("Mac")||
									getSecureChannel().getSecurityLevel().toString().equalsIgnoreCase("CEncMac") ||
									getSecureChannel().getSecurityLevel().toString().equalsIgnoreCase("EncMac")) )
					{
						responseMac = RemoveMac(responseApdu.toBytes());

						rApdu.append(responseMac);
					}else
					rApdu.append(responseApdu);
				}

				Bytes responseBytesTemp = send(getStatusApdu.toBytes());
				rApdu.append(new ResponseApdu(responseBytesTemp));

			} while (rApdu.getStatusWord() == 0x6310);
		}
		// After all rounds, only 9000 or 6A88 is accepted; any other status word throws.
		rApdu.checkStatus(new int[]{0x9000, 0x6A88}, "GET STATUS");
		return rApdu.getData();
	}

	/**
	 * Treats the raw response as data, then an 8-byte MAC, then a 2-byte status word. Example: 20
	 * bytes give offset 10, so data is bytes 0 to 9, the MAC bytes 10 to 17 and the status word
	 * bytes 18 to 19. Only data and status word go into the result, and under EncMac the data is
	 * decrypted first.
	 */
	private ResponseApdu RemoveMac(Bytes input) {
		Bytes mac = null;
		Bytes responseData = null;
		Bytes sw = null;
		int macOffset = input.getLength() - 10;
		responseData = input.getLeft(macOffset);
		mac = input.getMid(macOffset, 8);
		sw = input.getRight(2);
		if(getSecureChannel().getSecurityLevel().toString().equalsIgnoreCase("EncMac")){
			responseData = getSecureChannel().decryptData(responseData);
		}
		return new ResponseApdu(responseData.append(sw));
	}

	protected IGetStatusResponseIterator getStatus(ICardComponent.IStatusSubset subset) throws TerminalException
	{
		// The pattern 4F 00 (AID tag, zero length) matches every entry of the subset.
		return getStatus(subset, new Bytes("4F 00"));
	}

	protected IGetStatusResponseIterator getStatus(ICardComponent.IStatusSubset subset, Bytes searchPattern)
		throws TerminalException
	{
		ICardComponent.IStatusSubset theSubset = subset;
		// The packages-with-applet-classes subset is used only when the properties enable it;
		// otherwise plain packages are requested.
		if (subset == ICardComponent.Subset.PackagesAppletClasses
			&& !getGpVersion().getProperties().getBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", false))
		{
			theSubset = ICardComponent.Subset.Packages;
		}

		// The iterator comes from the builder; its format value is combined with the chaining
		// flags in the command and is then used to parse the collected data.
		IGetStatusResponseIterator iterator = _apduBuilder.getGetStatusResponseIterator();
		Bytes responseData = getStatus(theSubset.getEncoded(), iterator.getFormat(), searchPattern);
		iterator.init(responseData, theSubset);
		return iterator;
	}

	public void install(Map parameters, boolean makeSelectable) throws TerminalException
	{
		// makeSelectable is passed through to the builder, which decides how the INSTALL for
		// install APDUs are built.
		CommandApdu[] installForInstallApdus = _apduBuilder.getInstallForInstallApdus(parameters, makeSelectable);
		for (int i = 0; i < installForInstallApdus.length; ++i)
		{
			ResponseApdu rApdu = send(installForInstallApdus[i]);
			rApdu.setResponseMessages(GpResponseMessages.INSTALL);
			rApdu.checkStatus(0x9000, "INSTALL (for install)");
		}
	}

	public void installAliasAID(Map parameters, boolean makeSelectable) throws TerminalException
	{
		// Same flow as install, using the builder's alias-AID variant.
		CommandApdu[] installForInstallAliasApdus =
					_apduBuilder.getInstallForInstallAliasApdus(parameters, makeSelectable);

		for (int i = 0; i < installForInstallAliasApdus.length; ++i)
		{
			ResponseApdu rApdu = send(installForInstallAliasApdus[i]);
			rApdu.setResponseMessages(GpResponseMessages.INSTALL);
			rApdu.checkStatus(0x9000, "INSTALL (for install)");
		}
	}

	public void load(Map parameters) throws TerminalException
	{
		// The builder works on a copy, so any entries it adds or changes stay out of the caller's
		// map.
		HashMap internalParameters = new HashMap();
		internalParameters.putAll(parameters);

		// INSTALL for load must succeed before any LOAD block is sent.
		CommandApdu[] installForLoadApdu = _apduBuilder.getInstallForLoadApdu(internalParameters, true);
		for (int i = 0; i < installForLoadApdu.length; ++i)
		{
			ResponseApdu rApdu = send(installForLoadApdu[i]);
			rApdu.setResponseMessages(GpResponseMessages.INSTALL);
			rApdu.checkStatus(0x9000, "INSTALL (for load)");
		}

		// loadFileData is read from the copy after the builder has seen it and is split into LOAD
		// APDUs. A failing block is reported with its position, for example "LOAD (3. of 7)".
		CommandApdu[] loadApdus = _apduBuilder.getLoadApdus((Bytes)internalParameters.get("loadFileData"));
		for (int i = 0; i < loadApdus.length; ++i)
		{
			ResponseApdu rApdu = send(loadApdus[i]);
			rApdu.setResponseMessages(GpResponseMessages.LOAD);
			rApdu.checkStatus(0x9000, "LOAD (" + (i + 1) + ". of " + loadApdus.length + ")");
		}
	}

	public void makeSelectable(Map parameters) throws TerminalException
	{
		// Each INSTALL for make selectable APDU from the builder must return 9000.
		CommandApdu[] installForMakeSelectableApdu = _apduBuilder.getInstallForMakeSelectableApdu(parameters, true);

		for (int i = 0; i < installForMakeSelectableApdu.length; ++i)
		{
			ResponseApdu rApdu = send(installForMakeSelectableApdu[i]);
			rApdu.setResponseMessages(GpResponseMessages.INSTALL);
			rApdu.checkStatus(0x9000, "INSTALL (for make selectable)");
		}
	}

	public void personalize(Map parameters) throws TerminalException
	{
		// Personalization must be enabled in the properties; otherwise nothing is sent.
		if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Install.P1Personalization", false))
			throw new UnsupportedOperationException("personalization not supported");

		CommandApdu[] installForPersonalizationApdu =
					_apduBuilder.getInstallForPersonalizationApdu(parameters, true);

		for (int i = 0; i < installForPersonalizationApdu.length; ++i)
		{
			ResponseApdu rApdu = send(installForPersonalizationApdu[i]);
			rApdu.setResponseMessages(GpResponseMessages.INSTALL);
			rApdu.checkStatus(0x9000, "INSTALL (for personalization)");
		}
	}

	@Override
	public void putKey(int oldKeySetVersion, IGpKeySet keySet) throws TerminalException
	{
		// Uses no data encryption key set.
		putKey(oldKeySetVersion, keySet, null);
	}

	@Override
	public void putKey(int oldKeySetVersion, IGpKeySet keySet, IGpDataEncryptionKeySet dek) throws TerminalException
	{

		// The DEK is registered first, so it is in place when the builder creates the PUT KEY
		// APDUs.
		assignDataEncryptionKeySet(dek);

		// Generate all the APDUS
		CommandApdu[] putKeyApdus = _apduBuilder.getPutKeyApdus(oldKeySetVersion, keySet);
		// read the current key information to validate the new key set against it
		Bytes getData = new Bytes("80 CA 00 E0");
		// The raw GET DATA tag E0 response is kept for isValidKeySet's comparison with the keys
		// already on the card.
		Bytes keyInfo = send(getData);
		int keyIndex = keySet.getKeyIndex();
		int keyVersion = keySet.getKeySetVersion();
		String errMsg = "Illegal key identifier, for secure channel keyset legal key identifiers are 01, 02, 03.";
		// Versions 00 to 0F and 20 to 2F are treated as secure channel key sets. Without
		// multiple-key support, indexes above 3 are rejected and the new keys must match the
		// existing type and length. With it, indexes above 1 are rejected.
		if ((keyVersion >= 0x20 && keyVersion <= 0x2F) || (keyVersion >= 0x00 && keyVersion <= 0x0F)) {
			if (!_apduBuilder.isMultipleKey()) {
				if (keyIndex > 3) {
					throw new IllegalArgumentException(errMsg);
				}
				isValidKeySet(keySet, keyInfo, putKeyApdus); // checking for same keytype and keylength

			} else if (keyIndex > 1) {
				throw new IllegalArgumentException(errMsg);
			}
		}

		// The version mapping comes from the Ota.Kv.Set property, which is empty when unset.
		Bytes keyVersionMapping
					= new Bytes(getGpVersion().getProperties().getStringProperty("Ota.Kv.Set", ""));

		// Applies only to a single-APDU PUT KEY over an open OTA channel right after an OTA key
		// set was used. The replacement keys are worked out from the new set, the cached OTA set
		// and the version mapping.
		if (getOtaChannel().isOpen() && putKeyApdus.length == 1 && getKeySetCache().isRecentOta())
		{
			Bytes[] replacementKeys
						= OtaKeySet.getReplacementKeys(keySet, getKeySetCache().getOtaKeySet(), keyVersionMapping);

			if (replacementKeys != null)
			{
				// Either the OTA channel sends the APDU together with the three replacement keys,
				// or the APDU is sent normally and the cache takes the replacement keys only after
				// a 9000.
				if (getGpVersion().getProperties().getBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", false))
				{
					getOtaChannel().send(putKeyApdus[0].toBytes(),
						replacementKeys[0], replacementKeys[1], replacementKeys[2]);
				} else {
					ResponseApdu rApdu = send(putKeyApdus[0]);
					rApdu.setResponseMessages(GpResponseMessages.PUT_KEY);
					rApdu.checkStatus(0x9000, "PUT KEY");
					getKeySetCache().update(replacementKeys);
				}
				// Returning here skips the normal sending and the cache updates at the end.
				return;
			}
		}
		boolean _chaining = getGpVersion().getProperties().getBooleanProperty("Cmd.PutKey.P1Chaining", false);
		// Chaining is used only when enabled and the security level is not just Authenticated.
		if (_chaining
			&& !getSecureChannel().getSecurityLevel().equals(GpSecureChannel.SecurityLevel.Authenticated))
		{
			// use chaining: send all but the last APDU without MAC
			int i;
			for (i = 0; i < putKeyApdus.length - 1; ++i)
			{
				// The intermediate blocks go out through sendSimple with no MAC.
				ResponseApdu rApdu = sendSimple(putKeyApdus[i], null);
				rApdu.setResponseMessages(GpResponseMessages.PUT_KEY);
				rApdu.checkStatus(0x9000, "PUT KEY");
			}
			// get the last apdu
			CommandApdu putKeyApdu = _apduBuilder.getPutKeyApduOneChain(oldKeySetVersion, keySet);
			// and append the mac to it
			CommandApdu putKeyApduWithMac = appendMac(putKeyApdu);
			// get the mac of the last command
			Bytes mac = putKeyApduWithMac.getData().getRight(8);
			// send the key
			ResponseApdu rApdu = sendSimple(putKeyApdus[i], mac);
			rApdu.setResponseMessages(GpResponseMessages.PUT_KEY);
			rApdu.checkStatus(0x9000, "PUT KEY");

		} else {
			// Without chaining, each APDU goes through the normal send path.
			for (int i = 0; i < putKeyApdus.length; ++i)
			{
				ResponseApdu rApdu = send(putKeyApdus[i]);
				rApdu.setResponseMessages(GpResponseMessages.PUT_KEY);
				rApdu.checkStatus(0x9000, "PUT KEY");
			}
		}

		// The DEK enters the cache only when a secure channel exists and a DEK was given.
		if (_secureChannel != null && dek != null)
			_keySetCache.update(dek);

		// If the replaced version is the cached one, the new keys and their derived set replace
		// it. Key sets that are not secure channel key sets are skipped through the caught
		// ClassCastException.
		if (oldKeySetVersion == _keySetCache.getKeySetVersion())
		{
			try {
				IGpSecureChannelKeySet ks = (IGpSecureChannelKeySet)keySet;
				_keySetCache.update(ks, ks.getDerivedKeySet());
			} catch (ClassCastException ignore) {
			}
		}
	}

	/**
	 * The new key's version, type and length come from bytes 0, 1 and 2 of the first PUT KEY
	 * APDU's data. After trimming, the key information holds 6-byte entries, in which byte 2 is
	 * the key index, byte 3 the version, byte 4 the type and byte 5 the length.
	 */
	private void isValidKeySet(IGpKeySet keySet, Bytes keyInfo, CommandApdu[] putKeyApdus) {
		String errMsgKeyType = "Key type mismatch, for secure channel keyset, key type "
					+ "should be same for all key IDs (i.e. 01, 02 and 03)";
		String errMsgKeyLength = "Key length mismatch, for secure channel keyset, key length "
					+ "should be same for all key IDs (i.e. 01, 02 and 03)";
		String errMsg = "Key type and key length mismatch, for secure channel keyset, "
					+ "key type and key length should be same for all key IDs (i.e. 01, 02 and 03)";
		keyInfo.truncate(2, keyInfo.getLength() - 4); // strip leading and trailing bytes around the key info entries
		int keyLen = keyInfo.getLength() / 6; // 6 because single key info length is of 6 byte
		int keyVersion = putKeyApdus[0].getData().get(0);
		int keyType = putKeyApdus[0].getData().get(1);
		int keyLength = putKeyApdus[0].getData().get(2);
		int keyIndex = keySet.getKeyIndex();
		int[] arrKeyIndex = new int[3];
		int[] arrKeyType = new int[3];
		int[] arrKeylen = new int[3];
		int noOfKeyIds = 0;
		// At most three existing entries with the new key's version are collected.
		for (int i = 0; i < keyLen; i++) {
			if (keyVersion == keyInfo.get(6 * i + 3)) {
				arrKeyIndex[noOfKeyIds] = keyInfo.get(6 * i + 2);
				arrKeyType[noOfKeyIds] = keyInfo.get(6 * i + 4);
				arrKeylen[noOfKeyIds] = keyInfo.get(6 * i + 5);
				noOfKeyIds++;
				if (noOfKeyIds == 3) {
					break;
				}
			}
		}
		// With no existing keys of this version, or with all three present, there is nothing to
		// compare and the key set is accepted.
		if (noOfKeyIds == 0 || noOfKeyIds == 3) {
			return;
		} else if (noOfKeyIds == 2) {
			if (keyIndex == arrKeyIndex[0] || keyIndex == arrKeyIndex[1]) {
				return;
			} else if (keyType == arrKeyType[0] && keyLength == arrKeylen[0]) {
				return;
			} else if (keyType != arrKeyType[0] && keyLength != arrKeylen[0]) {
				throw new IllegalArgumentException(errMsg);
			} else if (keyType != arrKeyType[0]) {
				throw new IllegalArgumentException(errMsgKeyType);
			} else {
				throw new IllegalArgumentException(errMsgKeyLength);
			}
		} else {
			if (keyIndex == arrKeyIndex[0]) {
				return;
			} else if (keyType == arrKeyType[0] && keyLength == arrKeylen[0]) {
				return;
			} else if (keyType != arrKeyType[0] && keyLength != arrKeylen[0]) {
				throw new IllegalArgumentException(errMsg);
			} else if (keyType != arrKeyType[0]) {
				throw new IllegalArgumentException(errMsgKeyType);
			} else {
				throw new IllegalArgumentException(errMsgKeyLength);
			}
		}
	}

	public void setCardComponentFactory(ICardComponentFactory factory)
	{
		// Replaces the factory that getCardComponentFactory would otherwise create lazily.
		_cardComponentFactory = factory;
	}

	public void setProperties(ICardComponentProperties properties)
	{
		// Replaces the properties of this object, as getCardComponents does for each component it
		// creates.
		_properties = properties;
	}

	public void setStatus(IGpLifeCycleState status) throws TerminalException
	{
		// Targets this domain's own AID, so only a security-domain life cycle state is accepted.
		if (!(status instanceof IGpLifeCycleState.ISecurityDomainLifeCycleState))
			throw new IllegalArgumentException("illegal life cycle status");

		CommandApdu setStatusApdu = _apduBuilder.getSetStatusApdu(status, getAid());
		ResponseApdu rApdu = send(setStatusApdu);
		rApdu.setResponseMessages(GpResponseMessages.SET_STATUS);
		rApdu.checkStatus(0x9000, "SET STATUS");
	}

	public void setStatus(IGpLifeCycleState status, Bytes aid) throws TerminalException
	{
		// Targets another AID and accepts only an applet life cycle state.
		if (!(status instanceof IGpLifeCycleState.IAppletLifeCycleState))
			throw new IllegalArgumentException("illegal life cycle status");

		CommandApdu setStatusApdu = _apduBuilder.getSetStatusApdu(status, aid);
		ResponseApdu rApdu = send(setStatusApdu);
		rApdu.setResponseMessages(GpResponseMessages.SET_STATUS);
		rApdu.checkStatus(0x9000, "SET STATUS");
	}

	public void updateRegistry(Map parameters) throws TerminalException
	{
		// Registry update must be enabled in the properties; each builder APDU must return 9000.
		if (!getGpVersion().getProperties().getBooleanProperty("Cmd.Install.P1RegistryUpdate", false))
			throw new UnsupportedOperationException("registry update not supported");

		CommandApdu[] installForRegistryUpdateApdu = _apduBuilder.getInstallForRegistryUpdateApdu(parameters, true);
		for (int i = 0; i < installForRegistryUpdateApdu.length; ++i)
		{
			ResponseApdu rApdu = send(installForRegistryUpdateApdu[i]);
			rApdu.setResponseMessages(GpResponseMessages.INSTALL);
			rApdu.checkStatus(0x9000, "INSTALL (for registry update)");
		}
	}
}
