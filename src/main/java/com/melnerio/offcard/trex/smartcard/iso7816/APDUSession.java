package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/***
"APDU" smartcard reader session.
Using the threadsafe synchronized methods of this class, a reader session object can be used safely in
multi-threaded test scenarios. Several concurrent threads can run regular APDU sequences and change settings
on the same reader/card at the same time without compromising the reader object's state integrity.
But they better know what they're doing.
***/
public abstract class APDUSession extends Session<APDUCommand,APDUResponse,ATR>
{
	/**
	 * Resolved once for the class and used to obtain the class loaders of config sections.
	 */
	private static final Method CONFIG_SECTION_GET_CLASS_LOADER = Reflector.getAccessibleMethod( ConfigSection.class, "getClassLoader" );

	public static enum ResetType
	{
		/** cold reset */
		COLD_RESET,
		/** warm reset */
		WARM_RESET
	}

	public static enum ResetMode
	{
		/** just cold/warm reset without subsequent protocol parameter setting */
		RESET_ONLY,
		/** cold/warm reset plus subsequent protocol parameter setting (PPS) */
		RESET_PLUS_PPS,
		/** full cold/warm reset including protocol parameter setting */
		FULL_RESET
	}

	public static enum UnsupportedResetBehavior
	{
		/** ignore unsupported reset-related parameters */
		IGNORE,
		/** allow unsupported reset-related parameters but issue a warning */
		WARNING,
		/** trigger an exception on unsupported reset-related parameters */
		ERROR
	}

	private CopyOnWriteArrayList< Transformer<PPS> > ppsTransformers          = null;
	private CopyOnWriteArrayList<  AutoPPSHandler<APDUSession> > autoPPSHandlers = null;

	/**
	 * These start values are overridden by the session's config sections. The setters fall back to
	 * them on null or negative arguments.
	 */
	private ResetMode                 defaultResetMode                 = ResetMode.FULL_RESET;
	private ResetType                 defaultResetType                 = ResetType.COLD_RESET;
	private int                       defaultClock                     = 3571; // kHz
	private int                       defaultVoltage                   = 5000; // mV
	private ISO7816Protocol           defaultProtocol                  = ISO7816Protocol.T0;
	public int                        tempEnforceLeByte                = 0;    // set from the "Protocol" setting: 1 = ENFORCE, 2 = ENFORCE plus ALL, -1 = LEGACY
	private int                       defaultDivider                   = 372;  // data rate divider
	private UnsupportedResetBehavior  defaultUnsupportedResetBehavior  = UnsupportedResetBehavior.ERROR;

	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected ResetMode                 resetMode;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected ResetType                 resetType;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected int                       clock;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected int                       voltage;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected ISO7816Protocol           protocol;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected int                       divider;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected UnsupportedResetBehavior  unsupportedResetBehavior;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected int                       coldResetDelay                   = 0;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected int                       manualATRWaitingTime             = 0;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected int                       manualIWT                        = 0;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected int                       manualWWT                        = 0;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected int                       manualCWT                        = 0;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded session usage without proper synchronization makes no sense")
	protected int                       manualBWT                        = 0;

