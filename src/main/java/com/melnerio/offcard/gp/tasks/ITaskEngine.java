package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.CapFileParser;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.gp.util.LoadFile;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

import java.util.HashMap;
import java.util.Map;

/**
 Interface for execution of tasks. 
 */
public interface ITaskEngine extends ITaskInvoker
{
	/**
	 Returns the connection to the smart card reader.
	 @return Connection instance that represents the connection the task engine is currently connected to.
	 */
	public IChannel getChannel();
	
	
	/**
	 Reconnects the task engine to a smart card terminal.
	 @param channel Connection to the smart card reader.
	 */
	public void reconnect(IChannel channel);
	

	/**
	 * Returns the card type.
	 * 
	 * @return The card type.
	 */
	public GpCardType getCardType();
	

	/**
	 Sets the card type.
	 @param card_type Card type.
	 */
	public void setCardType(GpCardType card_type);

	
	/**
	 Resets the connected smart card.
	 @param hex_atr ATR of the card. This value may be an empty string if the ATR value is unknown.
	 @return Card default state information.
	 @throws TerminalException
	 */
	public IResetInfo reset(String hex_atr) throws TerminalException;
	
	
	/**
	 Closes the connection to the smart card reader.
	 @param hex_atr ATR of the card. This value may be an empty string if the ATR value is unknown.
	 @throws TerminalException
	 */
	public void disconnect(String hex_atr) throws TerminalException;
	
	
	/**
	 Returns the security domain or OPEN that is currently selected.
	 @return Security domain or OPEN.
	 */
	public IGpSecurityDomain getSelectedSecurityDomain();
	
	
	/**
	 Returns the issuer security domain that is currently selected.
	 @return Issuer security domain.
	 */
	public IGpIssuerSecurityDomain getSelectedIssuerSecurityDomain();


	/**
	 * Returns the issuer security domain.
	 * 
	 * @return Security Domain.
	 */
	public IGpSecurityDomain getIssuerSecurityDomain();


	/**
	 Returns the card application that is currently selected.
	 @return Privileged or Application instance.
	 */
	public IGpApplet getSelectedCardApplet();
	
	
	/**
	 Selects a card application within the specified context.
	 @param aid Application Identifier (can be security domain AID as well).
	 @param type Context identifier.
	 */
	public Bytes select(Aid aid, ICardComponent.Type type) throws TerminalException;
	
	
	/**
	 Updates the properties of a card component instance.
	 @param properties Properties that is written to the respective status subset.
	 @param subset Selects the status subset which shall be overwritten.
	 @param security_domain_aid AID of the security domain that has been used as context
	 for updating the properties.
	 */
	public void updateCardComponent(ICardComponentProperties properties, 
		ICardComponent.IStatusSubset subset, Aid security_domain_aid);
	
	
	/**
	 Updates the properties of the applet application that is currently selected.
	 @param properties Properties that is written to the respective status subset.
	 @param subset Selects the status subset which shall be overwritten.
	 */
	public void updateCardApplet(ICardComponentProperties properties, ICardComponent.IStatusSubset subset);

	
	/**
	 * Updates the properties of the card component class.
	 *
	 * @param properties Properties that is written to the respective status subset.
	 *
	 * @param subset Selects the status subset which shall be overwritten.
	 *
	 * @param security_domain_aid AID of the security domain that has been used as context
	 * for updating the properties.
	 */
	public void updateCardComponentProperties(ICardComponentProperties properties,
		ICardComponent.IStatusSubset subset, Aid security_domain_aid);


	/**
	 Updates a set of card component properties.
	 @param properties Set of card component properties.
	 @param subset Selects the status subset to be overwritten.
	 @param security_domain_aid AID of the security domain that has been used as context
	 for updating the properties.
	 */
	public void updateCardComponentProperties(ICardComponentProperties[] properties,
		ICardComponent.IStatusSubset subset, Aid security_domain_aid);
	
	
	/**
	 Updates the properties of a set of card components.
	 @param properties Set of Card Component Properties.
	 @param subset Selects the status subset which shall be overwritten.
	 @param security_domain_aid AID of the security domain that has been used as context for updating the Card Component Properties.
	 */
	public void updateCardComponents(ICardComponentProperties[] properties,
		ICardComponent.IStatusSubset subset, Aid security_domain_aid);


