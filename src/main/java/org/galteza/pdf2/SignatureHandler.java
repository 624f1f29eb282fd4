package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * <p>This class provides an interface for adding additional approaches
 * to signing and verifying PDFs.</p>
 */
public abstract class SignatureHandler {
    private PDFDictionary d;

    protected boolean containsKey(String key) {
        return lookup(key) != null;
    }

    protected final byte[] getStringValue(String key) {
        PDFObject s = lookup(key);
        if (s == null)
            return null;
        return ((PDFString)s).getBytes();
    }

    protected final String getTextStringValue(String key) {
        PDFObject s = lookup(key);
        if (s == null)
            return null;
        return ((PDFString)s).getText(TextEncoding.TEXT);
    }

    protected final String getNameValue(String key) {
        PDFObject s = lookup(key);
        if (s == null)
            return null;
        return ((PDFName)s).getValue();
    }

    protected final float getNumericValue(String key) {
        PDFObject s = lookup(key);
        if (s == null)
            return Float.NaN;
        return ((PDFNumber)s).floatValue();
    }

    protected final boolean getBooleanValue(String key) {
        PDFObject s = lookup(key);
        if (s == null)
            return false;
        return ((PdfBoolean)s).getValue();
    }

    protected final int getArrayValueSize(String key) {
        PDFArray a = (PDFArray)lookup(key);
        return a == null ? -1 : a.size();
    }

    protected final Set getDictionaryValueKeys(String key) {
        PDFDictionary d = (PDFDictionary)lookup(key);
        return d == null ? null : d.keySet();
    }

    protected final void putStringValue(String key, byte[] val) {
        PDFString obj = null;
        if (val != null) {
            obj = new PDFString(val);
            obj.setHex(true);
        }
        setValue(key, obj);
    }

    protected final void putTextStringValue(String key, String val) {
        setValue(key, val == null ? null : new PDFString(val, TextEncoding.TEXT));
    }

    protected final void putNumericValue(String key, float val) {
        setValue(key, Float.isNaN(val) ? null : (int)val == val ? new PDFNumber((int)val) : new PDFNumber(val));
    }

    protected final void putNameValue(String key, String val) {
        setValue(key, val == null ? null : new PDFName(val));
    }

    protected final void putBooleanValue(String key, boolean val) {
        setValue(key, val ? PdfBoolean.TRUE : PdfBoolean.FALSE);
    }

    protected final void putArrayValue(String key) {
        setValue(key, new PDFArray(4));
    }

    protected final void putDictionaryValue(String key) {
        setValue(key, new PDFDictionary());
    }

    PDFObject lookup(String key) {
        if (key == null || key.length() == 0)
            throw new IllegalArgumentException(strings[3]);
        PDFObject o = d;
        StringTokenizer tok=new StringTokenizer(key,"");
        try {
            while (tok.hasMoreTokens()) {
                String token = tok.nextToken();
                if (o == null)
                    return o;
                else if (o instanceof PDFArray)
                    o = ((PDFArray)o).get(Integer.parseInt(token));
                else if (o instanceof PDFDictionary)
                    o = ((PDFDictionary)o).get(token);
                else
                    throw new IllegalArgumentException(strings[1]+key+"");
            }
            return o;
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(strings[2]+key+"");
        }
    }

    /**
     * Set a value corresponding to the key. If the parent object is an array, the
     * last part of the key is parsed as an index: an index equal to the array size
     * appends the value, and a null value replaces the entry with a null object.
     * If the parent is a dictionary, a null value removes the entry.
     *
     * @throws IllegalArgumentException if the key was not in an acceptable format
     * @throws ArrayIndexOutOfBoundsException if the key specified an index larger than the current size of the array
     */
    void setValue(String key, PDFObject value) {
        if (key == null || key.length() == 0)
            throw new IllegalArgumentException(strings[3]);
        String k = key.substring(key.lastIndexOf("")+1);
        String p = key.substring(0,key.lastIndexOf("")+1);
        PDFObject o = p.length()==0 ? d : lookup(p);
        try {
            if (o == null)
                throw new IllegalArgumentException(strings[6]+key+"");
            if (o instanceof PDFArray) {
                PDFArray array = (PDFArray)o;
                int index = Integer.parseInt(k);
                if (index > array.size())
                    throw new ArrayIndexOutOfBoundsException(array.size());
                else if (index == array.size())
                    array.add(value);
                else if (value == null)
                    array.set(index, PDFObject.NULL);
                else
                    array.set(index, value);
            } else {
                if (value == null)
                    ((PDFDictionary)o).remove(k);
                else
                    ((PDFDictionary)o).put(k, value);
            }
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException(strings[7]+key+"");
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(strings[2]+key+"");
        }
    }

    void setRoot(PDFDictionary d) {
        this.d = d;
    }

    final String getReason2() {
        PDFString o = d.getString(strings[5]);
        return o == null ? null : o.getText(TextEncoding.TEXT);
    }

