/*
 * Keeps one process-wide list of card channel factories and routes channel and monitor requests to
 * them. A lazily created singleton holds the list behind a read/write lock. Adding and removing
 * take the write lock, and lookups take the read lock. Before listing or opening, assertConfigured
 * registers default factories if the list is empty. Opening goes to the factory named by the
 * config's creator, or else to the only registered factory, or else to each factory in
 * registration order until one succeeds, with the most relevant failure reported.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.pccti.lite.PcctiCardChannelFactory;
import com.melnerio.offcard.terminal.pcsc.lite.PcscCardChannelFactory;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.ReadWriteLock;
import com.melnerio.offcard.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChannelRegistry
{
    //
    // private
    //
    private static ChannelRegistry _instance = null;

    /**
     * Registered factories in registration order, guarded by _rwLock; that order decides which
     * factory is tried first when opening without a creator.
     */
    private final List _factories;
    private final ReadWriteLock _rwLock;

    //
    // public
    //
    public static synchronized ChannelRegistry getInstance()
    {
		if (_instance == null)
		{
			_instance = new ChannelRegistry();
		}

		return (_instance);
    }

    //
    // private
    //
    private ChannelRegistry()
    {
		_factories = new ArrayList();
		_rwLock = new ReadWriteLock();
    }

    //
    // public
    //
    public void add(ICardChannelFactory factory, String config) throws TerminalException
    {
    	// startup runs before the lock is taken, so a factory whose startup throws is never added;
    	// the same factory object can be added more than once.
    	factory.startup(config);
		_rwLock.lockWrite();
		try
		{
			_factories.add(factory);
		}
		finally
		{
			_rwLock.unlock();
		}
    }

    private void assertConfigured()
    {
		// Fast path under the read lock: once any factory is registered, callers return without
		// taking the write lock.
		_rwLock.lockRead();
		try
		{
			if (_factories.isEmpty() == false) return;
		}
		finally
		{
			_rwLock.unlock();
		}

		_rwLock.lockWrite();
		try
		{
			// Checked again under the write lock because another thread may have filled the list
			// between releasing the read lock and getting the write lock.
			if (_factories.isEmpty())
			{
				// this code assures, that there is at least one factory
				// registered - in case, no factory has been registered
				// yet, PCSC and PCCTI are added
				
				// PCSC is added always
				try
				{
					_instance.add(new PcscCardChannelFactory(), null);
				}
				catch (TerminalException e)
				{
					// A startup failure of a default factory becomes an unchecked
					// IllegalStateException carrying only the message.
					throw new IllegalStateException(e.getMessage());
				}
				
				// PCCTI is added in case we are running under windows.
				try
				{
					// The OS name is upper-cased before the search, so "Windows 10" and "windows"
					// both match; on other systems only the PCSC factory is registered.
					if (Legacy.getOsName().toUpperCase().indexOf("WINDOWS") >= 0)
						_instance.add(new PcctiCardChannelFactory(), null);
				}
				catch (TerminalException e)
				{
					throw new IllegalStateException(e.getMessage());
				}
			}
	
			if (_factories.size() == 0) // should never happen !!!
				throw new IllegalStateException("channel registry is empty");
		}
		finally
		{
			_rwLock.unlock();
		}
    }

    public ChannelConfig[] getChannelList()
    {
		assertConfigured();

		_rwLock.lockRead();
		try
		{
		    ArrayList tempList = new ArrayList();
		    for (Iterator factories = _factories.iterator(); factories.hasNext(); )
		    {
		    	try
		    	{
		    		// A factory that throws while listing is skipped, so the result holds the
		    		// channels of the factories that answered and can be an empty array.
		    		Util.append(tempList, ((ICardChannelFactory)factories.next()).getChannelList());
		    	}
		    	catch (Exception ignore)
		    	{
		    	    ;
		    	}
		    }

		    return ((ChannelConfig[]) tempList.toArray(new ChannelConfig[tempList.size()]));
		}
		finally
		{
			_rwLock.unlock();
		}
	}

    public ICardChannelFactory getFactory(String name)
    {
		// Does not call assertConfigured, so before the list is filled this returns null for any
		// name.
		_rwLock.lockRead();
		try
		{
			return (internalGetFactory(name));
		}
		finally
		{
			_rwLock.unlock();
		}
    }

    private ICardChannelFactory internalGetFactory(final String name)
    {
		ICardChannelFactory factory;

		for (Iterator factories = _factories.iterator(); factories.hasNext(); )
		{
			factory = (ICardChannelFactory)factories.next();
		    // Matching is on the exact fully qualified class name, e.g.
		    // "com.melnerio.offcard.terminal.pcsc.lite.PcscCardChannelFactory", and the first
		    // match in registration order is returned.
		    if (factory.getClass().getName().equals(name)) return (factory);
		}

		return (null);
    }

    public ICardChannel openChannel(IChannelConfig channelConfig) throws TerminalException
    {
		assertConfigured();

		_rwLock.lockRead();
		try
		{
		    String creator = channelConfig.getCreator();
			// A null or empty creator means no factory was chosen; a named but unregistered one
			// fails with IllegalArgumentException instead of falling back to the others.
			if ((creator != null) && (creator.length() > 0))
		    {
		    	ICardChannelFactory factory = internalGetFactory(creator);
				if (factory == null) throw new IllegalArgumentException("specified factory not registered");
				
				return (factory.openChannel(channelConfig));
		    }

			// With a single factory, its exception reaches the caller unwrapped.
			if (_factories.size() == 1)
			{
			    ICardChannelFactory factory = (ICardChannelFactory)_factories.get(0);
				return (factory.openChannel(channelConfig));
			}

			//
			// highPriorityException stores the first exception of highest priority
			// currently: TerminalTimeoutException is higher than anything else
			//
			Exception highPriorityException = null;
			for (Iterator factories = _factories.iterator(); factories.hasNext(); )
			{
				ICardChannelFactory factory = (ICardChannelFactory)factories.next();
			    try
			    {
					// The first factory that opens the channel wins, and the remaining ones are
					// not tried.
					return (factory.openChannel(channelConfig));
			    }
			    catch (TerminalTimeoutException e)
			    {
			    	// A timeout replaces an earlier non-timeout failure but not an earlier
			    	// timeout, so with failures generic, timeout A, timeout B the reported one is
			    	// timeout A.
			    	if (!(highPriorityException instanceof TerminalTimeoutException))
			    	{
			    		highPriorityException = e;
			    	}
			    }
				catch (ChannelStateException e)
				{
					// Ends the search at once instead of trying the remaining factories.
					throw e; // exception independent from factory -be careful-
				}
			    catch (Exception ignore)
			    {
			    	// Among non-timeout failures, only the first is kept.
			    	if (highPriorityException == null)
			    	{
			    		highPriorityException = ignore;
			    	}
			    }
			}

			// Rethrows the kept failure as is when it is a TerminalException or
			// IllegalArgumentException; any other kind, or no failure at all, ends in the wrapping
			// TerminalException below.
			throwSpecificException(highPriorityException);
			
			throw new TerminalException("no factory was able to open the channel", highPriorityException);
		}
		finally
		{
			_rwLock.unlock();
		}
	}

    public IChannelMonitor openMonitor(IChannelConfig channelConfig) throws TerminalException
    {
		assertConfigured();

		_rwLock.lockRead();
		try
		{
		    String creator = channelConfig.getCreator();
			if ((creator != null) && (creator.length() > 0))
		    {
		    	ICardChannelFactory factory = internalGetFactory(creator);
				if (factory == null) throw new IllegalArgumentException("specified factory not registered");
				
				return (factory.openMonitor(channelConfig));
		    }

			if (_factories.size() == 1)
			{
			    ICardChannelFactory factory = (ICardChannelFactory)_factories.get(0);
				return (factory.openMonitor(channelConfig));
			}

			//
			// highPriorityException stores the first exception of highest priority
			// currently: TerminalTimeoutException is higher than anything else
			//
			Exception highPriorityException = null;
			 
			// Same selection and failure ranking as in openChannel, applied to openMonitor.
			for (Iterator factories = _factories.iterator(); factories.hasNext(); )
			{
				ICardChannelFactory factory = (ICardChannelFactory)factories.next();
			    try
			    {
					return (factory.openMonitor(channelConfig));
			    }
			    catch (TerminalTimeoutException e)
			    {
			    	if (!(highPriorityException instanceof TerminalTimeoutException))
			    	{
			    		highPriorityException = e;
			    	}
			    }
			    catch (IllegalStateException e)
			    {
			    	// Here it is an IllegalStateException that ends the search without trying the
			    	// other factories.
			    	throw e; // exception independent from factory -be careful-
			    }
			    catch (Exception ignore)
			    {
			    	if (highPriorityException == null)
			    	{
			    		highPriorityException = ignore;
			    	}
			    }
			}

			throwSpecificException(highPriorityException);
			
			throw new TerminalException("no factory was able to open the monitor", highPriorityException);
		}
		finally
		{
			_rwLock.unlock();
		}
    }

    public boolean remove(ICardChannelFactory factory)
    {
		_rwLock.lockWrite();
		try
		{
	    	// List.remove drops the first element equal to the factory, and shutdown runs only if
	    	// one was found, so an unregistered factory yields false with no side effects.
	    	boolean removed = _factories.remove(factory);
	    	if (removed) factory.shutdown();
			return (removed);
	    }
		finally
		{
			_rwLock.unlock();
		}
    }

    public void removeAll()
    {
		_rwLock.lockWrite();
		try
		{
		    // Each factory is shut down before the list is emptied; the next listing or opening
		    // call then registers the defaults again.
		    for (Iterator factories = _factories.iterator(); factories.hasNext(); )
		    {
		    	((ICardChannelFactory)factories.next()).shutdown();
		    }
		    _factories.clear();
		}
		finally
		{
			_rwLock.unlock();
		}
    }
    
    private void throwSpecificException(Exception e) throws TerminalException
    {
    	if (e != null)
    	{
    		try
    		{
    			// The casts act as type tests: a failed cast throws ClassCastException, which is
    			// swallowed so the next type is tried, and the method returns normally when
    			// neither type matches.
    			throw (TerminalException)e;
    		}
    		catch (ClassCastException ignore){}
    		
    		try
    		{
    			throw (IllegalArgumentException)e;
    		}
    		catch (ClassCastException ignore){}
    	}
    }

}
