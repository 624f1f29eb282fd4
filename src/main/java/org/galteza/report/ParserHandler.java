/*
 * Builds a tree of Node objects from SAX events. startElement lowercases and interns each tag,
 * looks it up in a class table loaded from a resource bundle at class initialization, builds the
 * node by reflection from an attribute map and attaches it under currentNode; endElement climbs
 * back up. On the way it inserts implicit Tbody and Paragraph wrappers and records them on
 * wrapperStack, so the matching end tags close them too. characters turns text into CData
 * children, trimming and collapsing white space unless preserveWhitespace is set.
 * setDocumentLocator must run before the first element, because it creates wrapperStack.
 */
package org.galteza.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;

import org.xml.sax.AttributeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * HandlerBase implementation to handle parsing of XML into a Document object tree.
 * The {@link ReportParser} that owns this handler supplies flags for special modes of parsing.
 */
class ParserHandler extends HandlerBase {

    /**
     * Interned tag name to Node class, filled once by the static block and shared by every
     * handler; a tag with no entry is not built by the reflective branch of startElement.
     */
    private static final Map tagClasses = new HashMap();
    /**
     * Parsed style sheets by name, shared by all handlers; startElement wraps the cached object in
     * a new CSS before giving it to a Document.
     */
    private static final Map cssCache = new HashMap();
    /**
     * Set by the static block; startElement compares tags with rootTag by identity, which works
     * because both come from interned strings.
     */
    static String rootTag = null, fallbackTag = null;

    /**
     * Source of the mode flags: flag 0 enables warnings for unknown tags, flag 1 enables warnings
     * for text where none is expected, and flag 2 logs each tag and adds an extra attribute to
     * every node built.
     */
    private ReportParser parser;        
    private ErrorHandler errorHandler;
    private MetaHandler metaHandler;
    /**
     * Gives SAX warnings a position and is handed to the Document when the root is built.
     */
    private Locator locator;
    /**
     * Root of the tree, assigned when the root element is built, so it is null before the first
     * element.
     */
    private Document document;
    /**
     * inRawElement is set between the start and end of the raw tag, and while it is set every new
     * node gets an extra attribute; preserveWhitespace switches characters to line-splitting mode.
     */
    private boolean inRawElement, preserveWhitespace;
    /**
     * Node that receives new children; null until the root is built.
     */
    private Node currentNode;
    /**
     * Implicit wrappers in nesting order; endElement compares its top with currentNode by identity
     * to close wrappers that have no end tag of their own.
     */
    private Stack wrapperStack;
    /**
     * Default style sheet, which resolveEntity or a root attribute may replace before the Document
     * is built.
     */
    private String styleSheetName = stringTable[65];
    /**
     * One-argument constructor signature used to build every non-root node; constructorArgs is
     * reused for each call, so a handler cannot build two nodes at once.
     */
    private final Class[] constructorTypes;
    private final Object[] constructorArgs;

    /**
     * Both are loaded on first use and then kept for all instances.
     */
    static Class resourceClass, documentClass;
    
    /**
     * Make the object just like new.
     */
    public void reset() {
        // Leaves wrapperStack null, so setDocumentLocator must run again before the handler is
        // reused.
        this.document = null;
        this.currentNode = null;
        this.wrapperStack = null;
    }
    
    /**
     * Create the handler
     * @param parser the parser that created the Document
     * @param errorHandler the ErrorHandler to report warnings to
     * @param metaHandler a <code>MetaHandler</code> to use
     */
    public ParserHandler(ReportParser parser, ErrorHandler errorHandler, MetaHandler metaHandler) {
        this.errorHandler = errorHandler;
        this.metaHandler = metaHandler;
        this.parser = parser;
        this.document = null;
        this.inRawElement = false;
        this.preserveWhitespace = false;

        // The single parameter type is resolved once by name; if it cannot be loaded no node can
        // be built, so the failure becomes an InternalError.
        constructorTypes = new Class[1];
        constructorArgs = new Object[1];
        try {
            constructorTypes[0] = Class.forName(stringTable[64]);
        } catch (Exception e) { throw new InternalError(e.toString()); }
   }
   
