/*
 * Keeps one shared connection to an IFDSIM simulator process and hands out SWP and ISO 7816
 * virtual cards by terminal name. The first openSwpCard or openIsoCard call creates the instance,
 * then starts and connects the process; later calls reuse the cards recorded in two name-to-index
 * maps. stopProcess drops the instance and clears both maps, so the next open call starts a fresh
 * process. The journal wrapper is rebuilt in startJournal whenever the instance it wraps is no
 * longer the current one.
 */
package com.melnerio.offcard.terminal.swp;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.ConnectFailedException;
import com.melnerio.ifdsim.api.Ifdsim;
import com.melnerio.ifdsim.api.IfdsimInstance;
import com.melnerio.ifdsim.api.IfdsimJournalInstance;
import com.melnerio.ifdsim.api.Iso7816Card;
import com.melnerio.ifdsim.api.SwpCard;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton connector to an IFDSIM process that opens
 * SWP and ISO 7816 virtual cards and controls the journal.
 */
public class IfdsimConnector
{
	private static IfdsimConnector _connectorInstance = null;

	private IfdsimInstance _instance = null;
	private IfdsimJournalInstance _log;
	long _pid = 0;
	private SwpCard _swpCard;
	private Iso7816Card _isoCard;

	/**
	 * When true, the started process gets window options that minimize it and hide its main
	 * window.
	 */
	public boolean _hidden = false;
	
	// terminal name -> SWP virtual card index
	private Map<String, Integer> vCards =  new HashMap<String, Integer>();
	// terminal name -> ISO 7816 virtual card index
	private Map<String, Integer> isoCards =  new HashMap<String, Integer>();
	
	private IfdsimConnector ()
	{
		// _instance is still null here, so this journal wraps null until startJournal replaces it.
		_log = new IfdsimJournalInstance (_instance);
	}

	public static IfdsimConnector getInstance ()
	{
		if (_connectorInstance == null)
		{
			_connectorInstance = new IfdsimConnector ();
		}

		return _connectorInstance;
	}

	public SwpCard openSwpCard (String terminal)
	{
		
		if ( _instance == null )
		{
			_instance = new IfdsimInstance ();
			startHiddenProcessAndConnect (_hidden);
		}
		if ( !checkVersion() )
		{
			System.out.println ("Your IFDSIM version is out-of-date.");
			System.out.println ("It is not guaranteed that it will work with future functions.");
		}
		// Keyed by the exact terminal string: "" picks the default card from the no-argument
		// createSwpVirtualCard, and its index is stored under "" as well.
		if ( !vCards.containsKey(terminal) )
		{
			if ( terminal.equals("" ))
			{
				_swpCard = createSwpVirtualCard();
			}			
			else
			{
				_swpCard = createSwpVirtualCard(terminal);
			}			
			vCards.put(terminal, _swpCard.getIndex());
		}
		else
		{
			// Reuse path: fetches the card again by its stored index instead of creating a second
			// card for the same terminal.
			_swpCard = _instance.getSwpVirtualCard(vCards.get(terminal));
		}		
		return _swpCard;
	}

	public Iso7816Card openIsoCard (String terminal)
	{
		

		if ( _instance == null )
		{
			_instance = new IfdsimInstance ();
			startHiddenProcessAndConnect (_hidden);
		}
		if ( !checkVersion() )
		{
			System.out.println ("Your IFDSIM version is out-of-date.");
			System.out.println ("It is not guaranteed that it will work with future functions.");
		}

		if ( !isoCards.containsKey(terminal) )
		{
			if ( terminal.equals("" ))
			{
				_isoCard = createIsoVirtualCard("VOP");
			}
			else
			{
				_isoCard = createIsoVirtualCard(terminal);
			}
			isoCards.put(terminal, _isoCard.getIndex());
		}
		else
		{
			_isoCard = _instance.get7816VirtualCard(isoCards.get(terminal));
		}
		return _isoCard;
	}

	public Ifdsim.Version getVersion ()
	{
		Ifdsim.Version version = _instance.getVersion ();
		return version;
	}

	public boolean checkVersion ()
	{
		// Requires version 5.2 or later: 5.1 fails on minor, 4.9 fails on major, and 6.0 passes;
		// each getVersion call queries the instance again.
		if (getVersion ().major < 5 ||
				(getVersion ().major == 5 &&
				getVersion ().minor < 2))
		{
			return false;
		}
		return true;
	}

	public long startHiddenProcess (String cmdLine,
			boolean hidden)
	{
		// A separating space is added only when cmdLine already has text, so "" becomes just the
		// two options.
		if (hidden)
			cmdLine += (cmdLine.isEmpty() ? "" : " ") + "/Minimized /HideMainWindow";

		_pid = _instance.startProcess (cmdLine);
		return _pid;
	}

	public long startHiddenProcessAndConnect (boolean hidden)
	{
		_pid = startHiddenProcess ("", hidden);

		try
		{
			_instance.connectProcess (_pid);
		}
		catch (ConnectFailedException e)
		{
			System.out.println (e.getMessage ());
			// -1 signals a failed connect, but _pid still holds the started process id, so
			// stopProcess can stop it.
			return -1;
		}

		return _pid;
	}

	public boolean isInstanceConnectedWithAnother (int instance)
	{
		return _instance.isInstanceConnectedWithAnother (instance);
	}

	public boolean isProcessConnectedWithAnother (long process_id)
	{
		return _instance.isProcessConnectedWithAnother (process_id);
	}


	public void stopProcess ()
	{
		// A _pid of 0 means no process was started; the maps are cleared because their indices
		// belong to the dropped instance.
		if (_pid != 0 )
		{
				_instance.stopProcess (_pid);
		}
		
		_pid = 0;
		_instance = null;
		vCards.clear();
		isoCards.clear();
	}

	public void disconnect ()
	{
		_instance.disconnect ();
	}

	public long getInstanceProcessId (int instance)
	{
		return _instance.getInstanceProcessId (instance);
	}

	public SwpCard createSwpVirtualCard ()
	{
		return _instance.getSwpVirtualCard(_instance.createCard (
				5,
				"",
				"localhost::TERM_SWP_CEM",
				"SwpCard"));
	}

	public SwpCard createSwpVirtualCard (String terminalStr)
	{
		return _instance.getSwpVirtualCard(_instance.createCard (terminalStr));
	}

	public Iso7816Card createIsoVirtualCard (String terminalStr)
	{
		return _instance.get7816VirtualCard(_instance.createCard (terminalStr));
	}

	public void deleteCard (Card card)
	{
		// values().remove drops only the first entry holding this index; both maps are tried
		// because the card's type is not checked.
		vCards.values().remove(card.getIndex());
		isoCards.values().remove(card.getIndex());
		_instance.deleteCard (card);
	}

	public void deleteAllCards ()
	{
		vCards.clear();
		isoCards.clear();
		_instance.deleteAllVirtualCards ();
	}
	
	public long getProcessID ()
	{
		return _pid;
	}

	public void startJournal ()
	{
		// Reference comparison: a new journal is made only when the instance has been replaced
		// since the last one was built.
		if (_log.getIfdsimInstance() != _instance)
		{
			_log = new IfdsimJournalInstance (_instance);
		}
		_log.startRecording ();
	}

	public void stopJournal (String filenm)
	{
		_log.stopRecording ();
		// A null or empty name stops the recording without saving it.
		if (filenm != null &&
				!filenm.equals ("") )
		{
			_log.saveAsText (filenm);
		}
	}

	public void addComment (String string)
	{
		_log.addComment (string);
	}


	
}
