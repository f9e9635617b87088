package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.util.Aid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds the card components of one card keyed by AID, with the issuer security domain kept apart
 * from the map, and tells registered listeners about every change.
 */
public class CardComponentCache {
	
	/**
	 * TreeMap keeps the entries in AID order, so every list built from it comes out in that order.
	 * A second put with the same AID replaces the earlier proxy.
	 */
	private SortedMap _cardComponents = new TreeMap();
	private IssuerSecurityDomainProxy _issuerSecurityDomain;
	/**
	 * A HashSet means a listener registered twice is notified only once, and the order of
	 * notification is not fixed.
	 */
	private Set _listeners = new HashSet();
	private CardAppletProxy _selectedCardApplet;
	
	public void addCardComponent(CardComponentProxy cardComponent) {
		addCardComponent(cardComponent, true);
	}
	
	/**
	 * Issuer security domain proxies are dropped with no event. An AID already present is
	 * overwritten without invalidating the old proxy, and the event is still fired.
	 */
	public void addCardComponent(CardComponentProxy cardComponent, boolean singleEvent) {
		// Do not add Issuer Security Domains! Use #setIssuerSecurityDomain() for them.
		if (!(cardComponent instanceof IssuerSecurityDomainProxy)) {
			_cardComponents.put(cardComponent.getAid(), cardComponent);
			int eventType = singleEvent ? CardComponentEvent.ADD : CardComponentEvent.SUBSET_ADD;
			fireCardComponentEvent(new CardComponentEvent(eventType, cardComponent));
		}
	}

	public void addCardComponentListener(ICardComponentListener listener) {
		_listeners.add(listener);
	}

	/**
	 * A null AID stands for the issuer security domain. So null matches null, or matches the ISD's
	 * own AID when an ISD is set, and matches nothing else when none is set.
	 */
	private boolean areAidsEqual(Aid aid1, Aid aid2) {
		if (aid1 == null) {
			if (aid2 == null) {
				return true;
			} else {
				return (_issuerSecurityDomain != null) ? aid2.equals(_issuerSecurityDomain.getAid()) : false;
			}
		} else {
			if (aid2 == null) {
				return (_issuerSecurityDomain != null) ? aid1.equals(_issuerSecurityDomain.getAid()) : false;
			} else {
				return aid1.equals(aid2);
			}
		}
	}

	/**
	 * Every proxy is invalidated before the references are dropped, so code still holding one gets
	 * IllegalStateException from assertAlive. REMOVE_ALL, with a null component, is fired last, so
	 * listeners see an empty cache.
	 */
	public void clear() {
		if (_issuerSecurityDomain != null) {
			_issuerSecurityDomain.invalidate();
			_issuerSecurityDomain = null;
		}
		for (Iterator iter = _cardComponents.values().iterator(); iter.hasNext();) {
			((CardComponentProxy) iter.next()).invalidate();
		}
		_cardComponents.clear();
		_selectedCardApplet = null;
		fireCardComponentEvent(new CardComponentEvent(CardComponentEvent.REMOVE_ALL, null));
	}

	/**
	 * The listener set is copied to an array first, so a listener may add or remove listeners
	 * inside its callback without breaking the iteration. An exception thrown by one listener
	 * stops the rest from being called.
	 */
	public void fireCardComponentEvent(CardComponentEvent event) {
		if (!_listeners.isEmpty()) {
			ICardComponentListener[] listeners = (ICardComponentListener[]) _listeners.toArray(new ICardComponentListener[_listeners.size()]);
			for (int i = 0; i < listeners.length; i++) {
				listeners[i].cardComponentChanged(event);
			}
		}
	}

	/**
	 * Returns the specified subtype of the card components are associated to the specified security
	 * domain AID. The object itself is not returned by this method.
	 * 
	 * @param subset	card component subset
	 * @param securityDomainAid	specified security domain AID pointing to a Security Domain
	 * 							(key set) or a management/associated security domain
	 */
	public CardComponentProxy[] getAllAssociatedCardComponents(CardComponentSubset subset, Aid securityDomainAid) {
		// Unlike getAssociatedCardComponents, this also walks down through every security domain
		// associated to the given one.
		List ccs = internalGetAllAssociatedCardComponents(subset, securityDomainAid);
		return (CardComponentProxy[]) ccs.toArray(new CardComponentProxy[ccs.size()]);
	}

	/**
	 * Returns the card applets which are associated to the specified security domain AID. The object
	 * itself is not returned by this method.
	 * 
	 * @param securityDomainAid	specified security domain AID pointing to a Security Domain (key set)
	 * 							or a management/associated security domain
	 */
	public CardAppletProxy[] getAssociatedCardApplets(Aid securityDomainAid) {
		List cas = internalGetAssociatedCardComponents(CardComponentSubset.Applets, securityDomainAid);
		return (CardAppletProxy[]) cas.toArray(new CardAppletProxy[cas.size()]);
	}