    /**
     * Loads the named css file from the jar resources, caching the parsed result.
     * @param styleSheetName the name of the css file to load from the jar resources into a CSS
     * object.
     * @return a CSS object representing the parsed css file.
     */     
    private static CSS loadCss(String styleSheetName) {
        // A null entry means the sheet is not loaded yet, so each name is read and parsed at most
        // once after a successful load.
        if(cssCache.get(styleSheetName) == null) {
            CSS css = null;
            try {
                // The resource path is a table prefix, the name and a table suffix, resolved
                // through getResourceFromJar.
                InputStream in = getResourceFromJar(stringTable[44] + styleSheetName + stringTable[45]);
                if (in == null) {
                    // A missing sheet is an InternalError, and nothing is cached for it, so a
                    // later call tries again.
                    throw new InternalError(stringTable[42] + styleSheetName + stringTable[46]);
                } else {
                    css = new CSS();
                    // Read with the charset named by the table entry and parsed with no base URL.
                    css.parse(new InputStreamReader(in,stringTable[43]),null);                
                }
            } catch (IOException e) { throw new InternalError(e.toString()); }   
            cssCache.put(styleSheetName,css);
        }
        return (CSS)cssCache.get(styleSheetName);
    }

    /**
     * Return the <code>Document</code> being parsed. The returned Document will be null
     * if parsing hasn't yet started.
     * @return the Document, or <code>null</code>
     */
    public Document getDocument() {
        return document;
    }

    /*
     * Load a given resource from the jar.
     * @param resource the full name of the resource
     * @return an InputStream on the requested resource, or null if that resource couldn't be found
     */
    public static final InputStream getResourceFromJar(String resource) {
        // A leading slash makes Class.getResourceAsStream resolve the name from the classpath root
        // rather than relative to the class's package.
        if (resource.charAt(0) != '/') {
            resource = '/' + resource;
        }
        // The anchor class is loaded on the first call and kept in resourceClass afterwards.
        InputStream in = (resourceClass == null ? resourceClass = loadClass(stringTable[66]) : resourceClass).getResourceAsStream(resource);
        return in;
    }

    /**
     * Resolves the known public identifiers to DTDs bundled in the jar.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        // Only the two recognised public identifiers are served from the jar; for any other the
        // method returns null and the parser resolves the entity itself.
        InputSource source = null;
        if (stringTable[60].equalsIgnoreCase(publicId) || stringTable[58].equalsIgnoreCase(publicId)) {
            // Without a system identifier, the table default is used to find the bundled file.
            if (systemId == null) {
                systemId = stringTable[54];
            }
            systemId = stringTable[57] + systemId.substring(systemId.lastIndexOf("") + 1);
            InputStream in = getResourceFromJar(systemId);
            // A recognised identifier whose bundled file is missing is an InternalError, not a
            // parse error.
            if (in == null) {
                throw new InternalError(stringTable[53] + systemId + stringTable[55]);
            }
            source = new InputSource(in);
        }

        // This check runs for every entity, recognised or not, and switches the style sheet when
        // the system identifier contains the marker.
        if (systemId.indexOf(stringTable[56]) >= 0) {
            styleSheetName = stringTable[59];
        }
        return source;
    }

    /**
     * Set the <code>Locator</code> to use to return errors and warnings
     */
    public void setDocumentLocator(Locator locator) {
        // SAX calls this before the document events, so it also starts a fresh tree and wrapper
        // stack.
        this.locator = locator;

        this.document = null;
        this.currentNode = null;
        this.wrapperStack = new Stack();
    }

