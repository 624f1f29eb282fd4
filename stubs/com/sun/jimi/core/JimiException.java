/*
 * Stand-in for the JimiException class of Sun's Jimi image library
 * (com.sun.jimi.core), which no package registry serves. It is small and
 * offers only what this code base calls: JimiOutput catches it from the
 * Jimi stand-ins, which do their work through the JDK's javax.imageio.
 */
package com.sun.jimi.core;

/**
 * Thrown when an image cannot be converted or written.
 */
public class JimiException extends Exception {

    /**
     * Create a JimiException with the given message.
     */
    public JimiException(String message) {
        super(message);
    }

    /**
     * Create a JimiException with the given message and cause.
     */
    public JimiException(String message, Throwable cause) {
        super(message, cause);
    }
}
