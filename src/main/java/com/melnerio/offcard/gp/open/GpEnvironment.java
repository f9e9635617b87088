package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.GpCardTypeRegistry;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardPackage;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.tasks.DisconnectCardTask;
import com.melnerio.offcard.gp.tasks.ITask;
import com.melnerio.offcard.gp.tasks.ITaskEngine;
import com.melnerio.offcard.gp.tasks.ITaskInvoker;
import com.melnerio.offcard.gp.tasks.ITaskListener;
import com.melnerio.offcard.gp.tasks.ITaskRecorder;
import com.melnerio.offcard.gp.tasks.ReportTask;
import com.melnerio.offcard.gp.tasks.ResetCardTask;
import com.melnerio.offcard.gp.tasks.SetCardTypeTask;
import com.melnerio.offcard.gp.tasks.UpdateRegistryTask;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Mutex;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The working environment for a card, with access to the card and its content.
 * Open can be seen as a very simple SmartOS, providing access to the card and
 * keeping track of the current card, its content, the authentication
 * etc..., and of the client software, providing e.g. event handling.
 * 
 */
public class GpEnvironment implements ITaskInvoker, ICardComponentProxy
{
	private Map _authenticationStrategies;
	private CardComponentCache _cardComponentCache;
	/**
	 * Static, so the card type is shared by every GpEnvironment instance, and setting it through
	 * one changes it for all.
	 */
	private static GpCardType _cardType = GpCardType.GlobalPlatform211;
	private IChannel _channel;
	private GpKeyRepository _keyRepository;
	private Map _miscData;
	private IReportFormatter _reportFormatter;
	private GpTaskEngine _taskEngine;
	/**
	 * Can be null when built with the two-argument constructor, in which case lock() and unlock()
	 * do nothing.
	 */
	private Mutex _mutex;

	public GpEnvironment(IChannel channel)
	{
		_authenticationStrategies = new HashMap();
		_cardComponentCache = new CardComponentCache();
		_keyRepository = new GpKeyRepository();
		_miscData = new HashMap();

		if (channel == null)
			throw new NullPointerException("channel must not be null");

		_channel = channel;
		_mutex = new Mutex();
		_taskEngine = new GpTaskEngine(this);
	}

	/**
	 * Unlike the single-argument constructor, this one allows sharing a mutex between
	 * environments, or passing null to disable locking.
	 */
	public GpEnvironment(IChannel channel, Mutex mutex)
	{
		_authenticationStrategies = new HashMap();
		_cardComponentCache = new CardComponentCache();
		_keyRepository = new GpKeyRepository();
		_miscData = new HashMap();

		if (channel == null)
			throw new NullPointerException("channel must not be null");

		_channel = channel;
		_mutex = mutex;
		_taskEngine = new GpTaskEngine(this);
	}

	/**
	 * Registers a task listener.
	 * 
	 * @param listener The task listener to be registered.
	 */
	public void addTaskListener(ITaskListener listener)
	{
		_taskEngine.addTaskListener(listener);
	}

	/**
	 * An association with the ISD itself is stored as null rather than as the ISD AID.
	 */
	private Aid assignSecurityDomainAid(Aid securityDomainAid)
	{
		if (securityDomainAid == null)
			return null;

		if (getIssuerSecurityDomain().getAid().equals(securityDomainAid))
			return null;

		return securityDomainAid;
	}

