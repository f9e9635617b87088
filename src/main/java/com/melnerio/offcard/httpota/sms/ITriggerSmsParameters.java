package com.melnerio.offcard.httpota.sms;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
 * Initial trigger SMS parameters to be delivered via SMS.
 * 要通过短信传递的初始触发短信参数。
 */
public interface ITriggerSmsParameters extends IXmlNsSerializable, Cloneable, Serializable
{
	/**
	 * Get the AGENT ID.
	 * 获取AGENT ID。
	 * @return the agent ID.
	 */
	String getAgentId();
	
	/**
	 * Get the OTA HTTP administration host URI.
	 * 获取OTA HTTP管理主机URI。
	 * @return the administration host URI.
	 */
	String getAdministrationHost();
	
	/**
	 * Get the OTA HTTP administration URI.
	 * 获取OTA HTTP管理URI。
	 * @return the administration URI.
	 */
	String getAdministrationUri();
	
	/**
	 * Get the buffer size.
	 * 获取缓冲区大小。
	 * @return the buffer size.
	 */
	int getBufferSize();
	
	/**
	 * Get the destination IP address.
	 * 获取目标IP地址。
	 * @return the destination IP address.
	 */
	String getDestinationIpAddress();
	
	/**
	 * Get the key identifier.
	 * 获取密钥标识符。
	 * @return the key identifier.
	 */
	int getKeyIdentifier();
	
	/**
	 * Get the key version.
	 * 获取密钥版本号。
	 * @return the key version.
	 */
	int getKeyVersion();
	
	/**
	 * Get the network access name.
	 * 获取网络访问名称。
	 * @return the network access name.
	 */
	String getNetworkAccessName();
	
	/**
	 * Get the port.
	 * 获取端口。
	 * @return the port.
	 */
	int getPort();
	
	/**
	 * Get the protocol type.
	 * 获取协议类型。
	 * @return the protocol type.
	 */
	int getProtocolType();

    /**
     * Get the PSK identifier.
     *
     * @return the PSK identifier.
     */
    Bytes getPskIdentifier();
	
	/**
	 * Set the agent ID.
	 * 设置代理ID。
	 * @param agentId the agent ID.
	 */
	void setAgentId(String agentId);
	
	/**
	 * Set the OTA HTTP administration host URI.
	 * <p> 设置OTA HTTP管理主机URI。
	 * @param administrationHost the administration host URI.
	 */
	void setAdministrationHost(String administrationHost);
	
	/**
	 * Set the OTA HTTP administration URI.
	 * <p>设置OTA HTTP管理URI。
	 * @param administrationUri the administration URI.
	 */
	void setAdministrationUri(String administrationUri);
	
	/**
	 * Set the buffer size.
	 * <p> 设置缓冲区大小。
	 * @param bufferSize the buffer size.
	 */
	void setBufferSize(int bufferSize);
	
	/**
	 * Set the destination IP address.
	 * 设置目标IP地址。
	 * @param destinationIpAddress the destination IP address.
	 */
	void setDestinationIpAddress(String destinationIpAddress);
	
	/**
	 * Set the key identifier.
	 * 设置密钥标识符。
	 * @param keyIdentifier the key identifier.
	 */
	void setKeyIdentifier(int keyIdentifier);
	
	/**
	 * Set the key version.
	 * 设置密钥版本。
	 * @param keyVersion the key version.
	 */
	void setKeyVersion(int keyVersion);
	
	/**
	 * Set the network access name.
	 * 设置网络访问名称。
	 * @param networkAccessName the network access name.
	 */
	void setNetworkAccessName(String networkAccessName);
	
	/**
	 * Set the port.
	 * 设置端口号。
	 * @param port the port.
	 */
	void setPort(int port);
	
	/**
	 * Set the protocol type.
	 * 设置协议类型。
	 * @param protocolType the protocol type.
	 */
	void setProtocolType(int protocolType);

    /**
     * Set the PSK identifier.
     *
     * @param pskIdentifier the PSK identifier.
     */
	void setPskIdentifier(Bytes pskIdentifier);
	
	/**
	 * Creates a copy of this TriggerSmsParameters instance.
	 * 创建此TriggerSmsParameters实例的副本。
	 * @return the new TriggerSmsParameters instance.
	 */
	Object clone();
}
