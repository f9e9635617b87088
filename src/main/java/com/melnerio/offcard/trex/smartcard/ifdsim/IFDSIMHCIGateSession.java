package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.HCICommand;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIListener;
import com.melnerio.offcard.trex.smartcard.etsi.HCIProprietary;
import com.melnerio.offcard.trex.smartcard.etsi.HCIResponse;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;

import java.io.IOException;

/**
 * A sender and receiver for one HCI gate (identified by its 1-byte ID). Received
 * {@link HCICommand}s/{@link HCIEvent}s/{@link HCIProprietary}s are forwarded to the registered {@link HCIListener}.
 */
public class IFDSIMHCIGateSession extends HCIGateSession<IFDSIMHCISession> {

	/** The toplevel (i.e., physical interface) HCI session. */
	final IFDSIMHCISession hciSession;

	/** The (1-byte) gate ID. */
	final int gate;

	/** The name of this session, used for the listener thread names. */
	final String name;

	/**
	 * Set via {@link #setListener(HCIListener)}.
	 * Forwarding received data to it is synchronized on {@link #listenerLock}.
	 */
	volatile HCIListener listener;
	/** See {@link #listener}. */
	final Object listenerLock = new Object();
	/**
	 * There is one background thread per message kind. Each is null while no listener is set.
	 */
	private CommandListener commandListener;
	private EventListener eventListener;
	private ProprietaryListener proprietaryListener;

	/** When {@link #listener} == <code>null</code>, buffers the next {@link HCICommand} received from the reader. */
	HCICommand pendingCommand;
	/** When {@link #listener} == <code>null</code>, buffers the next {@link HCIEvent} received from the reader. */
	HCIEvent pendingEvent;
	/**
	 * When {@link #listener} == <code>null</code>, buffers the next {@link HCIProprietary} received from the reader.
	 */
	HCIProprietary pendingProprietary;

