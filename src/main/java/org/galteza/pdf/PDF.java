package org.galteza.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.StandardEncryptionHandler;
import org.galteza.pdf2.WidgetAnnotation;

/**
  * The central class of the PDF Toolkit.
  */

public class PDF {

    org.galteza.pdf2.PDF pdf;

    public static final String VERSION;

    public static final String SINGLEPAGE = xorString(xorChars(""));
    public static final String ONECOLUMN = xorString(xorChars(""));
    public static final String TWOCOLUMNLEFT = xorString(xorChars(""));
    public static final String TWOCOLUMNRIGHT = xorString(xorChars(""));

    public static final String PAGESIZE_A3 = xorString(xorChars(""));
    public static final String PAGESIZE_A3_LANDSCAPE = xorString(xorChars(""));
    public static final String PAGESIZE_A4 = xorString(xorChars(""));
    public static final String PAGESIZE_A4_LANDSCAPE = xorString(xorChars(""));
    public static final String PAGESIZE_A5 = xorString(xorChars(""));
    public static final String PAGESIZE_A5_LANDSCAPE = xorString(xorChars(""));
    public static final String PAGESIZE_A6 = xorString(xorChars(""));
    public static final String PAGESIZE_A6_LANDSCAPE = xorString(xorChars(""));
    public static final String PAGESIZE_LETTER = xorString(xorChars(""));
    public static final String PAGESIZE_LETTER_LANDSCAPE = xorString(xorChars(""));
    public static final String PAGESIZE_LEGAL = xorString(xorChars(""));
    public static final String PAGESIZE_LEGAL_LANDSCAPE = xorString(xorChars(""));

    /**
     * Allow all operations
     */
    public static final int ACCESS_ALL = -1;

    /**
     * Allow printing
     */
    public static final int ACCESS_PRINT = 4;

    /**
     * Allow content to be modified
     */
    public static final int ACCESS_EDIT = 8;

    /**
     * Allow text and graphics to be copied out
     */
    public static final int ACCESS_COPY = 16;

    /**
     * Allow annotations to be added and modified
     */
    public static final int ACCESS_ANNOTATE = 32;

    /**
     * Allow interactive form elements to be filled in
     */
    public static final int ACCESS_FORMS = 256;
    
    /**
     * Allow text and images to be extracted for the purpose of accessibility
     */
    public static final int ACCESS_EXTRACT = 512;

    /**
     * Allow document to be assembled
     */
    public static final int ACCESS_ASSEMBLE = 1024;

    /**
     * Allow high quality printing if ACCESS_PRINT is enabled
     */
    public static final int ACCESS_HQPRINT = 2048;

    /**
     * No security/encryption should be applied
     */
    public static final int ENCRYPT_NONE = 0;

    /**
     * 40-bit Encryption
     */
    public static final int ENCRYPT_40BIT = 40;

    /**
     * 128-bit Encryption
     */
    public static final int ENCRYPT_128BIT = 128; 


    private static String[] values = new String[] {
        xorString(xorChars("")),  
        xorString(xorChars("")),  
        xorString(xorChars(""))
    };


    static {
        VERSION = xorString(xorChars(""));
    }

    public PDF(org.galteza.pdf2.PDF delegate) {
        this.pdf = delegate;
    }

    public PDF() {
        this.pdf = new org.galteza.pdf2.PDF();
    }

    /**
     * Construct a PDF object based on an existing document.
     */
    public PDF(PDFReader reader)    {
        this.pdf = new org.galteza.pdf2.PDF(reader.delegate);
    }

    /**
     * Construct a PDF object based on an existing document.
     */
    public PDF(PDFReader reader, int maxcache)    {
        this.pdf = new org.galteza.pdf2.PDF(reader.delegate);
    }

    /**
     * Construct a new Page and append it to the document.
     */
    public PDFPage newPage(String pagesize) {
        return (PDFPage)PDFWrapper.wrap(pdf.newPage(pagesize));
    }

    /**
     * Construct a new Page and append it to the document in the
     * specified width and height.
     */
    public PDFPage newPage(float mediawidth, float mediaheight) {
        return (PDFPage)PDFWrapper.wrap(pdf.newPage((int)mediawidth, (int)mediaheight));
    }

    /**
     * Get the last page of the document
     */
    public PDFPage getLastPage() {
        return this.getPage(getNumberOfPages() - 1);
    }

    /**
     * Return the page specified
     * @param index from 0 to {@link #getNumberOfPages()}-1
     */
    public PDFPage getPage(int index) throws ArrayIndexOutOfBoundsException {
        return (PDFPage)PDFWrapper.wrap(pdf.getPage(index));
    }

    /**
     * Return the number of Pages in this PDF
     */
    public int getNumberOfPages() {
        return pdf.getNumberOfPages();
    }

    /**
     * Return the number of revisions of this PDF.
     */
    public int getNumberOfRevisions() {
        return pdf.getNumberOfRevisions();
    }

