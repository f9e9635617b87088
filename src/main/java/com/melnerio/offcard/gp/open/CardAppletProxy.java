package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.tasks.AuthenticateTask;
import com.melnerio.offcard.gp.tasks.CloseOtaSessionTask;
import com.melnerio.offcard.gp.tasks.ConnectCardTask;
import com.melnerio.offcard.gp.tasks.DisconnectCardTask;
import com.melnerio.offcard.gp.tasks.GetDataTask;
import com.melnerio.offcard.gp.tasks.ITask;
import com.melnerio.offcard.gp.tasks.Macro;
import com.melnerio.offcard.gp.tasks.OpenOtaSessionTask;
import com.melnerio.offcard.gp.tasks.OtaScriptTask;
import com.melnerio.offcard.gp.tasks.ResetCardTask;
import com.melnerio.offcard.gp.tasks.SelectAppletTask;
import com.melnerio.offcard.gp.tasks.SendApduTask;
import com.melnerio.offcard.gp.tasks.SendBytesTask;
import com.melnerio.offcard.gp.tasks.SetCardTypeTask;
import com.melnerio.offcard.gp.tasks.StoreDataTask;
import com.melnerio.offcard.gp.tasks.TaskCanceledException;
import com.melnerio.offcard.gp.tasks.TaskFile;
import com.melnerio.offcard.gp.tasks.UpdateDataTask;
import com.melnerio.offcard.gp.tasks.UpdateRegistryTask;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.XmlSaveException;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * <code>CardAppletProxy</code> represents a card applet.
 */
public class CardAppletProxy extends CardComponentProxy {
	/**
	 * card applet type
	 */
	protected ICardComponent.Type _appletType = ICardComponent.Type.Applet;