	/**
	 * Construct for a new {@link HCIGateSession}.
	 * 
	 * @param session The toplevel HCI session.
	 * @param gate The (1-byte) gate ID.
	 * @param name The name of this session.
	 * @param createOpen Determines whether pipes shall be created/opened for the gate.
	 * @throws IllegalArgumentException If <code>createOpen</code> is invalid.
	 * @throws UnsupportedOperationException If the SCs protocol is not supported.
	 * @throws IllegalStateException If the SCs protocol is unknown.
	 */
	public IFDSIMHCIGateSession(final IFDSIMHCISession session, final int gate, final String name,
	                            @LogFormat(prefix="create/open_pipes=") HCISession.PipeHandling createOpen) {
		this.hciSession = session;
		this.gate = gate;
		this.name = name;
		// This ID is copied once from the session and handed to every listener set later.
		this.physicalInterfaceID = session.getPhysicalInterfaceID();
		
		// Checks run under the session lock, the same lock used for every other protocol read.
		synchronized (session) {
			// validate pipe handling
			switch (createOpen) {
				case NONE:
				case CREATE_PIPE:
				case OPEN_PIPE:
					// Under protocol 33, only CREATE_AND_OPEN_PIPE is allowed.
					if (hciSession.terminal.getProtocol() == 33) {
						throw new IllegalArgumentException("invalid pipe handling parameter: " + createOpen +
						                                   " (must be " + HCISession.PipeHandling.CREATE_AND_OPEN_PIPE +
						                                   " when \"Protocol=CEM\")");
					}
					break;
				// Close and delete handling is rejected for every protocol.
				case CLOSE_PIPE:
				case DELETE_PIPE:
				case CLOSE_AND_DELETE_PIPE:
					throw new IllegalArgumentException("invalid pipe handling parameter: " + createOpen);
			}
			
			// check protocol
			switch (hciSession.terminal.getProtocol()) {
				case 30:
				case 31:
				case 32:
					throw new UnsupportedOperationException("protocol not (yet) supported: " +
					                                        IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(hciSession.terminal.getProtocol()));
					
				case 33:
					break;
					
				default:
					StringBuilder message = new StringBuilder("unknown protocol: ").append(hciSession.terminal.getProtocol());
					// The protocol name is appended only when one is known for the value.
					String protName = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(hciSession.terminal.getProtocol());
					if (protName != null) {
						message.append(" (").append(protName).append(')');
					}
					throw new IllegalStateException(message.toString());
					
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public int getGate() {
		return gate;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void setListener(final HCIListener listener) {
		// The outgoing listener is reset to physical interface ID 0 before it is replaced. This
		// also happens when the same listener is set again, which then gets the real ID back
		// below.
		if (this.listener != null) {
			this.listener.setPhysicalInterfaceID(0);
		}
		
		// terminate listener thread if no listener is set
		if (listener == null) {
			if (commandListener != null) {
				commandListener.terminate();
				commandListener = null;
			}
			if (eventListener != null) {
				eventListener.terminate();
				eventListener = null;
			}
			if (proprietaryListener != null) {
				proprietaryListener.terminate();
				proprietaryListener = null;
			}
		}
		
		// register listener
		this.listener = listener;
		// The listener is assigned before any thread is created, so a new thread does not find it
		// null and park its first item.
		if (listener != null) {
			// inform new listener about physical interface ID
			listener.setPhysicalInterfaceID(physicalInterfaceID);
			
			// create & start listener thread if needed
			if (commandListener == null) {
				commandListener = new CommandListener();
			}
			if (eventListener == null) {
				eventListener = new EventListener();
			}
			if (proprietaryListener == null) {
				proprietaryListener = new ProprietaryListener();
			}
		}
	}

	/** Terminates the listener threads, leaving {@link #listener} as it is. */
	private synchronized void stopListenerThreads() {
		if (commandListener != null) {
			commandListener.terminate();
			commandListener = null;
		}
		if (eventListener != null) {
			eventListener.terminate();
			eventListener = null;
		}
		if (proprietaryListener != null) {
			proprietaryListener.terminate();
			proprietaryListener = null;
		}
	}

	/**
	 * Connects this HCI session, i.e., connects {@link #hciSession} (if it hasn't been already connected).
	 * 
	 * @throws IOException
	 *             On I/O errors.
	 */
	@Override
	protected Object connectRaw() throws IOException {
		// Check and connect share the session lock, so concurrent callers connect the session only
		// once.
		synchronized (hciSession) {
			if (!hciSession.isConnected()) {
				hciSession.connect();
			}
		}
		// Listener threads stopped by a disconnect start again for the current listener.
		HCIListener lstnr = listener;
		if (lstnr != null) {
			setListener(lstnr);
		}
		// There is no connection object to return.
		return null;
	}

	/**
	 * Calls {@link #hciSession}<code>.disconnect()</code>.
	 * 
	 * @throws IOException
	 *             On I/O errors.
	 */
	@Override
	protected void disconnectRaw() throws IOException {
		stopListenerThreads();
		hciSession.disconnect();
	}

	/**
	 * Calls {@link #hciSession}<code>.isConnected()</code>.
	 * 
	 * @return <code>true</code> if {@link #hciSession} reports so, <code>false</code> otherwise.
	 * @throws IOException
	 *             On I/O errors.
	 */
	@NotLogged
	@Override
	public boolean isConnected() throws IOException {
		return hciSession.isConnected();
	}

	/**
	 * Calls {@link #hciSession}<code>.reset()</code> (which resets the SC).
	 * 
	 * @throws IOException
	 *             On I/O errors.
	 * @throws IllegalStateException
	 *             If the terminal has no virtual card.
	 */
	@Override
	protected Object resetRaw() throws IOException {
		synchronized (hciSession) {
			// terminal not connected -> throw an exception
			if (hciSession.terminal.getVirtualCard(false) == null) {
				throw new IllegalStateException("terminal is not connected");
			}
			hciSession.reset();
		}
		return null;
	}

	/**
	 * Sends <em>command</em> via the gate receiver of {@link #hciSession}.
	 * 
	 * @param command
	 *            The {@link HCICommand} to send to the SC.
	 * @return The {@link HCIResponse} received from the SC
	 * @throws UnsupportedOperationException
	 *             If the protocol is not supported.
	 * @throws IllegalStateException
	 *             If the protocol is unknown.
	 * @throws IOException On I/O or any other sending error.
	 */
	@Override
	protected HCIResponse transmitRaw(final HCICommand command) throws IOException {
		// get protocol
		int protocol;
		// Only the protocol read holds the session lock. Sending happens outside it.
		synchronized (hciSession) {
			protocol = hciSession.terminal.getProtocol();
		}
		
		// act depending on protocol
		switch (protocol) {
			case 30:
			case 31:
			case 32:
				throw new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol));

			case 33:
				try {
					// The response comes straight from the gate receiver.
					return hciSession.getGateReceiver(gate).send(command);
				} catch (Exception x) {
					// An IOException passes through unchanged. Any other failure is wrapped, with
					// the cause kept.
					throw (x instanceof IOException ? (IOException) x :
					       new IOException("failed to send APDU " + command, x));
				}
				
			default:
				StringBuilder message = new StringBuilder("unknown protocol: ").append(protocol);
				String protName = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
				if (protName != null) {
					message.append(" (").append(protName).append(')');
				}
				throw new IllegalStateException(message.toString());
		}
	}

	/**
	 * Sends <em>event</em> to the SC.
	 * 
	 * @param event
	 *            The {@link HCIEvent} to send to the SC.
	 * @throws UnsupportedOperationException
	 *             If the protocol is not supported.
	 * @throws IllegalStateException
	 *             If the protocol is unknown.
	 * @throws IOException
	 *             If <code>event</code> could not be sent.
	 */
	@Override
	protected void transmitRaw(final HCIEvent event) throws IOException {
		// get protocol
		int protocol;
		synchronized (hciSession) {
			protocol = hciSession.terminal.getProtocol();
		}
		
		switch (protocol) {
			case 30:
			case 31:
			case 32:
				throw new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol));

			case 33:
				try {
					// Events get no response; a successful send just leaves the switch.
					hciSession.getGateReceiver(gate).send(event);
				} catch (Exception x) {
					throw (x instanceof IOException ? (IOException) x :
					       new IOException("failed to send HCI event " + event, x));
				}
				break;
				
			default:
				StringBuilder message = new StringBuilder("unknown protocol: ").append(protocol);
				String protName = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
				if (protName != null) {
					message.append(" (").append(protName).append(')');
				}
				throw new IllegalStateException(message.toString());
		}
	}