	protected APDUSession ( @LogFormat(prefix="logical_channel=") final int lc )
	{
		super();
		// The logical channel transformer is registered before any configuration is read.
		addCommandTransformer( new LogicalChannelTransformer(lc) );

		Class<?> clazz = ClassUtil.getUnwrappedClass( getClass() );
		final ArrayList<String> classNames = new ArrayList<String>();

		final String mainSectionName = Session.class.getSimpleName();
		final Configuration configuration = getConfiguration();
		ConfigSection section = null;

		// iterate over class hierarchy, collect class names and load corresponding config sections
		final ArrayList<ConfigSection> classSections = new ArrayList<ConfigSection>();
		// Walks from the concrete class up to APDUSession, inserting each name at the front, so
		// classNames runs from APDUSession down to the concrete class, e.g. [APDUSession, SubA,
		// SubB].
		while( true )
		{
			classNames.add( 0,ClassUtil.getSimpleClassName(clazz));
			if( clazz == APDUSession.class )
				break;
			clazz = clazz.getSuperclass();
		}

		// Sections are visited base first, so after the loop section holds the most derived
		// class's section. Auto-PPS handlers are added from every level, but PPS transformers only
		// from that last section.
		for( final String subSectionName : classNames )
		{
			classSections.add( section = configuration.getSection( mainSectionName + '/' + subSectionName ) );

			addConfiguredAutoPPSHandlers( section, subSectionName );
		}

		addConfiguredPPSTransformers( section );

		// read session defaults from configuration
		for( final ConfigSection classSection : classSections )
		{
			// Each getValue uses the value reached so far as its default, so a key in a more
			// derived section overrides the base one and an absent key keeps it. Example:
			// Clock=4000 in the APDUSession section with no Clock in the subclass section leaves
			// 4000; Clock=5000 in the subclass section gives 5000.
			this.defaultResetMode     = classSection.getValue( "ResetMode"    ,defaultResetMode    );
			this.defaultResetType     = classSection.getValue( "ResetType"    ,defaultResetType    );
			this.defaultClock         = classSection.getValue( "Clock"        ,defaultClock        );
			this.defaultVoltage       = classSection.getValue( "Voltage"      ,defaultVoltage      );
			String prot = defaultProtocol.name(); prot = classSection.getValue( "Protocol", prot );
			// A protocol such as "T1_ENFORCE_ALL" sets tempEnforceLeByte to 2 and keeps only the
			// first two characters, "T1", for valueOf. A later section without ENFORCE or LEGACY
			// leaves the flag as an earlier section set it. An unknown protocol name makes valueOf
			// throw IllegalArgumentException, and the constructor fails.
			if( prot.toUpperCase().contains("ENFORCE") )
			{
				tempEnforceLeByte = ( prot.toUpperCase().contains("ALL") ) ? 2 : 1;
				prot = prot.substring( 0, 2 );
			}
			else if( prot.toUpperCase().contains("LEGACY") )
			{
				tempEnforceLeByte = -1;
				prot = prot.substring( 0, 2 );
			}
			this.defaultProtocol      = ISO7816Protocol.valueOf( prot );
			this.defaultDivider       = classSection.getValue( "Divider"      ,defaultDivider      );
			this.defaultUnsupportedResetBehavior = classSection.getValue( "UnsupportedResetBehavior",defaultUnsupportedResetBehavior );

			this.coldResetDelay       = classSection.getValue( "ColdResetDelay_ms"       , coldResetDelay);
			this.manualATRWaitingTime = classSection.getValue( "ManualATRWaitingTime_cyc", manualATRWaitingTime);
			this.manualIWT            = classSection.getValue( "ManualIWT_etu"         , manualIWT);
			this.manualWWT            = classSection.getValue( "ManualWWT_T0_ms"       , manualWWT);
			this.manualCWT            = classSection.getValue( "ManualCWT_T1_etu"      , manualCWT);
			this.manualBWT            = classSection.getValue( "ManualBWT_T1_ms"       , manualBWT);
			// Uses the manualBWT read so far, so the most derived positive value wins. Zero or
			// negative leaves timeoutPacket unchanged. This runs before negative values are
			// clamped below.
			this.timeoutPacket = (manualBWT > 0) ? manualBWT : this.timeoutPacket;
		}
		// All arguments are the configured defaults here, so the current settings start out equal
		// to them.
		setResetParameters(defaultResetMode,defaultResetType,defaultClock,defaultVoltage,defaultProtocol,defaultDivider,defaultUnsupportedResetBehavior);
		
		// Negative manual timing values are stored as 0 only after all sections have been read.
		// The timeout set above is not affected, because it only takes positive values.
		if(coldResetDelay < 0)
			coldResetDelay = 0;
		if(manualATRWaitingTime < 0)
			manualATRWaitingTime = 0;
		if(manualIWT < 0)
			manualIWT = 0;
		if(manualWWT < 0)
			manualWWT = 0;
		if(manualCWT < 0)
			manualCWT = 0;
		if(manualBWT < 0)
			manualBWT = 0;
	}

	@NotLogged
	public synchronized ResetMode getResetMode()
	{
		return this.resetMode;
	}

	public synchronized void setResetMode( final ResetMode mode )
	{
		// null restores the configured default instead of clearing the setting.
		this.resetMode = (mode != null) ? mode : this.defaultResetMode;
	}

	@NotLogged
	public synchronized ResetType getResetType()
	{
		return this.resetType;
	}

	public synchronized void setResetType( final ResetType type )
	{
		this.resetType = (type != null) ? type : this.defaultResetType;
	}

	@NotLogged
	public synchronized int getClock()
	{
		return this.clock;
	}

