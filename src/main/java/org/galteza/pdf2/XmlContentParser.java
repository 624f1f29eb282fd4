/*
 * Rebuilds a PDFDictionary tree from an XML description by acting as its own SAX content handler:
 * parse() obtains a reader from createReader(), registers this object and returns the root built
 * by startElement and endElement. startElement checks each element against its parent name on
 * elementStack, creates dictionaries and arrays, and tracks two cursors: currentContainer for
 * nested blocks and lastElement for the latest content item that later annotation and text
 * elements attach to. endElement stores the collected character data and pops the stack. The
 * nested RichTextHandler re-reads a markup fragment to collect its plain text and, when given a
 * LayoutBox, to add styled text runs to it. Both handlers compare element names with == against
 * interned table entries, so every name is interned before comparison.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * SAX handler that reads an XML description back into a PDFDictionary.
 * @exclude
 */
class XmlContentParser extends DefaultHandler {

    /**
     * Interned names of the open elements; the top is the parent of the element being started and
     * drives every nesting check.
     */
    private Stack elementStack;
    /**
     * Character data since the most recent start tag; it is cleared in startElement, so at an end
     * tag it holds only text that followed the last opening tag.
     */
    private StringBuffer textBuffer;
    /**
     * Passed into every SAXParseException so errors report the input position.
     */
    private Locator locator;

    /**
     * Created when the strings[60] element starts and returned by parse.
     */
    private PDFDictionary root;
    private String text = "";
    /**
     * Innermost open strings[14] block, or null at top level; closing a block moves it back to the
     * parent through the strings[18] link.
     */
    private PDFDictionary currentContainer;
    /**
     * Most recently created content item; annotation, strings[13] and strings[17] elements need it
     * to be set and attach to it.
     */
    private PDFDictionary lastElement;

    /**
     * A SAXParseException becomes an IOException carrying its message; for any other SAXException
     * a wrapped RuntimeException or IOException is rethrown unchanged and anything else is
     * wrapped. The result is whatever root holds when parsing ends.
     */
    PDFDictionary parse(InputStream in) throws IOException {
        try {
            XMLReader r = createReader();
            r.setContentHandler(this);
            r.parse(new InputSource(in));
            return root;
        }
        catch (SAXParseException e) {
            throw new IOException(e.toString());
        }
        catch (SAXException e) {
            Exception e2 = e.getException();
            if (e2 instanceof RuntimeException)
                throw (RuntimeException)e2;
            else if (e2 instanceof IOException)
                throw (IOException)e2;
            else
                throw new IOException(e.toString());
        }
    }

    /**
     * Creating the stack and buffer here gives each parse an empty state, and it relies on the
     * reader calling setDocumentLocator before the first startElement.
     */
    public void setDocumentLocator(Locator l) {
        this.locator = l;
        this.textBuffer = new StringBuffer();
        this.elementStack = new Stack();
    }

