/*
 * Checks how ImageOutput reduces a full-colour chart image to a small indexed palette, how it
 * marks a transparent colour, and where margins put the canvas. draw paints a red-to-blue gradient
 * rectangle with a 3-pixel green line over it on a 200 by 100 image, which gives enough colours
 * that the palette has to choose among them.
 */
package org.galteza.graph.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.HashSet;
import java.util.Set;

import org.galteza.graph.BoundingBox;
import org.junit.Test;

public class ImageOutputTest {

    // A gradient-filled rectangle with a line across it, drawn on the given background
    private static ImageOutput draw(Color background) {
        ImageOutput o = new ImageOutput(200, 100, background);
        o.setColor(new GradientPaint(0, 0, Color.red, 200, 0, Color.blue));
        // The rectangle runs from (20,20) to (180,80), with four vertices taken from the two
        // coordinate arrays.
        o.poly(null, new double[] { 20, 180, 180, 20 }, new double[] { 20, 20, 80, 80 }, 4);
        o.setColor(Color.green);
        o.setLineThickness(3);
        o.line(0, 50, 200, 60);
        return o;
    }

    @Test
    public void reducedImageHasAnAdaptivePalette() {
        ImageOutput o = draw(Color.white);
        BufferedImage src = (BufferedImage)o.getImage();
        Set colors = new HashSet();
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 200; x++)
                colors.add(Integer.valueOf(src.getRGB(x, y)));
        // More than 100 distinct colours before reduction, so the palette cannot simply keep them
        // all.
        assertTrue(colors.size() > 100);

        BufferedImage r = (BufferedImage)o.getReducedColorImage(16, null);
        IndexColorModel icm = (IndexColorModel)r.getColorModel();
        assertTrue(icm.getMapSize() <= 16);
        // No transparent colour was asked for, so the palette has no transparent entry (-1).
        assertEquals(-1, icm.getTransparentPixel());
        // Every pixel lands on a near colour: white stays white, and the gradient keeps its ends
        assertEquals(0xFFFFFFFF, r.getRGB(5, 5));
        // Blue, green and red differences are summed over all 20000 pixels, which is 60000
        // samples, so the mean error is under 12 levels per channel.
        long error = 0;
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 200; x++)
                for (int shift = 0; shift < 24; shift += 8)
                    error += Math.abs(((src.getRGB(x, y) >> shift) & 255) - ((r.getRGB(x, y) >> shift) & 255));
        assertTrue("mean error " + error / 60000.0, error / 60000.0 < 12);
        // (22,70) is inside the rectangle near its red end and (178,70) near its blue end, so each
        // keeps a strong red or blue channel above 0xC0.
        assertTrue((r.getRGB(22, 70) & 0xFF0000) > 0xC00000);
        assertTrue((r.getRGB(178, 70) & 0xFF) > 0xC0);

        // Few colours are kept exactly
        BufferedImage two = (BufferedImage)new ImageOutput(10, 10, Color.black).getReducedColorImage(2, null);
        // An all-black image reduced to two colours keeps its black exactly.
        assertEquals(0xFF000000, two.getRGB(3, 3));
    }

    @Test
    public void transparentBackgroundGetsTheTransparentEntry() {
        // A white with alpha 200 is used as both the background and the transparent colour. Pixel
        // (2,2) is background and gets the transparent index; (100,30), inside the rectangle, does
        // not.
        Color clear = new Color(255, 255, 255, 200);
        ImageOutput o = draw(clear);
        BufferedImage r = (BufferedImage)o.getReducedColorImage(8, clear);
        IndexColorModel icm = (IndexColorModel)r.getColorModel();
        assertTrue(icm.getMapSize() <= 8);
        int t = icm.getTransparentPixel();
        assertTrue(t >= 0);
        assertEquals(t, r.getRaster().getSample(2, 2, 0));
        assertTrue(t != r.getRaster().getSample(100, 30, 0));

        // An opaque colour given as transparent: the pixels of that very colour
        r = (BufferedImage)draw(Color.white).getReducedColorImage(8, Color.white);
        // An opaque white given as the transparent colour also maps the background pixels to the
        // transparent index.
        t = ((IndexColorModel)r.getColorModel()).getTransparentPixel();
        assertEquals(t, r.getRaster().getSample(2, 2, 0));
        assertTrue(t != r.getRaster().getSample(100, 30, 0));
    }

    @Test
    public void marginsKeepTheirSides() {
        ImageOutput o = new ImageOutput(200, 100);
        // The checks show the order: left 10, bottom 20, right 30, top 40. So x runs to about 200
        // - 30 = 170 and y to about 100 - 40 = 60. The bounds fall a little inside the margins, so
        // each one is checked against a range.
        o.setMargin(10, 20, 30, 40);
        BoundingBox b = o.getCanvas();
        // Y grows upwards from the bottom of the image: the bottom margin is at small y
        assertTrue(b.getMinY() > 20 && b.getMinY() < 25);
        assertTrue(b.getMaxY() < 60 && b.getMaxY() > 55);
        assertTrue(b.getMinX() > 10 && b.getMinX() < 15);
        assertTrue(b.getMaxX() < 170 && b.getMaxX() > 165);
    }
}
