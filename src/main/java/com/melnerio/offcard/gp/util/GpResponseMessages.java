/*
 * Maps status words returned for GP commands to readable messages. Each nested class stands for
 * one command. The base constructor first fills a table of errors common to all commands; the
 * subclass constructor then copies that table into _map and adds its own codes. One shared
 * instance per command is held in the static fields, and getResponseMessage looks a status up in
 * that instance's _map.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.IResponseMessages;

import java.util.HashMap;
import java.util.Map;

public abstract class GpResponseMessages implements IResponseMessages {
	
	/**
	 * Each is built once, when GpResponseMessages is initialized; callers use the table for the
	 * command whose response they are reading.
	 */
	public static IResponseMessages INSTALL = new GpInstallResponseMessages();
	public static IResponseMessages DELETE = new GpDeleteResponseMessages();
	public static IResponseMessages GET_DATA = new GpGetDataResponseMessages();
	public static IResponseMessages GET_STATUS = new GpGetStatusResponseMessages();
	public static IResponseMessages LOAD = new GpLoadResponseMessages();
	public static IResponseMessages MANAGE_CHANNEL = new GpManageChannelResponseMessages();
	public static IResponseMessages PUT_KEY = new GpPutKeyResponseMessages();
	public static IResponseMessages SELECT = new GpSelectResponseMessages();
	public static IResponseMessages SET_STATUS = new GpSetStatusResponseMessages();
	public static IResponseMessages STORE_DATA = new GpStoreDataResponseMessages();
	public static IResponseMessages INITIALIZE_UPDATE = new GpInitializeUpdateResponseMessages();
	
	/**
	 * _map is left null by the base constructor; every subclass constructor must assign it before
	 * getResponseMessage is used, or that lookup throws NullPointerException.
	 */
	protected Map _map;
	/**
	 * Each instance builds its own copy of the general table; only its entries copied into _map
	 * are ever looked up.
	 */
	protected Map _generalErrorMap;
	
	/**
	 * Runs before each subclass constructor body, so _generalErrorMap is already filled when the
	 * subclass copies it with putAll.
	 */
	public GpResponseMessages() {
		_generalErrorMap = new HashMap();
		_generalErrorMap.put(new Integer(0x6400), "no specific diagnosis");
		_generalErrorMap.put(new Integer(0x6700), "wrong length in Lc");
		_generalErrorMap.put(new Integer(0x6881), "logical channel not supported or is not active");
		_generalErrorMap.put(new Integer(0x6982), "security status not satisfied");
		_generalErrorMap.put(new Integer(0x6985), "conditions of use not satisfied");
		_generalErrorMap.put(new Integer(0x6A86), "incorrect P1 P2");
		_generalErrorMap.put(new Integer(0x6D00), "invalid instruction");
		_generalErrorMap.put(new Integer(0x6E00), "invalid class");
	}
	
	/**
	 * Keys are the full two-byte status as an int, e.g. 0x6A88. A status that is in neither the
	 * general nor the command table, such as 0x9000, gives null rather than a default text.
	 */
	public String getResponseMessage(int status) {
		return (String)_map.get(new Integer(status));
	}
	
	/**
	 * Command-specific puts come after putAll, so a command text for a code that is also in the
	 * general table would replace the general text.
	 */
	public static class GpInstallResponseMessages extends GpResponseMessages {
		
		public GpInstallResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6581), "memory failure");
			_map.put(new Integer(0x6A88), "referenced data not found");
			_map.put(new Integer(0x6A80), "incorrect parameters in data field");
			_map.put(new Integer(0x6A84), "not enough memory space");
		}
	}
	
	/**
	 * The same code can carry different texts per command: 0x6A80 reads incorrect values in
	 * command data here but incorrect parameters in data field for INSTALL.
	 */
	public static class GpDeleteResponseMessages extends GpResponseMessages {
		
		public GpDeleteResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6581), "memory failure");
			_map.put(new Integer(0x6A88), "referenced data not found");
			_map.put(new Integer(0x6A82), "application not found");
			_map.put(new Integer(0x6A80), "incorrect values in command data");
		}
	}
	
	public static class GpGetDataResponseMessages extends GpResponseMessages {
		
		public GpGetDataResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6A88), "referenced data not found");
		}
	}
	
	/**
	 * 0x6310 is kept in the same map as the errors, so a caller that gets this status also gets a
	 * message for it.
	 */
	public static class GpGetStatusResponseMessages extends GpResponseMessages {
		
		public GpGetStatusResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6310), "more data available");
			_map.put(new Integer(0x6A88), "referenced data not found");
			_map.put(new Integer(0x6A80), "incorrect values in command data");
		}
	}
	
	public static class GpLoadResponseMessages extends GpResponseMessages {
		
		public GpLoadResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6581), "memory failure");
			_map.put(new Integer(0x6A84), "not enough memory space");
		}
	}
	
	/**
	 * 0x6200 and 0x6862 are added only here and for SELECT, so looking them up in other command
	 * tables gives null.
	 */
	public static class GpManageChannelResponseMessages extends GpResponseMessages {
		
		public GpManageChannelResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6200), "logical Channel already closed");
			_map.put(new Integer(0x6862), "secure messaging not supported");
			_map.put(new Integer(0x6A81), "function not supported e.g. card Life Cycle State is CARD_LOCKED");
		}
	}
	
	/**
	 * 0x9484 and 0x9485 fall outside the 6xxx range of the other codes, but they are keyed and
	 * looked up in exactly the same way.
	 */
	public static class GpPutKeyResponseMessages extends GpResponseMessages {
		
		public GpPutKeyResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6581), "memory failure");
			_map.put(new Integer(0x6A84), "not enough memory space");
			_map.put(new Integer(0x6A88), "referenced data not found");
			_map.put(new Integer(0x9484), "algorithm not supported");
			_map.put(new Integer(0x9485), "invalid key check value");
		}
	}
	
	/**
	 * Both 0x6283 and 0x6A81 mention a locked card here, so callers should not infer the card
	 * state from the code alone.
	 */
	public static class GpSelectResponseMessages extends GpResponseMessages {
		
		public GpSelectResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6283), "Card Life Cycle State is CARD_LOCKED");
			_map.put(new Integer(0x6862), "secure messaging not supported");
			_map.put(new Integer(0x6A81), "function not supported e.g. card Life Cycle State is CARD_LOCKED");
			_map.put(new Integer(0x6A82), "selected application / file not found");
		}
	}
	
	public static class GpSetStatusResponseMessages extends GpResponseMessages {
		
		public GpSetStatusResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6A88), "referenced data not found");
			_map.put(new Integer(0x6A80), "incorrect values in command data");
		}
	}
	
	public static class GpStoreDataResponseMessages extends GpResponseMessages {
		
		public GpStoreDataResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6A88), "referenced data not found");
			_map.put(new Integer(0x6A80), "incorrect values in command data");
		}
	}
	
	/**
	 * Adds only 0x6A88 to the general table, so its coverage matches the GET DATA table.
	 */
	public static class GpInitializeUpdateResponseMessages extends GpResponseMessages {
		
		public GpInitializeUpdateResponseMessages() {
			_map = new HashMap();
			_map.putAll(_generalErrorMap);
			_map.put(new Integer(0x6A88), "referenced data not found");
		}
	}
}
