package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the elements that marshalling writes, with the prefix the context, if any, gives the namespace.
 */
public final class Marshalling {
    private Marshalling() {
    }

    /**
     * @param declare whether the element declares its own namespace, rather than inheriting the
     *        declaration from its parent
     */
    public static Element createElement(DOMCryptoContext context, Document document, String namespace,
                                        String localName, boolean declare) {
        String prefix = context == null ? null
            : context.getNamespacePrefix(namespace, context.getDefaultNamespacePrefix());
        boolean plain = prefix == null || prefix.length() == 0;
        Element element = document.createElementNS(namespace, plain ? localName : prefix + ":" + localName);
        if (declare) {
            element.setAttributeNS("http://www.w3.org/2000/xmlns/", plain ? "xmlns" : "xmlns:" + prefix, namespace);
        }
        return element;
    }
}
