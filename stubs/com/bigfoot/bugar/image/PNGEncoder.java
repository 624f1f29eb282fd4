/*
 * Stand-in for the PNGEncoder class of the "bugar" PNG encoder
 * (com.bigfoot.bugar.image), which no package registry serves. It is small
 * and offers only what this code base calls - PNGOutput writes its charts
 * with it - and does the encoding through the JDK's own javax.imageio PNG
 * writer, adding the tEXt and tIME chunks through the writer's metadata.
 */
package com.bigfoot.bugar.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image to a stream in PNG format, with optional text chunks and
 * a chunk giving the time the image was written.
 */
public class PNGEncoder {
    private static final String FORMAT = "javax_imageio_png_1.0";

    private final Image image;
    private final OutputStream out;
    private boolean creationTime;
    private final List texts = new ArrayList();

    /**
     * Create an encoder that will write the given image to the given stream.
     */
    public PNGEncoder(Image image, OutputStream out) {
        this.image = image;
        this.out = out;
    }

    /**
     * Set whether to write a tIME chunk holding the time of encoding.
     */
    public void setOutputCreationTime(boolean creationTime) {
        this.creationTime = creationTime;
    }

    /**
     * Add a text chunk with the given keyword and text. The keyword must be
     * 1 to 79 printable Latin-1 characters without leading, trailing or
     * repeated spaces; text that is not Latin-1 is written as an
     * international (iTXt) chunk.
     */
    public void addTextChunk(String keyword, String text) {
        texts.add(new String[] { keyword, text });
    }

    /**
     * Write the image as a PNG file. The stream is flushed but not closed.
     *
     * @throws PNGException if the image or a text chunk cannot be encoded
     * @throws IOException if writing to the stream fails
     */
    public void encodeImage() throws PNGException, IOException {
        if (image == null || out == null) {
            throw new PNGException("PNGEncoder needs an image and an output stream");
        }
        BufferedImage bi = toBufferedImage(image);
        Iterator writers = ImageIO.getImageWritersByFormatName("png");
        if (!writers.hasNext()) {
            throw new PNGException("no PNG writer is available");
        }
        ImageWriter writer = (ImageWriter)writers.next();
        try {
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(bi), null);
            IIOMetadataNode root = new IIOMetadataNode(FORMAT);
            IIOMetadataNode tEXt = new IIOMetadataNode("tEXt");
            IIOMetadataNode iTXt = new IIOMetadataNode("iTXt");
            for (int i = 0; i < texts.size(); i++) {
                String[] kt = (String[])texts.get(i);
                if (!isValidKeyword(kt[0])) {
                    throw new PNGException("invalid PNG text keyword \"" + kt[0] + "\": it must be 1 to 79 printable Latin-1 characters");
                }
                String text = kt[1] == null ? "" : kt[1];
                if (isLatin1(text)) {
                    IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
                    entry.setAttribute("keyword", kt[0]);
                    entry.setAttribute("value", text);
                    tEXt.appendChild(entry);
                } else {
                    IIOMetadataNode entry = new IIOMetadataNode("iTXtEntry");
                    entry.setAttribute("keyword", kt[0]);
                    entry.setAttribute("compressionFlag", "FALSE");
                    entry.setAttribute("compressionMethod", "0");
                    entry.setAttribute("languageTag", "");
                    entry.setAttribute("translatedKeyword", "");
                    entry.setAttribute("text", text);
                    iTXt.appendChild(entry);
                }
            }
            if (creationTime) {
                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                IIOMetadataNode tIME = new IIOMetadataNode("tIME");
                tIME.setAttribute("year", Integer.toString(now.get(Calendar.YEAR)));
                tIME.setAttribute("month", Integer.toString(now.get(Calendar.MONTH) + 1));
                tIME.setAttribute("day", Integer.toString(now.get(Calendar.DAY_OF_MONTH)));
                tIME.setAttribute("hour", Integer.toString(now.get(Calendar.HOUR_OF_DAY)));
                tIME.setAttribute("minute", Integer.toString(now.get(Calendar.MINUTE)));
                tIME.setAttribute("second", Integer.toString(now.get(Calendar.SECOND)));
                root.appendChild(tIME);
            }
            if (tEXt.hasChildNodes()) root.appendChild(tEXt);
            if (iTXt.hasChildNodes()) root.appendChild(iTXt);
            metadata.mergeTree(FORMAT, root);

            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            try {
                writer.setOutput(ios);
                writer.write(new IIOImage(bi, null, metadata));
            } finally {
                ios.close();
            }
            out.flush();
        } catch (IIOInvalidTreeException e) {
            throw new PNGException("cannot build the PNG chunks: " + e.getMessage(), e);
        } finally {
            writer.dispose();
        }
    }

    private static BufferedImage toBufferedImage(Image image) throws PNGException {
        if (image instanceof BufferedImage) {
            return (BufferedImage)image;
        }
        int w = image.getWidth(null), h = image.getHeight(null);
        if (w < 0 || h < 0) {
            throw new PNGException("the image is not loaded yet");
        }
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }

    // PNG keyword rules (PNG specification, 11.3.4.2)
    private static boolean isValidKeyword(String keyword) {
        if (keyword == null || keyword.length() < 1 || keyword.length() > 79) {
            return false;
        }
        if (keyword.startsWith(" ") || keyword.endsWith(" ") || keyword.indexOf("  ") >= 0) {
            return false;
        }
        for (int i = 0; i < keyword.length(); i++) {
            char c = keyword.charAt(i);
            if (!((c >= 32 && c <= 126) || (c >= 161 && c <= 255))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isLatin1(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > 255 || (c < 32 && c != '\n')) {
                return false;
            }
        }
        return true;
    }
}