	public synchronized void setClock( @LogFormat(postfix=" kHz") final int clk )
	{
		// A negative value restores the default; zero is accepted as given. The divider and
		// voltage setters follow the same rule.
		this.clock = (clk >= 0) ? clk : this.defaultClock;
	}

	@NotLogged
	public synchronized int getVoltage()
	{
		return this.voltage;
	}

	public synchronized void setVoltage( @LogFormat(postfix=" mV") final int vcc )
	{
		this.voltage = (vcc >= 0) ? vcc : this.defaultVoltage;
	}

	@NotLogged
	public synchronized ISO7816Protocol getProtocol()
	{
		return this.protocol;
	}

	public synchronized void setProtocol( final ISO7816Protocol protocol )
	{
		this.protocol = (protocol != null) ? protocol : this.defaultProtocol;
	}

	@NotLogged
	public synchronized int getDivider()
	{
		return this.divider;
	}

	public synchronized void setDivider( final int div )
	{
		this.divider = (div >= 0) ? div : this.defaultDivider;
	}

	@NotLogged
	public synchronized UnsupportedResetBehavior getUnsupportedResetBehavior()
	{
		return this.unsupportedResetBehavior;
	}

	public synchronized void setUnsupportedResetBehavior( final UnsupportedResetBehavior behavior )
	{
		this.unsupportedResetBehavior = (behavior != null) ? behavior : this.defaultUnsupportedResetBehavior;
	}

	public synchronized void setResetParameters( final ResetMode mode,
	                                             final ResetType type,
	                                             @LogFormat(postfix=" kHz") final int clk,
	                                             @LogFormat(postfix=" mV") final int vcc,
	                                             final ISO7816Protocol protocol,
	                                             @LogFormat(prefix="divider ") final int div,
	                                             @LogFormat(prefix="unsupported-reset-behavior ") final UnsupportedResetBehavior behavior )
	{
		this.resetMode                = (mode     != null) ? mode     : this.defaultResetMode;
		this.resetType                = (type     != null) ? type     : this.defaultResetType;
		this.clock                    = (clk      >= 0   ) ? clk      : this.defaultClock;
		this.voltage                  = (vcc      >= 0   ) ? vcc      : this.defaultVoltage;
		this.protocol                 = (protocol != null) ? protocol : this.defaultProtocol;
		this.divider                  = (div      >= 0   ) ? div      : this.defaultDivider;
		this.unsupportedResetBehavior = (behavior != null) ? behavior : this.defaultUnsupportedResetBehavior;
	}

	@Override
	protected abstract ATR    connectRaw () throws IOException;
	@Override
	protected abstract ATR    resetRaw   () throws IOException;
	@Override
	protected abstract APDUResponse transmitRaw(APDUCommand command)  throws IOException;

	/***
	This is a custom implementation of the clone() method in order to clone all transformers and handlers, but not the registered listeners.
	***/
	@Override
	@NotLogged
  public synchronized APDUSession clone() throws CloneNotSupportedException
	{
		// super.clone copies field references, so without the steps below both sessions would
		// share the same transformer and handler lists.
		final APDUSession session = (APDUSession)super.clone();

    //clone the PPS transformers
    if( ppsTransformers != null )
    {
    	session.ppsTransformers = new CopyOnWriteArrayList<Transformer<PPS>>();
    	// The working copy lets each element be replaced by its clone before the new list is
    	// filled with a single addAll. A CloneNotSupportedException from any element aborts the
    	// whole clone.
    	ArrayList<Transformer<PPS>> tmp = new ArrayList<Transformer<PPS>> ( ppsTransformers );
    	for( int i=0 ; i<tmp.size() ; i++ )
    		tmp.set( i, tmp.get(i).clone() );

    	session.ppsTransformers.addAll( tmp );
    }

	  //clone the AutoPPS handlers
	  if(autoPPSHandlers != null)
	  {
	    session.autoPPSHandlers = new CopyOnWriteArrayList<AutoPPSHandler<APDUSession>>();
    	ArrayList<AutoPPSHandler<APDUSession>> tmp = new ArrayList<AutoPPSHandler<APDUSession>> ( autoPPSHandlers );
    	for( int i=0 ; i<tmp.size() ; i++ )
    		tmp.set( i, tmp.get(i).clone() );

    	session.autoPPSHandlers.addAll( tmp );
	  }

		// Do not clone the registered listeners!
		// This would lead to a shared access to all attached listeners which is definitely not wanted

		return session;
	}

