/*
 * Stand-in for the PNGException class of the "bugar" PNG encoder
 * (com.bigfoot.bugar.image), which no package registry serves. It is small
 * and offers only what this code base calls: PNGOutput catches it from
 * PNGEncoder, which does its work through the JDK's javax.imageio PNG writer.
 */
package com.bigfoot.bugar.image;

/**
 * Thrown when an image cannot be encoded as PNG.
 */
public class PNGException extends Exception {

    /**
     * Create a PNGException with the given message.
     */
    public PNGException(String message) {
        super(message);
    }

    /**
     * Create a PNGException with the given message and cause.
     */
    public PNGException(String message, Throwable cause) {
        super(message, cause);
    }
}
