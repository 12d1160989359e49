/*
 * Implements the XPath Filter 2.0 transform, in which a list of XPath expressions, each tagged
 * intersect, subtract or union, is checked, written to and read from xf:XPath child elements of
 * the Transform element, and applied to a node set. init(XMLStructure) parses those children into
 * an XPathFilter2ParameterSpec and hands it to init(TransformParameterSpec), which stores it in
 * the inherited spec field. marshalParams writes the same list back out. transform evaluates every
 * expression once against the whole document and then keeps or drops each input node by walking
 * the resulting sets in order. The inherited node field, set during unmarshalling, supplies the
 * xf:XPath elements used for each expression's XPath context and default prefix resolution.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Marshalling;
import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Collections;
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
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class XPath2Transformer extends TransformBase implements Constants {
    public void init(TransformParameterSpec spec)
	throws InvalidAlgorithmParameterException
    {
	// Null and any other spec type are rejected, and so is an empty XPath list, so a stored spec
	// holds at least one expression.
	if (spec != null && spec instanceof XPathFilter2ParameterSpec) {
	    this.spec = spec;
	    XPathFilter2ParameterSpec xspec = (XPathFilter2ParameterSpec)this.spec;
	    if (xspec.getXPathList().size() <= 0) {
		throw new InvalidAlgorithmParameterException("XPathFilter2ParameterSpec must have one or more XPath.");
	    }
	} else {
	    throw new InvalidAlgorithmParameterException("Need an XPathFilter2ParameterSpec instance");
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
		<ds:Transform Algorithm="http://www.w3.org/2002/06/xmldsig-filter2">
		  <xf:XPath xmlns:xf="http://www.w3.org/2002/06/xmldsig-filter2" Filter="subtract">
		    self::comment()
		  </xf:XPath>
		</ds:Transform>
	      </ds:Transforms>
	      <ds:DigestMethod Algorithm="http://www.w3.org/2000/09/xmldsig#sha1"/>
	      ...
	*/

	Element el = (Element)((DOMStructure)parent).getNode();
	// spec is only set by init, so marshalling before that has nothing to write.
	if (spec == null) {
	    throw new MarshalException("Invalid state: no param");
	}

	XPathFilter2ParameterSpec xspec = (XPathFilter2ParameterSpec)spec;
	// One xf:XPath element is appended per XPathType, in list order; the order matters because
	// transform applies the filters in sequence.
	Iterator iter = xspec.getXPathList().iterator();
	while (iter.hasNext()) {
	    Node xpathElement = marshalXPath2((DOMCryptoContext) xcontext,
					     el.getOwnerDocument(), (XPathType)iter.next());
	    el.appendChild(xpathElement);
	}
    }

    private Node marshalXPath2(DOMCryptoContext dcontext, Document factory, XPathType xpath)
	throws MarshalException
    {
	Map map = xpath.getNamespaceMap();

	String prefix, qname;
	Element el;
	// With no namespace map the element comes from the shared Marshalling helper; otherwise
	// TransformUtil.getAvailablePrefix picks a prefix for the filter2 namespace given "xf" and the
	// map, and every map entry is declared on the element so the expression's prefixes resolve
	// when it is read back.
	if (map == null) {
	    el = Marshalling.createElement(dcontext, factory, "http://www.w3.org/2002/06/xmldsig-filter2", "XPath", true);
	} else {
	    prefix = TransformUtil.getAvailablePrefix(dcontext, "http://www.w3.org/2002/06/xmldsig-filter2", "xf", map); //$NON-NLS-1$

	    // An empty prefix yields an unprefixed XPath element, declared with a default xmlns
	    // attribute.
	    qname = prefix.length() == 0 ? "XPath" : prefix + ":" + "XPath"; //$NON-NLS-1$$//$NON-NLS-2$$//$NON-NLS-3$
	    el = factory.createElementNS("http://www.w3.org/2002/06/xmldsig-filter2", qname);

	    // add namespace attr node for the element's own namespace
	    qname = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix; //$NON-NLS-1$$//$NON-NLS-2$
	    el.setAttributeNS("http://www.w3.org/2000/xmlns/", qname, "http://www.w3.org/2002/06/xmldsig-filter2"); //$NON-NLS-1$

	    // add namespace attr nodes for other namespaces
	    Iterator iter = map.keySet().iterator();
	    while (iter.hasNext()) {
		prefix = (String)iter.next();
		// An empty key in the map becomes a default namespace declaration.
		qname = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix; //$NON-NLS-1$$//$NON-NLS-2$
		el.setAttributeNS("http://www.w3.org/2000/xmlns/", qname, (String)map.get(prefix)); //$NON-NLS-1$
	    }
	}

	// add Filter attr node to the primary <xpath> element
	String s;
	XPathType.Filter filter = xpath.getFilter();
	// The three filter types map to the attribute values that init(XMLStructure) parses back; any
	// other value aborts marshalling.
	if (XPathType.Filter.INTERSECT.equals(filter)) {
	    s = "intersect";
	} else if (XPathType.Filter.SUBTRACT.equals(filter)) {
	    s = "subtract";
	} else if (XPathType.Filter.UNION.equals(filter)) {
	    s = "union";
	} else {
	    throw new MarshalException("Internal Error: Unknown filter type: " + filter);
	}
	el.setAttributeNS(null, "Filter", s); //$NON-NLS-1$
	el.appendChild(factory.createTextNode(xpath.getExpression()));
	return el;
    }

    public void init(XMLStructure parent, XMLCryptoContext xcontext)
	throws InvalidAlgorithmParameterException
    {
	if (parent == null) {
	    throw new NullPointerException("XMLStructure must not be null.");
	}

	List xpathList = null;
	node = (Element)((DOMStructure)parent).getNode();
	try {
	    // A Transform element with no content is an error, because the filter needs at least one
	    // expression.
	    if (Unmarshalling.confirmEmpty(node)) {
		throw new InvalidAlgorithmParameterException("XPath2 Transform must have one  or more <xf:XPath> elements.");
	    }

	    // only accept <xf:xpath> elements, ignore comments
	    for(Node child = DOMUtil.getFirstChild2(node); child != null; child = DOMUtil.getNextSibling2(child)) {
		if (Unmarshalling.isIgnorableNode(child)) {
		    continue;
		}

		// Anything that is not an element named XPath in the filter2 namespace fails the whole
		// parse rather than being skipped.
		if (child.getNodeType() != Node.ELEMENT_NODE || !"http://www.w3.org/2002/06/xmldsig-filter2".equals(child.getNamespaceURI()) ||
		    !"XPath".equals(child.getLocalName())) {
		    throw new InvalidAlgorithmParameterException("XPath2 transform does not support specified node: " + child.getNodeName());
		}

		// A missing or misspelled Filter value matches none of the three names and is rejected.
		String strFilter = ((Element)child).getAttribute("Filter");
		XPathType.Filter filter;
		if ("intersect".equals(strFilter)) {
		    filter = XPathType.Filter.INTERSECT;
		} else if ("subtract".equals(strFilter)) {
		    filter = XPathType.Filter.SUBTRACT;
		} else if ("union".equals(strFilter)) {
		    filter = XPathType.Filter.UNION;
		} else {
		    throw new InvalidAlgorithmParameterException("XPath2 transform does not support the specified filter type: " + strFilter);
		}
		// The expression is the element's string value, and its namespace map comes from
		// TransformUtil.makePrefixMap on the same element.
		XPathType xpath = new XPathType(Unmarshalling.getStringValue(child), filter, TransformUtil.makePrefixMap(child));

		if (xpathList == null) {
		    xpathList = new LinkedList();
		}
		xpathList.add(xpath);
	    }
	} catch (MarshalException me) {
	    // Marshal errors from the helpers are rethrown with their message as the exception type
	    // this method declares.
	    throw new InvalidAlgorithmParameterException(me.getMessage());
	}

	// Routing through init(TransformParameterSpec) applies the same type and non-empty checks to
	// parsed input.
	TransformParameterSpec spec = new XPathFilter2ParameterSpec(xpathList);
	init(spec);
    }
    public Data transform(Data in, XMLCryptoContext xcontext)
	throws TransformException
    {
	if (in == null) {
	    throw new NullPointerException("The Data parameter is null.");
	}

	NodeSetData nodeSet;
	try {
	    // Any failure converting the input to a node set is wrapped in TransformException.
	    nodeSet = toNodeSet(in, xcontext);
	} catch (Exception ex) {
	    throw new TransformException(ex);
	}

	Iterator iter = nodeSet.iterator();
	if (!iter.hasNext()) {
	    // Empty input gives back an empty result wrapping the already exhausted iterator.
	    return new NodeSetDataImpl(iter); //empty
	}

	Node input = (Node)iter.next();
	// The first node fixes the document that every expression is evaluated against; a Document
	// node is used as is.
	Document doc = (input instanceof Document) ? (Document)input : input.getOwnerDocument();
	XPathFilter2ParameterSpec xp2spec = (XPathFilter2ParameterSpec)spec;
	List xpaths = xp2spec.getXPathList();
	int xpathSize = xpaths.size();
	// The arrays are one slot longer than the list because slot 0 holds the document itself as a
	// union set, giving the later filters a starting set that covers the document.
	List[] iterators = new List[xpathSize + 1];
	XPathType.Filter[] filters = new XPathType.Filter[xpathSize + 1];

	iterators[0] = Collections.singletonList(doc);
	filters[0] = XPathType.Filter.UNION;

	Iterator xiter = xpaths.iterator();
	int i = 1;
	// hereNode advances over the element children of node in step with the XPath list, pairing
	// each expression with its own xf:XPath element; this relies on those children following the
	// list's order.
	Node hereNode = DOMUtil.getFirstChildElement(node);
	while (xiter.hasNext()) {
	    XPathType x = (XPathType)xiter.next();
	    iterators[i] = eval(x, hereNode, doc, xcontext);
	    filters[i] = x.getFilter();
	    i++;
	    hereNode = DOMUtil.getNextElement(hereNode);
	}

	List output = new LinkedList(); // the final node list
	// input already holds the first node, so the loop tests the current node before advancing and
	// stops after the last one.
	while (true) {
	    // a node is kept if some union set contains it and no later
	    // intersect or subtract set excludes it
	    next_node:
	    for(int j=0; j<filters.length; j++) {
		// Example: with filters [union doc, subtract S, union U], a node in both S and U fails at
		// j=0 because the subtract at k=1 excludes it. Slot 1 is skipped as it is not a union. At
		// j=2, U contains it and no filters follow, so it is kept. A node in S but not in U is
		// dropped.
		if (filters[j]==XPathType.Filter.UNION && contain(iterators[j], input)) {
		    boolean pass = true;
		    for(int k=j+1; k<filters.length; k++) {
			if (filters[k].equals(XPathType.Filter.UNION)) {
			    continue;
			} else if (filters[k].equals(XPathType.Filter.INTERSECT)) {
			    if (!contain(iterators[k], input)) {
				pass = false;
				break;
			    }
			} else if (filters[k].equals(XPathType.Filter.SUBTRACT)) {
			    if (contain(iterators[k], input)) {
				pass = false;
				break;
			    }
			}
		    }
		    if (pass) {
			output.add(input);
			// The first union that survives all later filters is enough: the node is added once
			// and the scan moves to the next input node.
			break next_node;
		    }
		}
	    }
	    if (!iter.hasNext()) {
		break;
	    }
	    input = (Node)iter.next();
	}

	// The output keeps input order because nodes are tested in the order the input iterator gives
	// them.
	return new NodeSetDataImpl(new TransformUtil.ListIterator(output));
    }

	/**
	 * Membership is tested by identity plus TransformUtil.isAncestorOrSelf, so a node can match a
	 * set through a related node and not only itself. Each call is a linear scan over the list.
	 */
	private static boolean contain(List list, Node n) {
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			Node m = (Node)iter.next();
			if (m == n || TransformUtil.isAncestorOrSelf(n, m)) {
				return true;
			}
		}
		return false;
	}

	private static List eval(XPathType xp2, Node xpathNode, Document start, XMLCryptoContext xccontext)
		throws TransformException {
		// The context is built around the xf:XPath element, and the same element resolves prefixes
		// when the expression carries no namespace map.
		XPathContext xcontext = XPathUtil.createContext(xpathNode, (DOMCryptoContext)xccontext);
		PrefixResolver presolver;
		Map nscontext = xp2.getNamespaceMap();
		// A non-empty namespace map from the spec takes precedence over the declarations in scope
		// at the element.
		if (nscontext.size() > 0) {
			presolver = new XPathUtil.MapPrefixResolver(nscontext);
		} else {
			presolver = new PrefixResolverDefault(xpathNode);
		}

		NodeIterator iter;
		try {
			XPath xpath = new XPath(xp2.getExpression(), null, presolver, XPath.SELECT);
			// The expression is compiled for selection and run with the document as context node,
			// so relative paths start from the document root.
			XObject xobj = xpath.execute(xcontext, start, presolver);
			// Only node-set results are allowed; a string, number or boolean result fails the
			// transform.
			if (xobj.getType() != XObject.CLASS_NODESET) {
				throw new XMLSignatureException("The result of xpath evaluation for '" + xp2.getExpression() + "' is not a nodeset: " + xobj.getTypeString());
			}

			iter = xobj.nodeset();
		} catch (Exception e) {
			throw new TransformException(e);
		}

		List result = new ArrayList();
		Node n;
		// The node iterator is copied into a list so that contain can scan it repeatedly, once per
		// input node.
		while ((n = iter.nextNode()) != null) {
			result.add(n);
		}
		return result;
	}
}
