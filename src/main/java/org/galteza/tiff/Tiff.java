package org.galteza.tiff;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A TIFF file, either read from an array of bytes or written to an OutputStream.
 *
 * <p>To read a file, create it with {@link #Tiff(byte[])}, then use
 * {@link #getNumImages} and {@link #getImage} to get at each {@link TiffImage}
 * in it. To write a file, create it with {@link #Tiff(OutputStream)}, call
 * {@link #addImage} with each image, created by {@link TiffImage#TiffImage(java.awt.image.BufferedImage)},
 * and finish the file with {@link #close}.</p>
 */
public class Tiff {

   final TiffByteReader reader;
   private final List images;
   private final TiffOutputStream out;
   private TiffImage pending;
   private boolean written;

   /**
    * Read a TIFF file from an array of bytes. The array is used directly,
    * so it must not be modified after this call.
    * @exception IOException if the data is not a TIFF file
    */
   public Tiff(byte[] data) throws IOException {
      if (data.length < 8)
         throw new IOException("Not a TIFF file: only " + data.length + " bytes");
      reader = new TiffByteReader(data);
      out = null;
      images = new ArrayList();
      Set seen = new HashSet();
      int offset = reader.readInt();
      while (offset != 0) {
         if (offset < 8 || offset + 2 > data.length || !seen.add(Integer.valueOf(offset)))
            break;  // offset outside the file, or a loop in the IFD chain
         TiffImage image;
         try {
            image = new TiffImage(this, offset);
         }
         catch (IndexOutOfBoundsException e) {
            throw new IOException("Corrupt TIFF file: IFD at " + offset + " runs past the end of the data");
         }
         images.add(image);
         offset = image.getNextIFDOffset();
      }
      if (images.isEmpty())
         throw new IOException("TIFF file has no images");
   }

   /**
    * Start writing a TIFF file to the specified stream. The header is written
    * immediately; each image follows as it is added.
    */
   public Tiff(OutputStream out) throws IOException {
      this.reader = null;
      this.images = null;
      this.out = new TiffOutputStream(out);
      this.out.writeShort(0x4d4d);   // "MM", big-endian
      this.out.writeShort(42);
      this.out.writeInt(8);          // the first IFD follows the header
   }

   /**
    * Return the number of images in the file that was read
    */
   public int getNumImages() {
      return images.size();
   }

   /**
    * Return the specified image, indexed from 0
    */
   public TiffImage getImage(int index) {
      return (TiffImage) images.get(index);
   }

   /**
    * Add an image to the TIFF being written. The image must have been created
    * from a BufferedImage. Each image is written when the next is added or the
    * file is closed, as only then is it known whether another image follows.
    */
   public void addImage(TiffImage image) throws IOException {
      if (out == null)
         throw new IllegalStateException("This TIFF was opened for reading");
      if (image.tiff != null)
         throw new IllegalArgumentException("Only images created from a BufferedImage can be written");
      if (pending != null)
         pending.write(true, false, out);
      pending = image;
      written = true;
   }

   /**
    * Write the last image, finishing the TIFF file, and close the stream
    * @exception IOException if no image was added
    */
   public void close() throws IOException {
      if (out == null)
         return;
      if (!written)
         throw new IOException("A TIFF file needs at least one image");
      if (pending != null) {
         pending.write(false, false, out);
         pending = null;
      }
      out.close();
   }
}