	/***
	Adds a PPS transformer to this session at last position (after all previously added transformers).
	PPS transformers are invoked by this framework implementation before actually transmitting PPS requests
	to push the request object through the transformer chain.
	@param ppstrafo  the PPS transformer to be added
	@see #removePPSTransformer
	***/
	@Final
	@NotLogged
	public synchronized void addPPSTransformer( final Transformer<PPS> ppstrafo )
	{
		Objects.requireNonNull( ppstrafo ); //fail fast

		if( ppsTransformers == null )
			ppsTransformers = new CopyOnWriteArrayList<Transformer<PPS>>();

		ppsTransformers.add( ppstrafo );
	}

	/***
	Removes a PPS transformer from this session.
	(does nothing if the given transformer is not currently part of this session)
	@param ppstrafo  the PPS transformer to be removed
	@see #addPPSTransformer
	***/
	@Final
	@NotLogged
	public synchronized void removePPSTransformer( final Transformer<PPS> ppstrafo )
	{
		if( ppsTransformers != null )
			ppsTransformers.remove( ppstrafo );
	}

	/***
	Removes PPS transformers from this session.
	(does nothing if no transformers of the given class are currently part of this session)
	@param trafoClass  the PPS transformer class specifying the transformers to be removed,
	                   or <code>null</code> to remove all PPS transformers
	@see #removePPSTransformer
	***/
	@Final
	@NotLogged
	public synchronized void removePPSTransformers( final Class<? extends Transformer<PPS>> trafoClass )
	{
		// Removing while iterating is allowed because the CopyOnWriteArrayList iterator walks a
		// snapshot. A null class empties the list.
		if( ppsTransformers != null )
			for( final Transformer<PPS> trafo : ppsTransformers )
				if( ((trafoClass == null) || trafoClass.isAssignableFrom(trafo.getClass())) )
					ppsTransformers.remove( trafo );
	}

	/***
	Inserts a PPS transformer into this session right before the first transformer of a given class.
	If no transformer of the given class is currently part of this session, the transformer is added
	like <code>addPPSTransformer</code> would do (at the end of the currently installed transformers).
	If <code>null</code> is given for the transformer class, the transformer is inserted at the
	beginning of the currently installed transformers.
	@param ppstrafo    the PPS transformer to be inserted into this session
	@param trafoClass  the PPS transformer class specifying the insert position (may be
	                   <code>null</code> to insert the transformer at the beginning of the transformers list)
	@see #removePPSTransformers
	***/
	@Final
	@NotLogged
	public synchronized void insertPPSTransformerBefore( final Transformer<PPS> ppstrafo,
	                                                     final Class<? extends Transformer<PPS>> trafoClass )
	{
		Objects.requireNonNull( ppstrafo ); //fail fast

		if( this.ppsTransformers == null )
			addPPSTransformer( ppstrafo );
		else
		{
			final int size = this.ppsTransformers.size();
			int i = 0;
			// With no match i ends at size, which appends. A null class leaves i at 0 and inserts
			// at the front.
			if( trafoClass != null )
				while( (i < size) &&
				       !trafoClass.isAssignableFrom(this.ppsTransformers.get(i).getClass()) )
					i++;
			this.ppsTransformers.add( i, ppstrafo );
		}
	}

	/***
	Inserts a PPS transformer into this session right after the first transformer of a given class.
	If no transformer of the given class is currently part of this session, or if <code>null</code> is
	given for the transformer class, the transformer is added like <code>addPPSTransformer</code> would
	do (at the end of the currently installed transformers).
	@param ppstrafo    the PPS transformer to be inserted into this session
	@param trafoClass  the PPS transformer class specifying the insert position (may be
	                   <code>null</code> to add the transformer at the end of the transformers list)
	@see #removePPSTransformers
	***/
	@Final
	@NotLogged
	public synchronized void insertPPSTransformerAfter( final Transformer<PPS> ppstrafo,
	                                                    final Class<? extends Transformer<PPS>> trafoClass )
	{
		Objects.requireNonNull( ppstrafo ); //fail fast

		if( (this.ppsTransformers == null) || (trafoClass == null) )
			addPPSTransformer( ppstrafo );
		else
		{
			final int size = this.ppsTransformers.size();
			int i = 0;
			while( (i < size) &&
			       !trafoClass.isAssignableFrom(this.ppsTransformers.get(i).getClass()) )
				i++;
			// i+1 is the slot after the first match. With no match i equals size, and the min
			// keeps the index at size. Example: with size 3, a match at 2 gives index 3, and no
			// match also gives 3.
			this.ppsTransformers.add( Math.min(i+1,size), ppstrafo );
		}
	}

