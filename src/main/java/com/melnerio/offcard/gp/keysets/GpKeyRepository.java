package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Store GpKey objects, which will be used as a key-store for applications,
 * security domains, cryptograms.
 */
public class GpKeyRepository implements IXmlNsSerializable, Serializable {

	/**
	 * @see java.io.Serializable
	 */
	private static final long serialVersionUID = -8789091769357942420L;

	/**
	 * The interface provides constants for the XML schema representation of
	 * class GpKeyRepository.
	 */
	public interface Xml {

		/**
		 * The name of the element representing the class.
		 */
		XmlElementName ElementName = new XmlElementName("GpKeySets");
	}

	/**
	 * Checks whether a key set matches the specified (wantedAid,
	 * wantedKeySetVersion) pair. An empty AID or a key set version of 0 on
	 * either side matches anything.
	 * 
	 * @param keySet
	 *            The key set to check.
	 * @param wantedAid
	 *            The wanted application ID.
	 * @param wantedKeySetVersion
	 *            The wanted key set version.
	 * @return true for a match, false else.
	 */
	static boolean matchKeySet(IGpKeySet keySet, Aid wantedAid,
			int wantedKeySetVersion) {
		// E.g. stored version 0x20 matches wanted 0x20 or 0, but not 0x21. A stored version of 0
		// matches any wanted version, and the same holds for an empty AID.
		Aid aid = keySet.getAid();
		int keySetVersion = keySet.getKeySetVersion();
		if (!aid.isEmpty() && !wantedAid.isEmpty() && !aid.equals(wantedAid))
			return false;
		if (keySetVersion != 0x00 && wantedKeySetVersion != 0x00
				&& keySetVersion != wantedKeySetVersion)
			return false;
		return true;
	}

	/**
	 * Kept in insertion order. Duplicates are allowed, and nothing here filters them.
	 */
	ArrayList _keySets = new ArrayList();

	/**
	 * Adds the repository included in the file, loading the file first if its
	 * repository is empty.
	 * 
	 * @param keyFile
	 *            The file to be added.
	 * @throws XmlLoadException
	 *             If loading the key file failed.
	 */
	public void add(GpKeyFile keyFile) throws XmlLoadException {
		// Loads only when the file's repository is empty, so an already filled one is not re-read.
		// Each call appends its key sets again, even if they are already present.
		if (keyFile.getRepository().isEmpty())
			keyFile.load();
		this.add(keyFile.getRepository());
	}

	/**
	 * Adds a GpKey object to the repository.
	 * 
	 * @param keySet
	 *            The GpKey to be added.
	 */
	public void add(IGpKeySet keySet) {
		// null is ignored.
		if (keySet != null)
			_keySets.add(keySet);
	}

	/**
	 * Adds a list of GpKey objects to the repository.
	 * 
	 * @param keySets
	 *            The list of GpKey objects to be added.
	 */
	public void add(IGpKeySet[] keySets) {
		Util.append(_keySets, keySets);
	}

	/**
	 * Adds all key sets of another repository to this one.
	 * 
	 * @param repository
	 *            The added repository.
	 */
	public void add(GpKeyRepository repository) {
		// Copies references only: both repositories then hold the same key set objects.
		_keySets.addAll(repository._keySets);
	}

	/**
	 * Checks whether the repository already includes the one specified via
	 * parameter.
	 * 
	 * @param keySet
	 *            The GpKey, which maybe included.
	 * @return true if the GpKey is included, false else.
	 */
	public boolean contains(IGpKeySet keySet) {
		// Relies on the key sets' equals.
		return _keySets.contains(keySet);
	}

	/**
	 * Removes all GpKey objects of the repository.
	 */
	public void clear() {
		_keySets.clear();
	}

	/**
	 * Returns all GpKey objects of the repository.
	 * 
	 * @return All GpKey objects of the repository.
	 */
	public IGpKeySet[] getKeySets() {
		return (IGpKeySet[]) _keySets.toArray(new IGpKeySet[_keySets.size()]);
	}

	/**
	 * Returns only GpKey objects of the desired subtype of interface GpKey.
	 * 
	 * @param gpKeyType
	 *            The wanted GpKey subtype, which will be returned only.
	 * @return Only GpKey objects with the desired subtype.
	 */
	public IGpKeySet[] getKeySets(Class gpKeyType) {
		ArrayList selection = new ArrayList(_keySets.size());
		Iterator iter = _keySets.iterator();
		while (iter.hasNext()) {
			IGpKeySet keySet = (IGpKeySet) iter.next();
			if (gpKeyType.isAssignableFrom(keySet.getClass())) {
				selection.add(keySet);
			}
		}
		// The array's runtime component type is gpKeyType, so callers may cast it to that
		// subtype's array. gpKeyType must be IGpKeySet or a subtype, or the cast to IGpKeySet[]
		// throws ClassCastException, even for an empty result.
		return (IGpKeySet[]) selection.toArray((Object[]) Array
				.newInstance(gpKeyType, selection.size()));
	}