	/**
	 * load the specified personalization script
	 * 
	 * @param uri
	 *        URI or filename of the personalization script.
	 * @return Macro
	 * @throws InvalidDataException
	 *         if the URI is missing, if the script cannot be loaded or if the
	 *         personalization script is using unsupported task types
	 */
	public static Macro loadPersonalizationScript(String uri) {
		// Null or empty URI is rejected before any loading. The script is then checked task by
		// task, and the first unsupported task rejects the whole script. An empty task list passes
		// and its macro is returned.
		Macro persoScript;
		ITask[] tasks;


		if ((uri == null) || (uri.length() == 0)) {
			throw new InvalidDataException("Personalization script URI not available");
		}
		try {
			TaskFile file = new TaskFile(uri);

			file.load();
			persoScript = file.getMacro();
		} catch (InvalidDataException e) {
			// Catch order matters: an InvalidDataException from TaskFile is rethrown unchanged, so
			// the generic handler below does not wrap it a second time.
			throw e;
		} catch (Exception e) {
			throw new InvalidDataException("Failed to load personalization script " + uri, e);
		}

		// validate supported tasks
		tasks = persoScript.getTasks();
		// sendPersonalizationScript selects the applet and opens the session itself before it runs
		// these tasks, so tasks that connect, disconnect, reset, select, set the card type or open
		// and close sessions are refused. Only top-level tasks are checked, so a nested Macro is
		// refused as well; otherwise its inner tasks would bypass this check.
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i] instanceof CloseOtaSessionTask) {
				throw new InvalidDataException("CloseOtaSessionTask not supported in personalization script");
			}
			else if (tasks[i] instanceof ConnectCardTask) {
				throw new InvalidDataException("ConnectCardTask not supported in personalization script");
			}
			else if (tasks[i] instanceof DisconnectCardTask) {
				throw new InvalidDataException("DisconnectCardTask not supported in personalization script");
			}
			else if (tasks[i] instanceof Macro) {
				throw new InvalidDataException("Macro not supported in personalization script");
			}
			else if (tasks[i] instanceof OpenOtaSessionTask) {
				throw new InvalidDataException("OpenOtaSessionTask not supported in personalization script");
			}
			else if (tasks[i] instanceof OtaScriptTask) {
				throw new InvalidDataException("OtaScriptTask not supported in personalization script");
			}
			else if (tasks[i] instanceof ResetCardTask) {
				throw new InvalidDataException("ResetCardTask not supported in personalization script");
			}
			else if (tasks[i] instanceof SelectAppletTask) {
				throw new InvalidDataException("SelectAppletTask not supported in personalization script");
			}
			else if (tasks[i] instanceof SetCardTypeTask) {
				throw new InvalidDataException("SetCardTypeTask not supported in personalization script");
			}
		}
		return persoScript;
	}

	/**
	 * create GpCard application-specific proxy
	 * 
	 * @param open
	 *        GpOpen execution environment
	 * @param implementation
	 *        applet implementation
	 */
	protected CardAppletProxy(GpEnvironment open, IGpApplet implementation) {
		super(open, implementation);
	}

	/**
	 * perform GlobalPlatform Secure Channel authentication according to provided
	 * authentication strategy
	 * 
	 * @param authenticationStrategy
	 *        authentication strategy
	 * @throws TerminalException
	 *         if the applet cannot be selected or if authentication fails
	 */
	public void authenticate(IAuthenticationStrategy authenticationStrategy)
		throws TerminalException {
		// The environment lock is held from selection through authentication, so other calls that
		// go through the same lock cannot change the selection in between.
		assertAlive();
		_open.lock();
		try {
			// This drops an OTA session and closes HTTP without clearing HTTP recentness before
			// authenticating.
			ensureSelected();
			// perform authentication task
			AuthenticateTask task = new AuthenticateTask(authenticationStrategy);
			_open.getTaskEngine().execute(task);
		} finally {
			_open.unlock();
		}
	}

	/**
	 * perform GlobalPlatform Secure Channel authentication according to provided
	 * key-set
	 * 
	 * @param keySet
	 *        GpSCP keyset for authentication
	 * @param securityLevel
	 *        security level to be set
	 * @throws TerminalException
	 *         if the applet cannot be selected or if authentication fails
	 */
	public void authenticate(IGpSecureChannelKeySet keySet, GpSecureChannel.SecurityLevel securityLevel)
		throws TerminalException {
		// Same sequence as the strategy overload, but with an explicit keyset and level.
		assertAlive();
		_open.lock();
		try {
			ensureSelected();
			// perform authentication task
			AuthenticateTask task = new AuthenticateTask(keySet, securityLevel);
			_open.getTaskEngine().execute(task);
		} finally {
			_open.unlock();
		}
	}

	/**
	 * close HTTP session. this also removes the HTTP recentness of our session key
	 * sets
	 * 
	 * @throws TerminalException
	 *         in case of an error. session may be closed anyway.
	 */
	public void closeHttpSession()
		throws TerminalException {
		// The default clears HTTP recentness.
		closeHttpSession(true);
	}

	/**
	 * close HTTP session. this may not remove recentness of our session key sets
	 * depending on given boolean
	 * 
	 * @param clearRecentHttp
	 *        true to clear the HTTP recentness of the key set cache
	 * @throws TerminalException
	 *         in case of an error. session may be closed anyway.
	 */
	public void closeHttpSession(boolean clearRecentHttp)
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			// close HTTP session task
			ITask task;
			try {
				// allow loose coupling of GpCfg and GpHttpOTA
				// need to load detached classes by name
				Class clazz = Class.forName("com.melnerio.offcard.httpota.tasks.CloseHttpSessionTask");
				Constructor constructor = clazz.getConstructor();
				task = (ITask) constructor.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("gdoffcardhttpota module is missing", e);
			}
			try {
				_open.getTaskEngine().execute(task);
			} finally {
				// clear recentness
				IGpApplet implementation = getCardAppletImplementation();
				GpKeySetCache keySetCache = implementation.getKeySetCache();


				// only clear if HTTP was last protocol and if caller wants us to
				if (keySetCache.isRecentHttp() && clearRecentHttp) {
					keySetCache.clearRecentHttp();
				}
			}
		} finally {
			_open.unlock();
		}
	}

	/**
	 * close OTA session. the session is only closed on the card if this applet is
	 * the currently selected one. the OTA recentness of the key set cache is
	 * cleared in any case.
	 * 
	 * @throws TerminalException
	 *         if session is terminated due to errors
	 */
	public void closeOtaSession()
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			// make sure we have a close open ota session task
			if (this == _open.getCardComponentCache().getSelectedCardApplet()) {
				CloseOtaSessionTask task = new CloseOtaSessionTask();
				_open.getTaskEngine().execute(task);
			}
			// clear recentness
			IGpApplet implementation = getCardAppletImplementation();
			GpKeySetCache keySetCache = implementation.getKeySetCache();

			// Recentness is cleared even when no close task was sent. After this, ensureRecent and
			// ensureOtaSelected no longer reopen OTA on their own.
			if (keySetCache.isRecentOta()) {
				keySetCache.clearRecentOta();
			}
		} finally {
			_open.unlock();
		}
	}

	/**
	 * ensure GP SCP has been performed successfully on the card (ie applets) If not
	 * already done and authentication strategy has been set GP authentication is
	 * performed.
	 * 
	 * @throws TerminalException
	 *         if applet cannot be selected, if authentication fails
	 * @throws TaskCanceledException
	 *         if authentication is required but no authentication strategy is set
	 */
	public void ensureGpScp()
		throws TerminalException {
		GpChannelState channelState;

		// Takes no lock and does not call assertAlive. Selection comes first because
		// authentication runs against the selected applet.
		ensureSelected();
		// applet is selected now
		channelState = getChannelState();
		// does any authentication have to be done ?
		if ((channelState == null) || (channelState.getSecurityLevel() == GpSecureChannel.SecurityLevel.None)) {
			// card is not secured, do we have a authentication strategy set?
			IAuthenticationStrategy as = _open.getAuthenticationStrategy(getCardComponentSubset());


			if (as == null) {
				// if not -> we may not work with -
				throw new TaskCanceledException("no authentication strategy set");
			}
			// perform authentication task
			AuthenticateTask task = new AuthenticateTask(as);
			_open.getTaskEngine().execute(task);
		}
	}

	/**
	 * ensure an OTA session is open for the applet. If not already done and an OTA
	 * keyset has been set an OTA session will be opened
	 * 
	 * @throws TerminalException
	 *         if no OTA session is open and no OTA keyset is available
	 */
	public void ensureOta()
		throws TerminalException {
		GpChannelState channelState = getChannelState();
		// do we really have to open a session?
		if ((channelState != null) && channelState.isSelected(getAid()) && channelState.hasTar()) {
			// we are already in an ota session. cool!
		} else {
			IGpApplet implementation = getCardAppletImplementation();
			GpKeySetCache keySetCache = implementation.getKeySetCache();

			// do we have an ota keyset?
			if (keySetCache.hasOta() == false) {
				throw new TerminalException("OTA channel not open");
			}
			// we are either not selected yet or not in an ota session - perform
			// selection + session open task
			openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
		}
	}

	/**
	 * ensure the applet is selected. If OTA was the last used protocol an OTA
	 * session will be opened, otherwise the applet is selected plainly.
	 * 
	 * @return true if an OTA session is open, false otherwise
	 * @throws TerminalException
	 *         if selection or opening the OTA session fails
	 */
	public boolean ensureOtaSelected()
		throws TerminalException {
		GpChannelState channelState = getChannelState();


		// do we really have to open a session?
		if ((channelState != null) && channelState.isSelected(getAid())) {
			return channelState.hasTar();
		} else {
			IGpApplet implementation = getCardAppletImplementation();
			GpKeySetCache keySetCache = implementation.getKeySetCache();
			// was last used protocol OTA?
			if (keySetCache.isRecentOta() == true) {
				// Opening the OTA session also targets this AID, so no separate select is needed.
				openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
				return true;
			} else {
				// we are either not selected yet or not in an ota session - perform
				// selection
				select();
				return false;
			}
		}
	}

	/**
	 * ensure the currently active protocol is used for the applet (ie perform
	 * protocol switch, open/close sessions). If not already done select the card
	 * applet and perform GlobalPlatform Secure Channel authentication if GP SCP was
	 * the last used protocol.
	 * 
	 * @throws TerminalException
	 *         if selection, opening a session or authentication fails
	 * @throws TaskCanceledException
	 *         if authentication is required but no authentication strategy is set
	 */
	public void ensureRecent()
		throws TerminalException {
		// Checks run in priority order HTTP, then OTA, then GP SCP, and only the first recent
		// protocol is acted on. Switching to OTA or SCP first closes an open HTTP session, which
		// also clears HTTP recentness.
		GpChannelState channelState = getChannelState();
		IGpApplet implementation = getCardAppletImplementation();
		GpKeySetCache keySetCache = implementation.getKeySetCache();


		if ((channelState != null) && channelState.isSelected(getAid())) {
			// we are currently selected
			if (keySetCache.isRecentHttp() == true) {
				// http is recent, do we have an open session?
				if (isHttpSessionOpen() == true) {
					// we're fine
				} else {
					openHttpSession(keySetCache.getHttpParameters());
				}
			} else if (keySetCache.isRecentOta() == true) {
				// ota is recent
				// drop a http session, if any
				if (isHttpSessionOpen() == true) {
					closeHttpSession();
				}
				// do we have an open session?
				if (channelState.hasTar() == true) {
					// we're fine
				} else {
					openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
				}
			} else if (keySetCache.isRecentGpScp() == true) {
				// gp is recent
				// drop a http session, if any
				if (isHttpSessionOpen() == true) {
					closeHttpSession();
				}
				// do we have an open session?
				if (channelState.getSecurityLevel() != GpSecureChannel.SecurityLevel.None) {
					// we're fine
				} else {
					// we have no scp session open yet
					IAuthenticationStrategy as = _open.getAuthenticationStrategy(getCardComponentSubset());


					if (as == null) {
						// error, card needs to be secured
						throw new TaskCanceledException("no authentication strategy set");
					}
					// perform authentication task
					AuthenticateTask task = new AuthenticateTask(as);
					_open.getTaskEngine().execute(task);
				}
			} else {
				// none is recent
				// drop any open ota or scp session by selecting again
				if (channelState.hasTar() || (channelState.getSecurityLevel() != GpSecureChannel.SecurityLevel.None)) {
					// drop a http session, if any
					if (isHttpSessionOpen() == true) {
						closeHttpSession();
					}
					select();
				}
			}
		} else {
			// we are not currently selected,
			if (keySetCache.isRecentHttp() == true) {
				// http is recent, do we have an open session?
				if (isHttpSessionOpen() == true) {
					// we're fine
				} else {
					openHttpSession(keySetCache.getHttpParameters());
				}
			} else if (keySetCache.isRecentOta() == true) {
				// ota is recent
				// drop a http session, if any
				if (isHttpSessionOpen() == true) {
					closeHttpSession();
				}
				openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
			} else {
				// none is recent
				// drop a http session, if any
				if (isHttpSessionOpen() == true) {
					closeHttpSession();
				}
				select();
				// Select must come first: authentication needs the applet selected, and the fresh
				// selection leaves no secure channel to reuse.
				if (keySetCache.isRecentGpScp() == true) {
					// do we have a recent authentication strategy?
					IAuthenticationStrategy as = _open.getAuthenticationStrategy(getCardComponentSubset());


					if (as == null) {
						// error, card needs to be secured
						throw new TaskCanceledException("no authentication strategy set");
					}
					// perform authentication task
					AuthenticateTask task = new AuthenticateTask(as);
					_open.getTaskEngine().execute(task);
				}
			}
		}
	}

	/**
	 * ensure the applet is secured - security level must be set and not equal to <i>none</i>.
	 * select the applet and open a session if necessary. perform GP SCP
	 * authentication if not already done and SCP is supported.
	 * 
	 * @throws TerminalException
	 *         if selection, opening a session or authentication fails
	 * @throws TaskCanceledException
	 *         if authentication is required but no authentication strategy is set
	 */
	public void ensureSecured()
		throws TerminalException {
		// Unlike ensureRecent, the branches without HTTP or OTA recentness authenticate even when
		// GP SCP is not recent. The only exception is when the GP version properties set "Scp" to
		// false; then this returns with the applet selected but unsecured and throws nothing.
		GpChannelState channelState = getChannelState();
		IGpApplet implementation = getCardAppletImplementation();
		GpKeySetCache keySetCache = implementation.getKeySetCache();


		if ((channelState != null) && channelState.isSelected(getAid())) {
			// we are currently selected
			if (keySetCache.isRecentHttp() == true) {
				// http is recent, do we have an open session?
				if (isHttpSessionOpen() == true) {
					// we're fine
				} else {
					openHttpSession(keySetCache.getHttpParameters());
				}
			} else if (keySetCache.isRecentOta() == true) {
				// ota is recent
				// drop a http session, if any
				if (isHttpSessionOpen() == true) {
					closeHttpSession();
				}
				// do we have an open session?
				if (channelState.hasTar() == true) {
					// we're fine
				} else {
					openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
				}
			} else {
				// none is recent
				// drop a http session, if any
				if (isHttpSessionOpen() == true) {
					closeHttpSession();
				}
				// do the SCP capabilities allow SCP connections?
				boolean scp = getGpVersion().getProperties().getBooleanProperty("Scp", true);
				if (scp == false) {
					// SCP is not allowed by the capabilities
					return;
				}
				// do we have an open SCP session?
				if (channelState.getSecurityLevel() != GpSecureChannel.SecurityLevel.None) {
					// we're fine
				} else {
					IAuthenticationStrategy as = _open.getAuthenticationStrategy(getCardComponentSubset());


					if (as == null) {
						// error, card needs to be secured
						throw new TaskCanceledException("no authentication strategy set");
					}
					// perform authentication task
					AuthenticateTask task = new AuthenticateTask(as);
					_open.getTaskEngine().execute(task);
				}
			}
		} else {
			// we are not currently selected,
			if (keySetCache.isRecentHttp() == true) {
				// http is recent, do we have an open session?
				if (isHttpSessionOpen() == true) {
					// we're fine
				} else {
					openHttpSession(keySetCache.getHttpParameters());
				}
			} else if (keySetCache.isRecentOta() == true) {
				// ota is recent
				// drop a http session, if any
				if (isHttpSessionOpen() == true) {
					closeHttpSession();
				}
				openOtaSession(keySetCache.getOtaKeySet(), keySetCache.getOtaParameters());
			} else {
				// none is recent
				// drop a http session, if any
				if (isHttpSessionOpen() == true) {
					closeHttpSession();
				}
				select();
				// do the SCP capabilities allow SCP connections?
				boolean scp = getGpVersion().getProperties().getBooleanProperty("Scp", true);
				if (scp == false) {
					// SCP is not allowed by the capabilities
					return;
				}
				// do we have a recent authentication strategy?
				IAuthenticationStrategy as = _open.getAuthenticationStrategy(getCardComponentSubset());


				if (as == null) {
					// error, card needs to be secured
					throw new TaskCanceledException("no authentication strategy set");
				}
				// perform authentication task
				AuthenticateTask task = new AuthenticateTask(as);
				_open.getTaskEngine().execute(task);
			}
		}
	}

	/**
	 * ensure the applet is selected without an OTA session. closes an open HTTP
	 * session and selects the applet if necessary.
	 * 
	 * @throws TerminalException
	 *         if applet is currently not available
	 */
	public void ensureSelected()
		throws TerminalException {
		// An open OTA session counts as not selected, so select runs again to leave it plain. The
		// HTTP session is closed with false so that HTTP stays recent.
		GpChannelState channelState = getChannelState();
		// do we really have to select?
		if ((channelState != null) && channelState.isSelected(getAid()) && !channelState.hasTar()) {
			// we are selected without ota session. cool!
		} else {
			// perform card applet selection
			if (isHttpSessionOpen() == true) {
				closeHttpSession(false);
			}
			select();
		}
	}

	/**
	 * add applet specific properties (ETSI menu parameters) to the report
	 * 
	 * @param parent
	 *        report element
	 */
	protected void generateAppletReport(Element parent)
		throws XmlSaveException {
		// Reads the property under tag EA, and only its first entry. The value of child 80 is
		// split into 3-byte groups, one report line each (pos/id/state). Any failure is swallowed,
		// such as a missing EA or 80 or unparsable data. Lines already written stay, and the rest
		// of the report is unaffected.
		ICardComponentProperties properties = getProperties();
		Bytes[] data = null;
		Bytes menuParameters;


		// try to get ETSI menu parameters
		try {
			data = (Bytes[]) properties.get(new Tag("EA"));
			if ((data != null) && (data.length > 0)) {
				ConstructedTlv scpRegDataTlv = new ConstructedTlv("EA", data[0]);


				menuParameters = scpRegDataTlv.findChild("80", false).getValue();
				// Example: a 6-byte value gives two lines, one from offsets 0 to 2 and one from
				// offsets 3 to 5.
				for (int i = 0; i < menuParameters.getLength(); i += 3) {
					Bytes part = menuParameters.getMid(i, 3);

					generatePropertyReport(parent, "ETSI menu pos/id/state", part.toString());
				}
			}
		} catch (Exception ignore) {}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element generateReport(Element parent)
		throws XmlSaveException {
		Element element;


		element = generateComponentReport(parent, "Applet");
		// add applet specific properties
		generateAppletReport(element);
		return element;
	}

	/**
	 * get the applet implementation
	 * 
	 * @return IGpApplet
	 */
	IGpApplet getCardAppletImplementation() {
		return (IGpApplet) _implementation;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CardComponentSubset getCardComponentSubset() {
		return CardComponentSubset.Applets;
	}

	/**
	 * get channel state or null
	 * 
	 * @return GpChannelState
	 */
	protected GpChannelState getChannelState() {
		// Any exception, including a channel state of another type, yields null. Callers treat
		// null as "not selected and not secured".
		try {
			return (GpChannelState) _open.getChannel().getChannelState();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * get data from card (applet) <br>
	 * <i>retrieve defined Tag and Length from card (applet) </i>
	 * 
	 * @param tag
	 *        tag
	 * @return contents of Tag and Length in response data field
	 * @throws TerminalException
	 *         if card (applet) is not available, if card (applet) responds with
	 *         error, if session is terminated due to errors
	 */
	public Bytes getData(Tag tag)
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			// session open?
			ensureOtaSelected();
			GetDataTask task = new GetDataTask(tag);
			_open.getTaskEngine().execute(task);
			return task.getData();
		} finally {
			_open.unlock();
		}
	}

	/**
	 * get the FCI data for this card applet <br>
	 * <i>for further information on the format see Fci</i>
	 * 
	 * @return FCI data
	 */
	public Bytes getFci() {
		return getCardAppletImplementation().getFci();
	}

	/**
	 * get GlobalPlatform version for this card applet
	 * 
	 * @return global platform version
	 * @see GpVersion
	 */
	public GpVersion getGpVersion() {
		return getCardAppletImplementation().getGpVersion();
	}

	/**
	 * get last used keysets
	 * 
	 * @return key set cache
	 */
	public GpKeySetCache getKeySetCache() {
		return getCardAppletImplementation().getKeySetCache();
	}

	/**
	 * get secure channel properties for this card applet.
	 * 
	 * @return secure channel info
	 */
	public IGpSecureChannelInfo getSecureChannelInfo() {
		return getCardAppletImplementation().getSecureChannelInfo();
	}

	/**
	 * get security level for this card applet
	 * 
	 * @return security level for GP communication
	 */
	public GpSecureChannel.SecurityLevel getSecurityLevel() {
		return getCardAppletImplementation().getSecurityLevel();
	}

	/**
	 * @return true if an HTTP session is open, false otherwise.
	 */
	public boolean isHttpSessionOpen() {
		return _open.getTaskEngine().isHttpSessionOpen();
	}

	/**
	 * @return true if an OTA session is open, false otherwise.
	 */
	public boolean isOtaSessionOpen() {
		return _open.getTaskEngine().isOtaSessionOpen();
	}

	/**
	 * is this card applet eligible for GlobalPlatform Secure Channel authentication
	 * scheme?
	 * 
	 * @return true = eligible, false = not eligible
	 */
	public boolean isSecurable() {
		return getCardAppletImplementation().isSecurable();
	}

	/**
	 * open HTTP session
	 * 
	 * @param parameters
	 *        HTTP parameter object
	 * @throws TerminalException
	 *         in case of an error. session may be closed anyway.
	 */
	public void openHttpSession(IHttpParameters parameters)
		throws TerminalException {
		assertAlive();
		// update key set with AID and type
		parameters.getOtaKeySet().setAid(getAid());
		parameters.getOtaKeySet().setType(_appletType);
		// open HTTP session task
		ITask openHttpSessionTask;
		try {
			// allow loose coupling of GpCfg and GpHttpOTA
			// need to load detached classes by name
			Class clazz = Class.forName("com.melnerio.offcard.httpota.tasks.OpenHttpSessionTask");
			Constructor constructor = clazz.getConstructor(new Class[] {
				IHttpParameters.class
			});
			openHttpSessionTask = (ITask) constructor.newInstance(new Object[] {
				parameters
			});
		} catch (Exception e) {
			// execute lies outside the try, so a TerminalException from the task propagates
			// unchanged.
			throw new IllegalArgumentException("gdoffcardhttpota.jar is missing", e);
		}
		_open.getTaskEngine().execute(openHttpSessionTask);
	}

	/**
	 * open OTA session
	 * 
	 * @param keySet
	 *        OTA keyset. a copy of it is used whose AID and type are set to the
	 *        values from this card applet proxy context.
	 * @param parameters
	 *        OTA parameters. channel number, security level etc
	 * @throws TerminalException
	 *         if session is terminated due to errors
	 */
	public void openOtaSession(OtaKeySet keySet, OtaParameters parameters)
		throws TerminalException {
		assertAlive();
		// update key set with AID and type
		OtaKeySet keySetWithAidAndType = (OtaKeySet) keySet.clone();


		keySetWithAidAndType.setAid(getAid());
		keySetWithAidAndType.setType(_appletType);
		// open OTA session task
		OpenOtaSessionTask task = new OpenOtaSessionTask(keySetWithAidAndType, parameters);
		_open.getTaskEngine().execute(task);
	}

	/**
	 * <i>select specified card applet on card </i>
	 * 
	 * @return return FCI data
	 * @throws TerminalException
	 *         if card applet is currently not available, if card (applet) responds
	 *         with error, if session is terminated due to errors
	 */
	public Bytes select()
		throws TerminalException {
		assertAlive();
		// select card applet task
		SelectAppletTask task = new SelectAppletTask(getAid(), _appletType);
		_open.getTaskEngine().execute(task);
		return task.getFci();
	}

	/**
	 * send raw command bytes and get the response bytes, using the recently used
	 * protocol
	 * 
	 * @param command
	 *        command bytes
	 * @return response bytes
	 * @throws TerminalException
	 *         if card (applet) is not available, if card (applet) responds with
	 *         error, if session is terminated due to errors
	 */
	public Bytes send(Bytes command)
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			// Commands go over whichever protocol the key set cache marks as recent. This may open
			// or close sessions or authenticate first.
			ensureRecent();
			SendBytesTask task = new SendBytesTask(command);
			_open.getTaskEngine().execute(task);
			return task.getResponse();
		} finally {
			_open.unlock();
		}
	}

	/**
	 * send APDU commands and get APDU response <br>
	 * <i>send specified command APDU to card and return response APDU</i>
	 * 
	 * @param command
	 *        command APDU.<br>
	 *        for further information on the format see CommandApdu.
	 * @return ResponseApdu<br>
	 *         for further information on the format see ResponseApdu.
	 * @throws TerminalException
	 *         if card (applet) is not available, if authentication fails, if card
	 *         (applet) responds with error, if session is terminated due to errors
	 */
	public ResponseApdu send(CommandApdu command)
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			ensureRecent();
			SendApduTask task = new SendApduTask(command);
			_open.getTaskEngine().execute(task);
			return task.getResponseApdu();
		} finally {
			_open.unlock();
		}
	}

	/**
	 * send OTA script commands and get APDU response <br>
	 * <i>send specified OTA script</i>
	 * 
	 * @param uri
	 *        URI or filename of the OTA script.
	 * @return response of the OTA script task
	 * @throws TerminalException
	 *         if card (applet) is not available, if no OTA session can be
	 *         established, if card (applet) responds with error, if session is
	 *         terminated due to errors
	 */
	public Bytes sendOtaScript(String uri)
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			// Fails with TerminalException when no OTA session is open and no OTA keyset is
			// cached.
			ensureOta();
			OtaScriptTask task = new OtaScriptTask(uri);
			_open.getTaskEngine().execute(task);
			return task.getResponse();
		} finally {
			_open.unlock();
		}
	}

	/**
	 * sends the specified personalization script to the card <br>
	 * <i> validate, open or close session as necessary</i>
	 * 
	 * @param uri
	 *        URI or filename of the personalization script.
	 * @throws InvalidDataException
	 *         if the script cannot be loaded or contains unsupported tasks (see
	 *         loadPersonalizationScript(uri))
	 * @throws TerminalException
	 *         if card (applet) is not available, if card (applet) responds with
	 *         error, if session is terminated due to errors
	 */
	public void sendPersonalizationScript(String uri)
		throws TerminalException {
		assertAlive();
		ITask[] persoTasks;

		// load personalization script with validity check
		persoTasks = loadPersonalizationScript(uri).getTasks();
		_open.lock();
		try {
			// The return value is ignored: tasks run over an OTA session when one is open or OTA
			// is recent, and plainly otherwise.
			ensureOtaSelected();
			// Tasks run in order. The first failure stops the rest, and earlier tasks have already
			// reached the card.
			for (int i = 0; i < persoTasks.length; i++) {
				_open.getTaskEngine().execute(persoTasks[i]);
			}
		} finally {
			_open.unlock();
		}
	}

	/**
	 * store data on card (applet) <br>
	 * <i>store data on card (applet) under the specified Tags</i>
	 * 
	 * @param dataGroupings
	 *        array of DataGrouping objects. an object contains all Tlv objects to
	 *        be put together in one block.
	 * @param lastBlock
	 *        true if this is the last set of blocks, false otherwise
	 * @throws TerminalException
	 *         if card (applet) is not available, if authentication fails, if card
	 *         (applet) responds with error, if session is terminated due to errors
	 */
	public void storeData(DataGrouping[] dataGroupings, boolean lastBlock)
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			// This may leave the applet unsecured when the "Scp" property is false; the task then
			// runs without authentication.
			ensureSecured();
			StoreDataTask task = new StoreDataTask(dataGroupings, lastBlock);
			_open.getTaskEngine().execute(task);
		} finally {
			_open.unlock();
		}
	}

	/**
	 * update data on card (applet) <br>
	 * <i>update a single Tlv</i>
	 * 
	 * @param data
	 *        single data object to be updated
	 * @throws TerminalException
	 *         if card (applet) is not available, if authentication fails, if card
	 *         (applet) responds with error, if session is terminated due to errors
	 */
	public void updateData(Tlv data)
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			// Same securing rules as storeData.
			ensureSecured();
			UpdateDataTask task = new UpdateDataTask(data);
			_open.getTaskEngine().execute(task);
		} finally {
			_open.unlock();
		}
	}

	/**
	 * update data on card (applet) <br>
	 * <i>update an array of Tlvs on the card (applet)</i>
	 * 
	 * @param data
	 *        array of data objects to be updated
	 * @throws TerminalException
	 *         if card (applet) is not available, if authentication fails, if card
	 *         (applet) responds with error, if session is terminated due to errors
	 */
	public void updateData(Tlv[] data)
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			ensureSecured();
			UpdateDataTask task = new UpdateDataTask(data);
			_open.getTaskEngine().execute(task);
		} finally {
			_open.unlock();
		}
	}

	/**
	 * update registry <br>
	 * <i>update registry data.</i>
	 * 
	 * @param parameters
	 *        set of all registry parameters.
	 * @throws TerminalException
	 *         if card (applet) is not available, if authentication fails, if card
	 *         (applet) responds with error, if session is terminated due to errors
	 */
	public void updateRegistry(Map parameters)
		throws TerminalException {
		assertAlive();
		_open.lock();
		try {
			// Same securing rules as storeData.
			ensureSecured();
			UpdateRegistryTask task = new UpdateRegistryTask(parameters);
			_open.getTaskEngine().execute(task);
		} finally {
			_open.unlock();
		}
	}
}