	/**
	 * Sends <em>message</em> to the SC.
	 * 
	 * @param message
	 *            The {@link HCIProprietary} message to send to the SC.
	 * @throws UnsupportedOperationException
	 *             If the protocol is not supported.
	 * @throws IllegalStateException
	 *             If the protocol is unknown.
	 * @throws IOException If <code>message</code> could not be sent.
	 */
	@Override
	protected void transmitRaw(final HCIProprietary message) throws IOException {
		// get protocol
		int protocol;
		synchronized (hciSession) {
			protocol = hciSession.terminal.getProtocol();
		}
		
		// act depending on protocol
		switch (protocol) {
			case 30:
			case 31:
			case 32:
				throw new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol));

			case 33:
				try {
					hciSession.getGateReceiver(gate).send(message);
				} catch (Exception x) {
					throw (x instanceof IOException ? (IOException) x :
					       new IOException("failed to send HCI proprietary message " + message, x));
				}
				break;
				
			default:
				StringBuilder error = new StringBuilder("unknown protocol: ").append(protocol);
				String protName = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
				if (protName != null) {
					error.append(" (").append(protName).append(')');
				}
				throw new IllegalStateException(error.toString());
		}
	}

	/** {@inheritDoc} */
	@NotLogged
	@Override
	public synchronized IFDSIMHCIGateSession clone() throws CloneNotSupportedException {
		// Cloning always fails, since a copy would share this gate's listener threads and buffers.
		throw new CloneNotSupportedException(IFDSIMHCIGateSession.class.getSimpleName());
	}

	/**
	 * Calls {@link #setListener(HCIListener)} with <code>null</code> as the parameter, which terminates the
	 * listener threads.
	 * 
	 * @throws Throwable On errors.
	 */
	@Override
	protected void finalize() throws Throwable {
		// Clearing the listener stops any remaining listener threads before the object is
		// collected.
		setListener(null);
		
		super.finalize();
	}

	/**
	 * A background thread keeping track of new notifications and forwarding them to {@link #listener}.
	 */
	abstract class BasicListener extends Thread {

		/**
		 * As long as <code>true</code> keep on running; if <code>false</code>, bail out on next iteration.
		 * 
		 * @see #terminate()
		 */
		volatile boolean goOn = true;

		/**
		 * @param name The thread name.
		 */
		BasicListener(final String name) {
			// run as daemon
			setDaemon(true);
			
			// register and start thread
			setName(name);
			// The thread starts from the constructor, so creating a listener object begins polling
			// right away. As a daemon it does not keep the JVM alive.
			start();
		}

		/**
		 * Terminates our thread.
		 * 
		 * @see #goOn
		 */
		void terminate() {
			// goOn is cleared first so the loop exits after the current pass. interrupt() wakes a
			// blocked wait, and yield() gives the thread a chance to run.
			goOn = false;
			interrupt();
			yield();
		}
	}

	/** Implements {@link BasicListener#run()} for {@link HCICommand}s. */
	class CommandListener extends BasicListener {

		/**
		 * Sets the thread name to <code>IFDSIM <em>name</em> Command Listener</code>.
		 */
		CommandListener() {
			super("IFDSIM " + name + " Command Listener");
		}

		/** See class description. */
		@Override
		public void run() {
			while (goOn) {
				// get protocol
				int protocol;
				synchronized (hciSession) {
					protocol = hciSession.terminal.getProtocol();
				}
				
				// act depending on protocol
				switch (protocol) {
					case 30:
					case 31:
					case 32:
						LogUtil.logError("error in HCI listener: protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol),
						                 new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol)));
						// The loop does not end here. The protocol is read again on the next pass,
						// so this error is logged on each pass while it stays unsupported.
						break;
	
					case 33:
						try {
							// check for received HCICommand
							HCICommand command;
							// A buffered command is taken before the receiver is polled again, so
							// an item parked while no listener was set is delivered first and in
							// order.
							if ((command = pendingCommand) != null || (command = hciSession.getGateReceiver(gate).receiveCommand(0)) != null) {
								synchronized (listenerLock) {
									// forward HCICommand to listener
									HCIListener lstnr;
									// The listener is read once into a local under listenerLock.
									// The same reference handles the command, and setListener
									// cannot swap it mid-delivery.
									if ((lstnr = listener) != null) {
										// The buffer is cleared before the listener runs. If
										// receiveRaw or the send throws, the command is not
										// buffered again and no response is sent.
										pendingCommand = null;
										
										// let the listener handle the command
										HCIResponse response = lstnr.receiveRaw(command);
										
										// and - of course - send response as well
										hciSession.getGateReceiver(gate).send(response);
									} else {
										// With no listener, the command is kept rather than
										// dropped, and this thread ends after the current pass.
										// Only one command can be buffered.
										pendingCommand = command;
										goOn = false;
									}
								}
							}
						} catch (Throwable t) {
							String message = t.getMessage();
							try {
								LogUtil.logError("error in HCI listener" + (message != null ? (": " + message) : ""), t);
							} catch (Throwable tt) {
								// ignore -> if failing, we have nothing to report it
							}
						}
						break;
						
					default:
						StringBuilder message = new StringBuilder("unknown protocol: ").append(protocol);
						String protName = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
						if (protName != null) {
							message.append(" (").append(protName).append(')');
						}
						LogUtil.logError("error in HCI listener", new IllegalStateException(message.toString()));
						break;
				}
			}
		}
	}

	/** Implements {@link BasicListener#run()} for {@link HCIEvent}s. */
	class EventListener extends BasicListener {

		/**
		 * Sets the thread name to <code>IFDSIM <em>name</em> Event Listener</code>.
		 */
		EventListener() {
			super("IFDSIM " + name + " Event Listener");
		}

		/** See class description. */
		@Override
		public void run() {
			while (goOn) {
				// get protocol
				int protocol;
				synchronized (hciSession) {
					protocol = hciSession.terminal.getProtocol();
				}
				
				// act depending on protocol
				switch (protocol) {
					case 30:
					case 31:
					case 32:
						LogUtil.logError("error in HCI listener: protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol),
						                 new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol)));
						break;
	
					case 33:
						try {
							// check for received HCIEvent
							HCIEvent event;
							if ((event = pendingEvent) != null || (event = hciSession.getGateReceiver(gate).receiveEvent(0)) != null) {
								synchronized (listenerLock) {
									// forward HCIEvent to listener
									HCIListener lstnr;
									if ((lstnr = listener) != null) {
										pendingEvent = null;
										// Events need no reply, so delivering to the listener is
										// the last step.
										lstnr.receiveRaw(event);
									} else {
										// As with commands, one event is parked and this thread
										// ends.
										pendingEvent = event;
										goOn = false;
									}
								}
							}
						} catch (Throwable t) {
							String message = t.getMessage();
							try {
								LogUtil.logError("error in HCI listener" + (message != null ? (": " + message) : ""), t);
							} catch (Throwable tt) {
								// ignore -> if failing, we have nothing to report it
							}
						}
						break;
						
					default:
						StringBuilder message = new StringBuilder("unknown protocol: ").append(protocol);
						String protName = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
						if (protName != null) {
							message.append(" (").append(protName).append(')');
						}
						LogUtil.logError("error in HCI listener", new IllegalStateException(message.toString()));
						break;
				}
			}
		}
	}

	/** Implements {@link BasicListener#run()} for {@link HCIProprietary} messages. */
	class ProprietaryListener extends BasicListener {

		/**
		 * Sets the thread name to <code>IFDSIM <em>name</em> Proprietary Message Listener</code>.
		 */
		ProprietaryListener() {
			super("IFDSIM " + name + " Proprietary Message Listener");
		}

		/** See class description. */
		@Override
		public void run() {
			while (goOn) {
				// get protocol
				int protocol;
				synchronized (hciSession) {
					protocol = hciSession.terminal.getProtocol();
				}
				
				// act depending on protocol
				switch (protocol) {
					case 30:
					case 31:
					case 32:
						LogUtil.logError("error in HCI listener: protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol),
						                 new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol)));
						break;
	
					case 33:
						try {
							// check for received HCIProprietary message
							HCIProprietary message;
							if ((message = pendingProprietary) != null || (message = hciSession.getGateReceiver(gate).receiveProprietary(0)) != null) {
								synchronized (listenerLock) {
									// forward HCIProprietary message to listener
									HCIListener lstnr;
									if ((lstnr = listener) != null) {
										pendingProprietary = null;
										// Proprietary messages get no reply from this loop.
										lstnr.receiveRaw(message);
									} else {
										// One message is parked and this thread ends until a
										// listener is set again.
										pendingProprietary = message;
										goOn = false;
									}
								}
							}
						} catch (Throwable t) {
							String error = t.getMessage();
							try {
								LogUtil.logError("error in HCI listener" + (error != null ? (": " + error) : ""), t);
							} catch (Throwable tt) {
								// ignore -> if failing, we have nothing to report it
							}
						}
						break;
						
					default:
						StringBuilder error = new StringBuilder("unknown protocol: ").append(protocol);
						String protName = IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(protocol);
						if (protName != null) {
							error.append(" (").append(protName).append(')');
						}
						LogUtil.logError("error in HCI listener", new IllegalStateException(error.toString()));
						break;
				}
			}
		}
	}
}
