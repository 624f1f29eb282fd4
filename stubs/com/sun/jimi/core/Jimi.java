/*
 * Stand-in for the Jimi class of Sun's Jimi image library
 * (com.sun.jimi.core), which no package registry serves. It is small and
 * offers only what this code base calls - JimiOutput writes its charts in a
 * format chosen by name with it - and finds the writer for the format among
 * the JDK's javax.imageio writers.
 */
package com.sun.jimi.core;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * Creates writers for image formats.
 */
public class Jimi {
    private Jimi() {
    }

    /**
     * Create a writer for the given image type. The type is a MIME type
     * (<code>image/png</code>), a format name (<code>png</code>, <code>jpeg</code>)
     * or a file suffix (<code>jpg</code>), as known to javax.imageio; the
     * JDK writes PNG, JPEG, GIF, BMP, WBMP and TIFF.
     *
     * @throws JimiException if no writer handles that type
     */
    public static JimiWriter createTypedJimiWriter(String typeId) throws JimiException {
        if (typeId == null || typeId.length() == 0) {
            throw new JimiException("no image type given");
        }
        Iterator writers = ImageIO.getImageWritersByMIMEType(typeId);
        if (!writers.hasNext()) {
            writers = ImageIO.getImageWritersByFormatName(typeId);
        }
        if (!writers.hasNext()) {
            writers = ImageIO.getImageWritersBySuffix(typeId);
        }
        if (!writers.hasNext()) {
            throw new JimiException("no image writer for type \"" + typeId + "\"");
        }
        return new JimiWriter((ImageWriter)writers.next());
    }
}
