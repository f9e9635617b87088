/*
 * Manages card-reader slot channels through a native PC/CTI binding: it lists readers of the
 * PC/SC, miscellaneous and CT-API kinds, opens terminal and card handles for a channel
 * configuration, and passes ICC requests, resets, sends, ejects and status queries to the native
 * layer. One lazily created instance owns the native wrapper, and the slots it opens are tracked
 * in the inherited _slots collection. Slots on the same terminal share one terminal handle, which
 * is closed only once no tracked slot still refers to it. The handle-based methods take handles
 * that getSlot obtained.
 */
package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.pccti.PcctiException;
import com.melnerio.offcard.terminal.pccti.PcctiJni;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;

import java.util.ArrayList;
import java.util.Iterator;

class PcctiSlotChannelManager extends SlotChannelManager {
	/**
	 * Created on first use by getInstance; if the constructor throws, it stays null and the next
	 * call tries again.
	 */
	private static PcctiSlotChannelManager _instance; 
    private final PcctiJni _pccti;
    /**
     * CT-BCS GET STATUS command that getStatus sends to a terminal handle.
     */
    private static final Bytes GetStatusCommand = new Bytes("20 13 00 80 00"); 
    
    /**
     * Synchronized so that callers arriving at the same moment cannot create two native wrappers.
     */
    static synchronized PcctiSlotChannelManager getInstance() throws PcctiException {
    	if(_instance == null) {
    		_instance = new PcctiSlotChannelManager();
    	}
    	return _instance;
    }

    private PcctiSlotChannelManager() throws PcctiException {
    	_pccti = new PcctiJni();
    }
    
    /**
     * Rejects id 0 and any access mode other than the two literal strings, which are the same two
     * that getPcctiAccessMode maps.
     */
    protected void assertChannelConfig(IChannelConfig channelConfig) {
        if(channelConfig.getId() == 0) {
        	throw new IllegalArgumentException("channel identifier not supported: "+Integer.toString(channelConfig.getId()));
        }
        if(!("Exclusive".equals(channelConfig.getAccessMode()) || "Shared".equals(channelConfig.getAccessMode()))) {
        	throw new IllegalArgumentException("channel access mode not supported: "+channelConfig.getAccessMode());
        } 
    }

	/**
	 * A handle of 0 means none was opened; cleanup errors are swallowed so that closing a slot
	 * still goes on to its terminal handle.
	 */
	private void closeCardHandle(int hCard) {
		if(hCard != 0) {
			try {
				_pccti.deleteHandle(hCard);
			} catch (PcctiException ignore) {
			}
		}
	}

	private void closeTerminalHandle(int hCt) {
		if(hCt != 0) { 
			try {
				_pccti.close(hCt);
			} catch (PcctiException ignore) {
			}
		}
	}

	protected SlotChannel internalCreateSlot(IChannelConfig slotConfig) throws TerminalException {
		// Not implemented	
		return null;
	}

	void ejectIcc(int hCard, int mode) throws PcctiException {
		_pccti.ejectIcc(hCard, 0, mode);
	}

	ChannelConfig[] getChannelList(int listMode, String creator) throws PcctiException {
        // All becomes the mask 7 so each bit test below passes; for example, Pcsc|Ctapi lists only
        // those two kinds. Results are ordered PC/SC, then miscellaneous, then CT-API.
        if(listMode == PcctiJni.ListMode.All) listMode = 7;  // 0 = all reader types (PCSC + CTAPI + MISC)
        ArrayList<ChannelConfig> tempList = new ArrayList<>();
        if((listMode & PcctiJni.ListMode.Pcsc) == PcctiJni.ListMode.Pcsc) {	
        	Util.append(tempList, getChannelListPcsc());
        }
        if((listMode & PcctiJni.ListMode.Misc) == PcctiJni.ListMode.Misc) {
        	Util.append(tempList, getChannelListMisc());
        }
        if((listMode & PcctiJni.ListMode.Ctapi) == PcctiJni.ListMode.Ctapi) {
        	Util.append(tempList, getChannelListCtapi());
        }
        ChannelConfig[] list = tempList.toArray(new ChannelConfig[tempList.size()]);
        // The creator is set on every entry only when it is non-empty; null or "" leaves the
        // entries unchanged.
        if(creator != null && creator.length() > 0) {
            for(int i=0; i < list.length; i++) {
                list[i].setCreator(creator);
            }
        }
		return list;
	}
	