	/**
	 Updates the state after card components have been deleted.
	 @param aids List of deleted AIDs.
	 */
	public void updateDeletedComponents(Bytes[] aids);

	
	/**
	 Updates "assigned security domain" property of an applet or security domain instance.
	 */
	public void updateAssociatedSecurityDomain(Aid instance_aid, Aid security_domain_aid);


	/**
	 Updates the life cycle state of an applet or security domain instance. 
	 */
	public void updateLifeCycleState(Aid instance_aid, IGpLifeCycleState life_cycle_state);


	/**
	 Updates the "is default selected" property of applet instances.
	 */
	public void updateDefaultSelected(Aid instance_aid);


	/**
	 Generates a text-based report about the internal state.
	 @param report_name Report name.
	 @return Report content.
	 @throws TerminalException
	 */
	public String generateReport(String report_name) throws TerminalException;


	/**
	 Generates a text-based report about the internal state.
	 @param report_name Report name.
	 @param options Report generation options.
	 @return Report content.
	 @throws TerminalException
	 */
	public String generateReport(String report_name, String options) throws TerminalException;
	

	/**
	 Registers a task listener.
	 @param task_listener Listener to be registered.
	 */
	public void addTaskListener(ITaskListener task_listener);


	/**
	 Unregisters a task listener.
	 @param task_listener Listener to be unregistered.
	 */
	public void removeTaskListener(ITaskListener task_listener);


	/**
	 Unregisters all task listeners.
	 */
	public void removeAllTaskListeners();


	/**
	 Returns a recorder instance that is associated to the task engine.
	 @return Recorded task objects that are used for generation
	 of source code, xml or printing.
	 */
	public ITaskRecorder getRecorder();


	/**
	 Adds a property value to the task engine. Property values are user data
	 that are associated with the task engine.
	 @param name Property name.
	 @param property Property value.
	 */
	public void setProperty(String name, Object property); 


	/**
	 Returns a property value from the task engine.
	 @param name Property name.
	 @return Property value. The result may be <code>null</code> if the property is undefined.
	 */
	public Object getProperty(String name); 
	

	/**
	 Opens an OTA session.
	 @param ota_keyset Key set used for the OTA session.
	 @param parameter OTA configuration parameter used for configuration
	 of OTA sessions.
	 @throws TerminalException
	 */
	public boolean openOtaSession(OtaKeySet ota_keyset,	OtaParameters parameter) throws TerminalException;

	
	/**
	 Closes the OTA communication session.
	 */
	public void closeOtaSession();


	/**
	 Checks whether the OTA session is open.
	 @return <code>true</code> if the OTA session is open.
	 */
	public boolean isOtaSessionOpen();
	
	
	/**
	 Opens an HTTP session.
	 @param parameters Communication parameter values used for configuration
	 of HTTP sessions.
	 @throws TerminalException
	 */
	public boolean openHttpSession(IHttpParameters parameters) throws TerminalException;

	
	/**
	 Closes the HTTP communication session.
	 */
	public void closeHttpSession();


	/**
	 Checks whether the HTTP session is open.
	 @return <code>true</code> if the HTTP session is open.
	 */
	public boolean isHttpSessionOpen();
	
	
	/**
	 Returns the used key repository which provides all key sets 
	 which are currently used by tasks for executing crypto functions.
	 @return Used key repository.
	 */
	public GpKeyRepository getKeyRepository();
	
	
	/**
	 * Sets the class byte for OTA script execution in the case that the OTA script itself does not
	 * contain it.
	 * @param class_byte class byte for OTA script execution
	 */
	public void setDefaultOtaClassByte(int class_byte);


	/**
	 * Sets the type of load file content deserialization.
	 * 
	 * @param deserialization Load file content deserialization type.
	 */
	public void setCapDeserialization(CapContentDeserialization deserialization);


	/**
	 * Returns the type of load file content deserialization.
	 * @return Load file content deserialization type.
	 */
	public CapContentDeserialization getCapDeserialization();


