/*
 * Declares the contract for card components (AID, properties, configuration) and the
 * enumeration-style classes that say which components a listing covers. Type names a component
 * kind and can be looked up by name. Subset pairs a Type with a GET STATUS subset encoding from
 * IGpApduBuilder. ComposedSubset gathers several subsets, and its getStatusSubsets reduces them to
 * the queries actually needed, merging overlaps. StatusSubsetComparator gives the subsets a fixed
 * order, which both sorts the queries and lets TreeSet drop duplicates.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.apdu.IGpApduBuilder;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract interface ICardComponent
{
  public abstract Aid getAid();

  public abstract ICardComponentProperties getProperties();

  public abstract void setAid(Aid aid);

  public abstract void setProperties(ICardComponentProperties properties);

  public abstract void configure(IProperties properties);

  public static abstract interface IStatusSubset extends ICardComponent.ISubset
  {
    public abstract int getEncoded();

    public abstract ICardComponent.Type getType();

    public abstract String toString();
  }

  public static abstract interface ISubset
  {
    public abstract String toString();

    public abstract ICardComponent.IStatusSubset[] getStatusSubsets();
  }

  /**
   * Enumeration-style class: each instance registers itself in _nameMap under its name, and the
   * private constructor makes the five constants the only instances.
   */
  public static class Type
  {
    // must be initialized before the constants below register themselves
    private static Map _nameMap = new HashMap();

    public static final Type Applet = new Type("Applet");
    public static final Type GpApplet = new Type("GpApplet");
    public static final Type Package = new Type("Package");
    public static final Type IssuerSecurityDomain = new Type("IssuerSecurityDomain");
    public static final Type SecurityDomain = new Type("SecurityDomain");

    String _name;

    /**
     * Lookup is exact and case-sensitive: from("Applet") returns Applet, while from("applet")
     * throws IllegalArgumentException.
     */
    public static Type from(String name)
    {
      Type theType = (Type)_nameMap.get(name);

      if (theType == null) {
        throw new IllegalArgumentException("invalid type name");
      }

      return theType;
    }

    private Type(String name)
    {
      this._name = name;
      _nameMap.put(name, this);
    }

    public String toString() {
      return this._name;
    }
  }

  /**
   * A single GET STATUS query that is not a Subset. It backs AppletsSecurityDomains, which
   * ComposedSubset cannot take as input because its constructor accepts only Subset[].
   */
  static class StatusSubset
    implements ICardComponent.IStatusSubset
  {
    String _name;
    ICardComponent.Type _type;

    private StatusSubset(ICardComponent.Type type, int encoded, String name)
    {
      this._type = type;
      this._encoded = encoded;
      this._name = name;
    }

    int _encoded;

    public int getEncoded() {
      return this._encoded;
    }

    public ICardComponent.IStatusSubset[] getStatusSubsets()
    {
      return new ICardComponent.IStatusSubset[] { this };
    }

    public ICardComponent.Type getType() {
      return this._type;
    }

    public String toString() {
      return this._name;
    }
  }

  static class Subset
    implements ICardComponent.IStatusSubset
  {
    /**
     * IssuerSecurityDomain is set inline; the rest are set in the static block below, which runs
     * after it in textual order.
     */
    public static final Subset IssuerSecurityDomain = new Subset(
      ICardComponent.Type.IssuerSecurityDomain, IGpApduBuilder.GetStatus.Subset.IssuerSecurityDomain, 
      "IssuerSecurityDomain");
    public static final Subset SecurityDomains;
    public static final Subset Applets;
    public static final Subset PackagesAppletClasses;
    public static final Subset Packages;
    public static final StatusSubset AppletsSecurityDomains;
    public static final ICardComponent.ComposedSubset AllIssuerSecurityDomainComponents;
    public static final ICardComponent.ComposedSubset AllSecurityDomainComponents;
    public static final ICardComponent.ComposedSubset AppletsSecurityDomainsPackagesAppletClassesComponents;
    int _encoded;
    String _name;
    ICardComponent.Type _type;

    public int getEncoded()
    {
      return this._encoded;
    }

    public ICardComponent.IStatusSubset[] getStatusSubsets() {
      return new ICardComponent.IStatusSubset[] { this };
    }

    public ICardComponent.Type getType() {
      return this._type;
    }

    public String toString() {
      return this._name;
    }

    private Subset(ICardComponent.Type type, int encoded, String name) {
      this._type = type;
      this._encoded = encoded;
      this._name = name;
    }

    /**
     * The single subsets are assigned before the first ComposedSubset is built. Building one
     * initializes StatusSubsetComparator, whose IndexMap reads these fields; if they were assigned
     * later they would still be null there, and comparisons would fail.
     */
    static
    {
      // SecurityDomains and Applets send the same GET STATUS encoding and differ only in Type,
      // which is why ComposedSubset can merge them into one query.
      SecurityDomains = new Subset(ICardComponent.Type.SecurityDomain, IGpApduBuilder.GetStatus.Subset.Applets, 
        "SecurityDomains");
      Applets = new Subset(ICardComponent.Type.Applet, IGpApduBuilder.GetStatus.Subset.Applets, "Applets");
      PackagesAppletClasses = new Subset(ICardComponent.Type.Package, IGpApduBuilder.GetStatus.Subset.PackagesAppletClasses, 
        "PackagesAppletClasses");
      Packages = new Subset(ICardComponent.Type.Package, IGpApduBuilder.GetStatus.Subset.Packages, "Packages");

      AppletsSecurityDomains = new StatusSubset(ICardComponent.Type.Applet, 
        IGpApduBuilder.GetStatus.Subset.Applets, "AppletsSecurityDomains");

      // getStatusSubsets on this returns IssuerSecurityDomain, AppletsSecurityDomains,
      // PackagesAppletClasses (indexes 0, 1, 4). Applets and SecurityDomains are replaced by the
      // merged query.
      AllIssuerSecurityDomainComponents = new ICardComponent.ComposedSubset(
        new ICardComponent.Subset[] { IssuerSecurityDomain, 
        SecurityDomains, Applets, 
        PackagesAppletClasses });

      // Nothing merges here, so getStatusSubsets returns Applets and then PackagesAppletClasses.
      AllSecurityDomainComponents = new ICardComponent.ComposedSubset(
        new ICardComponent.Subset[] { Applets, PackagesAppletClasses });

      // Reduces to AppletsSecurityDomains followed by PackagesAppletClasses.
      AppletsSecurityDomainsPackagesAppletClassesComponents = new ICardComponent.ComposedSubset(
        new ICardComponent.Subset[] { SecurityDomains, Applets, 
        PackagesAppletClasses });
    } 
  }

  static class ComposedSubset implements ICardComponent.ISubset
  {
    /**
     * Ordered by StatusSubsetComparator. A subset with no IndexMap entry makes add throw
     * ClassCastException.
     */
    private Set _subsets = new TreeSet(new ICardComponent.StatusSubsetComparator());

    public ComposedSubset(ICardComponent.Subset[] subsets) { for (int i = 0; i < subsets.length; ++i)
        this._subsets.add(subsets[i]); }

    /**
     * Works on a copy so that _subsets keeps what the caller passed. Packages is dropped when
     * PackagesAppletClasses is present, and Applets plus SecurityDomains collapse into
     * AppletsSecurityDomains. Each rule fires only when both of its members are present.
     */
    public ICardComponent.IStatusSubset[] getStatusSubsets()
    {
      Set getStatusSubsets = new TreeSet(new ICardComponent.StatusSubsetComparator());
      getStatusSubsets.addAll(this._subsets);

      if ((this._subsets.contains(ICardComponent.Subset.Packages)) && (this._subsets.contains(ICardComponent.Subset.PackagesAppletClasses)))
      {
        getStatusSubsets.remove(ICardComponent.Subset.Packages);
      }

      if ((this._subsets.contains(ICardComponent.Subset.Applets)) && (this._subsets.contains(ICardComponent.Subset.SecurityDomains))) {
        getStatusSubsets.remove(ICardComponent.Subset.Applets);
        getStatusSubsets.remove(ICardComponent.Subset.SecurityDomains);
        getStatusSubsets.add(ICardComponent.Subset.AppletsSecurityDomains);
      }
      return ((ICardComponent.IStatusSubset[])getStatusSubsets
        .toArray(new ICardComponent.IStatusSubset[getStatusSubsets
        .size()]));
    }

    public String toString()
    {
      // Concatenates names in comparator order with no separator; Applets and
      // PackagesAppletClasses give "AppletsPackagesAppletClasses".
      StringBuffer name = new StringBuffer();

      Iterator iter = this._subsets.iterator();
      while (iter.hasNext()) {
        name.append(iter.next().toString());
      }
      return name.toString();
    }
  }

  static class StatusSubsetComparator
    implements Comparator
  {
    /**
     * Keys are the subset constants; neither Subset nor StatusSubset overrides equals, so lookup
     * is by identity.
     */
    private static final Map IndexMap = new HashMap();

    public int compare(Object o1, Object o2)
    {
      try
      {
        // Indexes range from 0 to 5, so the difference cannot overflow. An object without an entry
        // makes intValue throw, and that becomes a ClassCastException.
        return (((Integer)StatusSubsetComparator.IndexMap.get(o1))
          .intValue() - 
          ((Integer)IndexMap.get(o2)).intValue());
      } catch (Exception e) {
      }
      throw new ClassCastException();
    }

    static
    {
      // These indexes fix the order in which getStatusSubsets returns its queries.
      IndexMap.put(ICardComponent.Subset.IssuerSecurityDomain, new Integer(0));
      IndexMap.put(ICardComponent.Subset.AppletsSecurityDomains, 
        new Integer(1));
      IndexMap.put(ICardComponent.Subset.SecurityDomains, new Integer(2));
      IndexMap.put(ICardComponent.Subset.Applets, new Integer(3));
      IndexMap.put(ICardComponent.Subset.PackagesAppletClasses, new Integer(
        4));
      IndexMap.put(ICardComponent.Subset.Packages, new Integer(5));
    }
  }
}
