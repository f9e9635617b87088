/*
 * Compares two DOM elements structurally, without regard to child order. equals first checks the
 * element itself through equalsElement, which requires the same namespace, the same node name,
 * equal text for leaf elements and matching attributes. It then recurses into the child elements.
 */
package com.melnerio.offcard.util;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtil {
    public static boolean equals(final Element e1, final Element e2) {
        if (!equalsElement(e1, e2)) {
            return false;
        }
        // Children are compared as unordered collections: the counts must agree, and each child of
        // e1 must equal some child of e2 at any position.
        Element[] children1 = Util.Dom.getChildElements(e1);
        Element[] children2 = Util.Dom.getChildElements(e2);
        if (children1.length != children2.length) {
            return false;
        }

        for (int i = 0; i < children1.length; i++) {
            boolean found = false;
            for (int j = 0; j < children2.length; j++) {
                found = equals(children1[i], children2[j]);
                if (found) {
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    static boolean equalsNamespace(final Element e1, final Element e2) {
        String n1 = e1.getNamespaceURI();
        String n2 = e2.getNamespaceURI();
        // Two null namespaces count as equal, and a null on only one side does not; the final
        // branch runs only when both are non-null.
        if (n1 == null && n2 == null) {
            return true;
        } else if (n1 != null && n2 == null) {
            return false;
        } else if (n1 == null && n2 != null) {
            return false;
        } else if (!n1.equals(n2)) {
            return false;
        }
        return true;
    }

    static boolean equalsAttributes(final Element e1, final Element e2) {
        // Only the attributes of e1 are looked up in e2, by namespace and local name. Any
        // attribute of e1 whose value equals e1's namespace URI is skipped, for example an xmlns
        // declaration binding that namespace.
        String uri = e1.getNamespaceURI();
        NamedNodeMap attributes1 = e1.getAttributes();
        NamedNodeMap attributes2 = e2.getAttributes();
        for (int i = 0; i < attributes1.getLength(); i++) {
            Node a1 = attributes1.item(i);
            String usedUri = a1.getNamespaceURI();
            if (uri != null && uri.equals(a1.getNodeValue())) {
                continue;
            }
            Node a2 = attributes2.getNamedItemNS(usedUri, a1.getLocalName());
            if (a2 == null) {
                return false;
            }
            if (!a2.getNodeValue().equals(a1.getNodeValue())) {
                return false;
            }
        }
        return true;
    }

    static boolean equalsElement(final Element e1, final Element e2) {
        if (!equalsNamespace(e1, e2)) {
            return false;
        }
        if (!equalsElementName(e1, e2)) {
            return false;
        }
        // Text is compared only for leaf elements; for elements with children, getTextContent
        // would concatenate all descendant text, and the recursion in equals checks that instead.
        if (!hasChildElement(e1) && !equalsElementValue(e1, e2)) {
            return false;
        }
        if (!equalsAttributes(e1, e2)) {
            return false;
        }
        return true;
    }

    static boolean equalsElementName(final Element e1, final Element e2) {
        // getNodeName includes any prefix, so "a:item" and "b:item" differ even when both prefixes
        // map to the same namespace.
        if (e1.getNodeName().equals(e2.getNodeName())) {
            return true;
        }
        return false;
    }

    static boolean equalsElementValue(final Element e1, final Element e2) {
        String v1 = e1.getTextContent();
        String v2 = e2.getTextContent();
        if (v1.equals(v2)) {
            return true;
        }
        return false;
    }

    static boolean hasChildElement(final Element e1) {
        Element[] el = Util.Dom.getChildElements(e1);
        if (el.length > 0) {
            return true;
        }
        return false;
    }
}
