package org.galteza.graph.output;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.util.Arrays;

/**
 * Reduces an image to a limited number of colours, choosing the palette
 * from the colours the image uses (median cut), so it can be saved in a
 * palette-based format such as GIF.
 *
 * <p>If a transparent colour is given, pixels of exactly that colour, pixels
 * that are more than half transparent and, if the colour is not opaque,
 * pixels no more opaque than it (such as a background cleared to it) are
 * mapped to one extra palette entry of that colour, which is marked as the
 * transparent entry of the palette; all other pixels are treated as
 * opaque.</p>
 */
class ReducedColorConverter {

    private final Image image;
    private final Color transparent;

    /**
     * @param image the image to reduce
     * @param transparent the colour for transparent pixels, or null to treat
     *      every pixel as opaque
     */
    ReducedColorConverter(Image image, Color transparent) {
        this.image = image;
        this.transparent = transparent;
    }

    /**
     * Return a copy of the image that uses at most the given number of
     * colours, counting the transparent entry if there is one.
     *
     * @param maximumcolors the size of the palette, from 2 to 256
     */
    Image convert(int maximumcolors) {
        if (maximumcolors < 2 || maximumcolors > 256)
            throw new IllegalArgumentException("number of colors must be from 2 to 256: " + maximumcolors);
        BufferedImage src = toBufferedImage(image);
        int width = src.getWidth(), height = src.getHeight();
        int[] argb = src.getRGB(0, 0, width, height, null, 0, width);

        // Collect the opaque colours, and note whether any pixel is transparent
        boolean anytransparent = false;
        int[] rgb = new int[argb.length];
        int n = 0;
        for (int i=0; i<argb.length; i++) {
            if (isTransparent(argb[i])) {
                anytransparent = true;
            } else {
                rgb[n++] = argb[i] & 0xFFFFFF;
            }
        }
        rgb = Arrays.copyOf(rgb, n);
        Arrays.sort(rgb);

        // Distinct colours and how often each is used
        int[] colors = new int[n];
        int[] counts = new int[n];
        int distinct = 0;
        for (int i=0; i<n; i++) {
            if (distinct == 0 || colors[distinct-1] != rgb[i]) {
                colors[distinct++] = rgb[i];
            }
            counts[distinct-1]++;
        }
        colors = Arrays.copyOf(colors, distinct);
        counts = Arrays.copyOf(counts, distinct);

        int[] palette = medianCut(colors, counts, anytransparent ? maximumcolors-1 : maximumcolors);

        // The palette index of each distinct colour (colors was reordered, so sort again)
        int[] order = new int[distinct];
        for (int i=0; i<distinct; i++) order[i] = colors[i];
        Arrays.sort(order);
        byte[] index = new byte[distinct];
        for (int i=0; i<distinct; i++) {
            index[i] = (byte)nearest(palette, order[i]);
        }

        int size = palette.length + (anytransparent ? 1 : 0);
        int transparentindex = anytransparent ? palette.length : -1;
        int entries = Math.max(size, 2);
        byte[] r = new byte[entries], g = new byte[entries], b = new byte[entries];
        for (int i=0; i<entries; i++) {
            int c;
            if (i < palette.length) c = palette[i];
            else if (i == transparentindex) c = transparent.getRGB();
            else c = palette.length > 0 ? palette[0] : 0;       // unused entry, to make up the minimum of two
            r[i] = (byte)(c >> 16);
            g[i] = (byte)(c >> 8);
            b[i] = (byte)c;
        }
        IndexColorModel icm = new IndexColorModel(8, entries, r, g, b, transparentindex);
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, icm);
        byte[] pixels = new byte[width];
        for (int y=0; y<height; y++) {
            for (int x=0; x<width; x++) {
                int p = argb[y*width + x];
                if (anytransparent && isTransparent(p)) {
                    pixels[x] = (byte)transparentindex;
                } else {
                    pixels[x] = index[Arrays.binarySearch(order, p & 0xFFFFFF)];
                }
            }
            out.getRaster().setDataElements(0, y, width, 1, pixels);
        }
        return out;
    }

    private boolean isTransparent(int argb) {
        if (transparent == null)
            return false;
        int alpha = argb >>> 24;
        return alpha < 128 || argb == transparent.getRGB()
            || (transparent.getAlpha() < 255 && alpha <= transparent.getAlpha());
    }

    private static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage)
            return (BufferedImage)image;
        BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }

    /*
     * Choose at most max colours to represent the given distinct colours,
     * weighted by their counts. The colours array is reordered.
     */
    private static int[] medianCut(int[] colors, int[] counts, int max) {
        int distinct = colors.length;
        if (distinct <= max) {
            return (int[])colors.clone();
        }
        // Each box is a range [start[i], end[i]) of the colours array. The box
        // to split next is the one whose pixels lie furthest from its mean in
        // one channel (summed squared error), so that large areas of similar
        // colours get more entries than a few scattered pixels.
        int[] start = new int[max], end = new int[max], shifts = new int[max];
        double[] errors = new double[max];
        int boxes = 1;
        start[0] = 0;
        end[0] = distinct;
        measure(colors, counts, start, end, shifts, errors, 0);
        while (boxes < max) {
            int best = -1;
            for (int i=0; i<boxes; i++) {
                if (errors[i] > 0 && (best < 0 || errors[i] > errors[best])) best = i;
            }
            if (best < 0) break;        // every box holds a single colour
            int bestshift = shifts[best];
            sortBy(colors, counts, start[best], end[best], bestshift);
            long total = 0;
            for (int j=start[best]; j<end[best]; j++) total += counts[j];
            long sum = 0;
            int split = start[best] + 1;
            for (int j=start[best]; j<end[best]-1; j++) {
                sum += counts[j];
                split = j + 1;
                if (sum*2 >= total) break;
            }
            start[boxes] = split;
            end[boxes] = end[best];
            end[best] = split;
            measure(colors, counts, start, end, shifts, errors, best);
            measure(colors, counts, start, end, shifts, errors, boxes);
            boxes++;
        }
        int[] palette = new int[boxes];
        for (int i=0; i<boxes; i++) {
            long r = 0, g = 0, b = 0, total = 0;
            for (int j=start[i]; j<end[i]; j++) {
                int c = colors[j];
                r += (long)((c >> 16) & 0xFF) * counts[j];
                g += (long)((c >> 8) & 0xFF) * counts[j];
                b += (long)(c & 0xFF) * counts[j];
                total += counts[j];
            }
            palette[i] = (int)((r + total/2) / total) << 16 | (int)((g + total/2) / total) << 8 | (int)((b + total/2) / total);
        }
        return palette;
    }

    // Find the channel of box i with the largest summed squared error, and that error
    private static void measure(int[] colors, int[] counts, int[] start, int[] end, int[] shifts, double[] errors, int i) {
        errors[i] = 0;
        shifts[i] = 0;
        if (end[i] - start[i] < 2) return;      // a single colour
        for (int shift=0; shift<=16; shift+=8) {
            double n = 0, sum = 0, squares = 0;
            for (int j=start[i]; j<end[i]; j++) {
                double v = (colors[j] >> shift) & 0xFF;
                n += counts[j];
                sum += v * counts[j];
                squares += v * v * counts[j];
            }
            double error = squares - sum * sum / n;
            if (error > errors[i] + 1e-9) {
                errors[i] = error;
                shifts[i] = shift;
            }
        }
    }

    // Sort a range of colours (and their counts) by one channel
    private static void sortBy(int[] colors, int[] counts, int from, int to, int shift) {
        long[] keys = new long[to - from];
        for (int j=from; j<to; j++) {
            // channel value, then colour, then count, packed so one sort orders all
            // three; the top bit is flipped so that a signed sort orders them unsigned
            keys[j-from] = (((long)((colors[j] >> shift) & 0xFF) << 56) | ((long)colors[j] << 32) | (counts[j] & 0xFFFFFFFFL)) ^ Long.MIN_VALUE;
        }
        Arrays.sort(keys);
        for (int j=from; j<to; j++) {
            long key = keys[j-from] ^ Long.MIN_VALUE;
            colors[j] = (int)((key >>> 32) & 0xFFFFFF);
            counts[j] = (int)key;
        }
    }

    // Index of the palette entry closest to the colour
    private static int nearest(int[] palette, int c) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        int best = 0;
        long bestdistance = Long.MAX_VALUE;
        for (int i=0; i<palette.length; i++) {
            int dr = ((palette[i] >> 16) & 0xFF) - r;
            int dg = ((palette[i] >> 8) & 0xFF) - g;
            int db = (palette[i] & 0xFF) - b;
            long distance = 2L*dr*dr + 4L*dg*dg + 3L*db*db;
            if (distance < bestdistance) {
                bestdistance = distance;
                best = i;
            }
        }
        return best;
    }
}
