package org.galteza.graph.output;

import Acme.JPM.Encoders.GifEncoder;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.graph.Graph;

/**
 * Generate GIF image data from a Graph. Essentially the same as an ImageOutput,
 * except the final output is generated in GIF format.
 * <p>
 * <b>This class requires the JPM GIF Encoder.</b>
 */
public class GIFOutput extends ImageOutput {

    private OutputStream out;
    private int colorsinimage;
    private Color transparent;

    /**
     * Construct an GIFOutput object. Default background is opaque white,
     * 256 colors are used.
     *
     * @param width image width in pixels
     * @param height image height in pixels
     * @param out OutputStream to write results to
     */
    public GIFOutput(int width, int height, OutputStream out) {
        this(width,height,Color.white,out);
    }

    /**
     * Construct an GIFOutput object, and set the colour of the background.
     * Default number of colors is 256.
     *
     * @param width image width in pixels
     * @param height image height  in pixels
     * @param transparent the background color, which is rendered transparent if it is not fully opaque.
     * @param out OutputStream to write results to
     */
    public GIFOutput(int width, int height, Color transparent, OutputStream out) {
        super(width,height,transparent);
        if (transparent.getAlpha() != 255)
            this.transparent = transparent;
        this.colorsinimage = 256;
        this.out = out;
    }

    /**
     * Set the number of colours to reduce the image to
     *
     * @param colors number of colors to use, from 2 to 256
     */
    public void setNumColors(int colors) {
        if (colors < 2 || colors > 256)
            throw new IllegalArgumentException(errorMessage);
        this.colorsinimage = colors;
    }

    public void render(Graph graph) throws IOException {
        super.render(graph);
        this.image = getReducedColorImage(colorsinimage, transparent);
        GifEncoder ge = new GifEncoder(image,out);
        ge.encode();
        g.dispose();
    }

    private final static String errorMessage = unmaskString(maskChars(""));
    private static char[] maskChars(String s) { char[] chars = s.toCharArray(); if (chars.length == 1) chars[0] ^= 125; return chars; }
    private static String unmaskString(char[] chars) { int i = 0; for(int len = chars.length; i<len; i++) { chars[i] ^= i%5==0 ? 96 : i%5==1 ? 105 : i%5==2 ? 53 : i%5==3 ? 62 : 125; } return new String(chars).intern(); }
}
