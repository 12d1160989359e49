/*
 * Navigates DOM trees with null-safe steps: a null node yields null instead of an exception, so
 * calls can be chained. The element variants skip text, comments and other non-element nodes.
 */
package com.ibm.xml.crypto.dsig.dom;

import org.w3c.dom.Node;

/**
 * Null-safe DOM navigation: each method gives null for a null node.
 */
public final class DOMUtil {
    private DOMUtil() {
    }

    public static Node getFirstChild2(Node node) {
        return node == null ? null : node.getFirstChild();
    }

    public static Node getNextSibling2(Node node) {
        return node == null ? null : node.getNextSibling();
    }

    public static Node getFirstChildElement(Node node) {
        Node child = getFirstChild2(node);
        // An element first child is returned as it is; otherwise the sibling scan starts from it.
        return child == null || child.getNodeType() == Node.ELEMENT_NODE ? child : getNextElement(child);
    }

    public static Node getNextElement(Node node) {
        Node sibling = getNextSibling2(node);
        while (sibling != null && sibling.getNodeType() != Node.ELEMENT_NODE) {
            sibling = sibling.getNextSibling();
        }
        return sibling;
    }
}
