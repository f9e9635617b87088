/*
 * Abstract base for a session on one HCI gate. It extends the generic command/response Session
 * with two more outbound paths: events and proprietary messages. Each path has its own ordered
 * transformer list, created on first add. transmit checks the connection, passes the message
 * through every transformer in list order with logging, then hands the result to the matching
 * abstract transmitRaw. Every public method is synchronized on the session, and clone deep-copies
 * both lists.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class HCIGateSession<S extends HCISession> extends Session<HCICommand, HCIResponse, Object> {
	/**
	 * Stays null until the first add or insert; every reader treats null the same as an empty
	 * list. Copy-on-write lets iterators and transmit loops run over a stable snapshot while the
	 * list is changed.
	 */
	private CopyOnWriteArrayList<Transformer<HCIEvent>> eventTransformers = null;
	private CopyOnWriteArrayList<Transformer<HCIProprietary>> proprietaryTransformers = null;
	
	protected HCIGateSession() {
		super();
		// Passes null as the class filter to the inherited removers. In this class's own removers,
		// null matches every transformer.
		removeCommandTransformers(null);
		removeResponseTransformers(null);
		removeAutoResponseHandlers(null);
	}
	
	public abstract int getGate();
	
	public abstract void setListener(HCIListener listener);
	
	@Override
	protected abstract Object connectRaw() throws IOException;

	@Override
	protected abstract Object resetRaw() throws IOException;

	@Override
	protected abstract HCIResponse transmitRaw(HCICommand command) throws IOException;
	
	@NotLogged
	@Override
	public synchronized HCIGateSession<S> clone() throws CloneNotSupportedException {
		// clone also all transformers
		@SuppressWarnings("unchecked")
		HCIGateSession<S> session = (HCIGateSession<S>)super.clone();
		
		// Each transformer is cloned, so the copy and the original never share transformer state.
		// The list is gathered in an ArrayList first, then added in one addAll, so the
		// copy-on-write array is built once rather than once per element.
		if (this.eventTransformers != null) {
			session.eventTransformers = new CopyOnWriteArrayList<Transformer<HCIEvent>>();
			ArrayList<Transformer<HCIEvent>> tmp = new ArrayList<Transformer<HCIEvent>>(this.eventTransformers);
			for (int i = 0; i < tmp.size(); i++) {
				tmp.set(i, tmp.get(i).clone());
			}
			session.eventTransformers.addAll(tmp);
		}
			
		if (this.proprietaryTransformers != null) {
			session.proprietaryTransformers = new CopyOnWriteArrayList<Transformer<HCIProprietary>>();
			ArrayList<Transformer<HCIProprietary>> tmp = new ArrayList<Transformer<HCIProprietary>>(this.proprietaryTransformers);
			for (int i = 0; i < tmp.size(); i++) {
				tmp.set(i, tmp.get(i).clone());
			}
			session.proprietaryTransformers.addAll(tmp);
		}
			
		return session;
	}

	@Override
	protected void finalize() throws Throwable {
		// Detaches the listener before the superclass finalizer runs.
		this.setListener(null);
		super.finalize();
	}
	
	@Final
	@NotLogged
	public synchronized void addEventTransformer(Transformer<HCIEvent> eventTrafo) {
		if (eventTrafo == null) {
			throw new NullPointerException();
		}
		
		if (this.eventTransformers == null) {
			this.eventTransformers = new CopyOnWriteArrayList<Transformer<HCIEvent>>();
		}
		this.eventTransformers.add(eventTrafo);
	}
	
	@Final
	@NotLogged
	public synchronized void removeEventTransformer(Transformer<HCIEvent> eventTrafo) {
		if (this.eventTransformers != null) {
			this.eventTransformers.remove(eventTrafo);
		}
	}
	
	@Final
	@NotLogged
	public synchronized void removeEventTransformers(Class<? extends Transformer<HCIEvent>> trafoClass) {
		if (this.eventTransformers != null) {
			// Removing inside this loop is allowed because the copy-on-write iterator walks a
			// snapshot. remove(trafo) drops the first equal entry.
			for (Transformer<HCIEvent> trafo: this.eventTransformers) {
				if ((trafoClass == null) || (trafoClass.isAssignableFrom(trafo.getClass()))) {
					this.eventTransformers.remove(trafo);
				}
			}
		}
	}
	
	@Final
	@NotLogged
	public synchronized void insertEventTransformerBefore(Transformer<HCIEvent> eventTrafo, Class<? extends Transformer<HCIEvent>> trafoClass) {
		if (eventTrafo == null) {
			throw new NullPointerException();
		}
		
		if (this.eventTransformers == null) {
			addEventTransformer(eventTrafo);
		} else {
			// i stops at the first transformer whose class is trafoClass or a subtype of it. With
			// no match, or a null trafoClass, i ends at size and the new transformer is appended.
			// For example, with [A,B,C] and B matching, i=1, giving [A,N,B,C].
			int i = 0;
			int size = this.eventTransformers.size();
			if (trafoClass != null) {
				while (i < size) {
					Transformer<HCIEvent> trafo = this.eventTransformers.get(i);
					if (trafoClass.isAssignableFrom(trafo.getClass())) {
						break;
					}
					i++;
				}
			}
			this.eventTransformers.add(i, eventTrafo);
		}
	}
	
	@Final
	@NotLogged
	public synchronized void insertEventTransformerAfter(Transformer<HCIEvent> eventTrafo, Class<? extends Transformer<HCIEvent>> trafoClass) {
		if (eventTrafo == null) {
			throw new NullPointerException();
		}
		
		// A null class filter, or no list yet, simply appends.
		if ((this.eventTransformers == null) || (trafoClass == null)) {
			addEventTransformer(eventTrafo);
		} else {
			int i = 0;
			int size = this.eventTransformers.size();
			while (i < size) {
				Transformer<HCIEvent> trafo = this.eventTransformers.get(i);
				if (trafoClass.isAssignableFrom(trafo.getClass())) {
					break;
				}
				i++;
			}
			// A match at i inserts at i+1. With no match, i equals size and min(size+1, size)
			// keeps the index at size, which appends. For example, with [A,B,C] and C matching,
			// i=2 and the index is 3, the end.
			this.eventTransformers.add(Math.min(i + 1, size), eventTrafo);
		}
	}
	
	@Final
	@NotLogged
	public synchronized Iterator<Transformer<HCIEvent>> eventTransformers() {
		// The iterator sees the list as it was at this call and does not reflect later adds or
		// removes. Its remove is unsupported.
		if (this.eventTransformers != null) {
			return this.eventTransformers.iterator();
		} else {
			return new ArrayList<Transformer<HCIEvent>>(0).iterator();
		}
	}
	
	@Final
	@NotLogged
	public synchronized <T extends Transformer<HCIEvent>> T getEventTransformer(Class<T> trafoClass) {
		// Returns the first match in list order, or null if none matches. trafoClass must be
		// non-null once any transformer has been added.
		T result = null;
		if (this.eventTransformers != null) {
			for (Transformer<HCIEvent> trafo: this.eventTransformers) {
				if (trafoClass.isAssignableFrom(trafo.getClass())) {
					result = trafoClass.cast(trafo);
					break;
				}
			}	
		}
		return result;
	}
	
	@Final
	@NotLogged
	public synchronized void addProprietaryTransformer(Transformer<HCIProprietary> proprietaryTrafo) {
		if (proprietaryTrafo == null) {
			throw new NullPointerException();
		}
		
		if (this.proprietaryTransformers == null) {
			this.proprietaryTransformers = new CopyOnWriteArrayList<Transformer<HCIProprietary>>();
		}
		this.proprietaryTransformers.add(proprietaryTrafo);
	}
	
	@Final
	@NotLogged
	public synchronized void removeProprietaryTransformer(Transformer<HCIProprietary> proprietaryTrafo) {
		if (this.proprietaryTransformers != null) {
			this.proprietaryTransformers.remove(proprietaryTrafo);
		}
	}
	
	@Final
	@NotLogged
	public synchronized void removeProprietaryTransformers(Class<? extends Transformer<HCIProprietary>> trafoClass) {
		if (this.proprietaryTransformers != null) {
			// Same snapshot iteration as removeEventTransformers, and a null class removes every
			// proprietary transformer.
			for (Transformer<HCIProprietary> trafo: this.proprietaryTransformers) {
				if ((trafoClass == null) || (trafoClass.isAssignableFrom(trafo.getClass()))) {
					this.proprietaryTransformers.remove(trafo);
				}
			}
		}
	}
	
	@Final
	@NotLogged
	public synchronized void insertProprietaryTransformerBefore(Transformer<HCIProprietary> proprietaryTrafo, Class<? extends Transformer<HCIProprietary>> trafoClass) {
		if (proprietaryTrafo == null) {
			throw new NullPointerException();
		}
		
		if (this.proprietaryTransformers == null) {
			addProprietaryTransformer(proprietaryTrafo);
		} else {
			int i = 0;
			int size = this.proprietaryTransformers.size();
			// Same placement rule as insertEventTransformerBefore: the first match gets the new
			// entry in front of it, otherwise it goes at the end.
			if (trafoClass != null) {
				while (i < size) {
					Transformer<HCIProprietary> trafo = this.proprietaryTransformers.get(i);
					if (trafoClass.isAssignableFrom(trafo.getClass())) {
						break;
					}
					i++;
				}
			}
			this.proprietaryTransformers.add(i, proprietaryTrafo);
		}
	}
	
	@Final
	@NotLogged
	public synchronized void insertProprietaryTransformerAfter(Transformer<HCIProprietary> proprietaryTrafo, Class<? extends Transformer<HCIProprietary>> trafoClass) {
		if (proprietaryTrafo == null) {
			throw new NullPointerException();
		}
		
		if ((this.proprietaryTransformers == null) || (trafoClass == null)) {
			addProprietaryTransformer(proprietaryTrafo);
		} else {
			int i = 0;
			int size = this.proprietaryTransformers.size();
			while (i < size) {
				Transformer<HCIProprietary> trafo = this.proprietaryTransformers.get(i);
				if (trafoClass.isAssignableFrom(trafo.getClass())) {
					break;
				}
				i++;
			}
			// The index is bounded by size, so a missing match appends instead of going out of
			// range.
			this.proprietaryTransformers.add(Math.min(i + 1, size), proprietaryTrafo);
		}
	}
	
	@Final
	@NotLogged
	public synchronized Iterator<Transformer<HCIProprietary>> proprietaryTransformers() {
		if (this.proprietaryTransformers != null) {
			return this.proprietaryTransformers.iterator();
		} else {
			return new ArrayList<Transformer<HCIProprietary>>(0).iterator();
		}
	}
	
	@Final
	@NotLogged
	public synchronized <T extends Transformer<HCIProprietary>> T getProprietaryTransformer(Class<T> trafoClass) {
		T result = null;
		if (this.proprietaryTransformers != null) {
			for (Transformer<HCIProprietary> trafo: this.proprietaryTransformers) {
				if (trafoClass.isAssignableFrom(trafo.getClass())) {
					result = trafoClass.cast(trafo);
					break;
				}
			}	
		}
		return result;
	}
	
	@Final
	public synchronized void transmit(HCIEvent event) throws IOException {
		// The check comes first, so no transformer runs for a session that is not connected.
		if (!isConnected()) {
			throw new IOException(this.toString() + " is not connected");
		}

		if (this.eventTransformers != null) {
			for (Transformer<HCIEvent> trafo: this.eventTransformers) {
				// Once a transformer returns null, the remaining transformers are skipped and
				// transmitRaw receives null.
				if (event != null) {
					LogUtil.logInvoke(trafo, "transform", event);
					try {
						event = trafo.transform(event);
						LogUtil.logInvocationResult(trafo, "transform", event);
					} catch (RuntimeException rx) {
						LogUtil.logInvocationCaught(trafo, "transform", rx);
						throw rx;
					} catch (Error x) {
						LogUtil.logInvocationCaught(trafo, "transform", x);
						throw x;
					}
				}
			}
		}
				
		// The sequence number is logged under the inherited physicalInterfaceID just before the
		// raw send, after all transformations.
		LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
		transmitRaw(event);		
	}
	
	/**
	 * Subclasses send the fully transformed event here. It may be null if a transformer returned
	 * null.
	 */
	protected abstract void transmitRaw(HCIEvent event) throws IOException;
	
	@Final
	public synchronized void transmit(HCIProprietary message) throws IOException {
		if (!isConnected()) {
			throw new IOException(this.toString() + " is not connected");
		}

		// Same pipeline as the event transmit, but it uses the separate proprietary transformer
		// list.
		if (this.proprietaryTransformers != null) {
			for (Transformer<HCIProprietary> trafo: this.proprietaryTransformers) {
				if (message != null) {
					LogUtil.logInvoke(trafo, "transform", message);
					try {
						message = trafo.transform(message);
						LogUtil.logInvocationResult(trafo, "transform", message);
					} catch (RuntimeException rx) {
						LogUtil.logInvocationCaught(trafo, "transform", rx);
						throw rx;
					} catch (Error x) {
						LogUtil.logInvocationCaught(trafo, "transform", x);
						throw x;
					}
				}
			}
		}
				
		// Logged under the same "transmit" label as events, so both message kinds share one
		// sequence in the log.
		LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
		transmitRaw(message);		
	}

	/**
	 * Receives the message after all proprietary transformers have run. It is null if any of them
	 * returned null.
	 */
	protected abstract void transmitRaw(HCIProprietary message) throws IOException;
}
