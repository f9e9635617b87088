package com.melnerio.offcard.terminal.ota;

/**
 * A sender that delivers asynchronously received data to a call back.
 */
public interface ICallBackSender
{
	/**
	 * Connects the call back.
	 * @return true when the sender takes it.
	 */
	public boolean connect(ICallBack callBack);

	public ICallBack getCallBack();
}