	/**
	 * Sets the type of OTA script deserialization.
	 * 
	 * @param deserialization OTA script deserialization type.
	 */
	public void setOtaScriptDeserialization(OtaScriptDeserialization deserialization);


	/**
	 * Returns the type of OTA script deserialization.
	 * @return OTA script deserialization type.
	 */
	public OtaScriptDeserialization getOtaScriptDeserialization();

	
	/**
	 <p> Defines ways how load file content is generated when a load file is instantiated.</p>

	 <dl>
	 <dt>Cache</dt>
	 <dd>The cached load file content is used as it is.</dd>
	 <dt>UriCache</dt>
	 <dd>The load file content is resolved from the URI/file specified
	 by the object instance. If resolving does not work then the cached content is used.</dd>
	 <dt>Uri</dt>
	 <dd>The load file content is resolved from the URI/file specified
	 by the object instance. If resolving does not work then an
	 <code>InvalidDataException</code> is thrown.</dd>
	 </dl>
	 */
	public abstract static class CapContentDeserialization
	{
		/**
		 * Uses the content already held by the instance; no file access.
		 */
		private static class CacheCapContentDeserialization extends CapContentDeserialization
		{
			private CacheCapContentDeserialization()
			{
				super("Cache");
			}

			public ICapFile execute(ICapFile capfile)
			{
				return capfile;
			}
		}

		private static class UriCacheCapContentDeserialization extends CapContentDeserialization
		{
			private UriCacheCapContentDeserialization()
			{
				super("UriCache");
			}

			public ICapFile execute(ICapFile capfile)
			{
				// With no file name there is nothing to resolve, so the cached content is kept.
				if (capfile.getFileName().length() == 0)
				{
					return capfile;
				}
				
				try
				{
					// The reloaded object has the same kind as the input: LoadFile, then
					// CapFileParser, checked in this order. Any other input becomes a CapFile.
					if (capfile instanceof LoadFile)
					{
						return new LoadFile(capfile.getFileName());
					}
					
					if (capfile instanceof CapFileParser)
					{
						return new CapFileParser(capfile.getFileName());
					}

					return new CapFile(capfile.getFileName());					
				} 
				catch (Exception e)
				{
					// Any failure while reloading falls back to the cached instance.
					return capfile;
				}
			}
		}


		private static class UriCapContentDeserialization extends CapContentDeserialization
		{
			private UriCapContentDeserialization()
			{
				super("Uri");
			}

			public ICapFile execute(ICapFile capfile)
			{
				// Without a file name this mode cannot work, so it fails rather than falling back.
				if (capfile.getFileName().length() == 0)
				{
					throw new InvalidDataException("CAP file URI not available");
				}
				
				try
				{
					if (capfile instanceof LoadFile)
					{
						return new LoadFile(capfile.getFileName());
					}
					
					if (capfile instanceof CapFileParser)
					{
						return new CapFileParser(capfile.getFileName());
					}

					return new CapFile(capfile.getFileName());					
				} 
				catch (InvalidDataException e)
				{
					// An InvalidDataException keeps its own message. Every other failure is
					// replaced by a generic InvalidDataException, and the original exception is
					// not attached.
					throw e;
				}
				catch (Exception e)
				{
					throw new InvalidDataException("Failed to resolve CAP file URI");
				}
			}
		}


		// must be initialized before the instances below register themselves
		private static Map _nameMap = new HashMap();

		/**
		 * Each constructor registers its name in _nameMap, so fromName("UriCache") returns
		 * UriCache. Names must be unique; a second instance with the same name would replace the
		 * first in the map.
		 */
		public static final CapContentDeserialization Cache = new CacheCapContentDeserialization();

		public static final CapContentDeserialization UriCache = new UriCacheCapContentDeserialization();

		public static final CapContentDeserialization Uri = new UriCapContentDeserialization();


		/**
		 * Names are case-sensitive map keys. An unknown name or null throws
		 * IllegalArgumentException instead of returning null.
		 */
		public static CapContentDeserialization fromName(String name)
		{
			CapContentDeserialization id = (CapContentDeserialization) _nameMap.get(name);
			if (id == null)
			{
				throw new IllegalArgumentException("illegal name");
			}
			return id;
		}