	/***
	Returns an iterator for the currently defined PPS transformers.
	The iterator returned is independent of the corresponding session.
	Subsequent modifications of the session's PPS transformers collection
	via {@link #addPPSTransformer(Transformer)},
	{@link #removePPSTransformers(Class)} or
	{@link #removePPSTransformer(Transformer)}
	have no effect on iterators already created by this method.
	***/
	@Final
	@NotLogged
	public synchronized Iterator< Transformer<PPS> > ppsTransformers()
	{
		// The CopyOnWriteArrayList iterator works on a snapshot, which makes the returned iterator
		// independent of later changes. A session without transformers gets an empty iterator.
		return (ppsTransformers != null) ? ppsTransformers.iterator() : new ArrayList< Transformer<PPS> >(0).iterator();
	}

	/***
	Returns the first PPS transformer of this session that is an instance of the given class.
	@param trafoClass  the PPS transformer class specifying the transformers to be returned
	***/
	@Final
	@NotLogged
	@SuppressWarnings("unchecked")
	public synchronized <T extends Transformer<PPS>> T getPPSTransformer( final Class<T> trafoClass )
	{
		// Returns null when no transformer matches. trafoClass is only dereferenced when the list
		// has entries.
		T result = null;
		if( ppsTransformers != null )
			for( final Transformer<PPS> trafo : ppsTransformers )
				if( trafoClass.isAssignableFrom(trafo.getClass()) )
				{
					result = trafoClass.cast( trafo );
					break;
				}

		return result;
	}

	@SuppressWarnings("unchecked")
	private final void addConfiguredPPSTransformers( final ConfigSection section )
	{
		// The PPSTransformers key names the config section that lists the transformer classes.
		// Without that key the default path is Session/<simple class name>/PPSTransformers.
		final ConfigSection ppstrafos = getConfiguration().getSection( section.getValue( "PPSTransformers",
		                                                                                 Session.class.getSimpleName() + '/'
		                                                                                 + ClassUtil.getSimpleClassName(getClass())
		                                                                                 + '/' + "PPSTransformers" ) );

		// Class names are resolved first with the loader of the listing section, then with the
		// loader of the current test's origin section.
		final ClassLoader sectionLoader = (ClassLoader)Reflector.invoke( CONFIG_SECTION_GET_CLASS_LOADER, ppstrafos );
		final ClassLoader testSetLoader = (ClassLoader)Reflector.invoke( CONFIG_SECTION_GET_CLASS_LOADER, getTestContext().getCurrentTest().getOrigin() );

		for( final String ppstrafoName : ppstrafos )
		{
			Class<? extends Transformer<PPS>> ppstrafoClass = null;
			if( ppstrafoName.startsWith(".") )
				continue; // this is for excluding an inherited PPS transformer, do nothing here
			// Every failure below is logged and the entry skipped, so a bad entry never aborts
			// session construction.
			try
			{
				try
				{
					// try custom PPS transformer (i.e. within the section's class loader context)
					ppstrafoClass = Class.forName( ppstrafoName, true, sectionLoader ).asSubclass(Transformer.class);
				}
				catch( final ClassNotFoundException cnfx )
				{
					// try part of TRex framework (i.e. within the test set's class loader context)
					ppstrafoClass = Class.forName( ppstrafoName, true, testSetLoader ).asSubclass(Transformer.class);
				}
        // A non-public class is only logged. Instantiation is still attempted and may then fail
        // with IllegalAccessException.
        if( !Modifier.isPublic(ppstrafoClass.getModifiers()) )
           LogUtil.logError( "PPS transformer class " + ppstrafoName + " is not public (in " + ppstrafos + ')' );
				addPPSTransformer( (Transformer<PPS>)ppstrafoClass.getConstructor().newInstance() );
			}
			catch( final ClassNotFoundException cnfx )
			{
				LogUtil.logError( "PPS transformer class not found: " + ppstrafoName + " (neither in TRex framework nor in the .classpath of " + ppstrafos + ')', cnfx );
			}
			catch( final ClassCastException ccx )
			{
				LogUtil.logError( "PPS transformer class " + ppstrafoName + " does not implement interface " + Transformer.class.getName() + " (in " + ppstrafos + ')', ccx );
			}
			catch( final NoSuchMethodException nsmx )
			{
				LogUtil.logError( "PPS transformer class " + ppstrafoName + " has no public default constructor " + ppstrafoClass.getSimpleName() + "() (in " + ppstrafos + ')', nsmx );
			}
			catch( final InstantiationException ix )
			{
				LogUtil.logError( "PPS transformer class " + ppstrafoName + " is abstract (in " + ppstrafos + ')', ix );
			}
			catch( final IllegalAccessException iax )
			{
				LogUtil.logError( "PPS transformer class " + ppstrafoName + " has no public default constructor " + ppstrafoClass.getSimpleName() + "() (in " + ppstrafos + ')', iax );
			}
			catch( final InvocationTargetException itx )
			{
				// Logs the exception thrown by the constructor itself rather than the reflective
				// wrapper.
				LogUtil.logError( "failed to create PPS transformer " + ppstrafoName + " (in " + ppstrafos + ')', itx.getCause() );
			}
		}
	}

