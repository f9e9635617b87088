package com.melnerio.offcard.terminal;

import java.util.HashMap;
import java.util.Map;

/**
 * Transport protocols supported by this assembly.
 * <p> 此程序集支持的传输协议。 
 */
public class TransportProtocolId implements ITransportProtocolId
{
	private String _name;
	
	/**
	 * This map must be declared before the constants below. Static fields initialize in textual
	 * order and each constructor registers itself here, so a later declaration would hit a null
	 * map.
	 */
	private static Map _nameMap = new HashMap();
	
	/**
	 * Protocol T=0 as specified in ISO 7816
	 * <p> ISO 7816中规定的协议T=0 
	 */
	public static final TransportProtocolId T0 = new TransportProtocolId("T=0");
	
	/**
	 * Protocol T=1 as specified in ISO 7816
	 * <p> ISO 7816中指定的协议T=1 
	 */
	public static final TransportProtocolId T1 = new TransportProtocolId("T=1");
	
	/**
	 * Protocol is not know by this assembly
	 * <p> 该协议未被此协议集所知 
	 */
	public static final ITransportProtocolId Unknown = new UnknownProtocolId();
	
	/**
	 * Return the protocol for a name. The name must have been created by a 
	 * prior call to {@link #toString()}
	 * <p> 返回名称的协议。名称必须由a创建
	 * 之前的调用
	 * 
	 * @param name the name.
	 * @return the transport protocol identifier.
	 *
	 * @throws java.lang.IllegalArgumentException when name is invalid.
	 */
	public static ITransportProtocolId from(String name)
	{
		// Unregistered names, including null, throw. "Unknown" resolves to the Unknown instance
		// because its constructor registers it as well.
		ITransportProtocolId protocol = (ITransportProtocolId)_nameMap.get(name);
		if (protocol == null)
		{
			throw new IllegalArgumentException("invalid protocol name");
		}
		return protocol;
	}
	
	private TransportProtocolId(String name)
	{
		_name = name;
		_nameMap.put(name, this);
	}
	
	/**
	 * Get the name of this protocol identifier.
	 * <p>获取此协议标识符的名称。 
	 * @return the name.
	 */
	public String toString()
	{
		return _name;
	}
	
	private static class UnknownProtocolId implements ITransportProtocolId
	{
		private static final String _name = "Unknown";
		
		private UnknownProtocolId()
		{
			_nameMap.put(_name, this);
		}
		
		/**
		 * Get the name of this protocol identifier.
		 * <p> 获取此协议标识符的名称。
		 * @return the name.
		 */
		public String toString()
		{
			return _name;
		}
	}
}
