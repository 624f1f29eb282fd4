/*
 * Builds one SAX reader when constructed and reuses it to turn XML report markup into a PDF. With
 * no class name given, the constructor tries several reader sources in a fixed order and then
 * turns three features on or off. Each parse call sends the reader's events through a
 * HandlerAdapter into a fresh ParserHandler, and then hands the built Document to postparse. The
 * adapter copies elements from other namespaces back out as text, collecting it for the report
 * element that encloses them. The parse methods are synchronized because each call replaces the
 * handlers on shared state.
 */
package org.galteza.report;

import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.galteza.pdf2.PDF;
import org.xml.sax.AttributeList;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * An XML Parser.
 */
class ReportParser2 extends ReportParser {

    /**
     * Set only in the constructor and used by parse(InputSource) on every call, so only one parse
     * may use it at a time.
     */
    private XMLReader xmlReader;

    /**
     * Filled once at class load by running toChars and then decode on each entry; the code uses
     * them as a system property name, class names, a method name, feature names and message text.
     */
    private static String[] strings = { decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

    /**
     * With no class name the sources are tried in this order: the factory default, but only when
     * the property strings[8] is set; the JAXP parser, when class strings[11] loads and the parser
     * has method strings[15]; then two fixed class names. A given class name skips all of that,
     * and its creation errors reach the caller.
     */
    public ReportParser2(String className) throws SAXException {
        if (className == null) {
            if (System.getProperty(strings[8]) != null) {
                try {
                    xmlReader = XMLReaderFactory.createXMLReader();
                }
                catch(Exception e) { }
            }
            if (xmlReader == null) {
                // 0 means class strings[11] did not load, 1 means it loaded but no reader came of
                // it, and 11 means the method check passed; for example, if getMethod throws, the
                // value stays 1 and the message at the check below is printed.
                int method = 0;
                try {
                    Class.forName(strings[11]);
                    method = 1;
                    SAXParser saxparser = SAXParserFactory.newInstance().newSAXParser();
                    // getMethod throws instead of returning null, so the inner catch is what
                    // leaves method at 1.
                    try { if (saxparser.getClass().getMethod(strings[15]) != null) method = 11; } catch(Exception e) { }
                }
                catch(Throwable t){ }
                if (method == 11) {
                    try{ 
                        xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader(); 
                    } catch (Throwable e) {
                        System.err.println(strings[2]+e.toString()+strings[9]); 
                        method = 1;
                     }
                }
                if (method == 1)
                    System.err.println(strings[7]);

            }
            if (xmlReader == null) {
                // The null checks mean the first class that can be created wins, and the second is
                // only tried if the first fails.
                try{ if (xmlReader == null) xmlReader = XMLReaderFactory.createXMLReader(strings[14]); } catch(Exception e) { }
                try{ if (xmlReader == null) xmlReader = XMLReaderFactory.createXMLReader(strings[10]); } catch(Exception e) { }
                if (xmlReader != null) System.err.println(strings[6]+xmlReader.getClass()+strings[13]); 
            }
        }
        else {
            // Creation errors are not caught here and propagate as SAXException.
            xmlReader = XMLReaderFactory.createXMLReader(className);
        }
        // This can only happen on the no-class-name path, after every source has failed.
        if (xmlReader == null) {
            throw new SAXException(strings[4]);
        }
        // These feature calls apply to every reader built here; a reader that rejects a feature
        // throws, so the constructor fails.
        xmlReader.setFeature(strings[12], false);
        xmlReader.setFeature(strings[3], true);
        xmlReader.setFeature(strings[5], true);
    }

    /**
     * Each call creates a new ParserHandler over the inherited errorhandler and metahandler, so no
     * document state carries over between calls.
     */
    public synchronized PDF parse(InputSource is) throws IOException, SAXException {
        if (is == null) throw new NullPointerException(strings[0]);
        HandlerAdapter wrapper = new HandlerAdapter(this, new ParserHandler(this, errorhandler, metahandler));
        XMLReader reader = xmlReader;
        reader.setContentHandler(wrapper);
        reader.setEntityResolver(wrapper);
        reader.setErrorHandler(errorhandler);
        // Events go from the reader through the wrapper into ParserHandler, which builds the
        // Document that postparse turns into the PDF.
        reader.parse(is);
        PDF pdf = postparse(wrapper.getDocument());
        // The reset runs only after postparse has taken the document; if parse or postparse
        // throws, it is skipped.
        wrapper.reset();
        return pdf;
    }

    /**
     * Uses a reader supplied by the caller instead of the stored one. The constructor's feature
     * settings do not apply to it, and wrapping it in an XMLFilterImpl lets the filter install
     * itself as the reader's handler during parse.
     */
    public synchronized PDF parse(XMLReader reader, InputSource is) throws SAXException, IOException {
        if (reader == null) {
            throw new NullPointerException(strings[1]);
        }
        if (is == null) throw new NullPointerException(strings[0]);
        HandlerAdapter wrapper = new HandlerAdapter(this, new ParserHandler(this, errorhandler, metahandler));
        XMLFilter filter = new XMLFilterImpl(reader);
        filter.setContentHandler(wrapper);
        filter.setEntityResolver(wrapper);
        filter.setErrorHandler(errorhandler);
        filter.parse(is);
        PDF pdf = postparse(wrapper.getDocument());
        wrapper.reset();
        return pdf;
    }

    // Strings are stored masked; these two methods undo the mask.
    private static char[] toChars(String s) {
        // Only one-character strings get an extra XOR with 0x71 before decode; longer strings pass
        // through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x71;
        }
        return chars;
    }