	/**
	 * Returns the specified subtype of the card components which are associated to the specified
	 * security domain AID. The object itself is not returned by this method.
	 * 
	 * @param subset	card component subset
	 * @param securityDomainAid	specified security domain AID pointing to a Security Domain (key set)
	 * 							or a management/associated security domain
	 */
	public CardComponentProxy[] getAssociatedCardComponents(CardComponentSubset subset, Aid securityDomainAid) {
		List ccs = internalGetAssociatedCardComponents(subset, securityDomainAid);
		return (CardComponentProxy[]) ccs.toArray(new CardComponentProxy[ccs.size()]);
	}

	/**
	 * Returns the packages associated to the specified security domain AID excluding the
	 * management/associated security domain. The object itself is not returned by this method.
	 * 
	 * @param securityDomainAid	specified security domain AID pointing to a Security Domain (key set)
	 * 							or a management/associated security domain
	 */
	public CardPackageProxy[] getAssociatedCardPackages(Aid securityDomainAid) {
		List cps = internalGetAssociatedCardComponents(CardComponentSubset.Packages, securityDomainAid);
		return (CardPackageProxy[]) cps.toArray(new CardPackageProxy[cps.size()]);
	}

	/**
	 * Returns the Security Domains associated to the specified security domain AID excluding the
	 * management/associated security domain. The object itself is not returned by this method.
	 * 
	 * @param securityDomainAid	specified security domain AID pointing to a Security Domain (key set)
	 * 							or a management/associated security domain
	 */
	public SecurityDomainProxy[] getAssociatedSecurityDomains(Aid securityDomainAid) {
		List sds = internalGetAssociatedCardComponents(CardComponentSubset.SecurityDomains, securityDomainAid);
		return (SecurityDomainProxy[]) sds.toArray(new SecurityDomainProxy[sds.size()]);
	}

	/**
	 * With strict, only an exact CardAppletProxy is returned and subclasses give null. Without
	 * strict, any subclass is accepted.
	 */
	public CardAppletProxy getCardApplet(Aid appletAid, boolean strict) {
		CardComponentProxy cc = getCardComponent(appletAid);
		if (strict) {
			if (cc != null && cc.getClass() == CardAppletProxy.class) {
				return (CardAppletProxy) cc;
			}
		} else {
			if (cc instanceof CardAppletProxy) {
				return (CardAppletProxy) cc;
			}
		}
		return null;
	}

	/**
	 * Returns the card applets on the card. The object itself is not returned by this method.
	 */
	public CardAppletProxy[] getCardApplets() {
		List cas = internalGetCardComponents(CardComponentSubset.Applets);
		return (CardAppletProxy[]) cas.toArray(new CardAppletProxy[cas.size()]);
	}

	/**
	 * A null AID returns the ISD, which is itself null when none is set. The ISD is checked before
	 * the map because addCardComponent never stores it there.
	 */
	public CardComponentProxy getCardComponent(Aid aid) {
		if (aid == null) {
			return _issuerSecurityDomain;
		} else if (_issuerSecurityDomain != null && _issuerSecurityDomain.getAid().equals(aid)) {
			return _issuerSecurityDomain;
		} else {
			return (CardComponentProxy) _cardComponents.get(aid);
		}
	}

	/**
	 * Returns the specified subtype of the card components on the card. The object itself is not
	 * returned by this method.
	 * 
	 * @param subset	card component subset
	 */
	public CardComponentProxy[] getCardComponents(CardComponentSubset subset) {
		List ccs = internalGetCardComponents(subset);
		return (CardComponentProxy[]) ccs.toArray(new CardComponentProxy[ccs.size()]);
	}

	public CardPackageProxy getCardPackage(Aid packageAid) {
		CardComponentProxy cc = getCardComponent(packageAid);
		if (cc instanceof CardPackageProxy) {
			return (CardPackageProxy) cc;
		} else {
			return null;
		}
	}

	/**
	 * Returns the packages on the card. The object itself is not returned by this method.
	 */
	public CardPackageProxy[] getCardPackages() {
		List cps = internalGetCardComponents(CardComponentSubset.Packages);
		return (CardPackageProxy[]) cps.toArray(new CardPackageProxy[cps.size()]);
	}

	public IssuerSecurityDomainProxy getIssuerSecurityDomain() {
		return _issuerSecurityDomain;
	}

	/**
	 * Strict and non-strict work as in getCardApplet: exact class versus any subclass of
	 * SecurityDomainProxy.
	 */
	public SecurityDomainProxy getSecurityDomain(Aid securityDomainAid, boolean strict) {
		CardComponentProxy cc = getCardComponent(securityDomainAid);
		if (strict) {
			if (cc != null && cc.getClass() == SecurityDomainProxy.class) {
				return (SecurityDomainProxy) cc;
			}
		} else {
			if (cc instanceof SecurityDomainProxy) {
				return (SecurityDomainProxy) cc;
			}
		}
		return null;
	}

