package org.galteza.util;

import java.awt.Paint;

/**
 * A paint that can supply a version of itself lit to a different level, as used
 * to shade the faces of three-dimensional shapes.
 *
 * @see ShadablePaintFactory
 */
public interface ShadablePaint {

    /**
     * Return this paint shaded by the specified amount
     * @param shade the amount of shading to apply
     * @param ambient the ambient light level
     * @param contrast the contrast between lit and unlit faces
     */
    public Paint getShaded(float shade, float ambient, float contrast);
}
