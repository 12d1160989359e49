/*
 * Implements the XPath filtering transform, in which a single XPath expression, held in an
 * XPathFilterParameterSpec, is evaluated once per input node and the node is kept when the result
 * converts to true. init(XMLStructure) reads the expression and its namespace map from the single
 * ds:XPath child of the Transform element and passes the spec to init(TransformParameterSpec),
 * which stores it in the inherited spec field. marshalParams writes it back as that child.
 * transform uses the inherited node field, set while unmarshalling, to find the ds:XPath element
 * that anchors the XPath context and prefix resolution.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Marshalling;
import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.security.InvalidAlgorithmParameterException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XPathTransformer extends TransformBase implements Constants {
    public XPathTransformer() {
	// Starting with no spec makes marshalParams fail until init has run.
	spec = null;
    }

    public void init(TransformParameterSpec spec)
	throws InvalidAlgorithmParameterException
    {
	if (spec != null && spec instanceof XPathFilterParameterSpec) {
	    this.spec = spec;
	} else {
	    throw new InvalidAlgorithmParameterException("Need an XPathFilterParameterSpec instance");
	}
    }

    public void marshalParams(XMLStructure parent, XMLCryptoContext xcontext)
	throws MarshalException
    {
	if (parent == null) {
	    throw new NullPointerException("XMLStructure must not be null.");
	}

	/*
	<ds:Signature xmlns:ds="http://www.w3.org/2000/09/xmldsig#">

	  <ds:SignedInfo>

	    <ds:Reference URI="">
	      <ds:Transforms>
		<ds:Transform Algorithm="http://www.w3.org/2000/09/xmldsig#xpath">
		  <ds:XPath xmlns:ds="http://www.w3.org/2000/09/xmldsig#">self::comment()</ds:XPath>
		</ds:Transform>
	      </ds:Transforms>
	      <ds:DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig#sha1"/>
	      ...
	*/

	Element el = (Element)((DOMStructure)parent).getNode();
	DOMCryptoContext dcontext = (DOMCryptoContext)xcontext;
	if (spec == null) {
	    throw new MarshalException("Invalid state: no param");
	}

	// Exactly one ds:XPath element is appended, holding the expression as text.
	XPathFilterParameterSpec xspec = (XPathFilterParameterSpec)spec;
	el.appendChild(marshalXPath(dcontext, el.getOwnerDocument(), xspec));
    }

	private Node marshalXPath(DOMCryptoContext dcontext, Document factory, XPathFilterParameterSpec spec) throws MarshalException {
		Map map = spec.getNamespaceMap();

		String prefix, qname;
		Element el;
		// A null map and an empty map both take the helper path; otherwise
		// TransformUtil.getAvailablePrefix chooses a prefix for the signature namespace given "ds"
		// and the map, and every map entry is declared on the element so the expression's prefixes
		// resolve when it is read back.
		if (map != null && map.size() != 0) {
			prefix = TransformUtil.getAvailablePrefix(dcontext, "http://www.w3.org/2000/09/xmldsig#", "ds", map); //$NON-NLS-1$

			qname = prefix.length() == 0 ? "XPath" : prefix + ":" + "XPath"; //$NON-NLS-1$$//$NON-NLS-2$$//$NON-NLS-3$
			el = factory.createElementNS("http://www.w3.org/2000/09/xmldsig#", qname);

			// add namespace attr node for the element's own namespace
			qname = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix; //$NON-NLS-1$$//$NON-NLS-2$
			el.setAttributeNS("http://www.w3.org/2000/xmlns/", qname, "http://www.w3.org/2000/09/xmldsig#"); //$NON-NLS-1$

			// add namespace attr nodes for other namespaces
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				prefix = (String) iter.next();
				// An empty key becomes a default namespace declaration.
				qname = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix; //$NON-NLS-1$$//$NON-NLS-2$
				el.setAttributeNS("http://www.w3.org/2000/xmlns/", qname, (String) map.get(prefix)); //$NON-NLS-1$
			}
		} else {
			el = Marshalling.createElement(dcontext, factory, "http://www.w3.org/2000/09/xmldsig#", "XPath", false);
		}

		el.appendChild(factory.createTextNode(spec.getXPath()));
		return el;
	}

    public void init(XMLStructure parent, XMLCryptoContext xcontext)
	throws InvalidAlgorithmParameterException
    {
	if (parent == null) {
	    throw new NullPointerException("XMLStructure must not be null.");
	}

	Node xpathElement = null;
	// A Document parent is accepted as well, in which case its document element is treated as the
	// Transform element.
	if (((DOMStructure)parent).getNode() instanceof Document) {
	    node = ((Document)((DOMStructure)parent).getNode()).getDocumentElement();
	} else {
	    node = (Element)((DOMStructure)parent).getNode();
	}

	XPathFilterParameterSpec spec;
	try {
	    for(Node child = DOMUtil.getFirstChild2(node); child != null; child = DOMUtil.getNextSibling2(child)) {
		if (Unmarshalling.isIgnorableNode(child)) {
		    continue;
		}

		if (child.getNodeType() != Node.ELEMENT_NODE) {
		    throw new InvalidAlgorithmParameterException("XPath Filter does not support specified node: " + child.getNodeName());
		}

		// Only ds:XPath elements are allowed; any other element aborts the parse.
		if (!"http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI()) || !"XPath".equals(child.getLocalName())) {
		    throw new InvalidAlgorithmParameterException("XPath Filter does not support specified parameter element: " + child.getNodeName());
		}

		// A second ds:XPath is rejected, so at most one expression is read.
		if (xpathElement == null) {
		    xpathElement = child;
		} else {
		    throw new InvalidAlgorithmParameterException("<ds:XPath> element is already processed.");
		}
	    }
	    // The expression is the element's string value, and the namespace map is built from that
	    // element by TransformUtil.makePrefixMap.
	    spec = new XPathFilterParameterSpec(Unmarshalling.getStringValue(xpathElement), TransformUtil.makePrefixMap(xpathElement));
	} catch (MarshalException me) {
	    throw new InvalidAlgorithmParameterException(me.getMessage());
	}

	// Passing through init(TransformParameterSpec) stores the parsed spec in the same place as a
	// directly supplied one.
	init(spec);
    }

	public Data transform(Data in, XMLCryptoContext xccontext) throws TransformException {
		if (in == null) {
			throw new NullPointerException("The Data parameter is null.");
		}

		NodeSetData nodeSet;
		try {
			nodeSet = toNodeSet(in, xccontext);
		} catch (Exception ex) {
			throw new TransformException(ex);
		}

		Iterator iter = nodeSet.iterator();
		if (!iter.hasNext()) {
			// Empty input gives back an empty result over the exhausted iterator.
			return new NodeSetDataImpl(iter); //empty
		}

		Node input = (Node) iter.next();
		// The ds:XPath element anchors the XPath context; the context is created once and shared
		// by every evaluation below.
		Node hereNode = DOMUtil.getFirstChildElement(node);
		XPathContext xcontext = XPathUtil.createContext(hereNode, (DOMCryptoContext) xccontext);

		PrefixResolver presolver;
		XPathFilterParameterSpec xspec = (XPathFilterParameterSpec) spec;
		Map nscontext = xspec.getNamespaceMap();
		// A non-empty namespace map from the spec wins; otherwise prefixes resolve against the
		// declarations in scope at the ds:XPath element.
		if (nscontext.size() > 0) {
			presolver = new XPathUtil.MapPrefixResolver(nscontext);
		} else {
			presolver = new PrefixResolverDefault(hereNode);
		}

		List output = new LinkedList();
		try {
			// The expression is compiled once and reused; each execution makes the current input
			// node the context node.
			XPath xpath = new XPath(xspec.getXPath(), null, presolver, XPath.SELECT);
			while (true) {
				XObject xobj = xpath.execute(xcontext, input, presolver);
				// bool() applies the XPath boolean conversion. For example, self::comment() yields
				// a non-empty node set on a comment node, which is kept, and an empty set on any
				// other node, which is dropped.
				if (xobj.bool()) {
					output.add(input);
				}
				// The first node was already read, so the loop tests before advancing and ends
				// after the last node; the output keeps input order.
				if (!iter.hasNext()) {
					break;
				}
				input = (Node) iter.next();
			}
		} catch (Exception e) {
			throw new TransformException(e);
		}

		return new NodeSetDataImpl(new TransformUtil.ListIterator(output));
	}
}
