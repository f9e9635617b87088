package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.StringProperties;

/**
   Factory for card components.
*/
public class CardComponentFactory
	implements ICardComponentFactory {

	/**
	 * Created lazily on first getInstance call and shared afterwards.
	 */
	private static CardComponentFactory _instance = null;

	public static CardComponentFactory getInstance() {
		if (_instance == null) {
			_instance = new CardComponentFactory();
		}
		return _instance;
	}

	// Only String values are stored in these properties.
	private IProperties _cardProperties = new StringProperties();
	private IProperties _isdProperties = new StringProperties();
	private IProperties _ssdProperties = new StringProperties();

	/**
	   Creates a card component.
	   
	   @param type - the type of card component as specified in this interface.
	   @param channel - if applicable a channel to the corresponding card, otherwise <code>null</code>.
	   @param aid - if applicable the AID of the corresponding card, otherwise <code>null</code>.
	   @return the created card component.
	*/
	@Override
	public ICardComponent create(ICardComponent.Type type, IChannel channel, Aid aid) {
		// Each component gets the shared set for its type, and applets and GP applets both use the
		// card set. An empty set skips configure, so the version set at construction stays.
		ICardComponent cardComponent = null;
		if (type == ICardComponent.Type.Package) {
			cardComponent = new CardPackage(aid);
		}
		if (type == ICardComponent.Type.Applet) {
			cardComponent = new CardApplet(channel, aid);
			if (!_cardProperties.isEmpty()) {
				cardComponent.configure(_cardProperties);
			}
		}
		if (type == ICardComponent.Type.GpApplet) {
			cardComponent = new GpApplet(channel, aid);
			if (!_cardProperties.isEmpty()) {
				cardComponent.configure(_cardProperties);
			}
		}
		if (type == ICardComponent.Type.SecurityDomain) {
			cardComponent = new GpSecurityDomain(channel, aid);
			if (!_ssdProperties.isEmpty()) {
				cardComponent.configure(_ssdProperties);
			}
		}
		if (type == ICardComponent.Type.IssuerSecurityDomain) {
			cardComponent = new GpIssuerSecurityDomain(channel, aid);
			if (!_isdProperties.isEmpty()) {
				cardComponent.configure(_isdProperties);
			}
		}
		// Any type other than the five above ends here.
		if (cardComponent == null) {
			throw new IllegalArgumentException("Illegal component type");
		}
		return cardComponent;
	}

	@Override
	public IProperties getCardProperties() {
		// The live set is returned; changes made through it apply to every component created
		// afterwards.
		return _cardProperties;
	}

	@Override
	public IProperties getIsdProperties() {
		return _isdProperties;
	}

	@Override
	public IProperties getSsdProperties() {
		return _ssdProperties;
	}

	@Override
	public ISsdInstallData getSsdInstallData() {
		return null;
	}

	/**
	   Sets the card properties that are used to configure card components created with
	   this factory. The parameter properties are copied into the card properties that are used by
	   the factory.
	   @param cardProperties properties for a card component.
	*/
	@Override
	public void setCardProperties(IProperties cardProperties) {
		// Replaces rather than merges: old entries are cleared, then each value is copied as a
		// string, with "" for a missing one.
		if (cardProperties == _cardProperties) {
			return;
		}
		_cardProperties.clear();
		String[] keys = cardProperties.getKeys();
		for (int i = 0; i < keys.length; i++) {
			_cardProperties.setProperty(keys[i], cardProperties.getStringProperty(keys[i], ""));
		}
	}

	/**
	   Sets the properties for card ISDs that are used to configure card components created with
	   this factory. The parameter properties are copied into the card properties that are used by
	   the factory.
	   @param isdProperties properties for ISDs.
	*/
	@Override
	public void setIsdProperties(IProperties isdProperties) {
		// Same replace-and-copy rule as setCardProperties.
		if (isdProperties == _isdProperties) {
			return;
		}
		_isdProperties.clear();
		String[] keys = isdProperties.getKeys();
		for (int i = 0; i < keys.length; i++) {
			_isdProperties.setProperty(keys[i], isdProperties.getStringProperty(keys[i], ""));
		}
	}

	/**
	   Sets the properties for card SSDs that are used to configure card components created with
	   this factory. The parameter properties are copied into the card properties that are used by
	   the factory.
	   @param ssdProperties properties for SSDs.
	*/
	@Override
	public void setSsdProperties(IProperties ssdProperties) {
		// Same replace-and-copy rule as setCardProperties.
		if (ssdProperties == _ssdProperties) {
			return;
		}
		_ssdProperties.clear();
		String[] keys = ssdProperties.getKeys();
		for (int i = 0; i < keys.length; i++) {
			_ssdProperties.setProperty(keys[i], ssdProperties.getStringProperty(keys[i], ""));
		}
	}
}
