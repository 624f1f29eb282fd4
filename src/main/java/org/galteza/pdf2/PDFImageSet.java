package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.tiff.Tiff;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * <p>A class representing a set of bitmap images.</p>
 *
 * @see PDFImage
 */
public final class PDFImageSet {

    private final Tiff tiff;
    private final PDFImage[] images;
    private boolean closed;

  private static String[] strings = {decodeString(toCharBuffer("")),
                               decodeString(toCharBuffer(""))
                               };
  
    /**
     * Initialize a PDFImageSet from an image. TIFF images may contain
     * more than one image, anything else is read as a single PDFImage.
     */
    public PDFImageSet(InputStream tiffGifOrJpeg) throws IOException, IllegalArgumentException {
        SeekableByteArrayOutputStream bos = new SeekableByteArrayOutputStream();
        PDFObject.copyStream(tiffGifOrJpeg, bos, new byte[1024]);
        byte[] buf = bos.getUnderlyingByteArray();
        if (buf.length > 4 && PDFObject.bytesToString(buf, 0, 4).equals(strings[0])) {
            tiff = new Tiff(buf);
            images = new PDFImage[tiff.getNumImages()];
        } else if (buf.length>4 && PDFObject.bytesToString(buf, 0, 4).equals(strings[1])) {
            tiff = new Tiff(buf);
            images = new PDFImage[tiff.getNumImages()];
        } else {
            tiff = null;
            images = new PDFImage[1];
            images[0] = new PDFImage(buf);
        }
    }

    /**
     * Return the number of images contained in this image
     */
    public int getNumImages() {
        return images.length;
    }

    /**
     * Return the specified image, indexed from 0
     */
    public PDFImage getImage(int index) throws IOException {
        if (images[index] == null) {
            images[index] = new PDFImage(tiff.getImage(index));
            if (closed)
                images[index].close();
        }
        return images[index];
    }
    
    /**
     * Call the {@link PDFImage#close()} method of all the {@link PDFImage}s
     * associated with this PDFImageSet. All images created after this call
     * will have <code>close()</code> immediately called.
     */
    public void close() {
        closed = true;
        for (int i=0;i<images.length;i++) {
            if (images[i]!=null)
                images[i].close();
        }
    }
    
    private static char[] toCharBuffer(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1)
            c[0] ^= 0x7c;
        return c;
    }

    private static String decodeString(char[] s) {
        char[] result = s;
        for (int i = 0; i < s.length; i++) {
            result[i] ^= new int[][] { {81}, {86}, {77}, {18}, {124} }[i % 5][0];
        }
        return new String(result).intern();
    }
}
