package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.StringTokenizer;

import org.galteza.util.IdentityMap;

/**
 * A base class for handlers which read and write the encryption dictionary of a PDF
 * and encrypt or decrypt its data.
 * <p>
 * Values in the encryption dictionary are addressed by key paths, and are read and
 * written with the <code>getXValue</code> and <code>putXValue</code> methods.
 */
public abstract class EncryptionHandler implements Cloneable {

    private Object owner;
    private PDFDictionary dictionary;
    private byte[] fileId;
    
    /**
     * Returns the value which will be set in the Filter field of the Encrypt dictionary
     */
    public abstract String getFilterName();
    
    /**
     * Returns the value which will be set in the SubFilter field of the Encrypt dictionary,
     * or null if none.
     */
    public abstract String getSubFilterName();
    
    /**
     * Return an OutputStream that when written to will produce encrypted data. 
     * The encryption will correspond to that required for the indirect object whose id 
     * was provided in the last call to {@link #setObject(int,int) setObject()}
     */
    public abstract OutputStream getEncryptionStream(OutputStream out);
    
    /**
     * Return an OutputStream that when written to will decrypt encrypted data. 
     * The encryption will correspond to that required for the indirect object whose id 
     * was provided in the last call to {@link #setObject(int,int) setObject()}
     */
    public abstract OutputStream getDecryptionStream(OutputStream out);
    
    /**
     * Returns the length any stream of the specified length will occupy when encrypted.
     * By default this is the same length.
     */
    public int getEncryptedStreamLength(int glength) {
        return glength;
    }

    /**
     * Called immediately before this object is used to decrypt data. This can be used to generate a
     * key for decrypting the data.
     */
    public abstract void prepareToDecrypt() throws IOException;
    
    /**
     * Called immediately before this object is used to encrypt data. This can be used to generate a
     * key for encrypting the data.
     */
    public abstract void prepareToEncrypt() throws IOException;
    
    /**
     * Called after decryption has finished. This can be used to delete any key generated
     * as part of prepareToDecrypt, or any other data.
     */
    public abstract void finishedDecrypt();
    
    /**
     * Called after encryption has finished.
     */
    public abstract void finishedEncrypt();
    
    /**
     * Returns true if this handler is required.
     */
    public abstract boolean isRequired();
    
    /**
     * Called when the target has been modified. Throws an IllegalStateException if the
     * owning PDF is flagged as digitally signed.
     */
    protected void markChanged() {
    	if (PDF.allowsForms() && owner instanceof PDF && ((PDF)owner).getBasicOutputProfile().isSet(OutputProfile.Feature.DigitallySigned))
    		throw new IllegalStateException(strings[6]); 
    }
    
    /** 
     * Set the indirect object that is to be written. Any subsequent calls to encrypt or decrypt
     * data using getEncryptionStream or getDecryptionStream should use keys generated from this
     * id/generation pair.
     */
    public abstract void setObject(int id, int gen);
    
    /** 
     * Set the FileID for the target 
     */
    public final void setFileId(byte[] fileId) {
        this.fileId = fileId;
    }
    
    /**
     * Return the FileId for the target.
     */
    protected final byte[] getFileId() {
        return fileId;
    }
    
    /**
     * Create a new <code>EncryptionHandler</code>
     */
    protected EncryptionHandler() {
        dictionary = new PDFDictionary();
        dictionary.initialize();
    }

    final PDFDictionary getDictionary() {
        return dictionary;
    }
    
    /**
     * Set the object which owns this handler. Throws an IllegalStateException if
     * it is already owned by a different object.
     */
    final void setOwner(Object owner) {
        if (this.owner == null || owner == null || this.owner == owner) 
            this.owner = owner;
        else 
            throw new IllegalStateException(strings[0]); 
    }
    
    /**
     * Returns a clone of this <code>EncryptionHandler</code>. The clone will have a copy of
     * the dictionary, but will not be attached to any owner.
     */
    public Object clone() {
        EncryptionHandler h = null;
        try {
            h = (EncryptionHandler) super.clone();
        } catch (CloneNotSupportedException e) { }
        h.dictionary = dictionary == null ? null : (PDFDictionary)dictionary.copy(new IdentityMap());
        h.owner = null;
        return h;
    }

    /**
     * Test if the value associated with the key is <code>non-null</code>
     */
    protected boolean containsKey(String key) {
        return getValue(key) != null;
    }

    /** 
     * Get a string value from the underlying <code>EncryptedHandler</code>
     * @return the <code>byte[]</code> data backing the object, or null if not set
     */
    protected final byte[] getStringValue(String key) {
        PDFObject o = getValue(key);
        return o == null ? null : ((PDFString)o).getBytes();
    }

    /** 
     * Get a text string value from the underlying <code>EncryptedHandler</code>, converting
     * the underlying PDF string value to text.
     * @return the <code>String</code> data backing the object, or null if not set
     */
    protected final String getTextStringValue(String key) {
        PDFObject o = getValue(key);
        return o == null ? null : ((PDFString)o).getText(TextEncoding.TEXT);
    }

    /** 
     * Get a name value from the underlying <code>EncryptedHandler</code>
     * @return the <code>String</code> data backing the object, or null if not set
     */
    protected final String getNameValue(String key) {
        PDFObject o = getValue(key);
        return o == null ? null : ((PDFName)o).getValue();
    }