	/**
	 * Searches and returns GpKey objects matching the desired application ID
	 * and key set version.
	 * 
	 * @param aid
	 *            The wanted application ID, of which the key will be returned.
	 * @param keySetVersion
	 *            The wanted key set version, of which the key will be returned.
	 * @return The matching GpKey objects.
	 */
	public IGpKeySet[] getKeySets(Aid aid, int keySetVersion) {
		ArrayList selection = new ArrayList(_keySets.size());
		Iterator iter = _keySets.iterator();
		while (iter.hasNext()) {
			IGpKeySet keySet = (IGpKeySet) iter.next();
			if (matchKeySet(keySet, aid, keySetVersion)) {
				selection.add(keySet);
			}
		}
		return (IGpKeySet[]) selection.toArray(new IGpKeySet[selection.size()]);
	}

	/**
	 * Searches and returns GpKey objects of a desired subtype of interface
	 * GpKey, matching the desired application ID and key set version.
	 * 
	 * @param gpKeyType
	 *            The wanted GpKey subtype, which will be returned only.
	 * @param aid
	 *            The wanted application ID, of which the key will be returned.
	 * @param keySetVersion
	 *            The wanted key set version, of which the key will be returned.
	 * @return The matching GpKey objects.
	 */
	public IGpKeySet[] getKeySets(Class gpKeyType, Aid aid, int keySetVersion) {
		ArrayList selection = new ArrayList(_keySets.size());
		Iterator iter = _keySets.iterator();
		while (iter.hasNext()) {
			IGpKeySet keySet = (IGpKeySet) iter.next();
			if (gpKeyType.isAssignableFrom(keySet.getClass())
					&& matchKeySet(keySet, aid, keySetVersion)) {
				selection.add(keySet);
			}
		}
		return (IGpKeySet[]) selection.toArray((Object[]) Array
				.newInstance(gpKeyType, selection.size()));
	}

	/**
	 * Checks whether the repository is free of GpKey objects.
	 * 
	 * @return true for an empty list, false else.
	 */
	public boolean isEmpty() {
		return _keySets.isEmpty();
	}

	public void loadXml(Element element) throws XmlLoadException {
		try {
			// Clears first, so loading replaces rather than merges. If a child fails, the list
			// keeps the children read before it.
			_keySets.clear();
			Element[] elements = Util.Dom.getChildElements(element);
			for (int i = 0; i < elements.length; i++) {
				IGpKeySet keySet = (IGpKeySet) ModelTransformer
						.createModelFromXmlNode(elements[i]);
				_keySets.add(keySet);
			}
		} catch (XmlLoadException e) {
			// Rethrown unchanged so it is not wrapped twice. Anything else, e.g. a
			// ClassCastException for a child whose model is not an IGpKeySet, is wrapped in
			// XmlLoadException.
			throw e;
		} catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	/**
	 * Removes a desired GpKey object.
	 * 
	 * @param keySet
	 *            The GpKey object to be removed.
	 * @return true if the key was removed, false else.
	 */
	public boolean remove(IGpKeySet keySet) {
		// Removes only the first equal entry.
		return _keySets.remove(keySet);
	}

	public Element saveXml(Element parent) throws XmlSaveException {
		return this.saveXml(parent, null, null, null);
	}

	public Element saveXml(Element parent, String elementName)
			throws XmlSaveException {
		return this.saveXml(parent, null, null, elementName);
	}

	public Element saveXml(Element parent, String namespaceUri,
			String namespacePrefix, String localName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, namespaceUri,
					namespacePrefix, localName, Xml.ElementName);
			Iterator iter = _keySets.iterator();
			while (iter.hasNext()) {
				IGpKeySet keySet = (IGpKeySet) iter.next();
				keySet.saveXml(element, namespaceUri, namespacePrefix, null);
			}
			// The element is appended only after every key set has been written into it.
			parent.appendChild(element);
			return element;
		} catch (XmlSaveException e) {
			// Rethrown unchanged so it is not wrapped twice; other exceptions are wrapped in
			// XmlSaveException.
			throw e;
		} catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}
}