    /**
     * Each char is XORed with a key picked by its position mod 5 from 40, 19, 73, 7, 113; for
     * example, index 7 gives 7 % 5 = 2, so key 73. Interning makes equal results share one
     * instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Passes SAX2 events on to a ParserHandler. Elements in other
     * namespaces are collected as text for the enclosing report element.
     */

    static class HandlerAdapter extends DefaultHandler {
        private final ReportParser2 parser;
        private final ParserHandler handler;
        /**
         * Holds one StringBuffer for each open report element, meaning an element in no namespace
         * or in namespace strings[0]; the innermost one is on top.
         */
        private Stack stack;
        /**
         * Counts open foreign-namespace elements; character data goes into the buffer only while
         * this is above zero.
         */
        private int depth;
        /**
         * The top of the stack, or null when no report element is open.
         */
        private StringBuffer buffer;

        private static String[] strings = { decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))
        };

        public HandlerAdapter(ReportParser2 parser, ParserHandler handler) {
            this.parser = parser;
            this.handler = handler;
            this.stack = new Stack();
        }

        public Document getDocument() {
            return handler.getDocument();
        }

        public void reset() {
            handler.reset();
        }
    
        public void setDocumentLocator(Locator l) {
            handler.setDocumentLocator(l);
        }

        public void startElement (String uri, String localName, String qName, org.xml.sax.Attributes atts) throws SAXException {
            // A foreign element is written into the enclosing report element's buffer as markup
            // text, with its qName and attributes; if no report element is open, the input is
            // rejected.
            if (uri.length()!=0 && !uri.equals(strings[0])) {
                if (this.buffer==null)
                    throw new SAXException(strings[2]+qName+strings[3]);
                this.buffer.append("").append(qName);
                for (int i=0;i<atts.getLength();i++)
                    this.buffer.append(" ").append(atts.getQName(i)).append(strings[4]).append(atts.getValue(i)).append("");
                this.buffer.append("");
                this.depth++;
            }
            else {
                // When the reader supplies no local name, the qName is used in its place.
                if (localName.length()==0) localName=qName;
                // AttributeWrapper adapts the SAX2 Attributes to the older AttributeList that
                // ParserHandler takes.
                handler.startElement(localName,new AttributeWrapper(atts));
                // A new buffer for each report element means foreign markup is collected by its
                // nearest enclosing report element only.
                this.buffer = new StringBuffer();
                stack.push(this.buffer);
            }
        }

        public void endElement (String uri, String localName, String qName) throws SAXException {
            if (uri.length()!=0 && !uri.equals(strings[0])) {
                if (this.buffer!=null) {
                    this.buffer.append(strings[1]).append(qName).append("");
                    this.depth--;
                }
            }
            else {
                if (localName.length()==0) localName=qName;
                // The text collected inside this element is passed along as it closes; afterwards
                // the parent's buffer becomes current, or null once the root has closed.
                handler.endElementWithXMP(localName,this.buffer.toString());
                stack.pop();
                this.buffer = stack.isEmpty() ? null : (StringBuffer)stack.peek();
            }
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            // Inside a foreign element, text is kept as markup; everywhere else it goes straight
            // to ParserHandler.
            if (this.buffer!=null && this.depth!=0) {
                this.buffer.append(new String(ch,start,length));
            }
            else {
                handler.characters(ch,start,length);
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            // Whitespace outside foreign elements is dropped here rather than forwarded.
            if (this.buffer!=null && this.depth!=0) {
                this.buffer.append(new String(ch,start,length));
            }
        }

        public InputSource resolveEntity(String pubid, String sysid) throws SAXException {
            // Entity lookups are decided by ParserHandler, because the wrapper is registered as
            // the entity resolver.
            return handler.resolveEntity(pubid,sysid);
        }

        private static char[] toChars(String s) {
            char[] chars = s.toCharArray();
            // Same scheme as the outer class, but a one-character string is XORed with 0x1e.
            if (chars.length == 1) {
                chars[0] ^= 0x1e;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The keys repeat 92, 30, 108, 68, 30; for example, index 4 gives key 30.
                switch (i % 5) {
                    case 0:
                        key = 92;
                        break;
                    case 1:
                        key = 30;
                        break;
                    case 2:
                        key = 108;
                        break;
                    case 3:
                        key = 68;
                        break;
                    default:
                        key = 30;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        private class AttributeWrapper implements AttributeList {
            private final org.xml.sax.Attributes atts;

            private static String[] strings = { decode(toChars("")),
                decode(toChars("")),
                decode(toChars(""))
            };

            public AttributeWrapper(org.xml.sax.Attributes atts) {
                this.atts = atts;
            }

            public int getLength() {
                return atts.getLength();
            }

            public String getName(int i) {
                // An attribute in no namespace or in namespace strings[2] is named by its local
                // name, or by its qName when that is empty. The one with local name strings[0] in
                // namespace strings[1] keeps that name, and any other namespaced attribute gives
                // null.
                String uri = atts.getURI(i);
                if (uri==null || uri.length()==0 || uri.equals(strings[2])) {
                    String s = atts.getLocalName(i);
                    if (s==null || s.length()==0)
                        s = atts.getQName(i);
                    return s;
                }
                if (strings[1].equals(uri) && strings[0].equals(atts.getLocalName(i)))
                    return strings[0];
                return null;
            }
            /**
             * Type and value lookups pass straight through; the by-name forms look up the qName,
             * not the name getName returns.
             */
            public String getType(int i)           { return atts.getType(i); }
            public String getType(String qName)    { return atts.getType(qName); }
            public String getValue(int i)          { return atts.getValue(i); }
            public String getValue(String qName)   { return atts.getValue(qName); }

            private static char[] toChars(String s) {
                char[] chars = s.toCharArray();
                // A one-character string is XORed with 0x23 before decode.
                if (chars.length == 1) {
                    chars[0] ^= 0x23;
                }
                return chars;
            }

            private static String decode(char[] chars) {
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    // The keys repeat 30, 46, 30, 119, 35; for example, index 3 gives key 119.
                    switch (i % 5) {
                        case 0:
                            key = 30;
                            break;
                        case 1:
                            key = 46;
                            break;
                        case 2:
                            key = 30;
                            break;
                        case 3:
                            key = 119;
                            break;
                        default:
                            key = 35;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                return new String(chars).intern();
            }
        }
    }
}
