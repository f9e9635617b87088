/*
 * Sends JC3 load and delete requests to one of two network command sets, chosen when the object is
 * built. The constructor maps the given command-set class to a CommunicationMode and creates the
 * delegate from that same class through the test context. As a result, the cast made in load and
 * delete always matches the stored mode. The class also defines the JC3FileType byte codes that
 * modules tag themselves with, and it creates JC3ApplicationManager instances.
 */
package com.melnerio.offcard.xtrex.smartcard.jc3;

import com.melnerio.offcard.trex.core.CommandSet;
import com.melnerio.offcard.trex.net.http.HTTPClientSession;
import com.melnerio.offcard.trex.net.http.HTTPResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.io.IOException;

public class JC3CommandSet extends CommandSet {
	
	/**
	 * Each constant reports the command-set class it stands for. The lookup compares classes by
	 * identity, so a subclass of either class is rejected with an IllegalArgumentException that
	 * names it.
	 */
	enum CommunicationMode {
		GPNETWORK_PAM {
			@Override 
			Class<? extends CommandSet> getCommandSetClass() {
				return GPNetworkPAMCommandSet.class;
			}
		},
		
		GPNETWORK_RAM {
			@Override 
			Class<? extends CommandSet> getCommandSetClass() {
				return GPNetworkRAMCommandSet.class;
			}
		};
		
		abstract Class<? extends CommandSet> getCommandSetClass();
		
		static final CommunicationMode lookupCommunicationMode(Class<? extends CommandSet> clazz) {
			for (CommunicationMode mode : CommunicationMode.values()) 
				if (mode.getCommandSetClass() == clazz) 
					return mode;
			throw new IllegalArgumentException(clazz.getSimpleName());
		}
	};
	
	/**
	 * Each constant carries a fixed byte code read through getValue. The module constructors set
	 * their own type from CLASSIC_APP or CLASSIC_LIB.
	 */
	public enum JC3FileType {
		CLASSIC_LIB((byte) 0x00), EXT_LIB((byte) 0x01),	
		WEB_APP((byte) 0x0A), EXT_APP((byte) 0x0B),	
		CLASSIC_APP((byte) 0x0C);
		
		private byte type;
		
		private JC3FileType(byte jc3FileType) {
			type = jc3FileType;
		}
		
		public byte getValue() {
			return type;
		}
	}
	
	private CommunicationMode communicationMode;
	private CommandSet delegatedCommadSet;
	
	
	public JC3CommandSet(Class<? extends CommandSet> cmdSetClass) {
		// The mode is resolved first, so an unsupported class throws before any delegate command
		// set is created.
		communicationMode = CommunicationMode.lookupCommunicationMode(cmdSetClass);
		delegatedCommadSet = getTestContext().createCommandSet(cmdSetClass);
	}
	
	public JC3ApplicationManager createApplicationManager() {
		return createDataManager(JC3ApplicationManager.class);
	}
	
	public HTTPResponse load(HTTPClientSession session, TLV loadParameter) throws IOException {
		HTTPResponse response;
		// The default branch fires only if a CommunicationMode constant exists without a matching
		// case here.
		switch(communicationMode) {
		case GPNETWORK_PAM: 
			GPNetworkPAMCommandSet pam = (GPNetworkPAMCommandSet) delegatedCommadSet;
			response = pam.load(session, loadParameter);
			break;
		case GPNETWORK_RAM:
			GPNetworkRAMCommandSet ram = (GPNetworkRAMCommandSet) delegatedCommadSet;
		response = ram.load(session, loadParameter);
			break;
		default: 
			throw new IllegalStateException("unknown communication mode: "+ communicationMode);
		}
		return response;
		
	}
	
	/**
	 * Follows the same dispatch as load, passing the delete parameter to the delegate chosen at
	 * construction.
	 */
	public HTTPResponse delete(HTTPClientSession session, TLV deleteParameter) throws IOException {
		HTTPResponse response;
		switch(communicationMode) {
		case GPNETWORK_PAM: 
			GPNetworkPAMCommandSet pam = (GPNetworkPAMCommandSet) delegatedCommadSet;
			response = pam.delete(session, deleteParameter);
			break;
		case GPNETWORK_RAM:
			GPNetworkRAMCommandSet ram = (GPNetworkRAMCommandSet) delegatedCommadSet;
		response = ram.delete(session, deleteParameter);
			break;
		default: 
			throw new IllegalStateException("unknown communication mode: "+ communicationMode);
		}
		return response;
	}
}