	/**
	 * Returns the Security Domains on the card. The object itself is not returned by this method.
	 */
	public SecurityDomainProxy[] getSecurityDomains() {
		List sds = internalGetCardComponents(CardComponentSubset.SecurityDomains);
		return (SecurityDomainProxy[]) sds.toArray(new SecurityDomainProxy[sds.size()]);
	}

	public CardAppletProxy getSelectedCardApplet() {
		return _selectedCardApplet;
	}

	/**
	 * Retrieves all self associated Security Domains on the card. The object itself is not returned by this method.
	 */
	public SecurityDomainProxy[] getSelfAssociatedSecurityDomains() {
		// Only map entries are scanned, so the ISD is never part of the result. A domain whose
		// associated AID is null fails the equals test and is left out.
		List sds = new ArrayList();
		for (Iterator iter = _cardComponents.values().iterator(); iter.hasNext();) {
			CardComponentProxy cc = (CardComponentProxy) iter.next();
			if (cc instanceof SecurityDomainProxy) {
				if (cc.getAid().equals(cc.getAssociatedSecurityDomainAid())) {
					sds.add(cc);
				}
			}
		}
		return (SecurityDomainProxy[]) sds.toArray(new SecurityDomainProxy[sds.size()]);
	}

	/**
	 * Depth first: the direct components come first, then the full subtree of each directly
	 * associated security domain. The self-check in the inner method stops a domain associated to
	 * itself from recursing. Two domains associated to each other would recurse without end.
	 */
	private List internalGetAllAssociatedCardComponents(CardComponentSubset subset, Aid securityDomainAid) {
		List ccs = internalGetAssociatedCardComponents(subset, securityDomainAid);
		SecurityDomainProxy[] sds = getAssociatedSecurityDomains(securityDomainAid);
		for (int i = 0; i < sds.length; i++) {
			ccs.addAll(internalGetAllAssociatedCardComponents(subset, sds[i].getAid()));
		}
		return ccs;
	}

	/**
	 * Returns a list of CardComponents of the specified type for the given associated security
	 * domain.
	 * 
	 * @param subset
	 *            card component subset
	 * @param securityDomainAid
	 *            the associated security domain identifier, null representing the ISDs
	 */
	private List internalGetAssociatedCardComponents(CardComponentSubset subset, Aid securityDomainAid) {
		// The domain is looked up only so it can be excluded from its own result. For a null AID
		// this matches components whose associated AID is null or equal to the ISD's AID.
		SecurityDomainProxy sd = getSecurityDomain(securityDomainAid, false);
		List ccs = new ArrayList();
		for (Iterator iter = _cardComponents.values().iterator(); iter.hasNext();) {
			CardComponentProxy cc = (CardComponentProxy) iter.next();
			// Security Domain is associated to itself. Do not count itself as "associated".
			if (cc != sd) {
				if (subset.isInSubset(cc) && areAidsEqual(securityDomainAid, cc.getAssociatedSecurityDomainAid())) {
					ccs.add(cc);
				}
			}
		}
		return ccs;
	}

	/**
	 * The ISD, if it falls in the subset, always comes first, followed by the map entries in AID
	 * order.
	 */
	private List internalGetCardComponents(CardComponentSubset subset) {
		List ccs = new ArrayList();
		if (_issuerSecurityDomain != null && subset.isInSubset(_issuerSecurityDomain)) {
			ccs.add(_issuerSecurityDomain);
		}
		for (Iterator iter = _cardComponents.values().iterator(); iter.hasNext();) {
			CardComponentProxy cc = (CardComponentProxy) iter.next();
			if (subset.isInSubset(cc)) {
				ccs.add(cc);
			}
		}
		return ccs;
	}

	public CardComponentProxy removeCardComponent(Aid aid) {
		return removeCardComponent(aid, true);
	}

	/**
	 * An unknown AID returns null and fires nothing. The event is fired before invalidate, so
	 * listeners can still use the removed component. The ISD is not in the map and cannot be
	 * removed here.
	 */
	public CardComponentProxy removeCardComponent(Aid aid, boolean singleEvent) {
		CardComponentProxy cc = (CardComponentProxy) _cardComponents.remove(aid);
		if (cc != null) {
			int eventType = singleEvent ? CardComponentEvent.REMOVE : CardComponentEvent.SUBSET_REMOVE;
			fireCardComponentEvent(new CardComponentEvent(eventType, cc));
			cc.invalidate();
		}
		return cc;
	}

	public void removeCardComponentListener(ICardComponentListener listener) {
		_listeners.remove(listener);
	}
	
	/**
	 * No event is fired, and a previously set ISD is not invalidated.
	 */
	void setIssuerSecurityDomain(IssuerSecurityDomainProxy issuerSecurityDomain) {
		_issuerSecurityDomain = issuerSecurityDomain;
	}

	/**
	 * No event is fired when the selection changes.
	 */
	void setSelectedCardApplet(CardAppletProxy cardApplet) {
		_selectedCardApplet = cardApplet;
	}

}
