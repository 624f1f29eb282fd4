package org.galteza.report;

import java.io.File;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.xml.parsers.SAXParserFactory;

import org.galteza.graph.Graph;
import org.galteza.pdf2.PDF;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.ParserFactory;

/**
 * <p>
 * ReportParser is the main class for generating reports. The <code>parse</code>
 * methods run through a report template stored as an XML document, returning
 * a <code>PDF</code> instance representing the report generated.
 *</p><p>
 * A licence key can be applied with {@link #setLicenseKey}.
 * </p>
 */

public class ReportParser {

    public static final String VERSION;

    /**
     * Flag to warn about unknown tags. On by default.
     */
    public static final int WARNING_UNKNOWN_TAG = 0;
    
    /**
     * Flag to warn about misplaced text. On by default.
     */
    public static final int WARNING_MISPLACED_TEXT = 1;
    
    /**
     * Flag to send debugging output to standard output.
     */
    public static final int DEBUG_TO_STDOUT = 2;
    
    /**
     * Flag to warn about unknown attributes. On by default; when off, the
     * matching parser warnings are not passed to the error handler.
     */
    public static final int WARNING_UNKNOWN_ATTRIBUTE = 3;

    protected Parser parser1;
    protected ErrorHandler errorhandler;
    protected MetaHandler metahandler;
    private boolean flags[] = new boolean[10];
    private ParserHandler handler;

    private static String strings[] = new String[] {
    	decode(xorChars("")),
    	decode(xorChars("")),
		decode(xorChars("")),
		decode(xorChars("")),
    	decode(xorChars("")),
    	decode(xorChars("")),
		decode(xorChars("")),
		decode(xorChars("")),
    	decode(xorChars("")),
    	decode(xorChars("")),
		decode(xorChars("")),
		decode(xorChars("")),
    	decode(xorChars("")),
    	decode(xorChars("")),
		decode(xorChars("")),
		decode(xorChars("")),
    	decode(xorChars("")),
    	decode(xorChars("")),
		decode(xorChars("")),
		decode(xorChars("")),
    	decode(xorChars("")),
    	decode(xorChars("")),
		decode(xorChars("")),
		decode(xorChars("")),
		decode(xorChars("")),
    	decode(xorChars("")),
    	decode(xorChars("")),
    	decode(xorChars(""))
    };

    static {
        Package pkg = Package.getPackage(decode(xorChars("")));
        VERSION = pkg == null ? decode(xorChars("")) : pkg.getImplementationVersion();
        Graph.setLicenseKey(computeLicenseKey(strings[17], 0, 100));
    }

    /**
     * Returns an instance of ReportParser using the default SAX parser.
     *
     * @throws SAXException if no SAX parser can be found.
     */
    public static ReportParser getInstance() throws SAXException {
        return getInstance(null);
    }

    /**
     * Returns an instance of ReportParser using the given SAX driver class,
     * or the default SAX parser if it is <code>null</code>. A
     * <code>ReportParser2</code> is returned where the class it needs is available.
     *
     * @throws SAXException if the SAX parser can't be created.
     */
    public static ReportParser getInstance(String saxdriver) throws SAXException {
        try {
            Class.forName(strings[1]);
            return new ReportParser2(saxdriver);
        } catch (Exception e) {
            return new ReportParser(saxdriver);
        }
    }

    protected ReportParser() throws SAXException {
        setErrorHandler(new MyErrorHandler());
        setMetaHandler(new MyMetaHandler());
        setFlag(WARNING_UNKNOWN_TAG, true);
        setFlag(WARNING_MISPLACED_TEXT, true);
        setFlag(WARNING_UNKNOWN_ATTRIBUTE, true);
    }

    private ReportParser(String saxdriver) throws SAXException {
        this();
        if (saxdriver==null) {
            if (System.getProperty(strings[3])!=null) {
                try { parser1 = ParserFactory.makeParser(); } catch (Throwable t) { }
            }
            if (parser1==null) {
                boolean hasJAXP13 = false;
                try {
                    Class.forName(strings[6]);
                    hasJAXP13 = true;
                } catch (Exception e) {
                }
                if (hasJAXP13) {
                    try {
                        parser1 = SAXParserFactory.newInstance().newSAXParser().getParser();
                    } catch (Throwable t) {
                        System.err.println(new StringBuffer().append(strings[10]).append(t.toString()).toString());
                    }
                }
            }
            if (parser1==null) {
                try { if (parser1==null) parser1 = ParserFactory.makeParser(strings[9]); } catch (Throwable t) { }
                try { if (parser1==null) parser1 = ParserFactory.makeParser(strings[5]); } catch (Throwable t) { }
                try { if (parser1==null) parser1 = ParserFactory.makeParser(strings[2]); } catch (Throwable t) { }
                if (parser1!=null) {
                    System.err.println(new StringBuffer().append(strings[8]).append(parser1.getClass()).append(strings[7]).toString());
                }
            }
        } else {
            try {
                parser1 = ParserFactory.makeParser(saxdriver);
            } catch (InstantiationException e) {
                throw new SAXException(e);
            } catch (IllegalAccessException e) {
                throw new SAXException(e);
            } catch (ClassNotFoundException e) {
                throw new SAXException(e);
            }
        }
        if (parser1==null) {
            throw new SAXException(strings[4]);
        }
    }

