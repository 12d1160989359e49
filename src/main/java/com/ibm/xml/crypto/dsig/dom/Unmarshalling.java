package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

/**
 * Reads the parameter elements of a transform.
 */
public final class Unmarshalling {
    private Unmarshalling() {
    }

    /**
     * Whether the node has no children but ignorable ones.
     */
    public static boolean confirmEmpty(Node node) {
        for (Node child = DOMUtil.getFirstChild2(node); child != null; child = child.getNextSibling()) {
            if (!isIgnorableNode(child)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Comments, processing instructions and white-space text carry no parameter.
     */
    public static boolean isIgnorableNode(Node node) {
        switch (node.getNodeType()) {
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                return true;
            case Node.TEXT_NODE:
                return node.getNodeValue().trim().length() == 0;
            default:
                return false;
        }
    }

    /**
     * The text of an element that holds text only.
     */
    public static String getStringValue(Node element) throws MarshalException {
        if (element == null) {
            throw new MarshalException("Missing element");
        }
        StringBuffer value = new StringBuffer();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            short type = child.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                value.append(child.getNodeValue());
            } else if (!isIgnorableNode(child)) {
                throw new MarshalException("Unexpected content in " + element.getNodeName() + ": " + child.getNodeName());
            }
        }
        return value.toString();
    }
}