		private String _name;

		/**
		 * The constructor is private, so only the nested classes declared here can create
		 * instances. The set of modes is therefore fixed to Cache, UriCache and Uri.
		 */
		private CapContentDeserialization(String name)
		{
			_name = name;
			_nameMap.put(name, this);
		}


		/**
		 * May return the very instance passed in, as Cache and the UriCache fallback do.
		 */
		public abstract ICapFile execute(ICapFile capfile);

		
		public String toString()
		{
			return _name;
		}
	}
	
	
	/**
	 <p> Defines ways how an OTA script is generated when a macro is instantiated.</p>

	 <dl>
	 <dt>Cache</dt>
	 <dd>The cached macro is used as it is.</dd>
	 <dt>UriCache</dt>
	 <dd>The script content is loaded from the URI/file specified
	 by the script parameter. If loading does not work 
	 then the cached macro is used.</dd>
	 <dt>Uri</dt>
	 <dd>The script content is loaded from the URI/file specified
	 by the script parameter. If loading does not work then an
	 <code>InvalidDataException</code> is thrown.</dd>
	 </dl>
	 */
	public abstract static class OtaScriptDeserialization
	{
		private static class CacheOtaScriptDeserialization extends OtaScriptDeserialization
		{
			private CacheOtaScriptDeserialization()
			{
				super("Cache");
			}

			/**
			 * The script location is ignored; the given macro is returned unchanged.
			 */
			public Macro updateMacro(Macro macro, String information)
			{
				return macro;
			}
		}

		private static class UriCacheOtaScriptDeserialization extends OtaScriptDeserialization
		{
			private UriCacheOtaScriptDeserialization()
			{
				super("UriCache");
			}

			public Macro updateMacro(Macro macro, String information)
			{
				// A null or empty location means no script file, so the cached macro is kept.
				if ((information == null) || (information.length() == 0))
				{
					return macro;
				}
				
				try
				{
					// Loads the whole task file at the given location and returns its macro. Any
					// failure falls back to the cached macro.
					TaskFile file = new TaskFile(information);
					file.load();
					return file.getMacro();
				}
				catch (Exception e)
				{
					return macro;
				}
			}
		}


		private static class UriOtaScriptDeserialization extends OtaScriptDeserialization
		{
			private UriOtaScriptDeserialization()
			{
				super("Uri");
			}

			public Macro updateMacro(Macro macro, String information)
			{
				// Without a location this mode fails instead of using the cached macro.
				if ((information == null) || (information.length() == 0))
				{
					throw new InvalidDataException("OTA script URI not available");
				}
				
				try
				{
					TaskFile file = new TaskFile(information);
					file.load();
					return file.getMacro();
				}
				catch (InvalidDataException e)
				{
					// An InvalidDataException keeps its message. Other failures become a generic
					// InvalidDataException without the cause.
					throw e;
				}
				catch (Exception e)
				{
					throw new InvalidDataException("Failed to resolve OTA script URI");
				}
			}
		}


		// must be initialized before the instances below register themselves
		private static Map _nameMap = new HashMap();

		/**
		 * Registered in _nameMap under "Cache", "UriCache" and "Uri" for lookup by fromName.
		 */
		public static final OtaScriptDeserialization Cache = new CacheOtaScriptDeserialization();

		public static final OtaScriptDeserialization UriCache = new UriCacheOtaScriptDeserialization();

		public static final OtaScriptDeserialization Uri = new UriOtaScriptDeserialization();


		public static OtaScriptDeserialization fromName(String name)
		{
			OtaScriptDeserialization id = (OtaScriptDeserialization) _nameMap.get(name);
			if (id == null)
			{
				throw new IllegalArgumentException("illegal name");
			}
			return id;
		}

		private String _name;

		private OtaScriptDeserialization(String name)
		{
			_name = name;
			_nameMap.put(name, this);
		}


		public String toString()
		{
			return _name;
		}

		public abstract Macro updateMacro(Macro macro, String information);
	}
}