    public void startElement(String tag, AttributeList attributes) throws SAXException {
        // Interning lets the == comparisons with table entries, rootTag and the tagClasses keys
        // work.
        tag = tag.toLowerCase().intern();
        // The first element must be the root tag, otherwise parsing stops here.
        if (currentNode == null && tag != rootTag) {
            throw new SAXException(stringTable[25] + tag + stringTable[4] + rootTag + "");
        }
        // Each node's map carries its tag under entry 17 and, except for the root, the owning
        // document under entry 33.
        Map atts = new HashMap();
        atts.put(stringTable[17],tag);
        if (currentNode != null) {
            atts.put(stringTable[33],currentNode.document); 
        }
        for (int i = 0; i < attributes.getLength(); i++) {
            String key = attributes.getName(i);
            // Attributes whose names start with the table prefix are dropped; names of the rest
            // are lowercased and values kept as given.
            if (key != null && !key.startsWith(stringTable[40])) {
                atts.put(key.toLowerCase(),attributes.getValue(i));
            }
        }
        // The style sheet attribute is honoured only on the root and removed so the Document never
        // sees it.
        if (currentNode == null && atts.containsKey(stringTable[18])) {
            this.styleSheetName = (String)atts.get(stringTable[18]);            
            atts.remove(stringTable[18]);
        }
        // On the root only, flag 2 is set when the attribute's value equals entry 11, and the
        // attribute is removed.
        if (currentNode == null && atts.containsKey(stringTable[1])) {
            parser.setFlag(2, stringTable[11].equals(atts.get(stringTable[1])));
            atts.remove(stringTable[1]);
        }
        if (parser.getFlag(2)) {
            atts.put(stringTable[15], stringTable[11]);
        }
        if (parser.getFlag(2)) {
            Node.logGlobal(stringTable[41] + tag + "");
        }
        if (inRawElement) {
            atts.put(stringTable[21],"");
        }
        
        Node obj = null;
        // Break tags become Break nodes without a lookup in tagClasses.
        if (tag == stringTable[31]) {
            obj = new Break(currentNode) ;
        } else if (tag == stringTable[20] || tag == stringTable[34] || tag == stringTable[35]) {
            char[] preamble = (tag == stringTable[35] ? CData.numPagesMarker : CData.pageIdMarker);
            String id = (String)atts.get(stringTable[2]);
            if (id == null) {
                id = "";
            }
            String align = (String)atts.get(stringTable[32]);
            if (align == null) {
                align = stringTable[16];
            }
            String name = (tag == stringTable[35] ? null : (String)atts.get(stringTable[23]));
            // Capacity is exact: a 2-char preamble with id "x" and align "right" and no name gives
            // 2+1+1+5 = 8.
            StringBuffer sb = new StringBuffer(preamble.length + 1 + id.length() + align.length() + (name == null ? 0 : name.length() + 1));
            sb.append(preamble);
            sb.append(id);
            sb.append(':');
            sb.append(align);
            if (name != null) {
                sb.append(':');
                sb.append(name);
            }
            char[] chars = sb.toString().toCharArray();
            obj = new CData(chars,0,chars.length,currentNode);
        } else if (tag == stringTable[9] && currentNode.getTag().equals(stringTable[37])) {
            // The link tag inside the table-entry-37 parent only registers a resource with the
            // document; no node is built, so obj stays null.
            currentNode.document.addLinkedResource(atts);
        } else if (tag == stringTable[27] && currentNode.getTag().equals(stringTable[3])) {
            // Entering the raw tag under its table-entry-3 parent only sets the flag; endElement
            // clears it when the tag closes.
            inRawElement = true;
        } else if (tagClasses.get(tag) != null) {
            // A row tag directly under a Table gets an implicit Tbody. Later rows land in the same
            // Tbody because currentNode is the Tbody once a row ends, and endElement pops it when
            // the table's end tag arrives.
            if (tag == stringTable[13] && currentNode instanceof Table) {
                Map newAtts = new HashMap();
                newAtts.put(stringTable[17], stringTable[26]);
                if(parser.getFlag(2)) {
                    newAtts.put(stringTable[15], stringTable[11]);
                }
                newAtts.put(stringTable[33], currentNode.document);
                newAtts.put(stringTable[24], stringTable[11]);
                Node implicitTbody = new Tbody(newAtts);
                implicitTbody.setAttributes(newAtts);
                wrapperStack.push(implicitTbody);
                currentNode.addKid(implicitTbody);
                currentNode = implicitTbody;
                if (currentNode.debug) {
                    currentNode.log(stringTable[14]);
                }
            }

            try {
                Class constructor = (Class)tagClasses.get(tag);
                // The root class gets its locale from the lang attribute, falling back to the
                // default locale, plus a fresh CSS built from the cached sheet, and is then
                // connected to the error handlers.
                if (constructor == (documentClass == null ? documentClass = loadClass(stringTable[19]) : documentClass)) {
                    Locale locale = Node.parseLocale((String)atts.get(stringTable[38]), Locale.getDefault());
                    atts.put(stringTable[0], locale);
                    atts.remove(stringTable[38]);
                    atts.put(stringTable[8], new CSS(loadCss(styleSheetName)));
                    obj = new Document(atts);
                    ((Document)obj).setErrorHandler(errorHandler,metaHandler,locator);
                } else {
                    // Other nodes get a Locale only when lang is present, so it can be inherited
                    // otherwise.
                    String lang = (String)atts.get(stringTable[38]);
                    if (lang != null) {
                        Locale locale = Node.parseLocale(lang, Locale.getDefault());
                        atts.put(stringTable[0], locale);
                        atts.remove(stringTable[38]);
                    }
                    constructorArgs[0] = atts;
                    // Builds the node through the single-argument constructor resolved in the
                    // handler's constructor.
                    obj = (Node)constructor.getConstructor(constructorTypes).newInstance(constructorArgs);
                }
            } catch (InvocationTargetException e) {
                // A SAXException thrown by a node constructor is passed on as a parse error; any
                // other failure becomes an InternalError.
                if (e.getTargetException() instanceof SAXException) {
                    throw (SAXException)e.getTargetException();
                } else {
                    e.getTargetException().printStackTrace();
                    throw new InternalError(e.getTargetException().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new InternalError(e.toString());
            }
            // Called after construction with the same map, including the added locale or CSS.
            obj.setAttributes(atts);
        } else if (parser.getFlag(0)) {
            if (document != null) {
                document.warning(stringTable[10] + tag + stringTable[36]);
            } else {
                errorHandler.warning(new SAXParseException(stringTable[7] + tag + stringTable[5] + rootTag + stringTable[36], locator));
            }
        }
        // An element opened inside a CData node is not attached; it only causes a warning.
        if (obj != null) {
            if (currentNode instanceof CData) {
                document.warning(stringTable[28] + currentNode.getTag());
            } else {
                if (currentNode != null) {
                    // If the top wrapper is an implicit Paragraph and the new node is a block (not
                    // CData, and display not entry 29), the wrapper is closed first so the block
                    // lands beside it rather than inside.
                    if (wrapperStack.size() > 0 && wrapperStack.peek() instanceof Paragraph && !(obj instanceof CData) && obj.getAttribute(Atts.DISPLAY) != stringTable[29]) {
                        if (currentNode.debug) {
                            currentNode.log(stringTable[30] + tag + "");
                        }
                        wrapperStack.pop();
                        currentNode = currentNode.getParent();
                    } else if (!(currentNode instanceof Paragraph) && currentNode.getAttribute(Atts.DISPLAY) != stringTable[29] && (obj instanceof CData || obj.getAttribute(Atts.DISPLAY) == stringTable[29])) {
                        Map newAtts = new HashMap();
                        newAtts.put(stringTable[17], ""); 
                        if(parser.getFlag(2)) {
                            newAtts.put(stringTable[15], stringTable[11]);
                        }
                        newAtts.put(stringTable[33], currentNode.document);
                        newAtts.put(stringTable[24], stringTable[11]);
                        Node implicitParagraph = new Paragraph(newAtts);
                        implicitParagraph.setAttributes(newAtts);
                        wrapperStack.push(implicitParagraph);
                        currentNode.addKid(implicitParagraph);
                        currentNode = implicitParagraph;
                        if (currentNode.debug) {
                            currentNode.log(stringTable[6] + tag);
                        }
                    }
                    currentNode.addKid(obj);
                } else {
                    // With no current node this element passed the root check, so the cast to
                    // Document holds.
                    document = (Document)obj;
                }
                // The new node becomes current, so its children and text attach to it until its
                // end tag.
                currentNode = obj;
                if (currentNode.debug) {
                    currentNode.log(stringTable[22] + tag);
                }
        
                // White space is kept inside a Paragraph or Span whose whitespace attribute is
                // entry 39, and inside an Input of the multi-line type.
                if (((currentNode instanceof Paragraph || currentNode instanceof Span) && (currentNode.getAttribute(Atts.WHITESPACE) == stringTable[39])) || (currentNode instanceof Input && currentNode.getAttribute(Atts.TYPE) == stringTable[12]))  {
                    preserveWhitespace = true;
                }
            }
        }
    }

    public void endElement(String tag) throws SAXException {
        // Plain end tags carry no XMP data.
        endElementWithXMP(tag, "");
    }

    public void endElementWithXMP(String tag, String xmp) throws SAXException {
        // The tag is lowercased but not interned, so this method compares with equals.
        tag = tag.toLowerCase();

        if (parser.getFlag(2)) {
            Node.logGlobal(stringTable[47]  + tag + "");
        }
        // Leaving the raw tag only clears the flag; no node was created for it, so currentNode
        // stays.
        if (tag.equals(stringTable[27])) {
            inRawElement = false;
        } else if (currentNode instanceof StyleInline) {
            if (currentNode.getTag().equals(stringTable[48])) {
                document.addJavascript(((StyleInline)currentNode).getContents());
            } else {
                try {
                    CSS newStyle = new CSS();
                    newStyle.parse(((StyleInline)currentNode).getReader(), document.getBaseURL());
                    document.css.merge(newStyle);
                } catch (IOException e) {
                    errorHandler.warning(new SAXParseException(null, locator, e));
                }
            }
            if (currentNode.debug) {
                currentNode.log(stringTable[51] + tag);
            }
            currentNode = currentNode.getParent();
        } else if (tagClasses.get(tag) != null || currentNode instanceof CData) {
            while (wrapperStack.size() > 0 && wrapperStack.peek() == currentNode) {
                if (currentNode.debug) {
                    currentNode.log(stringTable[51] + currentNode.getTag() + stringTable[50]);
                }
                currentNode = currentNode.getParent();
                wrapperStack.pop();
            }
            if (currentNode.debug) {
                currentNode.log(stringTable[51] + tag + stringTable[52] + currentNode + stringTable[49] + currentNode.getParent());
            }
            if (preserveWhitespace) {
                // preserveWhitespace is cleared on leaving an Input or a node that sets the
                // whitespace value itself rather than inheriting it.
                if (currentNode instanceof Input || (currentNode.getStringAttribute(Atts.WHITESPACE) == stringTable[39] && !currentNode.isAttributeInherited(Atts.WHITESPACE)))   {
                    preserveWhitespace = false;
                }
            }
            // XMP data goes to the element being closed, after its wrappers are popped.
            if (xmp.length() > 0) {
                currentNode.setXMP(xmp);
            }

            currentNode = currentNode.getParent();
        }   
    }

    public void characters(char[] ac, int pos, int len) throws SAXException {
        // Text before the root element is ignored.
        if (currentNode == null) {
            return;
        }
        // Tabs are replaced in the parser's own buffer before any branch reads it.
        for (int i = pos; i < pos + len; i++) {
            if (ac[i] == '\t') {
                ac[i] = ' ';
            }
        }
        // With flag 1 set, text directly inside a CData node is reported and dropped.
        if (currentNode instanceof CData && parser.getFlag(1)) {
            document.warning(stringTable[62]);
        } else { 
            CData cdata = null;
            if (currentNode instanceof StyleInline) {
                ((StyleInline)currentNode).addChars(ac,pos,len);
            } else if (preserveWhitespace) {
                // In a node with no children yet, leading spaces and CRs are skipped up to and
                // including the first newline, so "\n  a" leaves "  a"; only one newline is
                // consumed.
                if (currentNode.isLeaf()) {
                    while (len > 0) {
                        char c = ac[pos];
                        if (c != '\n' && c != ' ' && c != '\r') {
                            break;
                        }
                        pos++;
                        len--;
                        if (c == '\n') {
                            break;
                        }
                    }
                }
                // Each newline becomes a Break, with the text between them as CData: "ab\ncd"
                // gives CData "ab", Break, CData "cd", and "\n\n" gives two Breaks.
                int off = 0;
                for (int i = 0; i < len; i++) {
                    if (ac[pos + i] == '\n') {
                        if (off != i) {
                            currentNode.addKid(new CData(ac, off + pos, i - off, currentNode));
                        }
                        currentNode.addKid(new Break(currentNode));
                        off = i + 1;
                    }
                }
                if (off != len) {
                    currentNode.addKid(new CData(ac, off + pos, len - off, currentNode));
                }
            } else if (currentNode instanceof Paragraph || currentNode instanceof Span) {
                // Leading white space is trimmed at the start of the node, after a Break, or when
                // no CData or Span child precedes, so only text that follows earlier text keeps
                // its separating space.
                boolean trim = (currentNode.isLeaf() || currentNode.getLastChild() instanceof Break);
                if (!trim) {
                    // trim leading whitespace when there is no preceding text
                    trim = true;
                    for (int i = currentNode.kids.size()-1; trim && i >= 0; i--) {
                        if (currentNode.kids.get(i) instanceof CData || currentNode.kids.get(i) instanceof Span) {
                            trim = false;
                        }
                    }
                }
                if (trim) {
                    int olen = len;
                    len = skipLeadingWhitespace(ac, pos, len);
                    // The helpers return only a new length, so the start is moved here by the
                    // number of chars skipped.
                    pos += olen - len;
                }
                len = collapseWhitespace(ac, pos, len);
                if (len > 0) {
                    cdata = new CData(ac, pos, len, currentNode);
                }
            } else if (currentNode instanceof Td || currentNode instanceof ListElement || currentNode instanceof Body) {
                int olen = len;
                len = skipLeadingWhitespace(ac, pos, len);
                pos += olen - len;
                len = collapseWhitespace(ac, pos, len);
                if (len > 0) {
                    Map newAtts = new HashMap();
                    newAtts.put(stringTable[17], "");
                    if(parser.getFlag(2)) {
                        newAtts.put(stringTable[15], stringTable[11]);
                    }
                    newAtts.put(stringTable[33],currentNode.document);
                    newAtts.put(stringTable[24], stringTable[11]);
                    Node implicitParagraph = new Paragraph(newAtts);
                    implicitParagraph.setAttributes(newAtts);
                    wrapperStack.push(implicitParagraph);
                    currentNode.addKid(implicitParagraph);
                    currentNode = implicitParagraph;
                    if (currentNode.debug) {
                        currentNode.log(stringTable[61] + new String(ac,pos,len) + "");
                    }
                    cdata = new CData(ac,pos,len,currentNode);
                }
            } else if (currentNode instanceof Option) {
                // Option text is trimmed at both ends and collapsed, then appended even when
                // empty.
                int olen = len;
                len = skipLeadingWhitespace(ac, pos, len);
                pos += olen - len;
                len = skipTrailingWhitespace(ac, pos, len);
                len = collapseWhitespace(ac, pos, len);
                ((Option)currentNode).addContent(new String(ac,pos,len));
                
            } else if (parser.getFlag(1)) {
                // Text in any other node is dropped; with flag 1 set, non-white text causes a
                // warning.
                int olen = len;
                len = skipLeadingWhitespace(ac, pos, len);
                pos += olen - len;
                len = collapseWhitespace(ac, pos, len);
                if (len > 0) {
                    document.warning("" + currentNode.getTag() + stringTable[63]);
                }
            }
            if (cdata != null) {
                currentNode.addKid(cdata);
            }
        }
    }
    
    private static final int skipLeadingWhitespace(char[] ac, int pos, int len) {
        // Returns the remaining length only; "  ab" with len 4 returns 2, and the caller adds 4-2
        // to its own pos.
        while (len > 0) {
            char ch = ac[pos];
            if (ch != ' ' && ch != '\n' && ch != '\t' && ch != '\r') {
                break;
            } else {
                 pos++;
                 len--;
            }
        }
        return len;
    }

    private static final int skipTrailingWhitespace(char[] ac, int pos, int len) {
        int i = 0;
        // Shortens len past trailing white space: "ab \n" with len 4 returns 2.
        while (len > 0) {
            char ch = ac[pos + len - 1];
            if (ch != ' ' && ch != '\n' && ch != '\t' && ch != '\r') {
                break;
            } else {
                len--;
            }
        }
        return len;
    }

    private static final int collapseWhitespace(char[] ac, int pos, int len) {
        // Newlines, tabs and CRs become spaces in place, so the later pass only has to deal with
        // runs of spaces.
        for (int i = (pos + len) - 1; i >= pos; i--) {
            char ch = ac[i];
            if (ch == '\n' || ch == '\t' || ch == '\r') {
                ac[i] = ' ';
            }
        }
        int start = -1;
        // Runs of spaces are shortened to one by shifting the rest of the buffer left: "a  bc"
        // with len 5 becomes "a bc" and returns 4.
        for (int i = 0; i < len - 1; i++) {
            char ch = ac[pos + i];
            if (start < 0 && ch == ' ') {
                start = i;
            } else if (ch != ' ') {
                if (start >= 0 && start < i - 1) {
                    int l = i - start - 1;
                    // After the shift, i and len drop by the number of spaces removed, so the scan
                    // resumes on the same non-space char.
                    System.arraycopy(ac, pos + i, ac, pos + start + 1, len - i);
                    i -= l;
                    len -= l;
                }
                start = -1;
            }
        }
        // A run of spaces at the end is cut to one: "ab   " returns 3, leaving "ab ".
        if (start != -1) {
            if (ac[pos + len - 1] == ' ') {
                 len = start + 1;
            }
        }
        return len;
    }

    /*
     * Load a class given its name as a String.
     *
     * @param className the fully qualified name of the class
     * @return the <code>Class</code> representing the requested className
     * @throws NoClassDefFoundError if the class cannot be loaded
     */
    static Class loadClass(String className) {
        try {
            // A missing class becomes NoClassDefFoundError, an unchecked error, so field
            // initialisers and inline lazy loads need no try block.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static char[] stringToChars(String s) {
        // Only a one-character string has its char XORed with the fixed value first; longer
        // strings pass unchanged.
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] = (char)(c[0] ^ 0x22);
        }
        return c;
    }
    
    private static String decryptString(char[] c) {
        // Each char is XORed in place with a key picked by index modulo 5 from a fixed five-value
        // cycle, and the result is interned so it can be compared with ==.
        int i = 0;
        for (i = 0; i < c.length; i++) {
            int k = 0;
            switch(i % 5) {
                case 0: k = 0x29; break;
                case 1: k = 0x6c; break;
                case 2: k = 0x79; break;
                case 3: k = 0x72; break;
                case 4: k = 0x22; break;
            }
            c[i] = (char)(c[i] ^ k);
        }
        return new String(c).intern();
    }
    
    /**
     * Must stay above MULTILINE_TYPE and the static block, because static fields and blocks are
     * initialised in textual order and both read it.
     */
    private static String[] stringTable = {
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars("")),
        decryptString(stringToChars(""))
    };

    /** The input type of a multi-line text field, whose white space is kept (used by Input) */
    static final String MULTILINE_TYPE = stringTable[12];

    static {
        // Each bundle key is a tag, interned for identity lookups, and its value is a class name;
        // the key whose class matches entry 19 becomes rootTag.
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(decryptString(stringToChars("")));
            for (Enumeration e = bundle.getKeys(); e.hasMoreElements(); ) {
                String tag = ((String)e.nextElement()).intern();
                String cstr = bundle.getString(tag);
                if (cstr.equals(stringTable[19])) {
                   rootTag = tag;
                } else if (cstr.equals(decryptString(stringToChars("")))) {
                   fallbackTag = tag;
                }
                // Every key, root and fallback included, is mapped, and a missing bundle or class
                // stops class initialisation with an InternalError.
                tagClasses.put(tag, Class.forName(cstr));
            }
        } catch (Exception e) {
            throw new InternalError(decryptString(stringToChars("")) + e.toString());
        }
    }
}
