/*
 * Wraps the card's issuer security domain. PIN change, PIN unblock and free-space queries each
 * hold the environment lock, prepare the domain by securing or selecting it, and run a task on the
 * environment's task engine. Reporting adds an "Issuer Security Domain" element and fills it with
 * FCI, key diversification data, IIN, CIN, free space per memory resource, decoded card
 * recognition data, counters and keys. Failed free-space and recognition-data reads are ignored,
 * so the report still completes. Listings of applets, packages and domains come from the
 * environment's card component cache.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.GpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.tasks.ChangePinTask;
import com.melnerio.offcard.gp.tasks.GetFreeSpaceTask;
import com.melnerio.offcard.gp.tasks.UnblockPinTask;
import com.melnerio.offcard.gp.util.GpCardRecognitionData;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This object represents the card's issuer security domain.
 */
public class IssuerSecurityDomainProxy extends SecurityDomainProxy
{
	protected IssuerSecurityDomainProxy(GpEnvironment open, IGpIssuerSecurityDomain iss)
	{
		super(open, iss);

		// The domain is also stored as _implementation so that the casts in
		// getIssuerSecurityDomainImplementation and getCardRecognitionData work on it.
		_implementation = iss;
		_appletType = ICardComponent.Type.IssuerSecurityDomain;
	}

	/**
	 * Changes the issuer security domain PIN.
	 *
	 * @param retryLimit Retry limit to set.
	 * @param newPin     New PIN to set.
	 */
	public void changePin(String newPin, int retryLimit)
			throws TerminalException
	{
		assertAlive();
		// The lock is taken after assertAlive and released in finally, so it is freed even when
		// securing or the task throws.
		_open.lock();

		try
		{
			// The PIN task runs only after ensureSecured returns.
			ensureSecured();

			ChangePinTask task = new ChangePinTask(newPin, retryLimit);
			_open.getTaskEngine().execute(task);
		}
		finally
		{
			_open.unlock();
		}
	}

	protected void generateFreeSpaceReport(Element parent, IGpIssuerSecurityDomain.MemoryResource mem)
			throws XmlSaveException
	{
		// -1 marks a failed read. A card answering 0 still gets a "0 Bytes" entry, and 4096
		// becomes "4096 Bytes".
		int freeSpace = -1;

		try
		{
			freeSpace = getFreeSpace(mem);
		}
		catch (Exception ignore)
		{
		}

		if (freeSpace >= 0)
		{
			generatePropertyReport(parent, mem.getLabel(), String.valueOf(freeSpace) + " Bytes");
		}
	}

