/*
 * Stand-in for the IFDSIM host program's Java API (com.melnerio.ifdsim.api): only the members the
 * tree calls, written from its callers. Not IFDSIM itself.
 */
package com.melnerio.ifdsim.api;

/**
 * The simulator reached through an object. There is one stand-in simulator: every instance object
 * works on the same one as the static calls of Ifdsim.
 */
public class IfdsimInstance
{
	public IfdsimInstance()
	{
	}

	/** Starts a simulator without connecting; @return its process ID */
	public long startProcess(String arguments)
	{
		return Ifdsim.STATE.startProcess();
	}

	public void connectProcess(long processID) throws ConnectFailedException
	{
		if (!Ifdsim.STATE.connectProcess(processID))
		{
			throw new ConnectFailedException("no simulator process " + processID);
		}
	}

	public long connect(int instance)
	{
		return Ifdsim.connect(instance);
	}

	public long startProcessAndConnect(String arguments)
	{
		return Ifdsim.startProcessAndConnect(arguments);
	}

	public void disconnect()
	{
		Ifdsim.disconnect();
	}

	public void stopProcess(long processID)
	{
		Ifdsim.stopProcess(processID);
	}

	public void disconnectAndStopProcess()
	{
		Ifdsim.disconnectAndStopProcess();
	}

	/** @return false: nothing else is connected to the stand-in */
	public boolean isInstanceConnectedWithAnother(int instance)
	{
		return false;
	}

	/** @return false: nothing else is connected to the stand-in */
	public boolean isProcessConnectedWithAnother(long processID)
	{
		return false;
	}

	public Ifdsim.Version getVersion()
	{
		return Ifdsim.getVersion();
	}

	public void setSendCancelParams(boolean cancel, int timeout)
	{
		Ifdsim.setSendCancelParams(cancel, timeout);
	}

	public String getInstanceVersionInfo(int instance)
	{
		return Ifdsim.getInstanceVersionInfo(instance);
	}

	public String getInstanceModuleInfo(int instance)
	{
		return Ifdsim.getInstanceModuleInfo(instance);
	}

	public long getInstanceProcessId(int instance)
	{
		return Ifdsim.getInstanceProcessId(instance);
	}

	/**
	 * Creates a virtual card from a description "host::terminal||protocol||name".
	 *
	 * @return the new card's number
	 */
	public int createCard(String description)
	{
		String[] parts = description.split("\\|\\|");
		int protocol = parts.length > 1 && parts[1].equals("PROT_T0") ? Protocols.T0 : Protocols.T1;
		return Ifdsim.STATE.createCard(protocol, 0, description);
	}

	public int createCard(int protocol, String parameters, int terminal, String name, Integer count)
	{
		return Ifdsim.createCard(protocol, parameters, terminal, name, count);
	}

	public int createCard(int protocol, String parameters, String terminal, String name)
	{
		return Ifdsim.createCard(protocol, parameters, terminal, name);
	}

	public void deleteCard(int index)
	{
		Ifdsim.deleteCard(index);
	}

	public void deleteCard(Card card)
	{
		Ifdsim.STATE.deleteCard(card);
	}

	public void deleteAllVirtualCards()
	{
		Ifdsim.STATE.deleteAll();
	}

	public Card getPCSCVirtualCard(int index)
	{
		return Ifdsim.getPCSCVirtualCard(index);
	}

	public Iso14443Card get14443VirtualCard(int index)
	{
		return Ifdsim.get14443VirtualCard(index);
	}

	public Iso7816Card get7816VirtualCard(int index)
	{
		return Ifdsim.get7816VirtualCard(index);
	}

	public UsbCard getUsbVirtualCard(int index)
	{
		return Ifdsim.getUsbVirtualCard(index);
	}

	public SocketCard getSocketVirtualCard(int index)
	{
		return Ifdsim.getSocketVirtualCard(index);
	}

	public NetworkCard getNetworkVirtualCard(int index)
	{
		return Ifdsim.getNetworkVirtualCard(index);
	}

	public SwpCard getSwpVirtualCard(int index)
	{
		return Ifdsim.getSwpVirtualCard(index);
	}

	public OsciCard getOsciVirtualCard(int index)
	{
		return Ifdsim.getOsciVirtualCard(index);
	}

	public Card getSpiVirtualCard(int index)
	{
		return Ifdsim.getSpiVirtualCard(index);
	}
}