	private ChannelConfig[] getChannelListCtapi() throws PcctiException {
		String[] names = _pccti.getCtList(PcctiJni.ListMode.Ctapi);
		ChannelConfig[] channelList = new ChannelConfig[names.length];
		for(int i=0; i < channelList.length; i++) {
			channelList[i] = new ChannelConfig(names[i]);
			channelList[i].setParameter("Type", "CT-API via PC/CTI");  
		}
		return channelList;
	}

	private ChannelConfig[] getChannelListMisc() throws PcctiException {
		String[] names = _pccti.getCtList(PcctiJni.ListMode.Misc);
		ChannelConfig[] channelList = new ChannelConfig[names.length];
		for(int i=0; i < channelList.length; i++) {
			channelList[i] = new ChannelConfig(names[i]);
			channelList[i].setParameter("Type", "PC/CTI Miscellaneous");  
		}
		return channelList;
	}

	private ChannelConfig[] getChannelListPcsc() throws PcctiException {
		String[] names = null;
		try {
			names = _pccti.getCtList(PcctiJni.ListMode.Pcsc);
		} catch (PcctiException e) {
			// Error 21 is turned into an empty list, so a machine without PC/SC readers can still
			// list its other reader kinds.
			if(e.errorCode() == 21) { // no PC/SC reader found
				names = new String[0];
			} else {
				throw e;
			}
		}
		ChannelConfig[] channelList = new ChannelConfig[names.length];
		for(int i=0; i < channelList.length; i++) {
			channelList[i] = new ChannelConfig(names[i]);
			// Only PC/SC entries get a quantity of 1; the other kinds leave it at its default.
			channelList[i].setQuantity(1);
			channelList[i].setParameter("Type", "PC/SC via PC/CTI");  
		}
		return channelList;
	}

	private int getPcctiAccessMode(IChannelConfig channelConfig) {
		int pcctiAccessMode = 0;
    	if("Exclusive".equals(channelConfig.getAccessMode())) {
    		pcctiAccessMode = PcctiJni.AccessMode.Exclusive;
    	} else if("Shared".equals(channelConfig.getAccessMode())) {
			pcctiAccessMode = PcctiJni.AccessMode.Shared;
    		// The Type parameter is set by getChannelList, so a shared config that did not come
    		// from a PC/SC listing also gets the flag.
    		if(!"PC/SC via PC/CTI".equals(channelConfig.getParameter("Type"))) {
        		// No PC/SC reader -> set APP PROTECTED flag automatically
    			pcctiAccessMode |= 0x4000;
    		}
    	} else {
    		throw new IllegalArgumentException("illegal access mode");
    	}
		return pcctiAccessMode;
	}

	/**
	 * Returns an existing slot whose config is compatible. Otherwise it reuses the terminal handle
	 * of a slot on the same terminal, the last one found in iteration order, or opens a new
	 * terminal handle, and then creates a card handle for the config id.
	 */
	protected SlotChannel getSlot(IChannelConfig channelConfig) throws TerminalException {
        int hCt = 0;
	    Iterator iter = _slots.iterator();
        while(iter.hasNext()) {
        	PcctiSlotChannel slot = (PcctiSlotChannel)iter.next();
            if( slot.isCompatibleConfig(channelConfig) ) return slot;
            if( slot.isCompatibleTerminal(channelConfig) ) hCt = slot.getTerminalHandle();
        }

        if(hCt == 0) { 
    		try {
            	hCt = _pccti.initEx(channelConfig.getName(), getPcctiAccessMode(channelConfig));
    		} catch (PcctiException e) {
        		// The native parameter error is reported as an illegal-argument error naming the
        		// channel.
        		if(e.errorCode() == PcctiException.ErrorCode.ParaErr) throw new IllegalArgumentException("illegal channel name: "+channelConfig.getName());
    			throw e;
    		}
        }

        int hCard = 0;
		try {
			hCard = _pccti.createHandle(hCt, channelConfig.getId());
		} catch (PcctiException e) {
			// Releases the terminal handle so a newly opened one is not left open; a handle still
			// used by another slot stays open.
			releaseTerminalHandle(hCt);
    		if(e.errorCode() == PcctiException.ErrorCode.ParaErr) throw new IllegalArgumentException("illegal channel identifier: "+Integer.toString(channelConfig.getId()));
			throw e;
		}
		PcctiSlotChannel slot = new PcctiSlotChannel(channelConfig, this, hCt, hCard);
		// Registered here so that later getSlot calls can reuse its terminal handle and
		// releaseTerminalHandle sees it as in use.
		_slots.add(slot);
		return slot;
	}