	/***
	Adds an auto-PPS handler to this session.
	Auto-PPS handlers are allowed to modify PPS responses between their physical transmission
	and the delivery of PPS responses to the calling testware.
	They may also trigger internal transmission of auto-generated PPS requests that are
	not visible to the calling testware, thus making the decision which PPS requests to send
	a task of the APDUSession class implementation (in co-operation with its auto-PPS handlers).
	If the added <code>AutoPPSHandler</code> object has been added to this session before, this
	has no effect. It does <em>not</em> add a second instance of the same handler to the session.
	@param handler  the auto-PPS handler object to be added
	@see #removeAutoPPSHandler
	***/
	@Final
	@NotLogged
	public synchronized void addAutoPPSHandler( final AutoPPSHandler<APDUSession> handler )
	{
		Objects.requireNonNull( handler ); //fail fast

		if( autoPPSHandlers == null )
			autoPPSHandlers = new CopyOnWriteArrayList<AutoPPSHandler<APDUSession>>();

		// contains compares with equals, so two separately constructed handlers of one class are
		// both added unless their equals treats them as equal.
		if( !autoPPSHandlers.contains(handler) ) //no duplicates
			autoPPSHandlers.add( handler );
	}

	/***
	Removes an auto-PPS handler from this session.
	(does nothing if the given handler is not currently part of this session)
	@param handler the auto-PPS handler to be removed
	@see #addAutoPPSHandler
	***/
	@Final
	@NotLogged
	public synchronized void removeAutoPPSHandler( final AutoPPSHandler<APDUSession> handler )
	{
		if( autoPPSHandlers != null )
			autoPPSHandlers.remove( handler );
	}

	/***
	Removes auto-PPS handlers from this session.
	(does nothing if no handlers of the given class are currently part of this session)
	@param handlerClass  the auto-PPS handler class specifying the handlers to be removed,
	                     or <code>null</code> to remove all PPS handlers
	@see #removeAutoPPSHandler
	***/
	@Final
	@NotLogged
	public synchronized void removeAutoPPSHandlers( final Class<? extends AutoPPSHandler<APDUSession>> handlerClass )
	{
		if( autoPPSHandlers != null )
			for( final AutoPPSHandler<APDUSession> handler : autoPPSHandlers )
				if( ((handlerClass == null) || handlerClass.isAssignableFrom(handler.getClass())) )
					autoPPSHandlers.remove( handler );
	}

	/***
	Returns an iterator for the currently defined auto-PPS handlers.
	The iterator returned is independent of the corresponding session.
	Subsequent modifications of the session's auto-PPS handlers collection
	via {@link #addAutoPPSHandler(AutoPPSHandler)} or
	{@link #removeAutoPPSHandlers(Class)}
	have no effect on iterators already created by this method.
	***/
	@Final
	@NotLogged
	public synchronized Iterator< AutoPPSHandler<APDUSession> > autoPPSHandlers()
	{
		return (autoPPSHandlers != null) ? autoPPSHandlers.iterator() : new ArrayList< AutoPPSHandler<APDUSession> >(0).iterator();
	}