    /**
     * Return the Pages in the document. Pages added to or set in the
     * returned list have their form fields registered with the document's Form.
     */
    public List getPages() {    
        return new WrappedList(pdf.getPages()) {
            public void add(int x, Object obj) {
                 super.add(x, obj);
                 List annotations = ((PDFPage)obj).page.getAnnotations();
                 for (int i = 0; i < annotations.size(); ++i) {
                     if (annotations.get(i) instanceof WidgetAnnotation) {
                         WidgetAnnotation widget = (WidgetAnnotation)annotations.get(i);
                         pdf.getForm().getElements().put(widget.getField().getForm().getName(widget.getField()),
                                 widget.getField());
                     }
                 }
            }
            public Object set(int x, Object obj) {
                 Object old = super.set(x, obj);
                 List annotations = ((PDFPage)obj).page.getAnnotations();
                 for (int i = 0; i < annotations.size(); ++i) {
                     if (annotations.get(i) instanceof WidgetAnnotation) {
                         WidgetAnnotation widget = (WidgetAnnotation)annotations.get(i);
                         pdf.getForm().getElements().put(widget.getField().getForm().getName(widget.getField()),
                                 widget.getField());
                     }
                 }
                 return old;
            }
        };
    }

    /**
     * Set the locale of this document.
     */
    public void setLocale(Locale locale) {
        pdf.setLocale(locale);
    }

    /**
     * Return the locale of this document
     * @see #setLocale(Locale)
     */
    public Locale getLocale() {
        return pdf.getLocale();
    }

    /**
     * Set the initial Page Layout. The accepted values for this option
     * are {@link #SINGLEPAGE}, {@link #ONECOLUMN}, {@link #TWOCOLUMNLEFT}
     * and {@link #TWOCOLUMNRIGHT}.
     */
    public void setLayout(String name, boolean initialpage) {
        pdf.setLayout(name, initialpage ? values[0] : values[1]);
    }

    /**
     * Set a property in the DocInfo section.
     * Values can be retrieved with {@link #getInfo(String)} or {@link #getInfo()}
     */
    public void setInfo(String key, String value) {
        pdf.setInfo(key,value);
    }

    /**
     * Get the value set in the DocInfo section with the given key
     */
    public String getInfo(String key) {
        return pdf.getInfo(key);
    }

