package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The XFA "datasets" packet of a form: the XML that holds the data of an XFA
 * form alongside the AcroForm fields. When a field's value changes the value is
 * copied into the data element bound to the field, so that a viewer that reads
 * the XFA data shows the same value; when the form is written the packet is
 * written back from {@link #toPDFObject}.
 * <p>
 * A field is bound to the data element found by following its full name
 * (<code>form1[0].page[0].name[0]</code>) from the data root, element by
 * element, each part naming an element and the index among its siblings of the
 * same name. A part that has no element in the data (a subform that does not
 * appear in the data) is skipped.
 */
final class SignatureProfile {

    /** The namespace of the elements of the data packet */
    private static final String DATA_NAMESPACE = "http://www.xfa.org/schema/xfa-data/1.0/";
    private static final String DATA_ELEMENT = "data";

    private final Document document;
    private final boolean declaration;

    /**
     * Read the datasets packet from the stream <code>stream</code>.
     * @throws IllegalArgumentException if the packet is not a stream of well-formed XML
     */
    SignatureProfile(PDFObject stream) {
        if (!(stream instanceof FormXObject)) {
            throw new IllegalArgumentException("The XFA datasets packet is not a stream");
        }
        try {
            InputStream in = ((FormXObject)stream).getInputStream();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            byte[] data = readAll(in);
            declaration = data.length > 5 && new String(data, 0, 5, "ISO-8859-1").equals("<?xml");
            document = builder.parse(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the XFA datasets packet: " + e);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse the XFA datasets packet: " + e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Copy the new value of the field <code>fullName</code> into the data
     * element bound to it, creating the element (and those above it) if the
     * data has none.
     */
    void fieldChanged(String fullName, String value) {
        Element root = getDataRoot();
        String[] parts = fullName.split("\\.");
        Element target = find(root, parts, 0);
        if (target == null) {
            target = root;
            for (int i = 0; i < parts.length; i++) {
                String name = partName(parts[i]);
                Element e = child(target, name, partIndex(parts[i]));
                if (e == null) {
                    e = document.createElementNS(null, name);
                    target.appendChild(e);
                }
                target = e;
            }
        }
        while (target.getFirstChild() != null) {
            target.removeChild(target.getFirstChild());
        }
        if (value != null) {
            target.appendChild(document.createTextNode(value));
        }
    }

    /**
     * Return the packet as a stream, to be stored in the form's XFA array.
     */
    PDFObject toPDFObject() {
        PDFStream stream = new PDFStream();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            OutputStream out = stream.getOutputStream();
            t.transform(new DOMSource(document), new StreamResult(out));
            out.flush();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the XFA datasets packet: " + e);
        }
        return stream;
    }

    // The element holding the form data: xfa:data, created if absent
    private Element getDataRoot() {
        Element datasets = document.getDocumentElement();
        for (Node n = datasets.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && DATA_ELEMENT.equals(n.getLocalName()) && DATA_NAMESPACE.equals(n.getNamespaceURI())) {
                return (Element)n;
            }
        }
        String prefix = datasets.getPrefix();
        Element data = document.createElementNS(DATA_NAMESPACE, prefix == null ? DATA_ELEMENT : prefix + ":" + DATA_ELEMENT);
        datasets.appendChild(data);
        return data;
    }

    // Follow parts[k..] down from node, skipping parts that have no element
    private static Element find(Element node, String[] parts, int k) {
        if (k == parts.length) {
            return node;
        }
        Element e = child(node, partName(parts[k]), partIndex(parts[k]));
        if (e != null) {
            Element found = find(e, parts, k + 1);
            if (found != null) {
                return found;
            }
        }
        return k + 1 < parts.length ? find(node, parts, k + 1) : null;
    }

    // The index-th child element of node called name, or null
    private static Element child(Element node, String name, int index) {
        List matches = new ArrayList();
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                if (local.equals(name)) {
                    matches.add(n);
                }
            }
        }
        return index < matches.size() ? (Element)matches.get(index) : null;
    }

    private static String partName(String part) {
        int i = part.indexOf('[');
        return i < 0 ? part : part.substring(0, i);
    }

    private static int partIndex(String part) {
        int i = part.indexOf('[');
        int j = part.indexOf(']', i + 1);
        if (i < 0 || j < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(i + 1, j).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
