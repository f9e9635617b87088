/*
 * Maps XML element names, grouped by namespace URI, to the model classes that represent them;
 * ModelTransformer uses it both to load and to save. Each namespace has its own map keyed by
 * either an element's local name or a specific name, which lets several models share one element.
 * Each entry keeps the element name and the class. The single instance is created on first use,
 * and at that point it loads a fixed list of registrator classes by name, each adding its own
 * entries. Only String and IXmlSerializable classes are accepted.
 */
package com.melnerio.offcard.util;

import java.util.HashMap;
import java.util.Map;

public class ModelRegistry {


    /**
     * Implemented by the registrator classes named in the constructor. They are created with
     * newInstance, so each needs an accessible no-argument constructor.
     */
    public interface IModelRegistrator {
        void register(ModelRegistry modelRegistry);
    }

    private static ModelRegistry _instance;

    /**
     * Created on the first call; every later call returns the same instance.
     */
    public static ModelRegistry getInstance() {
        if (_instance == null) {
            _instance = new ModelRegistry();
        }
        return _instance;
    }

    private Map _registry = new HashMap();

    /**
     * A registrator class that is absent or cannot be instantiated is skipped. Any other failure,
     * such as a duplicate name, is turned into an IllegalStateException here.
     */
    private ModelRegistry() {
        try {
            // manually plug in default model classes
            // String.class is reserved for simple elements
            register("com.melnerio.offcard.crypto.CryptoModelRegistrator");
            register("com.melnerio.offcard.gp.util.GpModelRegistrator");
            register("com.melnerio.offcard.terminal.util.TerminalModelRegistrator");
            register("com.melnerio.offcard.util.UtilModelRegistrator");
            register("com.melnerio.offcard.httpota.util.HttpOtaModelRegistrator");
        } catch (Exception e) {
            throw new IllegalStateException("internal inconsistency in default registry setup");
        }
    }

    /**
     * String marks simple elements whose text content is the value; anything that is neither
     * String nor IXmlSerializable is rejected.
     */
    private void assertClass(Class modelClass) {
        if (String.class.isAssignableFrom(modelClass)) {
            return;
        }
        if (IXmlSerializable.class.isAssignableFrom(modelClass)) {
            return;
        }
        throw new IllegalArgumentException("invalid class");
    }

    public void clear() {
        _registry.clear();
    }

    public boolean contains(String elementOrSpecificName) {
        return contains("", elementOrSpecificName);
    }

    /**
     * Even a pure lookup creates an empty map for an unknown namespace, through getNsRegistry.
     */
    public boolean contains(String namespaceUri, String elementOrSpecificName) {
        Map namespace = getNsRegistry(namespaceUri);
        return namespace.containsKey(elementOrSpecificName);
    }

    public String getElementName(String elementOrSpecificName) throws ClassNotFoundException {
        return getElementName(null, elementOrSpecificName);
    }

    /**
     * Returns the element name stored with the entry, so a specific name resolves to the element
     * it was registered under, and a plain element name resolves to itself.
     */
    public String getElementName(String namespaceUri, String elementOrSpecificName) throws ClassNotFoundException {
        Map namespace = getNsRegistry(namespaceUri);
        RegistrationItem item = (RegistrationItem)namespace.get(elementOrSpecificName);
        if (item == null) {
            throw new ClassNotFoundException("specified element not registered");
        }
        return item.ElementName;
    }

    public Class getModelClass(String elementOrSpecificName) throws ClassNotFoundException {
        RegistrationItem item = (RegistrationItem)getNsRegistry(null).get(elementOrSpecificName);
        if (item == null) {
            throw new ClassNotFoundException("specified name not registered");
        }
        return item.ModelClass;
    }

    public Class getModelClass(String elementName, String specificName) throws ClassNotFoundException {
        return getModelClass(null, elementName, specificName);
    }

