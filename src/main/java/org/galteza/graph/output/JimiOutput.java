package org.galteza.graph.output;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.util.ColorReducer;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.graph.Graph;

/**
 * <p>Generate images in various formats from a Graph. Essentially the same as an ImageOutput,
 * except the final image is generated using the Sun Jimi image classes.</p>
 *
 * <p>You can set the number of colours to reduce the image to yourself, or set it to 0
 * to disable color reduction.</p>
 */

public class JimiOutput extends ImageOutput {

    private OutputStream out;
    private int colorsinimage;
    private String format;

    /**
     * <p>Construct an JimiOutput object, with white as the default background.
     * No color reduction will take place.</p>
     *
     * @param width image width in pixels
     * @param height image height in pixels
     * @param format the image type passed to Jimi
     * @param out OutputStream to write results to
     */
    public JimiOutput(int width, int height, String format, OutputStream out) {
        this(width, height, Color.white, 0, format,out);
    }

    /**
     * <p>Construct an JimiOutput object, and set the colour of the background.
     * If a number of colours other than 0 is specified, the image will be reduced
     * to fit within the specified number of colors.</p>
     *
     * @param width image width in pixels
     * @param height image height in pixels
     * @param background the Color to clear the background to
     * @param maxcolors the number of colors to reduce to, or 0 for no reduction
     * @param format the image type passed to Jimi
     * @param out OutputStream to write results to
     */
    public JimiOutput(int width, int height, Color background, int maxcolors, String format, OutputStream out) {
        super(width, height, background);
        this.format = format;
        this.colorsinimage = maxcolors;
        this.out = out;
    }

    public void render(Graph graph) throws IOException {
        super.render(graph);
        try {
            if (colorsinimage != 0) {
                ColorReducer cr = new ColorReducer(colorsinimage,false);
                super.image = cr.getColorReducedImage(image);
            }
            JimiWriter w = Jimi.createTypedJimiWriter(format);
            w.setSource(image);
            w.putImage(out);
        } catch(JimiException je) {
            throw new IOException(je.toString());
        }
        g.dispose();
    }
}
