/*
 * Stand-in for the JimiWriter class of Sun's Jimi image library
 * (com.sun.jimi.core), which no package registry serves. It is small and
 * offers only what this code base calls - JimiOutput writes its charts with
 * it - and does the writing through a javax.imageio ImageWriter.
 */
package com.sun.jimi.core;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes an image to a stream in the format it was created for by
 * {@link Jimi#createTypedJimiWriter}.
 */
public class JimiWriter {
    private final ImageWriter writer;
    private BufferedImage source;

    JimiWriter(ImageWriter writer) {
        this.writer = writer;
    }

    /**
     * Set the image to write. If the format cannot hold the image as it is
     * (for example JPEG and transparency), the image is drawn onto an opaque
     * white background first.
     *
     * @throws JimiException if the image is not loaded or the format cannot hold it
     */
    public void setSource(Image image) throws JimiException {
        if (image == null) {
            throw new JimiException("no image given");
        }
        int w = image.getWidth(null), h = image.getHeight(null);
        if (w < 0 || h < 0) {
            throw new JimiException("the image is not loaded yet");
        }
        BufferedImage bi;
        if (image instanceof BufferedImage) {
            bi = (BufferedImage)image;
        } else {
            bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        if (!writer.getOriginatingProvider().canEncodeImage(new ImageTypeSpecifier(bi))) {
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, w, h);
            g.drawImage(bi, 0, 0, null);
            g.dispose();
            bi = rgb;
            if (!writer.getOriginatingProvider().canEncodeImage(new ImageTypeSpecifier(bi))) {
                throw new JimiException("the " + writer.getOriginatingProvider().getFormatNames()[0] + " writer cannot encode this image");
            }
        }
        this.source = bi;
    }

    /**
     * Write the image set by {@link #setSource} to the stream. The stream is
     * flushed but not closed.
     *
     * @throws JimiException if there is no image or writing fails
     */
    public void putImage(OutputStream out) throws JimiException {
        if (source == null) {
            throw new JimiException("no image set to write");
        }
        try {
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            try {
                writer.setOutput(ios);
                writer.write(source);
            } finally {
                ios.close();
            }
            out.flush();
        } catch (IOException e) {
            throw new JimiException("cannot write the image: " + e.getMessage(), e);
        }
    }
}