	/***
	Returns the first auto-PPS handler of this session that is an instance of the given class.
	(returns <code>null</code> if no auto-PPS handler is part of the session, or if no handler
	of the given class is currently part of the session)
	If there is more than one handler of the given class, they can be retrieved by calling
	{@link #autoPPSHandlers()} and iterating over the returned iterator.
	@param handlerClass  the auto-PPS handler class specifying the handler to be returned
	***/
	@Final
	@NotLogged
	@SuppressWarnings("unchecked")
	public synchronized <H extends AutoPPSHandler<APDUSession>> H getAutoPPSHandler( final Class<H> handlerClass )
	{
		H result = null;
		if( autoPPSHandlers != null )
			for( final AutoPPSHandler<APDUSession> handler : autoPPSHandlers )
				if( handlerClass.isAssignableFrom(handler.getClass()) )
				{
					result = handlerClass.cast( handler );
					break;
				}

		return result;
	}

	@SuppressWarnings("unchecked")
	private final void addConfiguredAutoPPSHandlers( final ConfigSection section,
	                                                 final String className )
	{
		// Same lookup as for PPS transformers, but the default path uses this hierarchy level's
		// class name, so each level can contribute its own handlers.
		final ConfigSection ppshdlrs = getConfiguration().getSection( section.getValue( "AutoPPSHandlers",
		                                                                                Session.class.getSimpleName() + '/'
		                                                                                + className + '/' + "AutoPPSHandlers" ) );

		final ClassLoader sectionLoader = (ClassLoader)Reflector.invoke( CONFIG_SECTION_GET_CLASS_LOADER, ppshdlrs );
		final ClassLoader testSetLoader = (ClassLoader)Reflector.invoke( CONFIG_SECTION_GET_CLASS_LOADER, getTestContext().getCurrentTest().getOrigin() );

		for( final String ppshdlrName : ppshdlrs )
		{
			Class<? extends AutoPPSHandler<APDUSession>> ppshdlrClass = null;
			if( ppshdlrName.startsWith(".") )
				continue; // this is for excluding an inherited auto-PPS handler, do nothing here
			try
			{
				try
				{
					// try custom auto-PPS handler (i.e. within the class loader context of the configuration's section)
					ppshdlrClass = Class.forName( ppshdlrName, true, sectionLoader ).asSubclass(AutoPPSHandler.class);
				}
				catch( final ClassNotFoundException cnfx )
				{
					// try part of TRex framework (i.e. within the test set's class loader context)
					ppshdlrClass = Class.forName( ppshdlrName, true, testSetLoader ).asSubclass(AutoPPSHandler.class);
				}
        if( !Modifier.isPublic(ppshdlrClass.getModifiers()) )
           LogUtil.logError( "auto PPS handler class " + ppshdlrName + " is not public (in " + ppshdlrs + ')' );
				addAutoPPSHandler( (AutoPPSHandler<APDUSession>)ppshdlrClass.getConstructor().newInstance() );
			}
			catch( final ClassNotFoundException cnfx )
			{
				LogUtil.logError( "auto PPS handler class not found: " + ppshdlrName + " (neither in TRex framework nor in the .classpath of " + ppshdlrs + ')', cnfx );
			}
			catch( final ClassCastException ccx )
			{
				LogUtil.logError( "auto PPS handler class " + ppshdlrName + " does not implement interface " + AutoPPSHandler.class.getName() + " (in " + ppshdlrs + ')', ccx );
			}
			catch( final NoSuchMethodException nsmx )
			{
				LogUtil.logError( "auto PPS handler class " + ppshdlrName + " has no public default constructor " + ppshdlrClass.getSimpleName() + "() (in " + ppshdlrs + ')', nsmx );
			}
			catch( final InstantiationException ix )
			{
				LogUtil.logError( "auto PPS handler class " + ppshdlrName + " is abstract (in " + ppshdlrs + ')', ix );
			}
			catch( final IllegalAccessException iax )
			{
				LogUtil.logError( "auto PPS handler class " + ppshdlrName + " has no public default constructor " + ppshdlrClass.getSimpleName() + "() (in " + ppshdlrs + ')', iax );
			}
			catch( final InvocationTargetException itx )
			{
				LogUtil.logError( "failed to create auto PPS handler " + ppshdlrName + " (in " + ppshdlrs + ')', itx.getCause() );
			}
		}
	}
	