    /**
     * Sets the given flag. Flags out of range are ignored.
     */
    public void setFlag(int flag, boolean value) {
        if (flag>=0 && flag<flags.length) {
            flags[flag] = value;
        }
    }

    /**
     * Returns the given flag, or <code>false</code> if it is out of range.
     */
    public boolean getFlag(int flag) {
        return (flag>=0 && flag<flags.length) ? flags[flag] : false;
    }

    /**
     * Sets the error handler. By default, ReportParser.MyErrorHandler is used
     * which will report all warnings and errors to <code>System.err</code>.
     * If <code>null</code> it throws an exception.
     */
    public void setErrorHandler(ErrorHandler errorhandler) throws SAXException {
        if (errorhandler == null) {
            throw new NullPointerException(strings[22]);
        }
        this.errorhandler = new OracleFixErrorHandler(errorhandler);
    }

    /**
     * Sets the MetaHandler for this instance. If <code>null</code> it throws
     * an exception.
     */
    public void setMetaHandler(MetaHandler metahandler) {
        if (metahandler == null) {
            throw new NullPointerException(strings[27]);
        }
        this.metahandler = metahandler;
    }

    /**
     * Parses the template specified by systemid into a PDF.
     *
     * @throws IOException if there's an error reading the file specified
     * @throws SAXException if there's a parse error
     */
    public synchronized PDF parse(String systemid) throws IOException, SAXException {
        if (systemid == null) {
            throw new NullPointerException(strings[19]);
        }
        return parse(new InputSource(systemid));
    }

    /**
     * Parses the template specified by a file into a PDF.
     *
     * @throws IOException if there's an error reading the file specified.
     * @throws SAXException if there's a parse error
     */
    public synchronized PDF parse(File file) throws IOException, SAXException {
        if (file == null) {
            throw new NullPointerException(strings[12]);
        }
        String systemid = strings[11]+file.getAbsolutePath();
        if (File.separatorChar=='\\') {
            systemid = systemid.replace('\\', '/');
        }
        return parse(new InputSource(systemid));
    }

    /**
     * Not supported by this class; always throws <code>NoSuchMethodError</code>.
     */
    
    public synchronized PDF parse(XMLReader parser, InputSource inputsource) throws IOException, SAXException {
    	throw new NoSuchMethodError(strings[0]);
    }

    /**
     * Parses the template supplied into a PDF.
     *
     * @throws IOException if there's an error reading the file specified.
     * @throws SAXException if there's a parse error
     */
    public synchronized PDF parse(InputSource inputsource) throws IOException, SAXException {
        if (inputsource == null) {
            throw new NullPointerException(strings[18]);
        }
        handler = new ParserHandler(this, errorhandler, metahandler);
        parser1.setDocumentHandler(handler);
        parser1.setEntityResolver(handler);
        parser1.setErrorHandler(errorhandler);
        parser1.parse(inputsource);
        PDF pdf = postparse(handler.getDocument());
        handler.reset();
        return pdf;
    }

    /**
     * Draws the parsed document and returns the resulting PDF.
     */
    protected PDF postparse(Document document) throws SAXException {
        document.setErrorHandler(errorhandler, metahandler, null);
        try {
            document.predraw();
            document.draw();
            document.postdraw();
        } catch (SAXParseException e) {
            reportParseException(e);
        }
        PDF pdf = document.getPDF();
        pdf.setInfo(strings[20], new StringBuffer().append(strings[21]).append(VERSION).toString());
        return pdf;
    }

    /**
     * Passes the exception to the error handler as a warning, error or fatal
     * error, depending on its message.
     */
    void reportParseException(SAXParseException e) throws SAXException {
            if (e.getMessage()!=null && e.getMessage().startsWith(strings[23])) {
                errorhandler.warning(e);
            } else
    		if (e.getMessage()!=null && e.getMessage().startsWith(strings[24])) {
    			errorhandler.error(e);
            } else {
    			errorhandler.fatalError(e);
            }
    }

    private class MyMetaHandler implements MetaHandler {
        public void handleMetaTag(String name, String value) {
        }
    }
    
    private class MyErrorHandler implements ErrorHandler {
        private static String strings[] = new String[] {
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars("")),
            decode(xorChars(""))
        };

