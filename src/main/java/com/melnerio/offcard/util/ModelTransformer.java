/*
 * Converts between DOM elements and model objects, using ModelRegistry to choose classes and tag
 * names. On load, an element's namespace, local name and SpecificName attribute select a class.
 * The element then becomes either its text (for String) or a model built by an Element constructor
 * or by a no-argument constructor followed by loadXml. Parameter maps go both ways: loadParameters
 * keys each child's value by specific or local name, and saveParameters writes each entry as a
 * child, adding SpecificName when the key differs from the tag, so keys survive a round trip.
 * Errors surface as XmlLoadException or XmlSaveException, and ones already of that type pass
 * through.
 */
package com.melnerio.offcard.util;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ModelTransformer {

    /**
     * saveXml receives a placeholder element named "Helper", and the element it returns becomes
     * the document root. A load error while creating the document is reported as a save error.
     */
    public static Document createDom(IXmlSerializable instance) throws XmlSaveException {
        try {
            Document document = Util.Dom.createDocument();
            Element element = instance.saveXml(document.createElement("Helper"));
            document.appendChild(element);
            return document;
        } catch (XmlLoadException e) {
            throw new XmlSaveException("failed to instantiate DOM", e);
        } catch (XmlSaveException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlSaveException("failed to construct DOM", e);
        }
    }

    /**
     * Parses the file and builds the model from its root element.
     */
    public static Object createModelFromXmlFile(String fileName) throws XmlLoadException {
        try {
            Document document = Util.Dom.loadDocument(fileName);
            return newInstance(document.getDocumentElement());
        } catch (XmlLoadException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlLoadException("error while parsing xml content", e);
        }
    }

    public static Object createModelFromXmlNode(Element element) throws XmlLoadException {
        return newInstance(element);
    }

    /**
     * Same as loading from a file, but parses the given string.
     */
    public static Object createModelFromXmlString(String xmlString) throws XmlLoadException {
        try {
            Document document = Util.Dom.createDocument(xmlString);
            return newInstance(document.getDocumentElement());
        } catch (XmlLoadException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlLoadException("error while parsing xml content", e);
        }
    }

    /**
     * Only element children count; text and comment nodes are skipped. Two children with the same
     * key leave only the later value in the map.
     */
    public static Map loadParameters(Element element) throws XmlLoadException {
        try {
            Map parametersMap = new HashMap();
            NodeList list = element.getChildNodes();
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element child = (Element) list.item(i);
                    Object param = createModelFromXmlNode(child);
                    // DOM returns an empty string for a missing attribute, and Util.assign then
                    // chooses between it and the local name for the key.
                    String specificName = child.getAttribute("SpecificName");
                    String localName = Util.Dom.getLocalName(child);
                    parametersMap.put(
                            Util.assign(specificName, localName),
                            param);
                }
            }
            return parametersMap;
        } catch (XmlLoadException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlLoadException("failed to load parameters", e);
        }
    }

    /**
     * Resolves the class and builds the object in this order: String, then an Element constructor,
     * then a no-argument constructor plus loadXml.
     */
    private static Object newInstance(Element element) throws XmlLoadException {
        /* instantiate the corresponding object */
        String nodeName = null;
        try {
            nodeName = Util.Dom.getLocalName(element);
            Class modelClass = ModelRegistry.getInstance().getModelClass(
                    element.getNamespaceURI(),
                    nodeName,
                    element.getAttribute("SpecificName")
            );
            Object xmlObj = null;
            // For String models the value is the element's text content, including the text of any
            // descendants.
            if (modelClass.equals(String.class)) {
                xmlObj = element.getTextContent();
            } else {
                // try first to use the element specific XML constructors
                Constructor constructor = null;
                // Any failure to find a public Element constructor just moves on to the
                // no-argument path.
                try {
                    constructor = modelClass.getConstructor(new Class[] { Element.class });
                } catch (Exception ignore) {
                }
                if (constructor != null) {
                    xmlObj = (IXmlSerializable) (constructor.newInstance(new Object[] { element }));
                } else {
                    // then try to call a generic XML load method
                    xmlObj = (IXmlSerializable) modelClass.newInstance();
                    ((IXmlSerializable) xmlObj).loadXml(element);
                }
            }
            return xmlObj;
        } catch (Exception e) {
            // Wraps every failure, including an unregistered name or a constructor exception, and
            // names the element involved.
            throw new XmlLoadException("failed to instantiate model from element <" + nodeName + ">", e);
        }
    }

    public static void saveParameters(Map parameters, Element parent) throws XmlSaveException {
        saveParameters(parameters, parent, null, null);
    }

    /**
     * Keys are cast to String, and entries are written in the map's iteration order.
     * Namespace-aware saving happens only with a non-empty URI and an IXmlNsSerializable value. A
     * String value needs a registered element name, otherwise the ClassNotFoundException ends up
     * as a "failed to save parameters" error.
     */
    public static void saveParameters(Map parameters, Element parent, String namespaceUri, String prefix) throws XmlSaveException {
        try {
            Iterator iter = parameters.keySet().iterator();
            while (iter.hasNext()) {
                /* add the tag and call the save method for each parameter */
                String key = (String) iter.next();
                Object parameter = parameters.get(key);

                Element element = null;
                if (parameter instanceof IXmlSerializable) {
                    String elementName = null;
                    try {
                        // An unregistered key leaves elementName null, and it is passed to saveXml
                        // as is.
                        elementName = ModelRegistry.getInstance().getElementName(namespaceUri, key);
                    } catch (ClassNotFoundException ignore) {
                    }
                    if (namespaceUri != null && namespaceUri.length() > 0 && parameter instanceof IXmlNsSerializable) {
                        element = ((IXmlNsSerializable) parameter).saveXml(parent, namespaceUri, prefix, elementName);
                    } else {
                        element = ((IXmlSerializable) parameter).saveXml(parent, elementName);
                    }
                } else if (parameter instanceof String) {
                    String elementName = ModelRegistry.getInstance().getElementName(namespaceUri, key);
                    element = Util.Dom.createElementNs(parent, namespaceUri, prefix, elementName);
                    element.setTextContent((String)parameter);
                    parent.appendChild(element);
                } else {
                    throw new XmlSaveException("parameter " + (key != null ? key : "") + " is not serializable", null);
                }
                // if the tag name differs from the parameter name, then add the attribute for it
                if (!Util.Dom.getLocalName(element).equals(key)) {
                    element.setAttribute("SpecificName", key);
                }
            }
        } catch (XmlSaveException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlSaveException("failed to save parameters", e);
        }
    }

    /**
     * Writes the same DOM that createDom builds to the named file.
     */
    public static void serializeModelToXmlFile(IXmlSerializable instance, String fileName) throws XmlSaveException {
        Util.Dom.saveDocument(createDom(instance), fileName);
    }

    public static String serializeModelToXmlString(IXmlSerializable instance) throws XmlSaveException {
        return Util.Dom.saveDocument(createDom(instance));
    }
}