    /**
     * Each branch checks the parent name on top of elementStack and throws a SAXParseException
     * built from strings[68], the element name, strings[88] and the parent name when nesting is
     * wrong. Every element, recognized or not, is then pushed and the text buffer is cleared.
     */
    public void startElement(String uri, String localName, String qname, Attributes atts) throws SAXException {
        qname = qname.intern();
        // The root element is accepted only as the document element, when nothing is open yet.
        if (qname == strings[60]) {
            if (!elementStack.isEmpty()) {
                throw new SAXParseException(strings[68] + qname + strings[88] + elementStack.peek() + "", locator);
            }
            this.root = new PDFDictionary();
        }
        else if (qname == "") {
            if (elementStack.peek() != strings[60]) {
                throw new SAXParseException(strings[68] + qname + strings[88] + elementStack.peek() + "", locator);
            }
            root.put("", new PDFString(atts.getValue(strings[73]), TextEncoding.DEFAULT));
        }
        else if (qname == strings[63]) {
            if (elementStack.peek() != strings[60]) {
                throw new SAXParseException(strings[68] + qname + strings[88] + elementStack.peek() + "", locator);
            }
            // The content list that every content item and annotation is later appended to.
            root.put(strings[81], new PDFArray(4));
        }
        else if (qname == strings[71]) {
            if (elementStack.peek() != strings[60]) {
                throw new SAXParseException(strings[68] + qname + strings[88] + elementStack.peek() + "", locator);
            }
            // List of top-level blocks; nested blocks are stored inside their parent instead.
            root.put(strings[70], new PDFArray(4));
        }
        else if (qname == strings[14]) {
            // Blocks may nest: the parent is either the strings[71] list or another block.
            if (elementStack.peek() != strings[71] && elementStack.peek() != strings[14]) {
                throw new SAXParseException(strings[68] + qname + strings[88] + elementStack.peek() + "", locator);
            }
            PDFDictionary block = new PDFDictionary();
            block.clear();
            block.put("", unescape(atts.getValue(strings[48])));
            // A top-level block joins root's strings[70] array; a nested one joins its parent's
            // strings[80] array, created on demand with capacity 2, and keeps a back-reference
            // under strings[18] so endElement can return to the parent.
            if (currentContainer == null) {
                PDFArray boxes = root.getArray(strings[70]);
                boxes.add(block);
            }
            else {
                PDFArray subblocks = currentContainer.ensureArray(strings[80], 2);
                subblocks.add(block);
                block.put(strings[18], currentContainer);
            }
            // The new block stays the container until its end tag.
            this.currentContainer = block;
        }
        else if (qname == strings[15]) {
            // Valid only directly inside a block; its text is stored when the element ends.
            if (elementStack.peek() != strings[14]) {
                throw new SAXParseException(strings[68] + qname + strings[88] + elementStack.peek() + "", locator);
            }
        }
        else if (qname == strings[84]) {
            // Two byte strings decoded from hexadecimal attributes strings[59] and strings[78];
            // this element has no parent check.
            PDFArray ids = new PDFArray(2);
            ids.add(new PDFString(hexToBytes(atts.getValue(strings[59]))));
            ids.add(new PDFString(hexToBytes(atts.getValue(strings[78]))));
            root.put(strings[62], ids);
        }
        else if (qname == strings[75] || qname == strings[72] || qname == strings[65] || qname == strings[58] || qname == strings[66] || qname == strings[87] || qname == strings[86] || qname == strings[82] || qname == strings[67] || qname == strings[77] || qname == strings[69] || qname == strings[85] || qname == strings[79] || qname == strings[74]) {
            if (elementStack.peek() != strings[63]) {
                throw new SAXParseException(strings[68] + qname + strings[88] + elementStack.peek() + "", locator);
            }
            lastElement = new PDFDictionary(strings[76]);
            // applyAttributes clears the dictionary and fills it from the attributes, deriving its
            // type from the element name.
            applyAttributes(lastElement, qname, atts);
            PDFArray content = root.getArray(strings[81]);
            content.add(lastElement);
        }
        else if (qname == strings[83]) {
            // An annotation must follow a content item; it links to lastElement without replacing
            // it, so several annotations in a row all refer to the same item.
            if (lastElement == null) {
                throw new SAXParseException(strings[68] + qname + strings[61], locator);
            }

            PDFDictionary annot = new PDFDictionary(strings[76]);
            applyAttributes(annot, qname, atts);
            if (lastElement != null) {
                // Two-way link: the annotation points to its item under strings[64], and the item
                // points back under strings[89]; both also sit in the content array.
                annot.put(strings[64], lastElement);
                lastElement.put(strings[89], annot);
            }
            PDFArray content = root.getArray(strings[81]);
            content.add(annot);
        }
        else if (qname == strings[13]) {
            // Text-carrying children need a content item to receive their text at the end tag.
            if (lastElement == null) {
                throw new SAXParseException(strings[68] + qname + strings[61], locator);
            }
        }
        else if (qname == strings[17] && lastElement == null) {
            throw new SAXParseException(strings[68] + qname + strings[61], locator);
        }
        // Pushing unconditionally matches the unconditional pop in endElement, keeping the stack
        // balanced.
        elementStack.push(qname);
        textBuffer.setLength(0);
    }

    /**
     * Parsers may deliver one text node in several chunks, so the pieces are appended.
     */
    public void characters(char ch[], int i, int j) throws SAXException {
        textBuffer.append(new String(ch, i, j));
    }

