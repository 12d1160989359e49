package com.ibm.xml.crypto.dsig.dom.transform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Namespace and node helpers of the XPath transforms.
 */
public final class TransformUtil {
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private TransformUtil() {
    }

    /**
     * The prefix for namespace: the context's, where there is a context (else the default one), with
     * a number appended while the map binds it to another namespace.
     */
    public static String getAvailablePrefix(DOMCryptoContext context, String namespace, String defaultPrefix, Map map) {
        String base = context == null ? null : context.getNamespacePrefix(namespace, defaultPrefix);
        if (base == null) {
            base = defaultPrefix;
        }
        String prefix = base;
        for (int i = 1; map.containsKey(prefix) && !namespace.equals(map.get(prefix)); i++) {
            prefix = base + i;
        }
        return prefix;
    }

    /**
     * The prefixed namespace declarations in scope at an element, the nearest one for each prefix.
     */
    public static Map makePrefixMap(Node element) {
        Map map = new HashMap();
        for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap attributes = n.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                if (XMLNS.equals(attribute.getNamespaceURI()) && "xmlns".equals(attribute.getPrefix())
                    && !map.containsKey(attribute.getLocalName())) {
                    map.put(attribute.getLocalName(), attribute.getNodeValue());
                }
            }
        }
        return map;
    }

    /**
     * Whether candidate is node or one of its ancestors; an attribute's parent is its owner element.
     */
    public static boolean isAncestorOrSelf(Node node, Node candidate) {
        for (Node n = node; n != null;
             n = n.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) n).getOwnerElement() : n.getParentNode()) {
            if (n == candidate) {
                return true;
            }
        }
        return false;
    }

    /**
     * An Iterator over a List.
     */
    public static class ListIterator implements Iterator {
        private final List list;
        private int index;

        public ListIterator(List list) {
            this.list = list;
        }

        public boolean hasNext() {
            return index < list.size();
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return list.get(index++);
        }
    }
}
