/*
 * Named, fixed set of card component categories, each wrapping an ICardComponent.ISubset whose
 * status subsets decide membership. Membership is by exact runtime class of the proxy, so the
 * cache can filter its map by category. Each constant registers itself in two static maps, by
 * ISubset and by name, which from() reads back; getType maps a single-status subset to an
 * ICardComponent.Type.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponent.ISubset;
import com.melnerio.offcard.gp.card.components.ICardComponent.IStatusSubset;
import com.melnerio.offcard.gp.card.components.ICardComponent.Subset;
import com.melnerio.offcard.gp.util.GpPrivileges;

import java.util.HashMap;
import java.util.Map;

public class CardComponentSubset 
{
	/**
	 * Both maps must be initialized before the constants below, since static initializers run in
	 * source order and each constructor puts into them; declared after, they would be null.
	 */
	private static final Map _subsets = new HashMap();
	private static final Map _names = new HashMap();

	private ICardComponent.ISubset _subset;
	private String _name;

	public static final CardComponentSubset AllIssuerSecurityDomainComponents = new CardComponentSubset(Subset.AllIssuerSecurityDomainComponents, "IssuerSecurityDomainComponents");
	public static final CardComponentSubset AllSecurityDomainComponents = new CardComponentSubset(Subset.AllSecurityDomainComponents, "SecurityDomainComponents");
	public static final CardComponentSubset AppletsSecurityDomains = new CardComponentSubset(Subset.AppletsSecurityDomains, "AppletsSecurityDomains");
	public static final CardComponentSubset AppletsSecurityDomainsPackagesAppletClassesComponents = new CardComponentSubset(Subset.AppletsSecurityDomainsPackagesAppletClassesComponents, "AppletsSecurityDomainsPackagesAppletClassesComponents");
	public static final CardComponentSubset IssuerSecurityDomain = new CardComponentSubset(Subset.IssuerSecurityDomain, "IssuerSecurityDomain");
	/** Security Domains, except ISD */
	public static final CardComponentSubset SecurityDomains = new CardComponentSubset(Subset.SecurityDomains, "SecurityDomains");
	public static final CardComponentSubset Applets = new CardComponentSubset(Subset.Applets, "Applets");
	public static final CardComponentSubset Packages = new CardComponentSubset(Subset.Packages, "Packages");
	public static final CardComponentSubset PackagesAppletClasses = new CardComponentSubset(Subset.PackagesAppletClasses, "PackagesAppletClasses");

	private CardComponentSubset(ISubset subset, String name) {
		_name = name;
		_subset = subset;
		_names.put(name, this);
		_subsets.put(subset, this);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return _name;
	}

	public IStatusSubset[] getStatusSubsets() {
		return _subset.getStatusSubsets();
	}
	
	/**
	 * Composite subsets with more than one status subset have no single type and give null. For
	 * AppletsSecurityDomains, privileges decide: isSecurityDomain() true gives SecurityDomain,
	 * false or null privileges give Applet. Expects at least one status subset; an empty array
	 * throws at subsets[0].
	 */
	public ICardComponent.Type getType(GpPrivileges privileges) {
		boolean isSecurityDomain = false;
		if (privileges != null && privileges.isSecurityDomain()) {
			isSecurityDomain = true;
		}

		IStatusSubset[] subsets = getStatusSubsets();
		if (subsets.length > 1) {
			return null;
		} else if (subsets[0] == Subset.AppletsSecurityDomains) {
			if (isSecurityDomain) {
				return ICardComponent.Type.SecurityDomain;
			} else {
				return ICardComponent.Type.Applet;
			}
		} else {
			return subsets[0].getType();
		}
	}

	/**
	 * Returns whether this subset contains the specified card component.
	 * 
	 * @param cardComponent	card component to check
	 */
	public boolean isInSubset(CardComponentProxy cardComponent) {
		// A component belongs if any one status subset accepts it, e.g. AppletsSecurityDomains
		// accepts both SecurityDomainProxy and CardAppletProxy.
		IStatusSubset[] subsets = getStatusSubsets();
		for (int i = 0; i < subsets.length; i++) {
			if (isInStatusSubset(subsets[i], cardComponent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null for a subset or name that no constant registered.
	 */
	public static CardComponentSubset from(ICardComponent.ISubset subset) {
		return (CardComponentSubset) _subsets.get(subset);
	}

	public static CardComponentSubset from(String name) {
		return (CardComponentSubset) _names.get(name);
	}
	
	/**
	 * Tests getClass() with ==, so an instance of a subclass of the named proxy class is not
	 * accepted. Packages and PackagesAppletClasses both accept exactly CardPackageProxy; any
	 * status subset not listed here accepts nothing.
	 */
	private static boolean isInStatusSubset(IStatusSubset subset, CardComponentProxy cardComponent) {
		if (subset == Subset.IssuerSecurityDomain) {
			return cardComponent.getClass() == IssuerSecurityDomainProxy.class;
		} else if (subset == Subset.AppletsSecurityDomains) {
			if (cardComponent.getClass() == SecurityDomainProxy.class) {
				return true;
			} else if (cardComponent.getClass() == CardAppletProxy.class) {
				return true;
			} else {
				return false;
			}
		} else if (subset == Subset.SecurityDomains) {
			return cardComponent.getClass() == SecurityDomainProxy.class;
		} else if (subset == Subset.Applets) {
			return cardComponent.getClass() == CardAppletProxy.class;
		} else if (subset == Subset.Packages) {
			return cardComponent.getClass() == CardPackageProxy.class;
		} else if (subset == Subset.PackagesAppletClasses) {
			return cardComponent.getClass() == CardPackageProxy.class;
		}
		return false;
	}
}
