package com.ibm.xml.crypto.dsig.dom.transform;

import java.util.Map;
import java.util.Vector;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xpath.XPathContext;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.functions.Function;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * Xalan XPath evaluation for the transforms.
 */
public final class XPathUtil {
    static {
        // here() is installed once, in Xalan's table that every XPath reads, before createContext runs.
        FunctionTable.installFunction("here", new Here());
    }

    private XPathUtil() {
    }

    /**
     * A Xalan context for the expression held by hereNode, which here() returns; with no hereNode
     * a plain context.
     */
    public static XPathContext createContext(Node hereNode, DOMCryptoContext context) {
        return hereNode == null ? new XPathContext() : new XPathContext(hereNode);
    }

    /**
     * The XML Signature here() function: the node-set of the element that holds the expression,
     * carried in as the context's owner; empty when the context has none.
     */
    public static class Here extends Function {
        public XObject execute(XPathContext xctxt) throws TransformerException {
            Object owner = xctxt.getOwnerObject();
            if (!(owner instanceof Node)) {
                return new XNodeSet(xctxt.getDTMManager());
            }
            return new XNodeSet(xctxt.getDTMHandleFromNode((Node) owner), xctxt.getDTMManager());
        }

        /** here() takes no arguments, so it has no variables to fix up. */
        public void fixupVariables(Vector vars, int globalsSize) {
        }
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
