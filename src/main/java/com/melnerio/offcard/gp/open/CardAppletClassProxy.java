/*
 * Represents an applet class inside a card package. It holds the class's AID, its property set and
 * its parent package proxy, and shares the package's _open reference through the superclass. It
 * reports itself as an "Applet Class" component, has no component subset, and counts as
 * invalidated exactly when its package is.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.CardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class CardAppletClassProxy extends CardComponentProxy {
  Aid _aid;

  ICardComponentProperties _properties;

  CardPackageProxy _package;

  protected CardAppletClassProxy(CardPackageProxy cardPackage, Aid aid) {
    super(cardPackage._open, null);
    _package = cardPackage;
    // A null AID is replaced with an empty Aid, so toString and the property set always get a real
    // object.
    _aid = aid != null ? aid : new Aid();
    _properties = new CardComponentProperties(_aid);
  }
  
  @Override
  void addProperties(ICardComponentProperties properties) {
	  // Merges into the current property set, while setProperties replaces it.
	  _properties.add(properties);
  }

  @Override
  public Element generateReport(Element parent) throws XmlSaveException {
    return generateComponentReport(parent, "Applet Class");
  }

  public Aid getAid() {
    return _aid;
  }

  @Override
  protected CardComponentSubset getCardComponentSubset() {
    return null;
  }

  public CardPackageProxy getCardPackage() {
    return _package;
  }

  public ICardComponentProperties getProperties() {
    return _properties;
  }

  public String getTypeId() {
    return "AppletClasses";
  }

  public boolean isInvalidated() {
    // Holds no invalidation state of its own and goes stale together with its package.
    return _package.isInvalidated();
  }

  @Override
  void setProperties(ICardComponentProperties properties) {
    // A null argument resets to an empty property set for this AID, so getProperties never returns
    // null.
    _properties = properties != null 
        ? properties
        : new CardComponentProperties(_aid);
  }

  @Override
  public String toString() {
    return _aid.toString();
  }
}

// Local Variables: //
// mode: Java //
// End: //