	/**
	 * Tries to automatically detect the current card type and the ISD AID. No event
	 * will be fired!
	 * 
	 * @return True if card type and ISD AID could be identified. False, otherwise.
	 */
	public boolean autodetect() throws ChannelClosedException
	{
		// Kept so the ISD AID can be put back if detection fails.
		Aid aid = getIssuerSecurityDomain().getAid();
		int result;

		// If the CPLC can be read as-is, the card type is known and only the ISD AID is searched.
		// The Cmd.Select.Isd property (default true) decides whether selecting without an AID is
		// tried first or last.
		if ((result = autodetectCardType(false)) > 0)
		{
			if (getIssuerSecurityDomainImplementation().getGpVersion().getProperties().getBooleanProperty("Cmd.Select.Isd", true))
			{
				if (autodetectAid(null))
					return true;
				if (autodetectAid(getCardType().getDefaultAid()))
					return true;
				if (autodetectGetAid())
					return true;
			}
			else
			{
				if (autodetectAid(getCardType().getDefaultAid()))
					return true;
				if (autodetectGetAid())
					return true;
				if (autodetectAid(null))
					return true;
			}
		}
		else
		{
			// The card type is unknown here. Each candidate AID is selected, then the CPLC is read
			// again. A result of 0 means the CPLC was read but matches no type, so detection stops
			// with false right away. A result of -1 moves on to the next candidate.
			if (autodetectAid(null))
			{
				result = autodetectCardType(true);
				if (result > 0)
					return true;
				if (result == 0)
					return false;
			}
			Aid[] aids = GpCardTypeRegistry.getInstance().getDefaultAids();
			for (int i = 0; i < aids.length; i++)
			{
				if (autodetectAid(aids[i]))
				{
					result = autodetectCardType(true);
					if (result > 0)
						return true;
					if (result == 0)
						return false;
				}
			}
			if (autodetectGetAid())
			{
				result = autodetectCardType(true);
				if (result > 0)
					return true;
				if (result == 0)
					return false;
			}
		}

		try
		{
			// Last resort: warm reset, then read the CPLC and the AID again. Terminal errors other
			// than a closed channel end up at the restore below.
			getChannel().reset("Reset");
			result = autodetectCardType(false);
			if (autodetectGetAid())
			{
				if (result > 0)
					return true;
				if (result == 0)
					return false;
			}
		}
		catch (ChannelClosedException e)
		{
			// Channel is closed if card is removed
			throw e;
		}
		catch (TerminalException ignore)
		{
		}

		// Every failed path that reaches here restores the AID held before detection started.
		setIssuerSecurityDomainAid(aid);
		return false;
	}

	/**
	 * The candidate AID stays set on the ISD even when the select fails. Callers restore it if
	 * needed.
	 */
	private boolean autodetectAid(Aid aid) throws ChannelClosedException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainImplementation();
		isd.setAid(aid);
		try
		{
			isd.select();
			return true;
		}
		catch (ChannelClosedException e)
		{
			// Channel is closed if card is removed
			throw e;
		}
		catch (TerminalException ignore)
		{
		}

