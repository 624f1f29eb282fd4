package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * ColorUtil is an internal class that evaluates PDF functions, as used
 * by shadings and by the tint transforms of Separation and DeviceN
 * color spaces.
 */
final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Evaluate a PDF function.
     * @param in the input values
     * @param out where the output values are stored. If the function
     * gives fewer outputs than <code>out</code> holds, the rest is left alone.
     * @param function a function dictionary or stream, or an array of
     * functions each giving one output value
     * @throws IllegalArgumentException if the function type is not known
     */
    static void evaluate(double[] in, double[] out, PDFObject function) {
        if (function instanceof PDFArray) {
            PDFArray a = (PDFArray)function;
            double[] one = new double[1];
            for (int i=0;i<a.size() && i<out.length;i++) {
                evaluate(in, one, (PDFObject)a.get(i));
                out[i] = one[0];
            }
            return;
        }
        PDFDictionary d = function.getDictionary();
        if (d.getNumber("FunctionType") == null)
            throw new IllegalArgumentException("Not a function: " + function);
        int type = d.getNumber("FunctionType").intValue();
        double[] x = clip(in, floats(d.get("Domain")));
        double[] result;
        switch (type) {
            case 0:
                result = sampled(x, function, d);
                break;
            case 2:
                result = exponential(x[0], d);
                break;
            case 3:
                result = stitching(x[0], d);
                break;
            case 4:
                throw new UnsupportedOperationException("PostScript calculator functions (issue 12)");
            default:
                throw new IllegalArgumentException("Unknown function type " + type);
        }
        double[] range = floats(d.get("Range"));
        if (range != null)
            result = clip(result, range);
        System.arraycopy(result, 0, out, 0, Math.min(result.length, out.length));
    }

    /* Type 2: C0 + x^N * (C1 - C0) */
    private static double[] exponential(double x, PDFDictionary d) {
        double[] c0 = floats(d.get("C0"));
        double[] c1 = floats(d.get("C1"));
        if (c0 == null)
            c0 = new double[] { 0 };
        if (c1 == null)
            c1 = new double[] { 1 };
        double n = d.getNumber("N").floatValue();
        double xn = Math.pow(x, n);
        double[] out = new double[Math.min(c0.length, c1.length)];
        for (int i=0;i<out.length;i++)
            out[i] = c0[i] + xn * (c1[i] - c0[i]);
        return out;
    }

    /* Type 3: one of several functions over sub-domains */
    private static double[] stitching(double x, PDFDictionary d) {
        PDFArray functions = (PDFArray)d.get("Functions");
        double[] domain = floats(d.get("Domain"));
        double[] bounds = floats(d.get("Bounds"));
        double[] encode = floats(d.get("Encode"));
        if (bounds == null)
            bounds = new double[0];
        int k = bounds.length;
        int i = 0;
        while (i < k && x >= bounds[i])
            i++;
        double low = i == 0 ? domain[0] : bounds[i-1];
        double high = i == k ? domain[1] : bounds[i];
        double e0 = encode[2*i], e1 = encode[2*i+1];
        double xe = high == low ? e0 : e0 + (x - low) * (e1 - e0) / (high - low);
        double[] out = new double[32];
        int n = outputs((PDFObject)functions.get(i));
        evaluate(new double[] { xe }, out, (PDFObject)functions.get(i));
        double[] r = new double[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    /* Type 0: a table of samples, interpolated linearly in each input */
    private static double[] sampled(double[] x, PDFObject function, PDFDictionary d) {
        double[] domain = floats(d.get("Domain"));
        double[] range = floats(d.get("Range"));
        double[] size = floats(d.get("Size"));
        int bps = d.getNumber("BitsPerSample").intValue();
        int m = size.length;
        int n = range.length / 2;
        double[] encode = floats(d.get("Encode"));
        double[] decode = floats(d.get("Decode"));
        if (encode == null) {
            encode = new double[2*m];
            for (int i=0;i<m;i++)
                encode[2*i+1] = size[i] - 1;
        }
        if (decode == null)
            decode = range;
        byte[] data;
        try {
            InputStream s = ((FormXObject)function).getInputStream();
            data = ContentStream.loadStream(s);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        // position of the input in the sample table, for each dimension
        double[] e = new double[m];
        for (int i=0;i<m;i++) {
            double t = domain[2*i+1] == domain[2*i] ? encode[2*i]
                : encode[2*i] + (x[i] - domain[2*i]) * (encode[2*i+1] - encode[2*i]) / (domain[2*i+1] - domain[2*i]);
            e[i] = Math.max(0, Math.min(t, size[i] - 1));
        }
        double[] out = new double[n];
        // multilinear interpolation over the 2^m corners around the position
        for (int corner=0;corner<(1<<m);corner++) {
            double weight = 1;
            int index = 0, stride = 1;
            for (int i=0;i<m;i++) {
                int lo = (int)Math.floor(e[i]);
                double frac = e[i] - lo;
                int pos = lo;
                if ((corner & (1<<i)) != 0) {
                    pos = Math.min(lo + 1, (int)size[i] - 1);
                    weight *= frac;
                } else {
                    weight *= 1 - frac;
                }
                index += pos * stride;
                stride *= (int)size[i];
            }
            if (weight == 0)
                continue;
            for (int j=0;j<n;j++)
                out[j] += weight * sample(data, (index * n + j), bps);
        }
        double max = (1L << bps) - 1;
        for (int j=0;j<n;j++)
            out[j] = decode[2*j] + out[j] * (decode[2*j+1] - decode[2*j]) / max;
        return out;
    }

    /* Read sample number i of the given width in bits */
    private static long sample(byte[] data, int i, int bps) {
        long bit = (long)i * bps;
        long v = 0;
        for (int b=0;b<bps;b++, bit++) {
            int by = (int)(bit >> 3);
            int val = by < data.length ? data[by] & 0xFF : 0;
            v = (v << 1) | ((val >> (7 - (int)(bit & 7))) & 1);
        }
        return v;
    }

    /* The number of outputs of a function */
    private static int outputs(PDFObject function) {
        if (function instanceof PDFArray)
            return ((PDFArray)function).size();
        PDFDictionary d = function.getDictionary();
        double[] range = floats(d.get("Range"));
        if (range != null)
            return range.length / 2;
        double[] c0 = floats(d.get("C0"));
        if (c0 != null)
            return c0.length;
        if (d.get("Functions") != null)
            return outputs((PDFObject)((PDFArray)d.get("Functions")).get(0));
        return 1;
    }

    private static double[] clip(double[] values, double[] limits) {
        if (limits == null)
            return values;
        double[] out = (double[])values.clone();
        for (int i=0;i<out.length && 2*i+1<limits.length;i++)
            out[i] = Math.max(limits[2*i], Math.min(out[i], limits[2*i+1]));
        return out;
    }

    /* Return the numbers of an array, or null */
    private static double[] floats(PDFObject o) {
        if (!(o instanceof PDFArray))
            return null;
        PDFArray a = (PDFArray)o;
        double[] f = new double[a.size()];
        for (int i=0;i<f.length;i++)
            f[i] = ((PDFObject)a.get(i)).floatValue();
        return f;
    }
}
