/*
 * Holds XMP properties in two maps: prefixes maps each prefix to its namespace, and properties
 * maps each namespace to its local names and their Property values. The Reader constructor parses
 * the packet into a DOM. It passes each top-level rdf:Description to readDescription, which uses
 * readProperty to classify each value. getValue and setValue turn "prefix:name" into a namespace
 * through resolve, which sees the default prefixes plus those learned while reading. writeTo
 * writes one rdf:Description per non-empty namespace, naming it through prefixFor.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

/**
 * The XMP metadata of a document: a set of properties, each named by a namespace
 * prefix and a local name (<code>"dc:title"</code>), read from and written to an XMP
 * packet. Text properties, language alternatives (<code>rdf:Alt</code>) and ordered
 * or unordered arrays (<code>rdf:Seq</code>, <code>rdf:Bag</code>) are read and
 * written; any other (structured) value is kept as it was read.
 */
public class XMPMetadata {

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String XML = "http://www.w3.org/XML/1998/namespace";
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    /**
     * The kind of a Property: SIMPLE keeps one text in values, ALT, SEQ and BAG keep one entry per
     * item, and STRUCTURE keeps its serialized element in xml and its trimmed text in values.
     */
    private static final int SIMPLE = 0, ALT = 1, SEQ = 2, BAG = 3, STRUCTURE = 4;

    // Prefixes of the namespaces commonly used in the metadata of PDF documents
    private static final String[] NAMESPACES = {
        "dc", "http://purl.org/dc/elements/1.1/",
        "xmp", "http://ns.adobe.com/xap/1.0/",
        "pdf", "http://ns.adobe.com/pdf/1.3/",
        "xmpMM", "http://ns.adobe.com/xap/1.0/mm/",
        "xmpRights", "http://ns.adobe.com/xap/1.0/rights/",
        "pdfx", "http://ns.adobe.com/pdfx/1.3/",
        "pdfxid", "http://www.npes.org/pdfx/ns/id/",
        "pdfaid", "http://www.aiim.org/pdfa/ns/id/",
        "photoshop", "http://ns.adobe.com/photoshop/1.0/",
    };

    // Dublin Core properties that are arrays
    private static final String[] ARRAYS = {
        "dc:title", "alt", "dc:description", "alt", "dc:rights", "alt",
        "dc:creator", "seq", "dc:subject", "bag", "dc:contributor", "bag",
        "dc:publisher", "bag", "dc:language", "bag", "dc:date", "seq", "dc:type", "bag",
    };

    /**
     * Each namespace has at most one prefix here: the defaults use distinct namespaces, notePrefix
     * never adds a second prefix for a known namespace, and prefixFor adds one only when none is
     * found.
     */
    private final Map prefixes;         // prefix to namespace
    private final Map properties;       // namespace to (local name to Property)
    private boolean valid;

    /*
     * A single property value.
     */
    private static final class Property {
        int kind;
        /**
         * For arrays, values and languages are kept the same length so that index k of each
         * describes item k.
         */
        List values = new ArrayList();      // the texts of an array, or the single text
        List languages = new ArrayList();   // the xml:lang of each value of an alternative
        String xml;                         // the XML of a structured value
    }

    /**
     * Create empty metadata.
     */
    public XMPMetadata() {
        prefixes = new LinkedHashMap();
        properties = new LinkedHashMap();
        for (int i = 0; i < NAMESPACES.length; i += 2) {
            prefixes.put(NAMESPACES[i], NAMESPACES[i + 1]);
        }
        valid = true;
    }