		return false;
	}

	/**
	 * Detects the card type from the CPLC data of the card and sets it.
	 * 
	 * @return 1 if the card type was detected, 0 if the CPLC matches no known card
	 *         type, -1 if the CPLC could not be read.
	 */
	private int autodetectCardType(boolean restoreIssuerSecurityDomainAid) throws ChannelClosedException
	{
		IGpIssuerSecurityDomain isd = getIssuerSecurityDomainImplementation();
		Aid isdAid = isd.getAid();
		try
		{
			// On success the ISD AID is left as the one that was just selected.
			GpCardProductionLifeCycleData cplc = isd.getCardProductionLifeCycleData();

			// Versuche anhand des CPLC den Kartentyp zu bestimmen
			GpCardType cardType = GpCardTypeRegistry.getInstance().getCardType(cplc);
			if (cardType == null)
				return 0;
			setCardType(cardType);
			return 1;
		}
		catch (ChannelClosedException e)
		{
			// Channel is closed if card is removed
			throw e;
		}
		catch (Exception ignore)
		{
		}
		finally
		{
			// Runs on every outcome, including an early return and an exception.
			if (restoreIssuerSecurityDomainAid)
				setIssuerSecurityDomainAid(isdAid);
		}

		return -1;
	}

	private boolean autodetectGetAid() throws ChannelClosedException
	{
		try
		{
			// Uses the AID reported under tag 4F. An empty answer means there is nothing to try.
			Bytes aid = getIssuerSecurityDomainImplementation().getData(new Tag("4F"));
			if (aid.isEmpty())
				return false;
			return autodetectAid(new Aid(aid));
		}
		catch (ChannelClosedException e)
		{
			// Channel is closed if card is removed
			throw e;
		}
		catch (Exception ignore)
		{
		}

		return false;
	}

	/**
	 * Creates a card component, given the card component properties.
	 * 
	 * @param properties
	 *           The properties of the card components, so its type can be
	 *           identified.
	 * @return The newly created {@link com.melnerio.offcard.gp.open.CardComponentProxy}
	 *         representing card the created component.
	 */
	CardComponentProxy createCardComponent(ICardComponentProperties properties, CardComponentSubset subset, Aid securityDomainAid)
	{
		// The subset maps the privileges to a component type, e.g. to tell a security domain from
		// an applet.
		ICardComponent.Type ccType = subset.getType(properties.getPrivileges());

		CardComponentProxy cc = createCardComponent(ccType, properties.getComponentAid());
		cc.setProperties(properties);
		cc._associatedSecurityDomainAid = securityDomainAid;

		return cc;
	}

	/**
	 * Creates a card component of specified type and AID.
	 * 
	 * @param type The type of the card components one of
	 *           <ul>
	 *           <li>ICardComponent.Type.IssuerSecurityDomain</li>
	 *           <li>ICardComponent.Type.SecurityDomain</li>
	 *           <li>ICardComponent.Type.GpApplet</li>
	 *           <li>ICardComponent.Type.Applet</li>
	 *           <li>ICardComponent.Type.Package</li>
	 *           </ul>
	 * @return The newly created card component
	 *         {@link com.melnerio.offcard.gp.open.CardComponentProxy}.
	 */
	public CardComponentProxy createCardComponent(ICardComponent.Type type, Aid aid)
	{
		// Plain applets are built as GpApplet, so the factory is never asked for Type.Applet, and
		// the result is always a CardAppletProxy.
		ICardComponent.Type implementationType = type == ICardComponent.Type.Applet
				? ICardComponent.Type.GpApplet
				: type;
		ICardComponent implementation;
		// The factory comes from the current card type. The factory runs before the type check, so
		// an unknown type fails only after create() was called.
		implementation = getCardType().getCardComponentFactory().create(implementationType, _channel, aid);

		if (implementationType == ICardComponent.Type.Package)
			return new CardPackageProxy(this, (ICardPackage) implementation);
		else if (implementationType == ICardComponent.Type.GpApplet)
			return new CardAppletProxy(this, (IGpApplet) implementation);
		else if (implementationType == ICardComponent.Type.SecurityDomain)
			return new SecurityDomainProxy(this, (IGpSecurityDomain) implementation);
		else if (implementationType == ICardComponent.Type.IssuerSecurityDomain)
			return new IssuerSecurityDomainProxy(this, (IGpIssuerSecurityDomain) implementation);

		// Reached for any type other than the four handled above.
		throw new IllegalArgumentException("Illegal component type");
	}

	/**
	 * Disconnects the card and powers down the interface.
	 * 
	 * @param disposition
	 *           The disposition to use if unpowering.
	 * @exception com.melnerio.offcard.terminal.TerminalException
	 */
	public void disconnectCard(String disposition) throws TerminalException
	{
		DisconnectCardTask task = new DisconnectCardTask(disposition);
		execute(task);
	}

	public void execute(ITask task) throws TerminalException
	{
		_taskEngine.execute(task);
	}

	/**
	 * Executes an array of tasks, and locks the Mutex.
	 * 
	 * @param tasks The tasks to be run
	 */
	public void execute(ITask[] tasks) throws TerminalException
	{
		// The whole batch runs under one lock so no other thread's commands interleave. If a task
		// throws, the rest are skipped and the lock is still released.
		lock();
		try
		{
			for (int i = 0; i < tasks.length; i++)
				execute(tasks[i]);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Generates a report of the relevant contents of the card.
	 * 
	 * @param format The format of the report.
	 * @exception com.melnerio.offcard.terminal.TerminalException
	 */
	public void generateReport(String format) throws TerminalException
	{
		ReportTask task = new ReportTask(format);
		execute(task);
	}

	/**
	 * Generates a report of the relevant contents of the card with a comment.
	 * 
	 * @param format      The format of the report.
	 * @param comment     A comment.
	 * @exception com.melnerio.offcard.terminal.TerminalException
	 */
	public void generateReport(String format, String comment) throws TerminalException
	{
		ReportTask task = new ReportTask(format, comment);
		execute(task);
	}

	/**
	 * Gets the authentication strategy of the environment.
	 * 
	 * @return The authentication strategy of the environment.
	 */
	public IAuthenticationStrategy getAuthenticationStrategy()
	{
		// The null key holds the environment-wide default strategy.
		return (IAuthenticationStrategy) _authenticationStrategies.get(null);
	}

	/**
	 * Gets the authentication strategy of a specified card component subset.
	 * 
	 * @param subset The card component subset
	 * 
	 * @return The authentication strategy of the specified card component subset.
	 */
	public IAuthenticationStrategy getAuthenticationStrategy(CardComponentSubset subset)
	{
		// A subset-specific strategy wins. If none is set, or null was stored for it, the default
		// is used.
		IAuthenticationStrategy as = (IAuthenticationStrategy) _authenticationStrategies.get(subset);
		if (as == null && subset != null)
			as = (IAuthenticationStrategy) _authenticationStrategies.get(null);

		return as;
	}

	public CardComponentCache getCardComponentCache()
	{
		return _cardComponentCache;
	}

	/**
	 * Gets the type of the card
	 * 
	 * @return The type of the card
	 */
	public static GpCardType getCardType()
	{
		return _cardType;
	}

	/**
	 * Get the IChannel used for communication between Open and the card.
	 * 
	 * @return The IChannel
	 */
	public IChannel getChannel()
	{
		return _channel;
	}

	/**
	 * Gets the proxy for the card issuers security domain (root).
	 * 
	 * @return The proxy for the card issuers security domain.
	 */
	public IssuerSecurityDomainProxy getIssuerSecurityDomain()
	{
		// Created lazily with a null AID. After a cache clear, the next call creates a new ISD
		// proxy, and the AID previously set is lost.
		IssuerSecurityDomainProxy isd = getCardComponentCache().getIssuerSecurityDomain();
		if (isd == null)
		{
			isd = (IssuerSecurityDomainProxy) createCardComponent(ICardComponent.Type.IssuerSecurityDomain, null);
			getCardComponentCache().setIssuerSecurityDomain(isd);
		}

		return isd;
	}

	private IGpIssuerSecurityDomain getIssuerSecurityDomainImplementation()
	{
		return (IGpIssuerSecurityDomain) getIssuerSecurityDomain().getImplementation();
	}

	public GpKeyRepository getKeyRepository()
	{
		return _keyRepository;
	}

	/**
	 * Gets miscellaneous data saved under the specified data name.
	 * 
	 * @return The miscellaneous data saved under the data name. Returns null if no
	 *         object was assigned to the data name.
	 */
	public Object getMiscData(String dataName)
	{
		return _miscData.get(dataName);
	}

	ITaskEngine getTaskEngine()
	{
		return _taskEngine;
	}

	/**
	 * Gets the value assigned to a task-property.
	 * 
	 * @param name The task-property to request.
	 * @return The task-property value assigned to a task-property
	 * @see com.melnerio.offcard.gp.tasks.ITaskEngine#getProperty(java.lang.String)
	 */
	public Object getTaskProperty(String name)
	{
		return _taskEngine.getProperty(name);
	}

	public ITaskRecorder getTaskRecorder()
	{
		return _taskEngine.getRecorder();
	}

	public String getTypeId()
	{
		return "Card";
	}

	String internalGenerateReport(String format, String comment)
			throws TerminalException, XmlSaveException
	{
		// Without a formatter set, a SimpleXmlReportFormatter is created once and reused.
		if (_reportFormatter == null)
			_reportFormatter = new SimpleXmlReportFormatter();

		Element parent = _reportFormatter.getParentElement();
		Element element = Util.Dom.createElementNs(parent, "CardInfo");
		parent.appendChild(element);

		// Add comment
		if (comment != null && comment.length() > 0)
		{
			Element commentElement = Util.Dom.createElementNs(element, "Comment");
			commentElement.setTextContent(comment);
			element.appendChild(commentElement);
		}

		// Add card type
		Element cardType = Util.Dom.createElementNs(element, "CardType");
		cardType.setTextContent(_cardType.getName());
		element.appendChild(cardType);

		IResetInfo ri;

		// Reset card
		ri = resetCard("Unpower");

		// Add ATR (not always available)
		try
		{
			Atr atr = (Atr) ri;
			atr.setName("Cold ATR");
			atr.saveXml(element, element.getNamespaceURI(), element.getPrefix(), null);
			atr = (Atr) resetCard("Reset");
			atr.setName("Warm ATR");
			atr.saveXml(element, element.getNamespaceURI(), element.getPrefix(), null);
		}
		catch (ClassCastException notAtr)
		{
			ri.saveXml(element, element.getNamespaceURI(), element.getPrefix(), null);
		}

		// Generate CPLC
		IssuerSecurityDomainProxy isd = getIssuerSecurityDomain();
		// The CPLC is read after the resets and also passed to the formatter when saving.
		GpCardProductionLifeCycleData cplcData = isd.getCardProductionLifeCycleData();
		cplcData.saveXml(element, element.getNamespaceURI(), element.getPrefix(), null);

		// Get card component status of all ISD components; failures are ignored
		try
		{
			// Status failures are ignored, so the reports below use whatever the cache already
			// holds.
			isd.getCardComponentStatus(CardComponentSubset.AllIssuerSecurityDomainComponents);
		}
		catch (Exception ignore)
		{
		}

		// Generate ISD report
		isd.generateReport(element);

		// Generate SD reports
		SecurityDomainProxy[] sds = getCardComponentCache().getSecurityDomains();
		for (int i = 0; i < sds.length; i++)
			sds[i].generateReport(element);

		// Generate applet reports
		CardAppletProxy[] applets = getCardComponentCache().getCardApplets();
		for (int i = 0; i < applets.length; i++)
			applets[i].generateReport(element);

		// Generate package reports
		CardPackageProxy[] packages = getCardComponentCache().getCardPackages();
		for (int i = 0; i < packages.length; i++)
			packages[i].generateReport(element);

		return _reportFormatter.save(parent.getOwnerDocument(), format, cplcData);
	}

	void internalSetCardType(GpCardType cardType)
	{
		// Only on a real change: cached proxies were built by the old type's factory, so the cache
		// is cleared and the channel state reset.
		if (!_cardType.equals(cardType))
		{
			_cardType = cardType;
			getCardComponentCache().clear();
			getChannel().setChannelState(null);
		}
	}

	void internalReconnect(IChannel channel)
	{
		// The cache is cleared before the channel is swapped, so no proxy survives onto the new
		// connection.
		getCardComponentCache().clear();
		_channel = channel;
		getChannel().setChannelState(null);
	}

	/**
	 * Locks this card environment so that only the thread that called lock can
	 * communicate with the card.
	 */
	public void lock()
	{
		if (_mutex != null)
			_mutex.lock();
	}

	/**
	 * Registers a card applet that is not in the card components cache.
	 * 
	 * @param aid The AID of the applet.
	 * @param properties The card component properties.
	 * @return The card component proxy representing the registered and cached
	 *         applet.
	 */
	public CardAppletProxy registerCardApplet(Aid aid, ICardComponentProperties properties)
	{
		CardAppletProxy ca = (CardAppletProxy) createCardComponent(ICardComponent.Type.GpApplet, aid);
		if (properties != null)
		{
			ca.setProperties(properties);
			// An association with the ISD is stored as null.
			ca._associatedSecurityDomainAid = assignSecurityDomainAid(properties.getAssociatedSdAid());
		}
		// The applet is cached even when no properties were given.
		getCardComponentCache().addCardComponent(ca);
		return ca;
	}

	/**
	 * Registers a security domain that is not in the card components cache.
	 * 
	 * @param aid The AID of the security domain.
	 * @param properties The card component properties.
	 * @return The card component proxy representing the registered and cached
	 *         security domain.
	 */
	public SecurityDomainProxy registerSecurityDomain(Aid aid, ICardComponentProperties properties)
	{
		SecurityDomainProxy sd = (SecurityDomainProxy) createCardComponent(ICardComponent.Type.SecurityDomain, aid);
		if (properties != null)
		{
			sd.setProperties(properties);
			sd._associatedSecurityDomainAid = assignSecurityDomainAid(properties.getAssociatedSdAid());
		}
		// The security domain is cached even when no properties were given.
		getCardComponentCache().addCardComponent(sd);
		return sd;
	}

	/**
	 * Clears the list of task listeners.
	 */
	public void removeAllTaskListeners()
	{
		_taskEngine.removeAllTaskListeners();
	}

	/**
	 * Removes a registered task listener.
	 * 
	 * @param listener The task listener to be removed.
	 */
	public void removeTaskListener(ITaskListener listener)
	{
		_taskEngine.removeTaskListener(listener);
	}

	/**
	 * Resets the card.
	 * 
	 * @param resetType The reset-type to use.
	 * @return The reset info.
	 * @exception com.melnerio.offcard.terminal.TerminalException
	 */
	public IResetInfo resetCard(String resetType) throws TerminalException
	{
		ResetCardTask task = new ResetCardTask(resetType);
		execute(task);
		return task.getResetInfo();
	}

	/**
	 * Sets the authentication strategy of the environment.
	 * 
	 * @param authenticationStrategy The authentication strategy to be set for the
	 *           environment.
	 */
	public void setAuthenticationStrategy(IAuthenticationStrategy authenticationStrategy)
	{
		_authenticationStrategies.put(null, authenticationStrategy);
		// All strategies share the environment's single key repository.
		if (authenticationStrategy != null)
			authenticationStrategy.setKeyRepository(getKeyRepository());
	}

	/**
	 * Sets the authentication strategy of a specified card component subset.
	 * 
	 * @param authenticationStrategy The authentication strategy to be set for the
	 *           specified card component subset.
	 * @param subset The a card component subset
	 */
	public void setAuthenticationStrategy(IAuthenticationStrategy authenticationStrategy, CardComponentSubset subset)
	{
		_authenticationStrategies.put(subset, authenticationStrategy);
		if (authenticationStrategy != null)
			authenticationStrategy.setKeyRepository(getKeyRepository());
	}

	public void setCapDeserialization(ITaskEngine.CapContentDeserialization strategy)
	{
		_taskEngine.setCapDeserialization(strategy);
	}

	/**
	 * Sets the card type.
	 * 
	 * @param cardType The card type of the card
	 */
	public void setCardType(GpCardType cardType)
	{
		// A TerminalException is swallowed, so a failed task leaves the previous card type in
		// place without notice.
		try
		{
			SetCardTypeTask task = new SetCardTypeTask(cardType);
			execute(task);
		}
		catch (TerminalException ignore)
		{
		}
	}

	public void setDefaultOtaClassByte(int classByte)
	{
		_taskEngine.setDefaultOtaClassByte(classByte);
	}

	/**
	 * Sets the AID of the card-issuer-security-domain.
	 * 
	 * @param aid The AID of the card-issuer-security-domain
	 */
	public void setIssuerSecurityDomainAid(Aid aid)
	{
		// Copied before setAid so the event carries the previous value.
		Object oldAid = getIssuerSecurityDomainImplementation().getAid().clone();

		Aid newAid = new Aid(aid);
		if (newAid.isEmpty())
			newAid.setName("Unknown");
		getIssuerSecurityDomainImplementation().setAid(newAid);
		// Event id 129: ISD AID changed
		_cardComponentCache.fireCardComponentEvent(new CardComponentEvent(CardComponentEvent.PROP_CHANGE_AID, getIssuerSecurityDomain(), oldAid, newAid));
	}

	/**
	 * Saves miscellaneous data in the working environment.
	 * 
	 * @param dataName The data name of the miscellaneous data.
	 * @param data The data to be saved under the specified data name.
	 */
	public void setMiscData(String dataName, Object data)
	{
		_miscData.put(dataName, data);
	}

	/**
	 * Sets the formatter to be used by generateReport().
	 * 
	 * @param reportFormatter The report formatter.
	 */
	public void setReportFormatter(IReportFormatter reportFormatter)
	{
		_reportFormatter = reportFormatter;
	}

	/**
	 * Sets a property for a task.
	 * 
	 * @param name The property to be set.
	 * 
	 * @param value The value to be set.
	 * 
	 * @see com.melnerio.offcard.gp.tasks.ITaskEngine#setProperty(java.lang.String,
	 *      java.lang.Object)
	 */
	public void setTaskProperty(String name, Object value)
	{
		_taskEngine.setProperty(name, value);
	}

	public String toString()
	{
		return _cardType.getName();
	}

	/**
	 * Unlocks this card environment so that more than one thread can communicate
	 * with the card.
	 */
	public void unlock()
	{
		if (_mutex != null)
			_mutex.unlock();
	}

	public void updateRegistry(Map parameters)
		throws TerminalException
	{
		// The liveness check runs before locking. Securing and the update run under one lock so no
		// other thread's commands slip in between.
		getIssuerSecurityDomain().assertAlive();
		lock();
		try
		{
			getIssuerSecurityDomain().ensureSecured();

			UpdateRegistryTask task = new UpdateRegistryTask(parameters);
			// Runs on the engine directly, bypassing execute(ITask[]) and so avoiding a second
			// lock() call.
			getTaskEngine().execute(task);
		}
		finally
		{
			unlock();
		}
	}
}
