/*
 * Binds one HCI interface of the IFDSIM simulator to an IFDSIMMultiInterfaceTerminal parent, which
 * is either obtained privately from the Factory or handed in as shared by the parent's own factory
 * method. Configuration reads the card index from the terminal's section and the terminal index,
 * name and protocol from a "<section>/<subtype>" section. The virtual card is connected lazily by
 * getVirtualCard(true) and then pushed into every live terminal session, which are tracked through
 * soft references. deleteVirtualCard, close and isClosed take the card away from those sessions
 * again. Closed state is always the parent's: once the parent reports closed, the card and the
 * session list are dropped.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Factory;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.MultiInterfaceTerminal;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.HCITerminal;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>Base class for all IFDSIMHCITerminals.</p>
 */
public class IFDSIMHCITerminal
extends HCITerminal< IFDSIMTerminalSession , ByteCommand , ByteResponse , ByteResponse >
implements Configurable
{
	
	/**
	 * Every card, version and terminal-session call is delegated to this parent.
	 */
	protected IFDSIMMultiInterfaceTerminal parentTerminal;
	/**
	 * True when the parent came from its own factory; then configure leaves the parent's
	 * configuration alone.
	 */
	private boolean parentTerminalIsShared;
	
	/**
	 * Terminal index and name come from the subtype section (-1 and null when absent) and are
	 * passed to the parent when the card is connected.
	 */
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded terminal usage without proper synchronization makes no sense")
	private int ifdsimTerminalIndex;
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded terminal usage without proper synchronization makes no sense")
	private String ifdsimTerminalName;
	/**
	 * Applied to the card right after connecting, before any session receives it.
	 */
	private int ifdsimProtocol;
	
	/**
	 * Read from the terminal's own section, not the subtype section; -1 when absent.
	 */
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded terminal usage without proper synchronization makes no sense")
	private int virtualCardIndex;
	/**
	 * Null until the first getVirtualCard(true); reset to null by deleteVirtualCard, close and
	 * isClosed.
	 */
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded terminal usage without proper synchronization makes no sense")
	private SwpCard card = null;
	/**
	 * Soft references let unused sessions be collected; cleared entries are pruned on each pass,
	 * and the list becomes null once closed.
	 */
	@SuppressFBWarnings(value="IS2_INCONSISTENT_SYNC", justification="multi-threaded terminal usage without proper synchronization makes no sense")
	private ArrayList< SoftReference< IFDSIMTerminalSession > > terminalSessions = new ArrayList<>();
	
	/**
	 * One physical interface ID shared by all HCI sessions of this terminal, allocated on first
	 * use; 0 means none yet.
	 */
	private volatile int interfaceID = 0;
	/**
	 * Separate ID for terminal sessions, so they do not share the HCI sessions' interface ID.
	 */
	private volatile int terminalInterfaceID = 0;
	
	
	/**
	 * <p>Creates a terminal with its own, non-shared {@link IFDSIMMultiInterfaceTerminal} parent obtained from the {@link Factory}.</p>
	 * @param subtype Subtype of the terminal selecting the virtual interface of the IFDSIM simulator
	 */
	protected IFDSIMHCITerminal(@LogFormat(prefix="subtype=") final String subtype)
	{
		super(subtype);
		// Factory key is "<simple class name>|<subtype>", e.g. class X with subtype A gives "X|A".
		String terminalName = ClassUtil.getSimpleClassName(getClass());
		
		if(subtype==null || subtype.length()==0)
			throw new IllegalArgumentException(terminalName + " requires a subtype");
		
		parentTerminal = Factory.getInstance(IFDSIMMultiInterfaceTerminal.class,
				terminalName + '|' + subtype);
		
		parentTerminalIsShared = false;
	}
	
	
	/**
	 * <p>DO NOT CALL THIS CONSTRUCTOR!</p>
	 * <p>Sub-terminals of {@link IFDSIMMultiInterfaceTerminal} are only created and managed inside the factory of {@code IFDSIMMultiInterfaceTerminal}.</p>
	 * <p>New instances will be provided as return value of {@link #createSingleInterfaceTerminal(Class, IdentityKey, TestContext)}</p>
	 * @param parent Instance of {@link IFDSIMMultiInterfaceTerminal}
	 * @param subtype Subtype of the terminal selecting the virtual interface of the IFDSIM simulator
	 * @see IFDSIMMultiInterfaceTerminal#createSingleInterfaceTerminal(Class, IdentityKey, TestContext)
	 */
	protected IFDSIMHCITerminal(
			@LogFormat(prefix="parent=") final IFDSIMMultiInterfaceTerminal parent,
			@LogFormat(prefix="subtype=") final String subtype)
	{
		super(subtype);
		// getClass() throws NullPointerException for a null parent before any other check.
		parent.getClass(); //implicit null-check
		
		if(subtype==null || subtype.length()==0)
			throw new IllegalArgumentException(ClassUtil.getSimpleClassName(getClass()) + " requires a subtype");
		
		//super hacky way to figure out this is really called *only* from parent's createSingeInterfaceTerminal() method
		boolean calledFromCreateSingleInterfaceTerminal = false;
		// Accepts only when some stack frame's class is exactly MultiInterfaceTerminal and its
		// method is createSingleInterfaceTerminal; frames from classes with other names never
		// match.
		for(StackTraceElement ste : new Throwable().getStackTrace())
			if(MultiInterfaceTerminal.class.getName().equals(ste.getClassName()))
				if("createSingleInterfaceTerminal".equals(ste.getMethodName()))
				{
					calledFromCreateSingleInterfaceTerminal = true;
					break;
				}
		
		if(!calledFromCreateSingleInterfaceTerminal)
			throw new UnsupportedOperationException(ClassUtil.getSimpleClassName(getClass()) + " must be created using " + MultiInterfaceTerminal.class.getSimpleName() + ".createSingleInterfaceTerminal()");
		
		parentTerminal = parent;
		parentTerminalIsShared = true;
	}
	
	
	final IFDSIMMultiInterfaceTerminal.StartMode getStartIFDSIM()
	{
		return parentTerminal.getStartIFDSIM();
	}
	
	
	/**
	 * With doConnect false this never connects and returns null when no card exists yet; throws
	 * IllegalStateException when closed.
	 */
	final synchronized SwpCard getVirtualCard(boolean doConnect) throws IOException
	{
		if(isClosed())
			throw new IllegalStateException(toString() + " is closed");
		
		if(card==null && doConnect)
		{
			//lazy connect
			card = parentTerminal.getVirtualCard(SwpCard.class, ifdsimTerminalIndex, ifdsimTerminalName, 0x05, virtualCardIndex);
			// Protocol is set on the fresh card before sessions receive it.
			IFDSIMInvoker.invoke(card, null, "setInternalProtocol", ifdsimProtocol);
			
			//also provide the current card instance on already created sub-sessions
			for(Iterator< SoftReference< IFDSIMTerminalSession > > it = terminalSessions.iterator(); it.hasNext();)
			{
				SoftReference< IFDSIMTerminalSession > ref;
				IFDSIMTerminalSession session;
				
				// Live sessions get the new card; cleared references are removed in the same pass.
				if( (session=(ref=it.next()).get()) != null)
					session.setCard(card);
				else
					it.remove();
			}
			
			// Releases list capacity left over after removals.
			terminalSessions.trimToSize();
		}
		
		return card;
	}
	
	
	/**
	 * Sessions lose the card first, then the parent deletes it; the finally block clears the field
	 * even if the parent throws.
	 */
	final synchronized void deleteVirtualCard() throws IOException
	{
		if(isClosed())
			throw new IllegalStateException(toString() + " is closed");
		
		try
		{
			//also clean the current card instance on already created sub-sessions
			for(Iterator< SoftReference< IFDSIMTerminalSession > > it = terminalSessions.iterator(); it.hasNext();)
			{
				SoftReference< IFDSIMTerminalSession > ref;
				IFDSIMTerminalSession session;
				
				if( (session=(ref=it.next()).get()) != null)
					session.setCard(null);
				else
					it.remove();
			}
			
			terminalSessions.trimToSize();
			
			//delete the virtual card
			parentTerminal.deleteVirtualCard(card);
		}
		finally
		{
			card = null;
		}
	}
	
	
	/**
	 * Returns the value set by configure, 0 before configuration.
	 */
	int getProtocol()
	{
		return ifdsimProtocol;
	}
	
	
	final synchronized void register(SwpCard card, Terminatable terminatable)
	{
		// Passes the given card, not the field, to the parent.
		parentTerminal.register(card, terminatable);
	}
	
	
	final void unregister(Terminatable terminatable)
	{
		parentTerminal.unregister(terminatable);
	}
	
	
	@NotLogged
	@Override
	public void configure(final ConfigSection mySection, final Configuration allConfig)
	{
		// E.g. section "T" with subtype "A" reads section "T/A".
		final ConfigSection subTypeSection = allConfig.getSection(mySection.getName() + '/' + getSubType());
		
		// A shared parent is not configured here.
		if(!parentTerminalIsShared)
			parentTerminal.configure(mySection, allConfig);
		
		virtualCardIndex = mySection.getValue("VirtualCardIndex", -1);
		
		ifdsimTerminalIndex = subTypeSection.getValue("TerminalIndex", -1);
		ifdsimTerminalName = subTypeSection.getValue("TerminalName", (String)null);
		ifdsimProtocol = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocol(subTypeSection, "Protocol", "CEM");
	}


	@Override
	public synchronized void close()
	{
		if(!isClosed())
		{
			// The parent is closed even when it is shared.
			parentTerminal.close();
			card = null;
			
			// Sessions are detached from the card; the list is then cleared as a whole, so no
			// per-entry removal is needed.
			SoftReference< IFDSIMTerminalSession > ref;
			IFDSIMTerminalSession session;
			for(Iterator< SoftReference< IFDSIMTerminalSession > > it = terminalSessions.iterator(); it.hasNext();)
				if( (session=(ref=it.next()).get()) != null)
					session.setCard(null);
			
			terminalSessions.clear();
			// A null list marks this terminal as closed for the cleanup in isClosed.
			terminalSessions = null;
		}
	}


	@NotLogged
	@Override
	public boolean isClosed()
	{
		boolean result;
		
		// Closing the parent by other means is noticed here: the card is dropped and sessions are
		// detached once, since the list is then null.
		if( result = parentTerminal.isClosed())
		{
			if(card != null)
				card = null;
			
			if(terminalSessions != null)
			{
				SoftReference< IFDSIMTerminalSession > ref;
				IFDSIMTerminalSession session;
				for(Iterator< SoftReference< IFDSIMTerminalSession > > it = terminalSessions.iterator(); it.hasNext();)
					if( (session=(ref=it.next()).get()) != null)
						session.setCard(null);
				
				terminalSessions.clear();
				terminalSessions = null;
			}
		}
		
		return result;
	}


	@NotLogged
	@Override
	public synchronized String getTerminalVersion()
	{
		if(isClosed())
			throw new IllegalStateException(toString() + " is closed");
		
		// Asks for the version of the current card, which is null until connected.
		return parentTerminal.getTerminalVersion(card);
	}	

	
	@Override
	public synchronized IFDSIMHCISession createSession(TestContext context)
	{
		if(isClosed())
			throw new IllegalStateException(toString() + " is closed");
		
		final IFDSIMHCISession result = context.createSession(IFDSIMHCISession.class, this);
		
		// Allocated once; later sessions reuse the same ID.
		if(interfaceID==0)
			interfaceID = Session.createUniquePhysicalInterfaceID();
		result.setPhysicalInterfaceID(interfaceID);
		
		return result;
	}


	@Override
	public synchronized IFDSIMTerminalSession createTerminalSession(final TestContext context)
	{
		if(isClosed())
			throw new IllegalStateException(toString() + " is closed");
		
		// The parent gets the current card, possibly null; a later getVirtualCard(true) pushes the
		// connected card into this session.
		final IFDSIMTerminalSession result = parentTerminal.createTerminalSession(context, card);
		
		if(terminalInterfaceID==0)
			terminalInterfaceID = Session.createUniquePhysicalInterfaceID();
		result.setPhysicalInterfaceID(terminalInterfaceID);
		
		// Added before pruning, so the new session is kept while dead entries are dropped.
		terminalSessions.add(new SoftReference<>(result));
		
		for(Iterator< SoftReference< IFDSIMTerminalSession > > it = terminalSessions.iterator(); it.hasNext();)
			if(it.next().get() == null)
				it.remove();
		
		terminalSessions.trimToSize();
		
		return result;
	}

}