	protected void generateIsdReport(Element parent)
			throws XmlSaveException
	{
		Bytes fci = getFci();
		if (fci != null)
			generatePropertyReport(parent, "FCI", fci.toString());

		Bytes kdd;

		try
		{
			// If reading tag CF throws, the key diversification data from the secure channel info
			// is used instead. If that is also null, no entry is written.
			kdd = getData(KddTag);
		}
		catch (Exception e)
		{
			kdd = getSecureChannelInfo().getKeyDivData();
		}

		if (kdd != null)
			generatePropertyReport(parent, "KeyDiversificationData", kdd.toString());

		generateDataReport(parent, IinTag, "IIN");
		generateDataReport(parent, CinTag, "CIN");

		// Each of the nine memory resources is queried separately, so one resource the card
		// rejects drops only its own line.
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.Eeprom);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.TransientCod);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.TransientCor);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.BiggestConsecutiveEepromBlock);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.Oht);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.Huaa);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.MaximumHufs);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.Hufs);
		generateFreeSpaceReport(parent, IGpIssuerSecurityDomain.MemoryResource.CommitBuffer);

		GpCardRecognitionData crd = null;

		try
		{
			crd = getCardRecognitionData();
		}
		catch (Exception ignore)
		{
		}

		if (crd != null)
		{
			// When the tag allocation authority is GlobalPlatform, the text "GlobalPlatform 1" is
			// written; otherwise the authority's OID string is written.
			generatePropertyReport(parent, "Card recognition data",
					crd.isGpAuthority() ?
							"GlobalPlatform 1" :
							crd.getTagAllocationAuthorityOid().toString());

			StringBuffer sb = new StringBuffer();

			if (crd.isGpCardManagementType())
			{
				sb.append("GlobalPlatform 2 / ");

				// Version parts are nested, so each is appended only if the one before it is
				// non-negative. For example, major 2, minor 1 and sub -1 give "GlobalPlatform 2 /
				// 2.1", while major -1 leaves just "GlobalPlatform 2 / ".
				if (crd.getMajorVersion() >= 0)
				{
					sb.append(crd.getMajorVersion());

					if (crd.getMinorVersion() >= 0)
					{
						sb.append('.').append(crd.getMinorVersion());

						if (crd.getMinorSubVersion() >= 0)
							sb.append('.').append(crd.getMinorSubVersion());
					}
				}
			}
			else
				sb.append(crd.getCardManagementTypeVersionOid().toString());

			generatePropertyReport(parent, "Card management type/version", sb.toString());

			generatePropertyReport(parent, "Card identification scheme",
					crd.isGpCardIdentificationScheme() ?
							"GlobalPlatform 3" :
							crd.getCardIdentificationSchemeOid().toString());

			sb = new StringBuffer();

			if (crd.isGpSecureChannelProtocol())
			{
				sb.append("GlobalPlatform 4");

				if (crd.getSecureChannelProtocolIdentifier() >= 0)
				{
					// The protocol identifier and, if present, the implementation option are
					// appended in hex. The option is shown only when the identifier is
					// non-negative.
					sb.append(" SCP").append(Util.byteToHexString(crd.getSecureChannelProtocolIdentifier()));

					if (crd.getSecureChannelProtocolImplementationOption() >= 0)
						sb.append(" i=").append(Util.byteToHexString(crd.getSecureChannelProtocolImplementationOption()));
				}
			}
			else
				sb.append(crd.getSecureChannelProtocolOid().toString());

			generatePropertyReport(parent, "Secure channel protocol", sb.toString());

			// These two OIDs are optional in the parsed data, so each is written only when
			// non-null.
			if (crd.getCardConfigurationDetailsOid() != null)
			{
				generatePropertyReport(parent, "Card configuration details", crd.getCardConfigurationDetailsOid().toString());
			}

			if (crd.getCardChipDetailsOid() != null)
			{
				generatePropertyReport(parent, "Card/chip details", crd.getCardChipDetailsOid().toString());
			}
		}

		generateDataIntReport(parent, ScscTag, "Secure channel sequence counter");
		generateDataIntReport(parent, CcTag, "Confirmation counter");
	}

	@Override
	public Element generateReport(Element parent)
			throws XmlSaveException
	{
		// The component element is created first, and the domain details and key report are added
		// as its children.
		Element element = generateComponentReport(parent, "Issuer Security Domain");
		generateIsdReport(element);
		generateKeyReport(element);

		return element;
	}

	/**
	 * Returns an array of card applets that are located in this security domain.
	 *
	 * @return Array of card applets.
	 */
	public CardAppletProxy[] getCardApplets()
	{
		assertAlive();

		// The cache's applet array is returned as is; nothing here filters it by domain.
		return _open.getCardComponentCache().getCardApplets();
	}

	@Override
	protected CardComponentSubset getCardComponentSubset()
	{
		return CardComponentSubset.IssuerSecurityDomain;
	}

	/**
	 * Returns an array of card packages that are loaded by this security domain.
	 *
	 * @return Array of card packages.
	 */
	public CardPackageProxy[] getCardPackages()
	{
		assertAlive();

		return _open.getCardComponentCache().getCardPackages();
	}

	/**
	 * Reads the card recognition data.
	 * Intentionally <b>no</b> validation of the card recognition data is executed here, thus full
	 * conformance checks are left to the application.
	 *
	 * @return Card recognition data
	 */
	public GpCardRecognitionData getCardRecognitionData()
			throws TerminalException
	{
		// Tag 66 is read with GET DATA. An empty answer is rejected before any parsing.
		Bytes cardRecognitionData = getData(new Tag("66"));

		if (cardRecognitionData.isEmpty())
			throw new CardException("card recognition data is empty");

		try
		{
			// Passing the data to the APDU builder is best effort. Any failure here, including a
			// failed cast to GpIssuerSecurityDomain, is ignored. Only a parse failure in
			// GpCardRecognitionData reaches the outer catch and becomes "card recognition data is
			// invalid".
			try
			{
				((GpIssuerSecurityDomain) _implementation).getApduBuilder().setSecurityDomainManagementData(
						new GpSecurityDomainManagementData(cardRecognitionData));
			}
			catch (Exception ignored)
			{
			}

			return new GpCardRecognitionData(cardRecognitionData);
		}
		catch (Exception e)
		{
			throw new CardException("card recognition data is invalid", e);
		}
	}

	/**
	 * Retrieves the amount of free space for a certain memory scope.
	 *
	 * @param scope Scope to return the available free space for.
	 * @return The amount of free space is returned as bytes in an int.
	 */
	public int getFreeSpace(IGpIssuerSecurityDomain.MemoryResource scope)
			throws TerminalException
	{
		assertAlive();
		_open.lock();

		try
		{
			// The GP version's "Cmd.GetFreeSpace" property, false by default, decides between
			// plain selection and OTA selection before the query.
			if (getGpVersion().getProperties().getBooleanProperty("Cmd.GetFreeSpace", false))
				ensureSelected();
			else
				ensureOtaSelected();

			GetFreeSpaceTask task = new GetFreeSpaceTask(scope);
			_open.getTaskEngine().execute(task);

			// The task has finished when execute returns, so its free-space result is read after
			// execution.
			return task.getFreeSpace();
		}
		finally
		{
			_open.unlock();
		}
	}

	/**
	 * This cast relies on the constructor having stored an IGpIssuerSecurityDomain.
	 */
	IGpIssuerSecurityDomain getIssuerSecurityDomainImplementation()
	{
		return (IGpIssuerSecurityDomain) _implementation;
	}

	/**
	 * Returns an array of security domains that are associated to this security domain.
	 *
	 * @return The array of security domains.
	 */
	public SecurityDomainProxy[] getSecurityDomains()
	{
		assertAlive();

		return _open.getCardComponentCache().getSecurityDomains();
	}

	/**
	 * Unblocks the issuer security domain PIN.
	 */
	public void unblockPin()
			throws TerminalException
	{
		assertAlive();
		_open.lock();

		try
		{
			ensureSecured();

			UnblockPinTask task = new UnblockPinTask();
			_open.getTaskEngine().execute(task);
		}
		finally
		{
			_open.unlock();
		}
	}

	/**
	 * These tags are read by generateIsdReport: CF holds the key diversification data, 42 the IIN,
	 * 45 the CIN, C1 the secure channel sequence counter and C2 the confirmation counter.
	 */
	public static final Tag KddTag = new Tag("CF");
	public static final Tag IinTag = new Tag("42");
	public static final Tag CinTag = new Tag("45");
	public static final Tag ScscTag = new Tag("C1");
	public static final Tag CcTag = new Tag("C2");
}
