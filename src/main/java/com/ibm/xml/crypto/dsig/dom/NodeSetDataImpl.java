package com.ibm.xml.crypto.dsig.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set handed on as the Iterator of its Nodes.
 */
public class NodeSetDataImpl implements NodeSetData {
    private final Iterator nodes;

    public NodeSetDataImpl(Iterator nodes) {
        this.nodes = nodes;
    }

    public Iterator iterator() {
        return nodes;
    }
}
