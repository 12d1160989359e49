package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;

import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the DOM transforms: holds the parameters and the ds:Transform element they were read
 * from, and turns the input into a node-set.
 */
public abstract class TransformBase extends TransformService {
    /** The parameters, set by init. */
    protected TransformParameterSpec spec;
    /** The ds:Transform element whose children are the parameter elements, when init read them. */
    protected Node node;

    public AlgorithmParameterSpec getParameterSpec() {
        return spec;
    }

    public boolean isFeatureSupported(String feature) {
        if (feature == null) {
            throw new NullPointerException();
        }
        return false;
    }

    public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
        if (os == null) {
            throw new NullPointerException("The OutputStream parameter is null.");
        }
        throw new TransformException("The result is a node-set, which is not written to a stream.");
    }

    /**
     * A NodeSetData as it is; an OctetStreamData parsed into the node-set of all its document's nodes.
     */
    protected NodeSetData toNodeSet(Data data, XMLCryptoContext context) throws Exception {
        if (data instanceof NodeSetData) {
            return (NodeSetData) data;
        }
        if (!(data instanceof OctetStreamData)) {
            throw new TransformException("Unsupported Data type: " + data.getClass().getName());
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node document = factory.newDocumentBuilder().parse(((OctetStreamData) data).getOctetStream());
        List nodes = new ArrayList();
        addSubtree(document, nodes);
        return new NodeSetDataImpl(new TransformUtil.ListIterator(nodes));
    }

    private static void addSubtree(Node node, List nodes) {
        nodes.add(node);
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            nodes.add(attributes.item(i));
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            addSubtree(child, nodes);
        }
    }
}