    public void endElement(String uri, String localName, String name) throws SAXException {
        name = name.intern();

        if (name == strings[15]) {
            // The block's text is unescaped and stored in the current block.
            if (currentContainer != null)
                currentContainer.put("", unescape(textBuffer.toString()));
        }
        else if (name == strings[17]) {
            // The raw markup is stored unescaped under strings[19], then re-parsed by a
            // RichTextHandler with no layout box, so only its plain text is collected and stored
            // under strings[16]. An IOException from that parse is ignored, while a SAXException
            // propagates out of endElement.
            String str = textBuffer.toString();
            lastElement.put(strings[19], unescape(str));
            RichTextHandler handler = new RichTextHandler();
            XMLReader r = createReader();
            r.setContentHandler(handler);
            try {
                r.parse(new InputSource(new StringReader(str)));
                lastElement.put(strings[16], unescape(handler.getText()));
            }
            catch (IOException e) { }
        }
        else if (name == strings[13]) {
            // Plain text is stored directly under strings[16] without re-parsing.
            lastElement.put(strings[16], unescape(textBuffer.toString()));
        }
        else if (name == strings[14]) {
            // Closing a block returns to the container recorded in its strings[18] entry.
            currentContainer = currentContainer.getDictionary(strings[18]);
        }
        elementStack.pop();
    }

    /**
     * Reads two hex digits per byte after uppercasing, so letters map to 10 and up; for example
     * "3f" becomes "3F", giving j = 3 and k = 'F' - 65 + 10 = 15, so byte 0x3F = 63. With an odd
     * length, the last pair reads past the end and throws StringIndexOutOfBoundsException.
     */
    private byte[] hexToBytes(String s) {
        s = s.toUpperCase();
        byte bytes[] = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            int j = (s.charAt(i) >= 'A' ? (s.charAt(i) - 65) + 10 : (s.charAt(i) - 48));
            int k = (s.charAt(i + 1) >= 'A' ? (s.charAt(i + 1) - 65) + 10 : (s.charAt(i + 1) - 48));
            bytes[i >> 1] = (byte)((j << 4) + k);
        }

