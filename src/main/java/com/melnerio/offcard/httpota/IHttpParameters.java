package com.melnerio.offcard.httpota;

import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.httpota.server.IHttpResponseParameters;
import com.melnerio.offcard.httpota.sms.ITriggerSmsParameters;
import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
 * Combined parameters for HttpOta.
 * <p> 组合HttpOta的参数。 
 */
public interface IHttpParameters extends IXmlNsSerializable, Cloneable, Serializable
{
	/**
	 * Get the Http Response parameters.
	 * <p> 获取HTTP响应参数。 
	 * @return the parameters.
	 */
	IHttpResponseParameters getHttpResponseParameters();
	
	/**
	 * Get the On-The-Air parameters.
	 * <p>获取空中参数 。 
	 * @return the parameters.
	 */
	OtaParameters getOtaParameters();
	
	/**
	 * Get the keys to send and decrypt responses.
	 * <p> 获取发送和解密响应的密钥。 
	 * @return the keys.
	 */
	OtaKeySet getOtaKeySet();
	
	/**
	 * Get the initial trigger SMS parameters.
	 * <p> 获取初始触发短信参数。 
	 * @return the parameters.
     */
	ITriggerSmsParameters getTriggerSmsParameters();
	
	/**
	 * Set the Http Response parameters.
	 * <p> 设置HTTP响应参数。 
	 * @param responseParameters the parameters.
	 */
	void setHttpResponseParameters(IHttpResponseParameters responseParameters);
	
	/**
	 * Set the On-The-Air parameters.
	 * <p> 设置空中参数。 
	 * @param otaParameters the parameters.
	 */
	void setOtaParameters(OtaParameters otaParameters);
	
	/**
	 * Set the keys to send and decrypt responses.
	 * <p> 设置发送和解密响应的密钥。
	 * @param otaKeySet the keys.
	 */
	void setOtaKeySet(OtaKeySet otaKeySet);
	
	/**
	 * Set the initial trigger SMS parameters.
	 * <p> 设置初始触发短信参数。 
	 * @param triggerSmsParameters the parameters.
     */
	void setTriggerSmsParameters(ITriggerSmsParameters triggerSmsParameters);
	
	/**
	 * Creates a copy of this HttpParameters instance.
	 * <p> 创建HttpParameters实例的副本。 
	 * @return the new HttpParameters instance.
	 */
	Object clone();
}