	/* 
	 * Send CT-BCS GET STATUS APDU. 
	 * Do not check the ICC status before the command is sent, but return the status 
	 * bytes only if the response is ok. 
	 */
	int[] getStatus(int hCt) throws TerminalException {
        // Sent on the terminal handle, not a card handle.
        Bytes response = _pccti.send(hCt, GetStatusCommand);
        ResponseApdu rApdu = ResponseApdu.createChecked(response);
        // Any status word other than 9000 fails, and the message carries the last two response
        // bytes.
        if(rApdu.getStatusWord() != 0x9000) throw new PcctiException("CT-BCS GET STATUS command failed with SW: "+response.getRight(2).toString());
        try {
        	Bytes status = rApdu.getData();
        	// Data starting with 0x80 is read as a TLV and only its value is used; otherwise the
        	// raw bytes form the status list, one int per byte.
        	if(status.get(0) == 0x80) status = Tlv.create(status).getValue();
        	int[] statusList = new int[status.getLength()];
        	for(int i=0; i < statusList.length; i++) statusList[i] = status.get(i);
        	return statusList;
        } catch(Exception e) {
        	throw new PcctiException("CT-BCS GET STATUS command returned unexpected response data: "+rApdu.getData().toString());
        }
	}

	int iccStatus(int hCard) throws PcctiException {
		return _pccti.iccStatus(hCard);
	}

	protected void internalCloseSlot(SlotChannel slotChannel) throws TerminalException {
        if(slotChannel instanceof PcctiSlotChannel) {
            PcctiSlotChannel pcctiSlot = (PcctiSlotChannel)slotChannel;
            closeCardHandle(pcctiSlot.getCardHandle());
        	releaseTerminalHandle(pcctiSlot.getTerminalHandle());
        }
	}

	/**
	 * Closes hCt only when no tracked slot still holds it.
	 */
	private void releaseTerminalHandle(int hCt) {
	    Iterator iter = _slots.iterator();
        while(iter.hasNext()) {
        	PcctiSlotChannel slot = (PcctiSlotChannel)iter.next();
            if(slot.getTerminalHandle() == hCt) return;
        }
		closeTerminalHandle(hCt);
	}

	Bytes requestIcc(int hCard, int timeout) throws PcctiException {
		// A negative timeout keeps requesting in 255-second rounds until a card answers or an
		// error other than NoIcc occurs.
		if(timeout < 0) {
			while(true) {
				try {
					return _pccti.requestIcc(hCard, 255);
				} catch(PcctiException e) {
					if(e.errorCode() != PcctiException.ErrorCode.NoIcc) throw e;
 				}
			}
		}
		// Milliseconds are rounded to seconds: 1499 becomes 1 and 1500 becomes 2. For 600000 ms
		// (600 s), it makes 255-second attempts leaving 345 and then 90, followed by a final
		// 90-second attempt.
		long currentTimeout = (timeout + 500L) / 1000L; // transform from milliseconds (ms) to seconds [rounded]
		while(currentTimeout > 255) {
			try {
				return _pccti.requestIcc(hCard, 255);
			} catch(PcctiException e) {
				if(e.errorCode() != PcctiException.ErrorCode.NoIcc) throw e;
				currentTimeout -= 255;
 			}
		}
		// Any error from this last attempt is passed on, NoIcc included.
		return _pccti.requestIcc(hCard, (int)currentTimeout);
	}

	Bytes reset(int hCard) throws PcctiException {
        return(_pccti.reset(hCard));
	}

	Bytes send(int hCard, Bytes cmd) throws PcctiException {
		return _pccti.send(hCard, cmd);
	}

	void setAccessControl(int hCt, int accessControl, int timeout) throws PcctiException {
		_pccti.setAccessControl(hCt, accessControl, timeout);
	}
}