    final String getSigner() {
        PDFString o = d.getString(strings[0]);
        return o == null ? null : o.getText(TextEncoding.TEXT);
    }

    final String getLocation2() {
        PDFString o = d.getString(strings[4]);
        return o == null ? null : o.getText(TextEncoding.TEXT);
    }

    Calendar getSignatureDate() {
        PDFString o = d.getString("");
        return o == null ? null : PDFString.parseDate(o.getText(TextEncoding.DATE));
    }

    final void setReason2(String s) {
        if (s == null)
            d.remove(strings[5]);
        else
            d.put(strings[5], new PDFString(s, TextEncoding.TEXT));
    }

    final void setSigner(String s) {
        if (s == null)
            d.remove(strings[0]);
        else
            d.put(strings[0], new PDFString(s, TextEncoding.TEXT));
    }

    final void setLocation2(String s) {
        if (s == null)
            d.remove(strings[4]);
        else
            d.put(strings[4], new PDFString(s, TextEncoding.TEXT));
    }

    final void setSignatureDate(Calendar c) {
        d.put("", new PDFString(c));
    }

    /**
     * <p>Return a map of variables for signatures written with this handler.</p>
     *
     * <p>This implementation returns a map with a single variable containing
     * a placeholder whose length is twice that of a trial signature plus two bytes.</p>
     *
     * @throws GeneralSecurityException if the signature is not correctly initialized or the
     * keystore entry is invalid.
     */
    public Map getVariables() throws GeneralSecurityException {
        Map m = new HashMap();
        try {
            byte[] sigbytes = sign(new ByteArrayInputStream(new byte[0]));
            for (int i=0;i<sigbytes.length;i++)
                sigbytes[0] = 0x20;
            sigbytes = new byte[2 + sigbytes.length*2];
            m.put(strings[9], sigbytes);
        } catch (IOException e) {
            throw new Error(strings[8] + e);
        }
        return m;
    }

    /**
     * Return the value of the named variable. This implementation returns null.
     */
    public byte[] getVariable(String name) throws GeneralSecurityException {
        return null;
    }

    public boolean isVariableEncrypted(String name) {
        return !name.equals(strings[9]);
    }

    /**
     * Return the name of the filter used by this handler.
     */
    public abstract String getFilter();

    /**
     * Sign the data read from the InputStream and return the signature bytes.
     * @throws GeneralSecurityException if any of the cryptographic arguments are wrong
     * @throws IOException if any exception occurs reading from the InputStream
     */
    public abstract byte[] sign(InputStream in) throws GeneralSecurityException, IOException;

    /**
     * Verify the data read from the InputStream against the signature.
     * @throws GeneralSecurityException if verification could not be performed
     * @throws IOException if any exception occurs reading from the InputStream
     */
    public abstract boolean verify(InputStream in) throws GeneralSecurityException, IOException;

    /**
     * <p>Called before a signature is applied to the Document. This implementation
     * sets the filter name, the library version and details of the Java runtime.</p>
     */
    protected void prepareToSign(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
        putNameValue(strings[12], getFilter());
        putDictionaryValue(strings[16]);
        putDictionaryValue(strings[11]);
        putNameValue(strings[10], strings[15]+PDF.VERSION);
        try {
            putNumericValue(strings[17], Float.parseFloat(PDF.VERSION));
        } catch (Throwable t) {}
        try {
            putTextStringValue(strings[22], System.getProperty(strings[13]) + "" + System.getProperty(strings[19]) 
                + strings[20] + System.getProperty(strings[21]) + "" 
                + System.getProperty(strings[14]) +  ""+System.getProperty(strings[18]));
        } catch (Throwable t) { }
    }

    /**
     * Returns an array of layer names that can be used when invoking
     * {@link #getLayerAppearance(String, PDFStyle)}.
     */
    public abstract String[] getLayerNames();

    /**
     * Get the PDFCanvas corresponding to the specified layer.
     */
    public abstract PDFCanvas getLayerAppearance(String layer, PDFStyle style);

    private static String[] strings;

    static {
        strings = new String[]{               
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
        };
    }

    private static char[] stringToChars(String s) {
        char[] ss = s.toCharArray();
        if (ss.length == 1)
            ss[0] = (char)(((int)ss[0]) ^ 0x2b);
        return ss;
    }

    // Decodes an obfuscated string constant with a repeating XOR key.
    private static String decryptString(char[] ss) {
        int sc = ss.length;
        for (int i=0;i<(sc=sc);i++) {
            int n = ((int)ss[i]);
            switch(i%5) {
                case 0: 
                    n = n ^ 0x03; 
                    break;
                case 1: 
                    n = n ^ 0x46; 
                    break;
                case 2: 
                    n = n ^ 0x0d; 
                    break;
                case 3: 
                    n = n ^ 0x71; 
                    break;
                default: 
                    n = n ^ 0x2b; 
                    break;
            }
            ss[i] = (char)n;
        }
        return new String(ss).intern();
    } 
}
