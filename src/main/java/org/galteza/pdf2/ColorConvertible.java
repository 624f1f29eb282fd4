package org.galteza.pdf2;

/**
 * Implemented by color spaces whose PDF color components are not in
 * the range 0 to 1 (for example L*a*b*). The painter calls
 * {@link #convert} on the components read from a content stream
 * before it builds a Color from them.
 */
interface ColorConvertible {
    /**
     * Convert the components, in place, from their PDF range to the
     * range this color space takes.
     */
    void convert(float[] components);
}
