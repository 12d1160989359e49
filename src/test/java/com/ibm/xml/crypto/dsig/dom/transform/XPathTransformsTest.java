/*
 * Checks the XPath Filter and XPath Filter 2.0 transform services against a small parsed document,
 * comparing which nodes each transform keeps and in what order. Each test sets parameters either
 * from a parameter spec or from child elements of a ds:Transform built by transformElement, calls
 * init, runs transform on fresh octet input, and reduces the result to names through names. Other
 * tests cover here(), copying parameters out again through marshalParams, and the messages given
 * when parameters are refused. The tests share only the context field and the constant input.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XPathTransformsTest {
    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String XF = "http://www.w3.org/2002/06/xmldsig-filter2";
    /**
     * Holds an element with an attribute, a comment, a prefixed element and a loose text node, so
     * a filter's handling of each node kind shows in the result.
     */
    private static final String INPUT =
        "<r xmlns:p='urn:p'><a id='1'><c/><!--x--></a><p:b><d/></p:b>text</r>";

    private final DOMCryptoContext context = new DOMCryptoContext() { };

    /**
     * Namespace awareness is required so that prefixed names resolve and getLocalName and
     * getNamespaceURI return values in the tests below.
     */
    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * A new stream is built on each call because a stream can be read only once, and several
     * transforms read this input.
     */
    private static Data octets() {
        return new OctetStreamData(new ByteArrayInputStream(INPUT.getBytes(StandardCharsets.UTF_8)));
    }

    /** Names of the nodes out of a transform: elements by name, attributes with '@', others by type. */
    private static List<String> names(Data data) {
        List<String> names = new ArrayList<>();
        // The cast fails if a transform returns octets rather than a node set, so each test also
        // checks the kind of output.
        for (Iterator i = ((NodeSetData) data).iterator(); i.hasNext(); ) {
            Node n = (Node) i.next();
            names.add(n instanceof Attr ? "@" + n.getNodeName() : n.getNodeName());
        }
        return names;
    }

    /**
     * The wrapper declares the ds, xf and p prefixes, so expressions and Filter elements in the
     * children can use them.
     */
    private static Element transformElement(String children) throws Exception {
        return parse("<ds:Transform xmlns:ds='" + DS + "' xmlns:xf='" + XF + "' xmlns:p='urn:p'>"
            + children + "</ds:Transform>").getDocumentElement();
    }

    @Test
    public void xpathFilterKeepsNodesWhoseExpressionIsTrue() throws Exception {
        XPathTransformer plain = new XPathTransformer();
        // Nodes come out in document order: a, its id attribute and c pass, the comment under a
        // fails not(self::comment()), and the text under r has no a ancestor.
        plain.init(new XPathFilterParameterSpec("ancestor-or-self::a and not(self::comment())"));
        assertEquals(Arrays.asList("a", "@id", "c"), names(plain.transform(octets(), context)));

        XPathTransformer prefixed = new XPathTransformer();
        // The expression's prefix q is bound to urn:p by the map, so it matches p:b even though
        // the document uses a different prefix.
        prefixed.init(new XPathFilterParameterSpec("ancestor-or-self::q:b",
            Collections.singletonMap("q", "urn:p")));
        assertEquals(Arrays.asList("p:b", "d"), names(prefixed.transform(octets(), context)));

        XPathTransformer fromXml = new XPathTransformer();
        // Here p resolves through the declarations on the enclosing ds:Transform; the comment
        // inside a precedes p:b, hence the order below.
        fromXml.init(new DOMStructure(transformElement("<ds:XPath>self::p:b or self::comment()</ds:XPath>")), context);
        assertEquals(Arrays.asList("#comment", "p:b"), names(fromXml.transform(octets(), context)));
    }

    @Test
    public void xpathFilter2CombinesSetsWithTheirDescendants() throws Exception {
        XPath2Transformer t = new XPath2Transformer();
        // Unlike XPath Filter, each set takes in the descendants of the nodes it selects. Traced:
        // intersect keeps a, @id, c, the comment, p:b and d; subtract drops c and d; union adds d
        // back.
        t.init(new XPathFilter2ParameterSpec(Arrays.asList(
            new XPathType("//a | //p:b", XPathType.Filter.INTERSECT, Collections.singletonMap("p", "urn:p")),
            new XPathType("//c | //d", XPathType.Filter.SUBTRACT),
            new XPathType("//d", XPathType.Filter.UNION))));
        assertEquals(Arrays.asList("a", "@id", "#comment", "p:b", "d"), names(t.transform(octets(), context)));

        XPath2Transformer fromXml = new XPath2Transformer();
        // The comment and the newline between the XPath elements are skipped. Removing the a
        // subtree and then intersecting with the p:b subtree leaves p:b and d.
        fromXml.init(new DOMStructure(transformElement(
            "<!--c--><xf:XPath Filter='subtract'>//a</xf:XPath>\n<xf:XPath Filter='intersect'>//p:b</xf:XPath>")), context);
        assertEquals(Arrays.asList("p:b", "d"), names(fromXml.transform(octets(), context)));
    }

    @Test
    public void hereIsTheElementThatHoldsTheExpression() throws Exception {
        // The first expression is true only outside the Signature that holds it, because the union
        // adds one more node exactly when the node has no ancestor-or-self Signature of that kind;
        // the second removes that Signature's subtree, so both should give the same result.
        String signed = "<r xmlns:ds='" + DS + "' xmlns:xf='" + XF + "'><a/><ds:Signature><ds:Transform><ds:XPath>"
            + "count(ancestor-or-self::ds:Signature | here()/ancestor::ds:Signature[1]) > count(ancestor-or-self::ds:Signature)"
            + "</ds:XPath></ds:Transform><ds:Transform><xf:XPath Filter='subtract'>here()/ancestor::ds:Signature[1]"
            + "</xf:XPath></ds:Transform></ds:Signature><b/></r>";
        List<Object> nodes = new ArrayList<>();
        // The input is parsed once so the Transform elements handed to init lie in the same
        // document as the nodes being filtered, which here() requires.
        new XPathTransformer().toNodeSet(new OctetStreamData(
            new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8))), context).iterator().forEachRemaining(nodes::add);
        TransformService[] transforms = {new XPathTransformer(), new XPath2Transformer()};
        for (int i = 0; i < 2; i++) {
            // The first node in document order is the Document; item(0) is the XPath Filter
            // transform and item(1) the Filter 2.0 one, matching the order in transforms.
            Node transform = ((Document) nodes.get(0)).getElementsByTagNameNS(DS, "Transform").item(i);
            transforms[i].init(new DOMStructure(transform), context);
            // NodeSetData has one abstract method, so a method reference works; it gives a new
            // iterator on each call, so one list serves both passes.
            NodeSetData<Object> in = nodes::iterator;
            assertEquals(Arrays.asList("#document", "r", "@xmlns:ds", "@xmlns:xf", "a", "b"),
                names(transforms[i].transform(in, context)));
        }
    }

    @Test
    public void initFromXmlThenMarshalGivesTheSameElements() throws Exception {
        String[] params = {
            "<ds:XPath>self::p:b</ds:XPath>",
            "<xf:XPath Filter='union'>//a</xf:XPath><xf:XPath Filter='subtract'>//c</xf:XPath>"};
        TransformService[] transforms = {new XPathTransformer(), new XPath2Transformer()};
        for (int i = 0; i < 2; i++) {
            Element in = transformElement(params[i]);
            transforms[i].init(new DOMStructure(in), context);
            Element out = transformElement("");
            // The output wrapper is empty, so any child it has after this call came from
            // marshalParams.
            transforms[i].marshalParams(new DOMStructure(out), null);
            // Children are compared pairwise; getAttribute returns an empty string when Filter is
            // absent, so ds:XPath elements compare equal too.
            Node a = in.getFirstChild(), b = out.getFirstChild();
            for (; a != null; a = a.getNextSibling(), b = b.getNextSibling()) {
                assertEquals(a.getNamespaceURI(), b.getNamespaceURI());
                assertEquals(a.getLocalName(), b.getLocalName());
                assertEquals(((Element) a).getAttribute("Filter"), ((Element) b).getAttribute("Filter"));
                assertEquals(a.getTextContent(), b.getTextContent());
                assertEquals("urn:p", b.lookupNamespaceURI("p"));
            }
            // After the loop b must be null as well, meaning the output has no child beyond those
            // of the input.
            assertEquals(null, b);
        }
    }

    /**
     * Passes only if init throws InvalidAlgorithmParameterException whose message contains the
     * given text; a normal return reaches fail().
     */
    private void assertRefused(TransformService t, String children, String message) throws Exception {
        try {
            t.init(new DOMStructure(transformElement(children)), context);
            fail();
        } catch (InvalidAlgorithmParameterException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void refusesWhatTheCodeChecks() throws Exception {
        // Whitespace and comments alone count as no XPath element; the double space is matched as
        // the message has it.
        assertRefused(new XPath2Transformer(), " <!--c--> ", "one  or more");
        // Filter values are matched with case, so Union is refused.
        assertRefused(new XPath2Transformer(), "<xf:XPath Filter='Union'>//a</xf:XPath>", "filter type: Union");
        assertRefused(new XPath2Transformer(), "text", "node: #text");
        // The XPath Filter transform takes exactly one ds:XPath element, and it refuses a Filter
        // 2.0 element.
        assertRefused(new XPathTransformer(), "<ds:XPath>1</ds:XPath><ds:XPath>2</ds:XPath>", "already processed");
        assertRefused(new XPathTransformer(), "<xf:XPath>1</xf:XPath>", "parameter element: xf:XPath");
        try {
            new XPathTransformer().init(new XPathFilter2ParameterSpec(
                Collections.singletonList(new XPathType("/", XPathType.Filter.UNION))));
            fail();
        } catch (InvalidAlgorithmParameterException e) {
            assertEquals("Need an XPathFilterParameterSpec instance", e.getMessage());
        }
        XPath2Transformer t = new XPath2Transformer();
        // An expression that yields a number passes init; the check for a node set happens only
        // during transform, where its failure is the cause of the TransformException.
        t.init(new XPathFilter2ParameterSpec(Collections.singletonList(new XPathType("count(//a)", XPathType.Filter.UNION))));
        try {
            t.transform(octets(), context);
            fail();
        } catch (TransformException e) {
            assertTrue(e.getCause().getMessage().contains("is not a nodeset"));
        }
    }
}
