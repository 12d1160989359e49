package com.ibm.xml.crypto.dsig.dom.transform;

import java.util.Map;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathContext;
import org.w3c.dom.Node;

/**
 * Xalan XPath evaluation for the transforms.
 */
public final class XPathUtil {
    private XPathUtil() {
    }

    /**
     * A Xalan context for the expression held by hereNode.
     */
    public static XPathContext createContext(Node hereNode, DOMCryptoContext context) {
        return new XPathContext(false);
    }

    /**
     * Resolves prefixes through a prefix-to-URI map only.
     */
    public static class MapPrefixResolver implements PrefixResolver {
        private final Map map;

        public MapPrefixResolver(Map map) {
            this.map = map;
        }

        public String getNamespaceForPrefix(String prefix) {
            return (String) map.get(prefix);
        }

        public String getNamespaceForPrefix(String prefix, Node context) {
            return getNamespaceForPrefix(prefix);
        }

        public String getBaseIdentifier() {
            return null;
        }

        public boolean handlesNullPrefixes() {
            return false;
        }
    }
}