    /**
     * Return an unmodifiable Map containing the DocInfo entries whose values
     * are Strings or Dates.
     */
    public Map getInfo() {
        Map src = pdf.getInfo();
        Map ret = new HashMap();
        Iterator i = src.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            Object value = entry.getValue();
            if (value instanceof String || value instanceof Date) {
                ret.put(entry.getKey(), value);
            }
        }
        return Collections.unmodifiableMap(ret);
    }

    /**
     * Set whether the document should open in full screen mode.
     */
    public void setOpenFullScreen(boolean val) {
        pdf.setViewerPreference(values[2], val);
    }

    /**
     * Set Metadata for this document.
     */
    public void setMetaData(String xml) {
        pdf.setMetaData(xml);    
    }

    /**
     * Return the MetaData for this document.
     */
    public Reader getMetaData() throws IOException {
        return pdf.getMetaData();
    }

    /**
     * Set a viewer preference.
     */
    public void setViewerPreference(String name, boolean value) {
        pdf.setViewerPreference(name, value);
    }

    /**
     * Return a viewer preference.
     */
    public boolean getViewerPreference(String name) {
        return pdf.getViewerPreference(name);
    }

    /**
     * Set an Action to be performed when the document is opened. 
     */
    public void setOpenAction(PDFAction action) {
        pdf.setAction(Event.OPEN, action==null ? null : action.action);
    }

    /**
     * Return the Open Action.
     */
    public PDFAction getOpenAction() {
        return (PDFAction)PDFWrapper.wrap(pdf.getAction(Event.OPEN));
    }

    /**
     * Set or unset a NamedAction in the Document  
     * @param name the name of the action
     * @param action the Action to execute, or null to remove it.
     */ 
    public void setNamedAction(String name, PDFAction action) {
        if (action==null) {
            pdf.getNamedActions().remove(name);
        } else {
            pdf.getNamedActions().put(name, action.action);
        }
    }

    /**
     * Return a Map of all the NamedActions in the Document. The keys in the map are the name of the action,
     * the values are PDFActions. Changes to the returned map do not affect the document, the
     * {@link #setNamedAction} method should be used.
     */
    public Map getNamedActions() {
        Map def = pdf.getNamedActions();
        Map ret = new TreeMap();
        Iterator i = def.entrySet().iterator();
        while (i.hasNext()) {   
            Map.Entry entry = (Map.Entry)i.next();
            ret.put(entry.getKey(), PDFWrapper.wrap(entry.getValue()));
        }
        return ret;
    }

    /**
     * Return the full list of Bookmarks for this PDF.
     */
    public List getBookmarks() {
        return new WrappedList(pdf.getBookmarks());
    }

    /**
     * Set the Owner Password of the document, creating an encryption handler if none is set.
     */
    public void setSecurityPassword(String password) {
        StandardEncryptionHandler handler = (StandardEncryptionHandler)pdf.getEncryptionHandler();
        if (password==null)
            password="";
        if (handler==null) {
            handler = new StandardEncryptionHandler();
            pdf.setEncryptionHandler(handler);
        }
        handler.setOwnerPassword(password);
    }

    /**
     * Set the User Password that must be given to open the document, creating an
     * encryption handler if none is set.
     */
    public void setPassword(String password) {
        StandardEncryptionHandler handler = (StandardEncryptionHandler)pdf.getEncryptionHandler();
        if (password==null) {
            password = "";
        }
        if (handler==null) {
            handler = new StandardEncryptionHandler();
            pdf.setEncryptionHandler(handler);
        }
        handler.setUserPassword(password);
    }

    /**
     * Set the encryption algorithm used. Acceptable values are {@link #ENCRYPT_NONE}, {@link #ENCRYPT_40BIT} or {@link #ENCRYPT_128BIT}.
     */
    public void setEncryptionAlgorithm(int algorithm) {
        if (algorithm == ENCRYPT_NONE) {
            pdf.setEncryptionHandler(null);
        } else {
            StandardEncryptionHandler handler = (StandardEncryptionHandler)pdf.getEncryptionHandler();
            if (handler==null) {
                handler = new StandardEncryptionHandler();
                pdf.setEncryptionHandler(handler);
            }
            if (algorithm==ENCRYPT_128BIT) {
                handler.setAcrobat5Level(2052, 528, 296);
            } else {
                handler.setAcrobat3Level(true, true, true, true);
            }
        }
    }

    /**
     * Set the access level, as a combination of the ACCESS_ values, eg:
     * <pre>
     *     pdf.setAccessLevel(ACCESS_PRINT | ACCESS_COPY);
     * </pre>
     */
    public void setAccessLevel(int access) {
        StandardEncryptionHandler handler = (StandardEncryptionHandler)pdf.getEncryptionHandler();
        if (handler == null) {
            handler = new StandardEncryptionHandler();
            pdf.setEncryptionHandler(handler);
        }
        if (handler.getVersion() == 2) { // Acrobat 5 style permissions
            boolean canPrint = (access&ACCESS_PRINT)!=0;
            boolean canEdit = (access&ACCESS_EDIT)!=0;
            boolean canCopy = (access&ACCESS_COPY)!=0;
            boolean canAnnotate = (access&ACCESS_ANNOTATE)!=0;
            boolean canForm = (access&ACCESS_FORMS)!=0;
            boolean canExtract = (access&ACCESS_EXTRACT)!=0;
            boolean canAssemble = (access&ACCESS_ASSEMBLE)!=0;
            boolean canPrintHQ = (access&ACCESS_HQPRINT)!=0;
            handler.setAcrobat5Level((canPrint && canPrintHQ) ? 2052 : canPrint ? 4 : 0,
                    (canExtract && canCopy) ? 528 : canExtract ? 512 : 0,
                    (canAssemble && canAnnotate && canEdit) ? 296 : (canAssemble && canAnnotate) ? 288 : canForm ? 256 : canAssemble ? 1024 : 0);
        } else {
            handler.setAcrobat3Level( 
                (access&ACCESS_PRINT)!=0,
                (access&ACCESS_ANNOTATE)!=0, 
                (access&ACCESS_COPY)!=0, 
                (access&ACCESS_EDIT)!=0
            );
        }
    }

	/**
	 * Return the form object that can be used to access PDF Widgets on the
	 * document.
	 */
	public Form getForm() {
		return (Form)PDFWrapper.wrap(pdf.getForm());
	}

	/**
	 * Set a document level JavaScript.
	 */
	public void setJavaScript(String script) {
		pdf.setJavaScript(script);
	}

    /**
     * Return the document level JavaScript
     */
	public String getJavaScript() {
		return pdf.getJavaScript();
	}

    /**
     * Write the PDF file to the supplied OutputStream.
     */
    public synchronized void render(OutputStream os) throws IOException {
        pdf.render(os); 
    }

    /**
     * Set the license key for the library.
     * @param key the license key
     */
    public static void setLicenseKey(String key) {
        org.galteza.pdf2.PDF.setLicenseKey(key);
    }

    /**
     * Import a FDF object into this Form.
     */
    public void importFDF(FDF fdf) {
        pdf.importFDF(fdf.fdf);
    }

    private static char[] xorChars(String s) {
        char[] c=s.toCharArray();
        if (c.length==1)
            c[0] ^= 82;
        return c;
    }

    private static String xorString(char[] c) {
        for(int i=0,len=c.length;i<len;i++)
            c[i] ^= "k\016hWR".charAt(i%5);
        return (new String(c)).intern();
    }

}