    /**
     * Read metadata from an XMP packet. If the packet is not well-formed XML or holds
     * no RDF, the metadata is empty and {@link #isValid} returns false.
     */
    public XMPMetadata(Reader in) throws IOException {
        this();
        // The metadata stays invalid unless an rdf:RDF element is found below.
        valid = false;
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            // A DOCTYPE makes the parse fail; like any other parse or configuration error, it ends
            // in the empty, invalid result below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones,
            // which the catch below then turns into an empty result.
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            doc = builder.parse(new InputSource(in));
        } catch (IOException e) {
            // Read errors from the Reader reach the caller, while malformed XML only leaves the
            // metadata invalid.
            throw e;
        } catch (Exception e) {
            return;
        }
        NodeList rdf = doc.getElementsByTagNameNS(RDF, "RDF");
        if (rdf.getLength() == 0) {
            return;
        }
        valid = true;
        // This finds rdf:Description elements at any depth, so the parent test skips those nested
        // inside structured values.
        NodeList descriptions = doc.getElementsByTagNameNS(RDF, "Description");
        for (int i = 0; i < descriptions.getLength(); i++) {
            Element d = (Element)descriptions.item(i);
            Node parent = d.getParentNode();
            if (parent == null || !RDF.equals(parent.getNamespaceURI()) || !"RDF".equals(parent.getLocalName())) {
                continue;       // a structured value, read with its property
            }
            readDescription(d);
        }
    }

    /**
     * Attributes in a property namespace are the abbreviated form of simple properties, as in
     * xmp:CreatorTool="x". Child elements come after them, so an element with the same name
     * replaces the attribute's value, and a later Description replaces values from an earlier one.
     */
    private void readDescription(Element d) {
        NamedNodeMap atts = d.getAttributes();
        for (int j = 0; j < atts.getLength(); j++) {
            Attr a = (Attr)atts.item(j);
            String ns = a.getNamespaceURI();
            // Skips attributes with no namespace, rdf:about and similar, namespace declarations
            // and xml:lang.
            if (ns == null || ns.equals(RDF) || ns.equals(XMLNS) || ns.equals(XML)) {
                continue;
            }
            notePrefix(a.getPrefix(), ns);
            Property p = new Property();
            p.kind = SIMPLE;
            p.values.add(a.getValue());
            put(ns, a.getLocalName(), p);
        }
        for (Node n = d.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || n.getNamespaceURI() == null) {
                continue;
            }
            Element e = (Element)n;
            notePrefix(e.getPrefix(), e.getNamespaceURI());
            put(e.getNamespaceURI(), e.getLocalName(), readProperty(e));
        }
    }

    private Property readProperty(Element e) {
        Property p = new Property();
        Element child = firstElement(e);
        // An element with no element children is a simple text, or the URI from rdf:resource;
        // getAttributeNS returns an empty string when that attribute is absent.
        if (child == null) {
            p.kind = SIMPLE;
            String resource = e.getAttributeNS(RDF, "resource");
            p.values.add(resource.length() > 0 ? resource : e.getTextContent());
        } else if (RDF.equals(child.getNamespaceURI()) && firstElement(e) == child
                   && (child.getLocalName().equals("Alt") || child.getLocalName().equals("Seq") || child.getLocalName().equals("Bag"))
                   && simpleItems(child)) {
            // For example, dc:title holding rdf:Alt with one rdf:li xml:lang="x-default" whose
            // text is Report gives ALT, values [Report] and languages [x-default]; an item without
            // xml:lang gets an empty language.
            String kind = child.getLocalName();
            p.kind = kind.equals("Alt") ? ALT : kind.equals("Seq") ? SEQ : BAG;
            for (Node li = child.getFirstChild(); li != null; li = li.getNextSibling()) {
                if (li instanceof Element) {
                    p.values.add(li.getTextContent());
                    p.languages.add(((Element)li).getAttributeNS(XML, "lang"));
                }
            }
        } else {
            // Anything else, such as an rdf:li holding elements or a nested rdf:Description, is
            // kept whole, to be written back verbatim.
            p.kind = STRUCTURE;
            p.values.add(e.getTextContent().trim());
            // The serializer declares the namespaces the value uses
            LSSerializer serializer = ((DOMImplementationLS)e.getOwnerDocument().getImplementation()).createLSSerializer();
            serializer.getDomConfig().setParameter("xml-declaration", Boolean.FALSE);
            p.xml = serializer.writeToString(e);
        }
        return p;
    }

    private static Element firstElement(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element)n;
            }
        }
        return null;
    }

    /**
     * Whitespace text between items is ignored. Every element child must be an rdf:li without
     * element children, and an empty array passes, giving a property with no values.
     */
    private static boolean simpleItems(Element array) {
        for (Node li = array.getFirstChild(); li != null; li = li.getNextSibling()) {
            if (li instanceof Element && (!RDF.equals(li.getNamespaceURI()) || !li.getLocalName().equals("li") || firstElement((Element)li) != null)) {
                return false;
            }
        }
        return true;
    }

    private void notePrefix(String prefix, String ns) {
        // The first prefix seen for a namespace wins, and a prefix already bound is never rebound.
        // A packet that binds dc to another namespace therefore leaves dc as it was, and that
        // namespace gets a generated prefix when written.
        if (prefix != null && !prefixes.containsKey(prefix) && !prefixes.containsValue(ns)) {
            prefixes.put(prefix, ns);
        }
    }

    private void put(String ns, String local, Property p) {
        Map map = (Map)properties.get(ns);
        if (map == null) {
            map = new LinkedHashMap();
            properties.put(ns, map);
        }
        // A later value for the same name replaces the earlier one.
        map.put(local, p);
    }

    /**
     * Return true if the metadata was read from a well-formed XMP packet, or was created empty.
     */
    public boolean isValid() {
        return valid;
    }

    /*
     * Return { namespace, local name } for a key "prefix:name".
     */
    private String[] resolve(String key) {
        int i = key.indexOf(':');
        // The first colon splits the key, and a key with the colon first or last, such as "dc:" or
        // ":title", or with none, is rejected.
        if (i <= 0 || i == key.length() - 1) {
            throw new IllegalArgumentException("XMP property name without a namespace prefix: " + key);
        }
        String ns = (String)prefixes.get(key.substring(0, i));
        if (ns == null) {
            throw new IllegalArgumentException("Unknown XMP namespace prefix in " + key);
        }
        return new String[] { ns, key.substring(i + 1) };
    }

    /**
     * Return the value of a property, named as <code>"prefix:name"</code>, or null if it
     * is not set. For a language alternative the default language is returned, for
     * an array its items separated by ", ", for a structure its text.
     */
    public String getValue(String key) {
        String[] name = resolve(key);
        Map map = (Map)properties.get(name[0]);
        Property p = map == null ? null : (Property)map.get(name[1]);
        if (p == null || p.values.isEmpty()) {
            return null;
        }
        // For example, languages [de, x-default] return the second value, and with no x-default
        // the first value is returned.
        if (p.kind == ALT) {
            int i = p.languages.indexOf("x-default");
            return (String)p.values.get(i < 0 ? 0 : i);
        } else if (p.kind == SEQ || p.kind == BAG) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < p.values.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(p.values.get(i));
            }
            return sb.toString();
        }
        return (String)p.values.get(0);
    }

    /**
     * Set the value of a property, named as <code>"prefix:name"</code>, or remove it
     * if <code>value</code> is null. A language alternative gets the value in its
     * default language; an array is set to the single item.
     */
    public void setValue(String key, String value) {
        String[] name = resolve(key);
        if (value == null) {
            Map map = (Map)properties.get(name[0]);
            // The namespace map is left in place even when it becomes empty; writeTo skips empty
            // maps.
            if (map != null) {
                map.remove(name[1]);
            }
            return;
        }
        Map map = (Map)properties.get(name[0]);
        Property p = map == null ? null : (Property)map.get(name[1]);
        // A structured value cannot hold a plain text, so it is replaced by a new property.
        if (p == null || p.kind == STRUCTURE) {
            p = new Property();
            p.kind = SIMPLE;
            // The kind comes from ARRAYS by exact key text, so setValue("dc:title", "x") creates
            // an ALT property and an unlisted key creates a SIMPLE one.
            for (int i = 0; i < ARRAYS.length; i += 2) {
                if (key.equals(ARRAYS[i])) {
                    p.kind = ARRAYS[i + 1].equals("alt") ? ALT : ARRAYS[i + 1].equals("seq") ? SEQ : BAG;
                }
            }
            put(name[0], name[1], p);
        }
        if (p.kind == ALT) {
            int i = p.languages.indexOf("x-default");
            // Other languages are kept: the default item is added at the front or replaced in
            // place.
            if (i < 0) {
                p.values.add(0, value);
                p.languages.add(0, "x-default");
            } else {
                p.values.set(i, value);
            }
        } else {
            p.values.clear();
            p.languages.clear();
            p.values.add(value);
            if (p.kind != SIMPLE) {
                // Array items get an empty language, which writeTo writes as an rdf:li without
                // xml:lang.
                p.languages.add("");
            }
        }
    }

    /**
     * Set the identifier of the document, as <code>xmpMM:DocumentID</code>.
     * @param uuid a UUID in its standard text form
     */
    public void setUuid(String uuid) {
        // For example, a UUID 123e4567-e89b-12d3-a456-426614174000 is stored as
        // "uuid:123e4567-e89b-12d3-a456-426614174000".
        setValue("xmpMM:DocumentID", "uuid:" + uuid);
    }

    /**
     * Write the metadata as an XMP packet.
     */
    public void writeTo(Writer out) throws IOException {
        // The xpacket header and trailer wrap the XMP content; the begin attribute holds the byte
        // order mark character U+FEFF.
        out.write("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
        out.write("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n");
        out.write("<rdf:RDF xmlns:rdf=\"" + RDF + "\">\n");
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            String ns = (String)e.getKey();
            Map map = (Map)e.getValue();
            if (map.isEmpty()) {
                continue;
            }
            String prefix = prefixFor(ns);
            // Each Description declares only its own namespace's prefix; the rdf prefix comes from
            // the enclosing rdf:RDF.
            out.write("<rdf:Description rdf:about=\"\" xmlns:" + prefix + "=\"" + escape(ns) + "\">\n");
            for (Iterator j = map.entrySet().iterator(); j.hasNext();) {
                Map.Entry pe = (Map.Entry)j.next();
                String qname = prefix + ":" + pe.getKey();
                Property p = (Property)pe.getValue();
                if (p.kind == STRUCTURE) {
                    // The stored XML carries its own element name and namespace declarations, so
                    // it is written without a prefix from prefixFor.
                    out.write(p.xml);
                    out.write("\n");
                } else if (p.kind == SIMPLE) {
                    out.write("<" + qname + ">" + escape((String)p.values.get(0)) + "</" + qname + ">\n");
                } else {
                    String array = p.kind == ALT ? "rdf:Alt" : p.kind == SEQ ? "rdf:Seq" : "rdf:Bag";
                    out.write("<" + qname + "><" + array + ">");
                    for (int k = 0; k < p.values.size(); k++) {
                        // An item with no stored language is written without xml:lang.
                        String lang = k < p.languages.size() ? (String)p.languages.get(k) : "";
                        out.write(lang.length() > 0 ? "<rdf:li xml:lang=\"" + escape(lang) + "\">" : "<rdf:li>");
                        out.write(escape((String)p.values.get(k)));
                        out.write("</rdf:li>");
                    }
                    out.write("</" + array + "></" + qname + ">\n");
                }
            }
            out.write("</rdf:Description>\n");
        }
        out.write("</rdf:RDF>\n");
        out.write("</x:xmpmeta>\n");
        // end="w" marks the packet as writable in place.
        out.write("<?xpacket end=\"w\"?>");
    }

    /**
     * Returns the prefix bound to ns, or binds a new one named after the number of prefixes
     * already known. With the nine defaults, the first unknown namespace becomes ns9 and the next
     * ns10. The new prefix is kept, so resolve accepts it afterwards.
     */
    private String prefixFor(String ns) {
        String found = null;
        int n = 0;
        for (Iterator i = prefixes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            if (e.getValue().equals(ns)) {
                found = (String)e.getKey();
            }
            n++;
        }
        if (found == null) {
            found = "ns" + n;
            prefixes.put(found, ns);
        }
        return found;
    }

    private static String escape(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default:
                // XML 1.0 forbids control characters other than tab, line feed and carriage
                // return, so each such character becomes a space; apostrophes are left as they
                // are, since every attribute written here is double-quoted.
                if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') {
                    sb.append(' ');
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
