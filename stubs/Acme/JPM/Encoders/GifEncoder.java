/*
 * Stand-in for the GifEncoder class of the ACME Labs Java library
 * (Acme.JPM.Encoders), which no package registry serves. It is small and
 * offers only what this code base calls - GIFOutput writes its charts with
 * it - and does the encoding through the JDK's own javax.imageio GIF writer.
 */
package Acme.JPM.Encoders;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes an image to a stream in GIF format. An image with an
 * <code>IndexColorModel</code> keeps its palette, including its transparent
 * entry; any other image is reduced to 256 colours by the GIF writer.
 */
public class GifEncoder {
    private final Image image;
    private final OutputStream out;

    /**
     * Create an encoder that will write the given image to the given stream.
     */
    public GifEncoder(Image image, OutputStream out) throws IOException {
        if (image == null || out == null) {
            throw new IOException("GifEncoder needs an image and an output stream");
        }
        this.image = image;
        this.out = out;
    }

    /**
     * Write the image as a GIF file. The stream is flushed but not closed.
     */
    public void encode() throws IOException {
        BufferedImage bi;
        if (image instanceof BufferedImage) {
            bi = (BufferedImage)image;
        } else {
            int w = image.getWidth(null), h = image.getHeight(null);
            if (w < 0 || h < 0) {
                throw new IOException("the image is not loaded yet");
            }
            bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        if (!ImageIO.write(bi, "gif", out)) {
            throw new IOException("no GIF writer can encode this image");
        }
        out.flush();
    }
}