	/***
	Transmits a PPS request through this session and returns the received PPS response.
	The PPS request may be modified by PPS transformers before actually transmitting it.
	@param request  the PPS request to be transmitted
	@return  the PPS response object for this request
	@exception IOException  if a transmission error occurs, or
	                        if the reader session is not connected
	@see #addPPSTransformer
	@see #addAutoPPSHandler
	***/
	@Final
	public synchronized PPS transmit( PPS request ) throws IOException
	{
		// Checked before any transformer runs, so an unconnected session never invokes
		// transformers or handlers.
		if( !isConnected() )
			throw new IOException( this.toString() + " is not connected" );

		// A transformer that returns null stops the chain: the remaining transformers are skipped
		// and null is passed to transmitRaw. Runtime exceptions and errors from a transformer
		// reach the caller without involving the auto-PPS handlers.
		if( ppsTransformers != null )
			for( final Transformer<PPS> trafo : ppsTransformers )
				if( request != null )
				{
					LogUtil.logInvoke( trafo, "transform", request );
					try
					{
						request = trafo.transform( request );
						LogUtil.logInvocationResult( trafo, "transform", request );
					}
					catch( final RuntimeException rx )
					{
						LogUtil.logInvocationCaught( trafo, "transform", rx );
						throw rx; // always propagate
					}
					catch( final Error e )
					{
						LogUtil.logInvocationCaught( trafo, "transform", e );
						throw e; // always propagate
					}
				}

		PPS response = null;
		IOException iox = null;
		RuntimeException rx = null;

		LogUtil.logSequenceNumber( physicalInterfaceID, "transmit" );
		// Only IOException and RuntimeException from transmitRaw are held back for the handlers;
		// an Error passes straight through.
		try
		{
			response = transmitRaw( request );

			if( response != null ) //log timing only if a response is available
				LogUtil.logTiming( response.getTiming() );
		}
		catch( final IOException iox_ )
		{
			iox = iox_;
		}
		catch( final RuntimeException rx_ )
		{
			rx = rx_;
		}

		if( autoPPSHandlers != null )
		{
			final Iterator<AutoPPSHandler<APDUSession>> iterator = autoPPSHandlers.iterator();
			if( (iox != null) || (rx != null) )
			{
				// The loop stops at the first handler that returns normally. That handler's result
				// becomes the response and both pending exceptions are cleared. A handler that
				// throws passes its own exception to the next handler in place of the earlier one.
				// The inExceptionHandling flag makes a nested transmit from inside a handler skip
				// exception handling, so a failing retry cannot recurse back into the handlers.
				while( !inExceptionHandling &&
				       ((iox != null) || (rx != null)) &&
				       iterator.hasNext() )
				{
					inExceptionHandling = true;
					final AutoPPSHandler<APDUSession> handler = iterator.next();
					LogUtil.logInvoke( handler, "handleException", this, request, iox, rx );
					try
					{
						response  = handler.handleException( this, request, iox, rx );
						LogUtil.logInvocationResult( handler, "handleException", response );
						iox = null;
						rx  = null;
					}
					catch( final IOException ioxCaught )
					{
						LogUtil.logInvocationCaught( handler, "handleException", ioxCaught );
						iox = ioxCaught;
						rx = null;
					}
					catch( final RuntimeException rxCaught )
					{
						LogUtil.logInvocationCaught( handler, "handleException", rxCaught );
						iox = null;
						rx = rxCaught;
					}
					catch( final Error e )
					{
						LogUtil.logInvocationCaught( handler, "handleException", e );
						throw e; // always propagate
					}
					finally
					{
						inExceptionHandling = false;
					}
				}
			}
			else
			{	
				// Without an exception every handler runs in list order, and each one receives the
				// response returned by the previous one, so a handler may replace it or null it.
				// Any exception a handler throws ends the chain and reaches the caller.
				while( iterator.hasNext() )
				{
					final AutoPPSHandler<APDUSession> handler = iterator.next();
					LogUtil.logInvoke( handler, "handlePPS", this, request, response );
					try
					{
						response = handler.handlePPS( this, request, response );
						LogUtil.logInvocationResult( handler, "handlePPS", response );
					}
					catch( final IOException iox_ )
					{
						LogUtil.logInvocationCaught( handler, "handlePPS", iox_ );
						throw iox_; // always propagate
					}
					catch( final RuntimeException rx_ )
					{
						LogUtil.logInvocationCaught( handler, "handlePPS", rx_ );
						throw rx_; // always propagate
					}
					catch( final Error e )
					{
						LogUtil.logInvocationCaught( handler, "handlePPS", e );
						throw e; // always propagate
					}
				}
			}
		}

		// A pending exception is still set here only when no handler recovered from it, or when
		// the session has no auto-PPS handlers at all.
		if( iox != null )
			throw iox;
		if( rx != null )
			throw rx;

		return response;
	}


	protected abstract PPS transmitRaw(PPS request) throws IOException;
}
