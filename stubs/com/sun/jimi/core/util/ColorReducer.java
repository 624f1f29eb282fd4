/*
 * Stand-in for the ColorReducer class of Sun's Jimi image library
 * (com.sun.jimi.core.util), which no package registry serves. It is small
 * and offers only what this code base calls - JimiOutput reduces the colours
 * of its charts with it - choosing a palette by median cut and producing a
 * java.awt.image indexed image that the javax.imageio writers accept.
 */
package com.sun.jimi.core.util;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Arrays;

import com.sun.jimi.core.JimiException;

/**
 * Reduces an image to a limited number of colours, with a palette chosen
 * from the colours the image uses. Pixels that are more than half
 * transparent are mapped to a transparent palette entry, which counts
 * towards the number of colours.
 */
public class ColorReducer {
    private final int maxColors;
    private final boolean dither;

    /**
     * @param maxColors the largest number of colours the result may use, 2 to 256
     * @param dither true to spread the error of each pixel onto its neighbours
     *      (Floyd-Steinberg), false to map each pixel to its nearest palette colour
     */
    public ColorReducer(int maxColors, boolean dither) {
        this.maxColors = maxColors;
        this.dither = dither;
    }

    /**
     * Return a copy of the image with at most the given number of colours.
     *
     * @throws JimiException if the number of colours is not from 2 to 256,
     *      or the image is not loaded
     */
    public Image getColorReducedImage(Image image) throws JimiException {
        if (maxColors < 2 || maxColors > 256) {
            throw new JimiException("number of colors must be from 2 to 256: " + maxColors);
        }
        int w = image.getWidth(null), h = image.getHeight(null);
        if (w < 0 || h < 0) {
            throw new JimiException("the image is not loaded yet");
        }
        BufferedImage src;
        if (image instanceof BufferedImage) {
            src = (BufferedImage)image;
        } else {
            src = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = src.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        int[] argb = src.getRGB(0, 0, w, h, null, 0, w);

        boolean transparent = false;
        int[] rgb = new int[argb.length];
        int n = 0;
        for (int i = 0; i < argb.length; i++) {
            if ((argb[i] >>> 24) < 128) {
                transparent = true;
            } else {
                rgb[n++] = argb[i] & 0xFFFFFF;
            }
        }
        rgb = Arrays.copyOf(rgb, n);
        Arrays.sort(rgb);
        int[] colors = new int[n];
        int[] counts = new int[n];
        int distinct = 0;
        for (int i = 0; i < n; i++) {
            if (distinct == 0 || colors[distinct - 1] != rgb[i]) {
                colors[distinct++] = rgb[i];
            }
            counts[distinct - 1]++;
        }
        colors = Arrays.copyOf(colors, distinct);
        counts = Arrays.copyOf(counts, distinct);
        int[] palette = medianCut(colors, counts, transparent ? maxColors - 1 : maxColors);

        int transparentIndex = transparent ? palette.length : -1;
        int entries = Math.max(palette.length + (transparent ? 1 : 0), 2);
        byte[] r = new byte[entries], g = new byte[entries], b = new byte[entries];
        for (int i = 0; i < palette.length; i++) {
            r[i] = (byte)(palette[i] >> 16);
            g[i] = (byte)(palette[i] >> 8);
            b[i] = (byte)palette[i];
        }
        IndexColorModel icm = new IndexColorModel(8, entries, r, g, b, transparentIndex);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm);

        // Error carried to the current and the next row, three channels each
        int[] err = new int[(w + 2) * 3];
        int[] nextErr = new int[(w + 2) * 3];
        byte[] row = new byte[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                if (transparent && (p >>> 24) < 128) {
                    row[x] = (byte)transparentIndex;
                    continue;
                }
                int pr = (p >> 16) & 0xFF, pg = (p >> 8) & 0xFF, pb = p & 0xFF;
                if (dither) {
                    int e = (x + 1) * 3;
                    pr = clamp(pr + err[e] / 16);
                    pg = clamp(pg + err[e + 1] / 16);
                    pb = clamp(pb + err[e + 2] / 16);
                }
                int index = nearest(palette, pr, pg, pb);
                row[x] = (byte)index;
                if (dither) {
                    int[] d = {
                        pr - ((palette[index] >> 16) & 0xFF),
                        pg - ((palette[index] >> 8) & 0xFF),
                        pb - (palette[index] & 0xFF)
                    };
                    for (int c = 0; c < 3; c++) {
                        err[(x + 2) * 3 + c] += d[c] * 7;
                        nextErr[x * 3 + c] += d[c] * 3;
                        nextErr[(x + 1) * 3 + c] += d[c] * 5;
                        nextErr[(x + 2) * 3 + c] += d[c];
                    }
                }
            }
            out.getRaster().setDataElements(0, y, w, 1, row);
            int[] t = err;
            err = nextErr;
            nextErr = t;
            Arrays.fill(nextErr, 0);
        }
        return out;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    // Choose at most max colours for the distinct colours, weighted by their counts
    private static int[] medianCut(int[] colors, int[] counts, int max) {
        int distinct = colors.length;
        if (distinct <= max) {
            return (int[])colors.clone();
        }
        int[] start = new int[max], end = new int[max];
        int boxes = 1;
        end[0] = distinct;
        while (boxes < max) {
            int best = -1, bestSpread = 0, bestShift = 0;
            for (int i = 0; i < boxes; i++) {
                if (end[i] - start[i] < 2) continue;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int lo = 255, hi = 0;
                    for (int j = start[i]; j < end[i]; j++) {
                        int v = (colors[j] >> shift) & 0xFF;
                        lo = Math.min(lo, v);
                        hi = Math.max(hi, v);
                    }
                    if (hi - lo > bestSpread) {
                        bestSpread = hi - lo;
                        best = i;
                        bestShift = shift;
                    }
                }
            }
            if (best < 0) break;
            // Sort the box by the chosen channel; the top bit is flipped so a signed sort is unsigned
            long[] keys = new long[end[best] - start[best]];
            for (int j = start[best]; j < end[best]; j++) {
                keys[j - start[best]] = (((long)((colors[j] >> bestShift) & 0xFF) << 56)
                        | ((long)colors[j] << 32) | (counts[j] & 0xFFFFFFFFL)) ^ Long.MIN_VALUE;
            }
            Arrays.sort(keys);
            long total = 0;
            for (int j = start[best]; j < end[best]; j++) {
                long key = keys[j - start[best]] ^ Long.MIN_VALUE;
                colors[j] = (int)((key >>> 32) & 0xFFFFFF);
                counts[j] = (int)key;
                total += counts[j];
            }
            long sum = 0;
            int split = start[best] + 1;
            for (int j = start[best]; j < end[best] - 1; j++) {
                sum += counts[j];
                split = j + 1;
                if (sum * 2 >= total) break;
            }
            start[boxes] = split;
            end[boxes] = end[best];
            end[best] = split;
            boxes++;
        }
        int[] palette = new int[boxes];
        for (int i = 0; i < boxes; i++) {
            long r = 0, g = 0, b = 0, total = 0;
            for (int j = start[i]; j < end[i]; j++) {
                r += (long)((colors[j] >> 16) & 0xFF) * counts[j];
                g += (long)((colors[j] >> 8) & 0xFF) * counts[j];
                b += (long)(colors[j] & 0xFF) * counts[j];
                total += counts[j];
            }
            palette[i] = (int)((r + total / 2) / total) << 16 | (int)((g + total / 2) / total) << 8
                    | (int)((b + total / 2) / total);
        }
        return palette;
    }

    private static int nearest(int[] palette, int r, int g, int b) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int dr = ((palette[i] >> 16) & 0xFF) - r;
            int dg = ((palette[i] >> 8) & 0xFF) - g;
            int db = (palette[i] & 0xFF) - b;
            long distance = 2L * dr * dr + 4L * dg * dg + 3L * db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }
}