    /**
     * Tries the specific name first and falls back to the element name. For example, with element
     * "Key" and specific name "MacKey", a registered "MacKey" wins. Otherwise "Key" must exist as
     * an element registration, or lookup fails.
     */
    public Class getModelClass(String namespaceUri, String elementName, String specificName) throws ClassNotFoundException {
        Map namespace = getNsRegistry(namespaceUri);

        RegistrationItem item = null;
        if (specificName != null && specificName.length() > 0) {
            item = (RegistrationItem)namespace.get(specificName);
            if (item != null) {
                return item.ModelClass;
            }
        }
        item = (RegistrationItem)namespace.get(elementName);
        if (item == null) {
            throw new ClassNotFoundException("name not registered");
        }
        // Rejects the case where the key found is really another element's specific name.
        if (!item.ElementName.equals(elementName)) {
            throw new IllegalStateException("element name is registered as specific name");
        }
        return item.ModelClass;
    }

    /**
     * Creates and stores a namespace map on first access, so callers never receive null.
     */
    private Map getNsRegistry(String namespaceUri) {
        String nsUri = Util.assign(namespaceUri);
        Map namespace = (Map)_registry.get(nsUri);
        if (namespace == null) {
            namespace = new HashMap();
            _registry.put(nsUri, namespace);
        }
        return namespace;
    }

    /**
     * Loads a registrator by reflection and lets it call back into this registry. A missing,
     * abstract or inaccessible class is ignored; other exceptions reach the caller.
     */
    private void register(String registratorClassName) {
        try {
            Class registratorClass = Class.forName(registratorClassName);
            IModelRegistrator registrator = (IModelRegistrator)registratorClass.newInstance();
            registrator.register(this);
        } catch (ClassNotFoundException ignore) {
        } catch (InstantiationException ingore) {
        } catch (IllegalAccessException ignore) {
        }
    }

    public void register(String elementName, Class modelClass) {
        register(null, elementName, null, modelClass);
    }

    public void register(String elementName, String specificName, Class modelClass) {
        register(null, elementName, specificName, modelClass);
    }

    /**
     * The key is whatever Util.assign picks from the specific and element names. The element name
     * is stored alongside so lookups by specific name can recover the tag. A name already present
     * in the namespace is rejected, so replacing an entry requires remove first.
     */
    public void register(String namespaceUri, String elementName, String specificName, Class modelClass) {
        if (elementName.length() == 0) {
            throw new IllegalArgumentException("element name must not be empty");
        }
        assertClass(modelClass);
        Map namespace = getNsRegistry(namespaceUri);
        String name = Util.assign(specificName, elementName);
        if (namespace.containsKey(name)) {
            throw new IllegalStateException("name already registered");
        }
        namespace.put(name, new RegistrationItem(elementName, modelClass));
    }

    public void register(XmlElementName elementName, Class modelClass) {
        register(elementName, null, modelClass);
    }

    public void register(XmlElementName elementName, String specificName, Class modelClass) {
        register(
                elementName.getNamespaceUri(),
                elementName.getLocalName(),
                specificName,
                modelClass);
    }

    public void remove(String elementOrSpecificName) {
        remove("", elementOrSpecificName);
    }

    public void remove(String namespaceUri, String elementOrSpecificName) {
        Map namespace = getNsRegistry(namespaceUri);
        namespace.remove(elementOrSpecificName);
    }

    public void remove(XmlElementName elementName) {
        remove(elementName.getNamespaceUri(), elementName.getLocalName());
    }

    /**
     * Drops the whole namespace map with every name registered in it.
     */
    public void removeNs(String namespaceUri) {
        _registry.remove(Util.assign(namespaceUri));
    }

    /**
     * Value stored per key: the class to instantiate and the element name to write when saving.
     */
    private static class RegistrationItem {
        public Class ModelClass;
        public String ElementName;

        public RegistrationItem(String elementName, Class modelClass) {
            ModelClass = modelClass;
            ElementName = elementName;
        }
    }
}
