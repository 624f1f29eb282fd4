package org.galteza.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * An embeddable sound, backed by an {@link org.galteza.pdf2.PDFSound}.
 */
 
public class PDFSound extends PDFWrapper {
   final org.galteza.pdf2.PDFSound delegate;
   
   Object unwrap() {
      return delegate;
   }

   PDFSound(org.galteza.pdf2.PDFSound delegate) {
      this.delegate = delegate;
   }

    /** 
     * Constructor for a PDFSound.
     * @throws IllegalArgumentException if the sound is not acceptable
     */
   public PDFSound(InputStream in) throws IllegalArgumentException, IOException {
      delegate = new org.galteza.pdf2.PDFSound(in);
   }

    /**
     * Retrieve the rate.
     */
   public int getRate() {
      return delegate.getRate();
   }

    /**
     * Retrieve the type.
     */
   public String getType() {
      return delegate.getType();
   }

    /**
     * Read the whole stream of the sound into a byte array.
     */
   public byte[] getStream() {
      try { 
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         InputStream in = delegate.getStream();
         byte[] b = new byte[1024];
         int i;
         while ((i=in.read(b))>=0) {
            out.write(b,0,i);
         }
         return out.toByteArray();
      } catch (IOException e) {
         throw new Error(errorPrefix+e);
      }
   }

    /**
     * Set the "Metadata" object associated with this PDFSound
     */
   public void setMetaData(String data) {
      delegate.setMetaData(data);
   }
   
    /**
     * Get the "Metadata" object associated with this PDFSound
     * @see #setMetaData
     */
   public Reader getMetaData() throws IOException {
      return delegate.getMetaData();
   }
   
   private static char[] toChars(String s) {
      char[] r = s.toCharArray();
      if (r.length==1) r[0]^='s';
      return r;
   }
    
   // XORs each char with a repeating five-char key
   private static String decode(char[] s) {
      for (int i=0,l=s.length;i<l;i++) {
         int m;
         switch (i%5) {
            case 0:
               m='$';
               break;
            case 1:
               m='0';
               break;
            case 2:
               m='y';
               break;
            case 3:
               m='m';
               break;
            default:
               m='s';
               break;
         }
         s[i] = (char)(s[i]^m);
      }
      return new String(s).intern();
   }
   
   private static String errorPrefix = decode(toChars(""));
}
