package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.galteza.util.IdentitySet;

/**
 * Represents a single Forms Data Format file, read from either an XML or a PDF
 * formatted stream.
 * 
 * @see PDF
 */
public final class FDF {

    /**
     * Get the file entry of the FDF, or null if not defined
     */
    public String getFile() {
        PDFString p = null;
        try { 
            p = root.getString(""); 
        } catch (ClassCastException e) {
            try { 
                p = root.getDictionary("").getString(""); 
            } catch (Exception e2) { }
        }
        if (p != null) {
            return p.getText(TextEncoding.DEFAULT);
        }
        return null;
    }

    /**
     * Get the <code>primary</code> or original document ID as a hex string, or null if not present.
     * 
     * @param primary true for the primary ID, false to get the original value
     */
    public String getDocumentID(boolean primary) {
        try {
            String s = "";
            byte[] id = root.getArray(strings[3]).getString(primary?0:1).getBytes();
            for (int i=0;i<id.length;i++) {
                if ((id[i]&0xff)<16)
                    s = s + '0' + Integer.toHexString(id[i]&0xff);
                else
                    s = s + Integer.toHexString(id[i]&0xff);
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }
    
    /** 
     * Create a new FDF from an existing file's <code>InputStream</code>.
     */
    public FDF(InputStream in) throws IOException {
        PushbackInputStream pin = new PushbackInputStream(in, 2);
        int first=pin.read();
        int second=pin.read();
        pin.unread(second);
        pin.unread(first);
        if (first == '<' && second == '?') { // XML file
            XmlContentParser parser = new XmlContentParser();
            root = parser.parse(pin);
        } else { // PDF file
            PDFReader r = new PDFReader(new ContentStream(pin), null, strings[2], false);
            PDFDictionary d = r.getTrailer().asDictionary();
            root = d.getDictionary(strings[0]).getDictionary(strings[1]);
            IdentitySet visited = new IdentitySet();
            root.resolve(visited);
            r.close();
        }
    }

    PDFDictionary getRoot() {
        return root;
    }
    
    /**
     * Set the option to ignore errors discovered while reading.
     * @param ie whether to ignore errors
     */
    public void setIgnoreErrors(boolean ie)
    {
        this.ignoreErrors = ie;
    }
    
    /**
     * Get the option to ignore errors discovered while reading
     * @see #setIgnoreErrors(boolean)
     */
    boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    private boolean ignoreErrors;
    private final PDFDictionary root;
        
    // Scrambled strings
    private static char[] toChars(String s) { char[] c = s.toCharArray(); if (c.length == 1) c[0] ^= 51; return c; }
    private static String[] strings = { 
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ),
        decode( toChars("") ), 
    };    
    private static String decode(char[] chars) { int s=chars.length; for (int i=0;i<s;i++) { chars[i]^=(i % 5)==0 ? 116 : (i % 5)==1 ? 90 : (i % 5)==2 ? 8 : (i % 5)==3 ? 73 : 51; } return new String(chars).intern(); }
}
