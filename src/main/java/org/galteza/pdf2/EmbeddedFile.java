package org.galteza.pdf2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import org.galteza.util.MD5;

/**
 * An embedded file, holding the data of a file along with its name, type,
 * description, dates, size and an MD5 checksum of its contents.
 */
public final class EmbeddedFile extends PDFDictionary {

    /**
     * Create a new EmbeddedFile from a file. This is a blocking operation, when the file's contents
     * will be embedded at the point this is called.
     */
    public EmbeddedFile(File file) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        load(in, file.getName());
        setModDate(new Date(file.lastModified()));
        in.close();
    }

    /**
     * Create a new EmbeddedFile from an InputStream. This is a blocking operation, when
     * the files contents will be embedded at the point this is called.
     */
    public EmbeddedFile(InputStream in, String name) throws IOException {
        load(in, name);
    }
    
    /*
     * Create an empty embedded file
     */
    EmbeddedFile() {
        super(strings[14]);
        initialize();
    }
    
    private void load(InputStream in, String name) throws IOException {
        if (name==null)
            throw new NullPointerException(strings[10]);
        if (in==null)
            throw new NullPointerException(strings[9]);

        put("", new PDFString(name, TextEncoding.DEFAULT));
        FormXObject embeddedStream = new PDFStream();
        embeddedStream.getDictionary().put(strings[11], new PDFName(strings[13]));

        int size = 0;
        byte[] buf = new byte[1024];
        int l;
        MD5 md5 = new MD5();
        while ((l=in.read(buf))!=-1) {
            embeddedStream.write(buf,0,l);
            md5.update(buf,0,l);
            size += l;
        }
        PDFDictionary params = new PDFDictionary();
        embeddedStream.getDictionary().put(strings[8], params);
        
        getOrCreateDictionary(strings[2]).put("", embeddedStream);
        params.put(strings[1], new PDFNumber(size));
        params.put(strings[12], new PDFString(md5.getValue()));
    }
    
    /**
     * Get the stream holding the embedded file's data
     */
    private FormXObject getEmbeddedStream() {
        PDFDictionary eftree = getDictionary(strings[2]);
        if (eftree.containsKey(""))
            return eftree.getStream("");
        if (eftree.containsKey(strings[4]))
            return eftree.getStream(strings[4]);
        if (eftree.containsKey(strings[3]))
            return eftree.getStream(strings[3]);
        return eftree.getStream(strings[5]);
    }
    
    private PDFDictionary getParams() {
        return getEmbeddedStream().getDictionary().getDictionary(strings[8]);
    }

    public String getName() {
        PDFString p = getString("");
        if (p==null)
            p = getString(strings[4]);
        if (p==null)
            p = getString(strings[3]);
        if (p==null)
            p = getString(strings[5]);
        return p.getText(TextEncoding.DEFAULT);
    }

    /**
     * Set the embedded file's MIME type
     */
    public void setType(String type) {
        getEmbeddedStream().getDictionary().put(strings[7], new PDFName(type));
    }
    
    /**
     * Get the embedded file's MIME type
     */
    public String getType() {
        PDFName p = getEmbeddedStream().getDictionary().getName(strings[7]);
        return p==null ? null : p.getValue();
    }
    
    /**
     * Set the description.
     */
    public void setDescription(String desc) {
        put(strings[6], new PDFString(desc, TextEncoding.TEXT));
    }
    
    /**
     * Get the description.
     */
    public String getDescription() {
        PDFString p = getString(strings[6]);
        return p==null ? null : p.getText(TextEncoding.TEXT);
    }
    
    /**
     * Set the file creation date
     */
    public void setCreationDate(Date creationDate) {
        getParams().put(strings[0], new PDFString(creationDate));
    }
    
    /**
     * Get the creation date
     */
    public Date getCreationDate() {
        try {
            return PDFString.parseDate(getParams().getString(strings[0]).getText(TextEncoding.DEFAULT)).getTime();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Set the file modification date
     */
    public void setModDate(Date modDate) {
        getParams().put(strings[15], new PDFString(modDate));
    }
    
    /**
     * Get the modification date
     */
    public Date getModDate() {
        try {
            return PDFString.parseDate(getParams().getString(strings[15]).getText(TextEncoding.DEFAULT)).getTime();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the size of the file, or -1 if unknown
     */
    public int getSize() {
        try {
            return getParams().getNumber(strings[1]).intValue();
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Return a stream that when read from returns the file data, or null if it can't be read
     */
    public InputStream getData() {
        try {
            return getEmbeddedStream().getInputStream();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Validates the contents of the EmbeddedFile by computing its stream's MD5 and comparing 
     * it to the stored checksum. If there is no checksum this will return true.
     * <p>  
     * Returns false if the file can't be read.
     */
    public boolean isValid() {
        try {
            PDFDictionary params = getParams();
            if (params==null)
                return true;
            PDFString p = params.getString(strings[12]);
            if (p==null)
                return true;
            int l;
            byte[] buf = new byte[1024];
            MD5 md5 = new MD5();
            InputStream in = getData();
            while ((l=in.read(buf))!=-1) {
                md5.update(buf,0,l);
            }
            in.close();
            return Arrays.equals(md5.getValue(),p.getBytes());
        } catch (Exception e) {
            return false;
        }
    }

    // Scrambled strings
    private static char[] toChars(String s) { char[] c = s.toCharArray(); if (c.length == 1) c[0] ^= 46; return c; }
    private static String[] strings = { 
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ),
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ),
        decode( toChars("") ),
        decode( toChars("") ),
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ),
        decode( toChars("") ), 
        decode( toChars("") ), 
    };    
    private static String decode(char[] chars) { int s=chars.length; for (int i=0;i<s;i++) { chars[i]^=(i % 5)==0 ? 28 : (i % 5)==1 ? 107 : (i % 5)==2 ? 113 : (i % 5)==3 ? 52 : 46; } return new String(chars).intern(); }
}