    /** 
     * Get a numeric value from the underlying <code>EncryptedHandler</code>, or NaN if not set
     */
    protected final float getNumericValue(String key) {
        PDFObject o = getValue(key);
        return o == null ? Float.NaN : ((PDFNumber)o).floatValue();
    }

    /** 
     * Get a boolean value from the underlying <code>EncryptedHandler</code>.
     * @return the value of the boolean, or <code>false</code> if not set.
     */
    protected final boolean getBooleanValue(String key) {
        PDFObject o = getValue(key);
        return o == null ? false : ((PdfBoolean)o).getValue();
    }
	
    /** 
     * Get the size of an array value from the underlying <code>EncryptedHandler</code>.
     * @return the size of the array, or -1 if not set
     */
    protected final int getArrayValueSize(String key) {
        PDFArray array = (PDFArray) getValue(key);
        return array == null ? -1 : array.size();
    }

    /** 
     * Get the keys found in a dictionary value from the underlying <code>EncryptedHandler</code>.
     * @return the keys of the dictionary, or null if not set
     */
    protected final Set getDictionaryValueKeys(String key) {
        PDFDictionary d = (PDFDictionary) getValue(key);
        return d==null ? null : d.keySet();
    }
	
    /**
     * Set a string value in the underlying EncryptedHandler.
     * The strings are taken as raw bytes.
     */
    protected final void putStringValue(String key, byte[] value) {
        PDFString o = null;
        if (value != null) {
            o = new PDFString(value);
            o.setHex(true);
        }
        setValue(key, o);
    }

    /**
     * Set a text string in the underlying EncryptedHandler, converting
     * it into raw bytes.
     */
    protected final void putTextStringValue(String key, String value) {
        setValue(key, value == null ? null : new PDFString(value, TextEncoding.TEXT));
    }

    /**
     * Set a numeric value in the underlying EncryptedHandler. NaN removes the value.
     */
    protected final void putNumericValue(String key, float value) {
        setValue(key, Float.isNaN(value) ? null : (int)value==value ? new PDFNumber((int)value) : new PDFNumber(value));
    }

    /**
     * Set a name in the underlying EncryptedHandler.
     */
    protected final void putNameValue(String key, String value) {
        setValue(key, value == null ? null : new PDFName(value));
    }

    /**
     * Set a boolean value in the underlying EncryptedHandler.
     */
    protected final void putBooleanValue(String key, boolean value) {
        setValue(key, value ? PdfBoolean.TRUE : PdfBoolean.FALSE);
    }

    /**
     * Add an array element in the underlying EncryptedHandler.
     */
    protected final void putArrayValue(String key) {
        setValue(key, new PDFArray(4));
    }
	
    /**
     * Add a dictionary element in the underlying EncryptedHandler.
     */
    protected final void putDictionaryValue(String key) {
        setValue(key, new PDFDictionary());
    }

    /**
     * Get the value associated with a key created by the <code>putXValue</code>
     * methods.
     */
    private PDFObject getValue(String key) {
    	if (key.length() == 0 || key == null) { 
    		throw new IllegalArgumentException(strings[1]);
    	}
    	PDFObject v = dictionary;
        for (StringTokenizer st = new StringTokenizer(key,""); st.hasMoreTokens(); ) {
            String k = st.nextToken();
            if (v==null)
                return v;
            try {
                if (v instanceof PDFArray) { 
                    v = ((PDFArray)v).get(Integer.parseInt(k)); 
                } else if (v instanceof PDFDictionary) { 
                    v = ((PDFDictionary)v).get(k); 
                } else {
                    throw new IllegalArgumentException(strings[5] + key+""); 
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(strings[2] + key+""); 
            }
        }
    	return v;
    }

    /**
     * Set the value associated with a key to the specified object.
     * Used by the putXValue methods.
     */
    private void setValue(String key, PDFObject v) {
        if (key.length() == 0 || key == null) { 
            throw new IllegalArgumentException(strings[1]);
        }
        String key1 = key.substring(key.lastIndexOf("")+1);
        String key2 = key.substring(0, key.lastIndexOf("")+1);
        PDFObject o = key2.length() == 0 ? dictionary : getValue(key2);
        try {
            if (o == null) {
                throw new IllegalArgumentException(strings[3] + key+""); 
            } else if (o instanceof PDFArray) {
                PDFArray array = (PDFArray)o;
                int i = Integer.parseInt(key1);
                if (i > array.size())
                    throw new ArrayIndexOutOfBoundsException(array.size());
                else if (i==array.size()) 
                    array.add(v);
                else if (v==null)
                    array.set(i, PDFObject.NULL);
                else
                    array.set(i, v);
            } else if (v==null) {
                ((PDFDictionary)o).remove(key1); 
            } else {
                ((PDFDictionary)o).put(key1, v); 
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(strings[4] + key+""); 
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(strings[2] + key+""); 
        }
    }    
    
    void addFeatures(OutputProfile p) {
        p.setRequired(OutputProfile.Feature.Encryption);
        p.setRequired(OutputProfile.Feature.NonStandardEncryption);
    }

    // Scrambled strings
    private static char[] toChars(String s) { char[] c = s.toCharArray(); if (c.length == 1) c[0] ^= 56; return c; }
    private static String[] strings = { 
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ),
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ), 
    };    
    private static String decode(char[] chars) { int s=chars.length; for (int i=0;i<s;i++) { chars[i]^=(i % 5)==0 ? 101 : (i % 5)==1 ? 66 : (i % 5)==2 ? 81 : (i % 5)==3 ? 14 : 56; } return new String(chars).intern(); }
}