        return bytes;
    }

    /**
     * Expects one leading character followed by three two-digit hex channels, each scaled to 0..1;
     * for example "#FF8000" gives 1.0, 128/255 ≈ 0.502 and 0.0. Shorter input throws.
     */
    private PDFArray parseColor(String s) {
        PDFArray rgb = new PDFArray(3);
        int red = Integer.parseInt(s.substring(1, 3), 16);
        int green = Integer.parseInt(s.substring(3, 5), 16);
        int blue = Integer.parseInt(s.substring(5, 7), 16);
        rgb.add(new PDFNumber(((float) red) / 255f));
        rgb.add(new PDFNumber(((float) green) / 255f));
        rgb.add(new PDFNumber(((float) blue) / 255f));
        return rgb;
    }

    /**
     * Each token is parsed as a float and appended in order; a token that is not a number throws
     * NumberFormatException.
     */
    private PDFArray parseNumbers(String s) {
        PDFArray array = new PDFArray(4);
        StringTokenizer strtok = new StringTokenizer(s, "");
        while (strtok.hasMoreTokens()) {
            float f = Float.parseFloat(strtok.nextToken());
            array.add(new PDFNumber(f));
        }
        return array;
    }

    /**
     * Each marker found anywhere in s adds one bit, from strings[9] = 1 up to strings[7] = 256, so
     * the order does not matter; for example strings[9] plus strings[5] gives 1 + 4 = 5. Because
     * matching uses indexOf, a marker contained in another marker is also counted.
     */
    private PDFNumber parseFontFlags(String s) {
        int i = 0;
        if (s.indexOf(strings[9]) >= 0)
            i++;
        if (s.indexOf(strings[10]) >= 0)
            i += 2;
        if (s.indexOf(strings[5]) >= 0)
            i += 4;
        if (s.indexOf(strings[12]) >= 0)
            i += 8;
        if (s.indexOf(strings[4]) >= 0)
            i += 16;
        if (s.indexOf(strings[6]) >= 0)
            i += 32;
        if (s.indexOf(strings[8]) >= 0)
            i += 64;
        if (s.indexOf(strings[11]) >= 0)
            i += 128;
        if (s.indexOf(strings[7]) >= 0)
            i += 256;
        return new PDFNumber(i);
    }

    /**
     * Replaces character references with their characters: "&#x41;" (hex) and "&#65;" (decimal)
     * both become 'A', so "a&#x41;b" gives "aAb". The lt, gt and amp entities are also decoded. A
     * '&' with no later ';' is copied as-is.
     */
    private PDFString unescape(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Only an '&' with some ';' after it is treated as a reference.
            if (s.charAt(i) == '&' && s.indexOf(';', i) > 0) {
                if (s.charAt(i + 1) == '#') {
                    if (s.charAt(i + 2) == 'x') {
                        buf.append((char) Integer.parseInt(s.substring(i + 3, s.indexOf(';', i + 3)), 16));
                    } else {
                        buf.append((char) Integer.parseInt(s.substring(i + 2, s.indexOf(';', i + 2))));
                    }
                } else if (s.charAt(i + 1) == 'l' && s.charAt(i + 2) == 't' && s.charAt(i + 3) == ';') {
                    buf.append('<');
                } else if (s.charAt(i + 1) == 'g' && s.charAt(i + 2) == 't' && s.charAt(i + 3) == ';') {
                    buf.append('>');
                } else if (s.charAt(i + 1) == 'a' && s.charAt(i + 2) == 'm' && s.charAt(i + 3) == 'p') {
                    buf.append('&');
                } else {
                    // An unrecognized reference keeps its '&' and resumes at the next character,
                    // so the rest of it is copied literally.
                    buf.append('&');
                    continue;
                }
                // Jumps to the terminating ';', and the loop increment then steps past it.
                i = s.indexOf(';', i);
            } else {
                buf.append(s.charAt(i));
            }
        }

        return new PDFString(buf.toString(), TextEncoding.DEFAULT);
    }

    /**
     * The type name stored under strings[49] comes from the element name with its first letter
     * uppercased, so an element "abc" would give "Abc". Five specific results are then renamed.
     * Attributes strings[51] (an integer) and strings[50] (a number list) are required and throw
     * if missing; every other attribute is stored only when present.
     */
    void applyAttributes(PDFDictionary dict, String s, Attributes attributes) {
        dict.clear();
        String type = new StringBuffer().append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).toString();
        if (type.equals(strings[45]))
            type = strings[28];
        if (type.equals(strings[56]))
            type = strings[25];
        if (type.equals(strings[57]))
            type = strings[39];
        if (type.equals(strings[24]))
            type = strings[40];
        if (type.equals(strings[42]))
            type = strings[43];
        dict.put(strings[49], new PDFName(type));
        dict.put(strings[46], new PDFNumber(Integer.parseInt(attributes.getValue(strings[51]))));
        dict.put(strings[22], parseNumbers(attributes.getValue(strings[50])));
        if (attributes.getValue(strings[32]) != null)
            dict.put("", unescape(attributes.getValue(strings[32])));
        if (attributes.getValue(strings[41]) != null)
            dict.put(strings[23], new PDFNumber(Float.parseFloat(attributes.getValue(strings[41]))));
        // The flag is true only when the attribute equals strings[54]; any other value stores
        // FALSE.
        if (attributes.getValue(strings[38]) != null)
            dict.put(strings[29], (attributes.getValue(strings[38]).equals(strings[54]) ? PdfBoolean.TRUE : PdfBoolean.FALSE));
        if (attributes.getValue(strings[44]) != null)
            dict.put(strings[53], parseNumbers(attributes.getValue(strings[44])));
        if (attributes.getValue(strings[48]) != null)
            dict.put(strings[33], unescape(attributes.getValue(strings[48])));
        if (attributes.getValue(strings[52]) != null)
            dict.put("", parseFontFlags(attributes.getValue(strings[52])));
        if (attributes.getValue(strings[27]) != null)
            dict.put("", unescape(attributes.getValue(strings[27])));
        if (attributes.getValue(strings[31]) != null)
            dict.put("", parseColor(attributes.getValue(strings[31])));
        if (attributes.getValue(strings[21]) != null)
            dict.put(strings[35], unescape(attributes.getValue(strings[21])));
        if (attributes.getValue(strings[26]) != null)
            dict.put(strings[30], unescape(attributes.getValue(strings[26])));
        if (attributes.getValue(strings[47]) != null)
            dict.put(strings[55], unescape(attributes.getValue(strings[47])));
        if (attributes.getValue(strings[34]) != null)
            dict.put(strings[36], unescape(attributes.getValue(strings[34])));
        if (attributes.getValue(strings[37]) != null)
            dict.put(strings[20], new PDFName(attributes.getValue(strings[37])));
    }

    /**
     * Candidate readers are tried in order: the XMLReaderFactory default, only when system
     * property strings[0] is set, then the JAXP SAXParserFactory, then two classes named by
     * strings[2] and strings[1]. Any Throwable just moves on to the next candidate, and
     * IllegalStateException is thrown only when all of them fail.
     */
    static XMLReader createReader() throws IllegalStateException {
        XMLReader r = null;
        if (System.getProperty(strings[0]) != null) {
            try { r = XMLReaderFactory.createXMLReader(); } catch (Throwable t) { };
        }
        if (r == null) {
            try { r = SAXParserFactory.newInstance().newSAXParser().getXMLReader(); } catch (Throwable t) { };
        }
        if (r == null) {
            try { r = XMLReaderFactory.createXMLReader(strings[2]); } catch (Throwable t) { };
        }
        if (r == null) {
            try { r = XMLReaderFactory.createXMLReader(strings[1]); } catch (Throwable t) { };
        }
        if (r == null) {
            throw new IllegalStateException(strings[3]);
        }
        // Do not resolve external entities
        try { r.setFeature("http://xml.org/sax/features/external-general-entities", false); } catch (Throwable t) { };
        // A reader that does not support one of these features throws, and the error is ignored,
        // leaving the reader's default for that feature.
        try { r.setFeature("http://xml.org/sax/features/external-parameter-entities", false); } catch (Throwable t) { };
        return r;
    }

    /**
     * Parses a markup fragment, adding all flushed text to one plain string. When a LayoutBox is
     * supplied, it also keeps a stack of styles derived from element names and style attributes
     * and adds each text run to the box with the style on top. Every font it uses is recorded in
     * the caller's font list.
     */
    static class RichTextHandler extends DefaultHandler {

        /**
         * Text received since the last flush.
         */
        private StringBuffer textBuffer;
        /**
         * All flushed text from the handled elements joined in document order; getText returns it.
         */
        private String accumulated = "";
        private LayoutBox box;
        /**
         * The bottom entry comes from the caller's style, and one style is pushed for each styling
         * element while a box is present.
         */
        private Stack styleStack;
        /**
         * Caller-owned list; each font is added at most once.
         */
        private PDFArray fontList;

        /**
         * Reading from a StringReader, so the IOException is ignored here.
         */
        void parseString(String s, LayoutBox layoutBox, PDFStyle style, PDFArray fonts) {
            try {
                parseReader(new StringReader(s), layoutBox, style, fonts);
            }
            catch (IOException e) { }
        }

        /**
         * Parse errors surface as IllegalArgumentException, a RuntimeException cause is rethrown
         * unchanged, and an IOException from the reader is ignored.
         */
        void parseReader(Reader reader, LayoutBox layoutBox, PDFStyle style, PDFArray fonts) throws IOException {
            this.box = layoutBox;
            this.fontList = fonts;
            styleStack = new Stack();
            styleStack.push(new PDFStyle(style));
            try {
                XMLReader r = XmlContentParser.createReader();
                r.setContentHandler(this);
                r.parse(new InputSource(reader));
            }
            catch (SAXParseException e) {
                throw new IllegalArgumentException(e.toString());
            }
            catch (SAXException sx) {
                Exception e  = sx.getException();
                if (e instanceof RuntimeException)
                    throw (RuntimeException)e;
                else
                    throw new IllegalArgumentException(sx.toString());
            }
            catch (IOException e) { }
        }

        /**
         * Pending text is flushed before a new style is pushed, so it is laid out in the enclosing
         * style; the strings[1] element instead starts a fresh buffer.
         */
        public void startElement(String uri, String localName, String qname, Attributes atts) {
            qname = qname.intern();
            if (qname == strings[1])
                textBuffer = new StringBuffer();
            else
                flushText(qname);
            if (box != null) {
                // The new style inherits from the top of the stack. strings[2] in the style
                // attribute gives alignment 2 and strings[4] gives 8, with the later check
                // winning; bold and italic come from the element name or from strings[7] and
                // strings[6].
                if (qname == "" || qname == "" || qname == strings[0] || qname == strings[1]) {
                    String styleAttr = atts.getValue(strings[8]);
                    if (styleAttr == null)
                        styleAttr = "";
                    PDFStyle parent = (PDFStyle)styleStack.peek();
                    PDFStyle newstyle = new PDFStyle(parent);
                    if (styleAttr.indexOf(strings[2]) >= 0)
                        newstyle.setTextAlign(2);
                    if (styleAttr.indexOf(strings[4]) >= 0)
                        newstyle.setTextAlign(8);
                    boolean bold = (qname == "" || styleAttr.indexOf(strings[7]) >= 0);
                    boolean italic = (qname == "" || styleAttr.indexOf(strings[6]) >= 0);
                    float f = parent.getFontSize();
                    if (styleAttr.indexOf(strings[5]) >= 0)
                        f = Float.parseFloat(styleAttr.substring(styleAttr.indexOf(strings[5]) + 10, styleAttr.indexOf(strings[3], styleAttr.indexOf(strings[5]))));
                    if (styleAttr.indexOf(strings[9]) >= 0) {
                        // Six hex digits are read starting 7 characters after strings[9], as
                        // 0xRRGGBB, so "FF0000" gives red; malformed digits leave the parent's
                        // color.
                        int i = styleAttr.indexOf(strings[9]) + 6;
                        try {
                            newstyle.setFillColor(new Color( Integer.parseInt(styleAttr.substring(i + 1, i + 7), 16)));
                        } catch (NumberFormatException nfe) { }
                    }
                    // Only StandardFont and StandardCJKFont get bold or italic variants; any other
                    // font is used unchanged.
                    PDFFont font = parent.getFont();
                    if (font instanceof StandardFont) {
                        if (bold)
                            font = ((StandardFont)font).versionBold();
                        if (italic)
                            font = ((StandardFont)font).versionItalic();
                    } else if (font instanceof StandardCJKFont) {
                        if (bold)
                            font = ((StandardCJKFont)font).getBoldFont();
                        if (italic)
                            font = ((StandardCJKFont)font).getItalicFont();
                    }
                    if (!fontList.contains(font))
                        fontList.add(font);
                    newstyle.setFont(font, f);
                    styleStack.push(newstyle);
                }
            }
        }

        /**
         * The pop pairs with the push in startElement and happens only for names that flushText
         * handles and only when a box is present.
         */
        public void endElement(String uri, String localName, String qname) {
            qname = qname.intern();
            if (flushText(qname) && box != null)
                styleStack.pop();
        }

        /**
         * Line breaks are dropped, and a backslash directly before a line break is removed too;
         * "a\\\nb" and "a\nb" both become "ab". The buffer is then cleared. Text under names other
         * than the listed ones is discarded and false is returned; otherwise it is added to the
         * accumulated string and, except for strings[1], added to the box.
         */
        private boolean flushText(String name) {
            // Remove line breaks, along with a backslash that escapes one
            for (int i = 0; i < textBuffer.length(); i++) {
                if (textBuffer.charAt(i) == '\\' && i + 1 != textBuffer.length() && (textBuffer.charAt(i + 1) == '\r' || textBuffer.charAt(i + 1) == '\n')) {
                    textBuffer.deleteCharAt(i);
                    // The second delete removes the line break that shifted into position i, and
                    // the decrement makes the next iteration check that same position again.
                    textBuffer.deleteCharAt(i--);
                } else if (textBuffer.charAt(i) == '\r' || textBuffer.charAt(i) == '\n')
                    textBuffer.deleteCharAt(i--);
            }

            String text = textBuffer.toString();
            textBuffer.setLength(0);

            if (name != strings[1] && name != "" && name != "" && name != "" && name != strings[0])
                return false;

            accumulated = new StringBuffer().append(accumulated).append(text).toString();
            if (name != strings[1]) {
                if (box != null && text.length() > 0) {
                    PDFStyle style = (PDFStyle)styleStack.peek();
                    box.addText(text, style, null);
                }
            }
            return true;
        }

        public void characters(char ch[], int i, int j) {
            textBuffer.append(ch, i, j);
        }

        private char lastChar = 0;

        String getText() {
            return accumulated;
        }

        /**
         * Entries are built once at class initialization and interned, so identity comparisons
         * with interned element names work.
         */
        private static String[] strings = {
            decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")) };
        /**
         * A one-character input gets an extra XOR with 94 before decode is applied.
         */
        private static char []decodeChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length == 1)
                chars[0] ^= 94;
            return chars;
        }
        private static String decode(char []chars) {
            for (int i = 0; i < chars.length; i++) {
                // Each char is XORed with the five-value key, repeating every five positions.
                chars[i] ^= new int[] { 62, 43, 48, 26, 94 } [i%5];
            }
            return new String(chars).intern();
        }

    }

	/**
	 * Built once when the class loads; decode interns each entry so the == comparisons in
	 * startElement and endElement match interned names.
	 */
	private static String[] strings = {
		decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
		decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
		decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
		decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
		decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
		decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
		decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
		decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
		decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars(""))
	};
    /**
     * A one-character input gets an extra XOR with 69 before decode is applied.
     */
    private static char []decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 69;
        return chars;
    }
    private static String decode(char []chars) {
        for (int i = 0; i < chars.length; i++) {
            // Each char is XORed with the five-value key, repeating every five positions.
            chars[i] ^= new int[] { 9, 111, 17, 42, 69 } [i%5];
        }
        return new String(chars).intern();
    }

}