        public void warning(SAXParseException exception) throws SAXException {
            System.err.println(new StringBuffer().append(strings[2]).append(exception.getLineNumber()>=0?new StringBuffer().append(strings[3]).append(exception.getSystemId()).append(strings[0]).append(exception.getLineNumber()).toString():"").append(strings[1]).append(exception.getMessage()).toString());
        }
        public void error(SAXParseException exception) throws SAXException {
            System.err.println(new StringBuffer().append(strings[4]).append(exception.getLineNumber()>=0?new StringBuffer().append(strings[3]).append(exception.getSystemId()).append(strings[0]).append(exception.getLineNumber()).toString():"").append(strings[1]).append(exception.getMessage()).toString());
            throw exception;
        }
        public void fatalError(SAXParseException exception) throws SAXException {
            System.err.println(new StringBuffer().append(strings[5]).append(exception.getLineNumber()>=0?new StringBuffer().append(strings[3]).append(exception.getSystemId()).append(strings[0]).append(exception.getLineNumber()).toString():"").append(strings[1]).append(exception.getMessage()).toString());
            throw exception;
        }

		private static char[] xorChars(String s) {
			final char[] chars = s.toCharArray();
			if (chars.length==1) {
				chars[0] ^= 0x23;
	    	}
	    	return chars;
		}

		private static String decode(char[] chars) {
	    	for (int i=0,len=chars.length;i<len;i++) {
	    		chars[i] = (char)(chars[i]^(i%5==0?54:i%5==1?24:i%5==2?57:i%5==3?39:35));
	    	}
	    	return new String(chars).intern();
	    }
    }


    /**
     * Filters some warnings before passing them on to the wrapped handler.
     */
    private class OracleFixErrorHandler implements ErrorHandler {
        private final ErrorHandler delegate;
        private static String strings[] = new String[] {
            decode(xorChars("")),
            decode(xorChars(""))
        };

        public OracleFixErrorHandler(ErrorHandler delegate) {
            this.delegate = delegate;
        }

        public void warning(SAXParseException e) throws SAXException {
            final String s = e.toString();
            if (s.indexOf(strings[1]) < 0 && (getFlag(ReportParser.WARNING_UNKNOWN_ATTRIBUTE) || s.indexOf(strings[0]) < 0)) {
                delegate.warning(e);
            }
        }

        public void error(SAXParseException e) throws SAXException {
            delegate.error(e);
        }

        public void fatalError(SAXParseException e) throws SAXException {
            delegate.fatalError(e);
        }

		private static char[] xorChars(String s) {
			final char[] chars = s.toCharArray();
			if (chars.length==1) {
				chars[0] ^= 0x59;
	    	}
	    	return chars;
		}

		private static String decode(char[] chars) {
	    	for (int i=0,len=chars.length;i<len;i++) {
	    		chars[i] = (char)(chars[i]^(i%5==0?21:i%5==1?83:i%5==2?82:i%5==3?27:89));
	    	}
	    	return new String(chars).intern();
	    }
    }

    /**
     * Sets the license key for the library. If the key is valid and has not
     * expired, the keys for the PDF and Graph libraries are set as well.
     */
    public static void setLicenseKey(String key) {
        licenseExpiry = 0;
        applyLicenseKey(key, strings[26]);
        if (licenseExpiry==0) {
            applyLicenseKey(key, strings[25]);
        }
    }

    private static void applyLicenseKey(String key, String name) {
        boolean evalonly = (name.indexOf(strings[14]) > 0);
        licenseExpiry = 0;
        try {
            long expire = 0;
            long l1 = Long.parseLong(key, 18);
            CRC32 crc = new CRC32();
            try {
                crc.update(name.getBytes(strings[13]));
            } catch (IOException e) {}
            l1 ^= crc.getValue();
            long low = l1 & 0xFFFFFFFFL;
            if (low != (l1 >> 32)) {
                return;
            }
            int i = (int)(low & 0xFFFFL);
            l1 = low >> 16;
            licenseExpiry = ((l1 + 10000L) * 86400000L);
            for(int j = 0; j < blockedKeys.length; j++) {
                if(i == blockedKeys[j])
                    licenseExpiry = 0;
            }
            if(licenseExpiry < System.currentTimeMillis()) {
                licenseExpiry = 0;
                return;
            }
            PDF.setLicenseKey(computeLicenseKey(new StringBuffer().append(strings[16]).append(evalonly ? strings[15] : "").toString(), i, (int)l1));
            Graph.setLicenseKey(computeLicenseKey(strings[17], i, (int)l1));
        } catch(Exception ex) {}
    }

    private static String computeLicenseKey(String product, int i, int j) {
        CRC32 crc32 = new CRC32();
        crc32.update(product.getBytes());
        long l1 = crc32.getValue();
        long l2 = (System.currentTimeMillis() / 86400000L - 10000L + j) << 16L;
        long l = (l2 + i) + ((l2 + i) << 32L);
        l ^= l1;
        return Long.toString(l, 18).toUpperCase();
    }

    private static long licenseExpiry;
    private static final int blockedKeys[] = {
     	51130
    };

	private static char[] xorChars(String s) {
		final char[] chars = s.toCharArray();
		if (chars.length==1) {
			chars[0] ^= 0x59;
    	}
    	return chars;
	}

	private static String decode(char[] chars) {
    	for (int i=0,len=chars.length;i<len;i++) {
    		chars[i] = (char)(chars[i]^(i%5==0?24:i%5==1?88:i%5==2?72:i%5==3?13:89));
    	}
    	return new String(chars).intern();
    }
}
