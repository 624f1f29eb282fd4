package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.galteza.pdf2.OutputProfile.Feature;

/**
 * A PDF color space: the PDF object naming or describing it (a name such
 * as DeviceRGB, or an array such as [/Separation ...]) together with a
 * Java {@link ColorSpace} that converts its colors.
 * <p>
 * Separation and DeviceN color spaces (see {@link SpotColorSpace}) convert
 * through their tint transform into the alternate color space; Indexed
 * color spaces keep their base color space and lookup table
 * ({@link #isProfiled}); ICCBased color spaces use the embedded profile.
 */
public class PDFColorSpace extends PDFObject {

    private static final int DEVICE = 0, INDEXED = 1, ICCBASED = 2, SEPARATION = 3, CIEBASED = 4, PATTERN = 5;

    /**
     * DeviceGray
     */
    public static final PDFColorSpace DEVICE_GRAY = new PDFColorSpace(new PDFName("DeviceGray"), DeviceGrayColorSpace.getInstance(), DEVICE);
    /**
     * DeviceRGB
     */
    public static final PDFColorSpace DEVICE_RGB = new PDFColorSpace(new PDFName("DeviceRGB"), ColorSpace.getInstance(ColorSpace.CS_sRGB), DEVICE);
    /**
     * DeviceCMYK
     */
    public static final PDFColorSpace DEVICE_CMYK = new PDFColorSpace(new PDFName("DeviceCMYK"), CMYKColorSpace.getInstance(), DEVICE);
    /**
     * A calibrated RGB color space matching sRGB, registered as the
     * default RGB color space of a canvas.
     */
    public static final PDFColorSpace DEFAULT = new PDFColorSpace(createCalRGB(), ColorSpace.getInstance(ColorSpace.CS_sRGB), CIEBASED);

    private static final Map iccSpaces = new WeakHashMap();

    private final PDFObject object;
    private final ColorSpace colorSpace;
    private final int type;
    private String[] colorants;
    private byte[] lookup;
    private PDFColorSpace base;

    private PDFColorSpace(PDFObject object, ColorSpace colorSpace, int type) {
        this.object = object;
        this.colorSpace = colorSpace;
        this.type = type;
    }

    /**
     * Create a Separation (one colorant) or DeviceN (several colorants)
     * color space.
     * @param colorants the names of the colorants
     * @param alternate the color space the tint transform converts into
     * @param tintTransform the function converting tints into the alternate color space
     */
    PDFColorSpace(String[] colorants, ColorSpace alternate, PDFObject tintTransform) {
        this.type = SEPARATION;
        this.colorants = (String[])colorants.clone();
        this.base = forColorSpace(alternate);
        PDFArray a = new PDFArray(4);
        if (colorants.length == 1) {
            a.add(new PDFName("Separation"));
            a.add(new PDFName(colorants[0]));
        } else {
            a.add(new PDFName("DeviceN"));
            PDFArray names = new PDFArray(colorants.length);
            for (int i=0;i<colorants.length;i++)
                names.add(new PDFName(colorants[i]));
            a.add(names);
        }
        a.add(base.getObject());
        a.add(tintTransform);
        this.object = a;
        TintColorSpace tint = new TintColorSpace(this.colorants, alternate, tintTransform);
        tint.owner = this;
        this.colorSpace = tint;
    }

    /**
     * Return the PDFColorSpace for a PDF color space object: a name or an array.
     * @throws IllegalArgumentException if the object is not a color space
     */
    static PDFColorSpace fromObject(PDFObject o) {
        if (o instanceof PDFColorSpace)
            return (PDFColorSpace)o;
        if (o instanceof PDFName) {
            String n = ((PDFName)o).getValue();
            if (n.equals("DeviceGray") || n.equals("G") || n.equals("CalGray"))
                return DEVICE_GRAY;
            if (n.equals("DeviceRGB") || n.equals("RGB") || n.equals("CalRGB"))
                return DEVICE_RGB;
            if (n.equals("DeviceCMYK") || n.equals("CMYK"))
                return DEVICE_CMYK;
            if (n.equals("Pattern"))
                return new PDFColorSpace(o, null, PATTERN);
            throw new IllegalArgumentException("Unknown color space " + n);
        }
        if (!(o instanceof PDFArray) || ((PDFArray)o).size() == 0)
            throw new IllegalArgumentException("Not a color space: " + o);
        PDFArray a = (PDFArray)o;
        String family = ((PDFName)a.get(0)).getValue();
        if (a.size() == 1)
            return fromObject((PDFObject)a.get(0));
        if (family.equals("CalGray"))
            return new PDFColorSpace(o, DeviceGrayColorSpace.getInstance(), CIEBASED);
        if (family.equals("CalRGB"))
            return new PDFColorSpace(o, ColorSpace.getInstance(ColorSpace.CS_sRGB), CIEBASED);
        if (family.equals("Lab"))
            return new PDFColorSpace(o, new LabColorSpace(((PDFObject)a.get(1)).getDictionary()), CIEBASED);
        if (family.equals("Pattern"))
            return new PDFColorSpace(o, null, PATTERN);
        if (family.equals("ICCBased")) {
            PDFObject stream = (PDFObject)a.get(1);
            PDFDictionary d = stream.getDictionary();
            try {
                InputStream in = ((FormXObject)stream).getInputStream();
                ICC_Profile profile = ICC_Profile.getInstance(in);
                in.close();
                return new PDFColorSpace(o, new ICC_ColorSpace(profile), ICCBASED);
            } catch (Exception e) {
                // an unreadable profile: use the alternate, or the device space with as many components
                PDFColorSpace alt;
                if (d.get("Alternate") != null) {
                    alt = fromObject(d.get("Alternate"));
                } else {
                    int n = d.getNumber("N").intValue();
                    alt = n == 1 ? DEVICE_GRAY : n == 4 ? DEVICE_CMYK : DEVICE_RGB;
                }
                return new PDFColorSpace(o, alt.getColorSpace(), ICCBASED);
            }
        }
        if (family.equals("Indexed") || family.equals("I")) {
            PDFColorSpace cs = new PDFColorSpace(o, null, INDEXED);
            cs.base = fromObject((PDFObject)a.get(1));
            int hival = ((PDFObject)a.get(2)).intValue();
            PDFObject table = (PDFObject)a.get(3);
            byte[] b;
            if (table instanceof PDFString) {
                b = ((PDFString)table).getBytes();
            } else {
                try {
                    b = ContentStream.loadStream(((FormXObject)table).getInputStream());
                } catch (IOException e) {
                    throw new IllegalArgumentException("Unreadable lookup table: " + e);
                }
            }
            int len = (hival + 1) * cs.base.getNumComponents();
            if (b.length != len) {
                byte[] b2 = new byte[len];
                System.arraycopy(b, 0, b2, 0, Math.min(len, b.length));
                b = b2;
            }
            cs.lookup = b;
            return cs;
        }
        if (family.equals("Separation") || family.equals("DeviceN")) {
            String[] names;
            if (family.equals("Separation")) {
                names = new String[] { ((PDFName)a.get(1)).getValue() };
            } else {
                PDFArray na = (PDFArray)a.get(1);
                names = new String[na.size()];
                for (int i=0;i<names.length;i++)
                    names[i] = ((PDFName)na.get(i)).getValue();
            }
            PDFColorSpace alt = fromObject((PDFObject)a.get(2));
            TintColorSpace tint = new TintColorSpace(names, alt.getColorSpace(), (PDFObject)a.get(3));
            PDFColorSpace cs = new PDFColorSpace(o, tint, SEPARATION);
            tint.owner = cs;
            cs.colorants = names;
            cs.base = alt;
            return cs;
        }
        throw new IllegalArgumentException("Unknown color space " + family);
    }

    /**
     * Return the PDFColorSpace to write colors of a Java ColorSpace with.
     * @throws IllegalArgumentException if the color space cannot be written
     */
    static PDFColorSpace forColorSpace(ColorSpace cs) {
        if (cs instanceof TintColorSpace && ((TintColorSpace)cs).owner != null)
            return ((TintColorSpace)cs).owner;
        if (cs instanceof DeviceGrayColorSpace)
            return DEVICE_GRAY;
        if (cs instanceof CMYKColorSpace)
            return DEVICE_CMYK;
        if (cs.isCS_sRGB())
            return DEVICE_RGB;
        if (cs instanceof ICC_ColorSpace) {
            synchronized (iccSpaces) {
                WeakReference ref = (WeakReference)iccSpaces.get(cs);
                PDFColorSpace pcs = ref == null ? null : (PDFColorSpace)ref.get();
                if (pcs == null) {
                    PDFStream stream = new PDFStream();
                    stream.setData(((ICC_ColorSpace)cs).getProfile().getData());
                    stream.getDictionary().put("N", new PDFNumber(cs.getNumComponents()));
                    PDFArray a = new PDFArray(2);
                    a.add(new PDFName("ICCBased"));
                    a.add(stream);
                    pcs = new PDFColorSpace(a, cs, ICCBASED);
                    iccSpaces.put(cs, new WeakReference(pcs));
                }
                return pcs;
            }
        }
        switch (cs.getType()) {
            case ColorSpace.TYPE_GRAY:
                return DEVICE_GRAY;
            case ColorSpace.TYPE_RGB:
                return DEVICE_RGB;
            case ColorSpace.TYPE_CMYK:
                return DEVICE_CMYK;
        }
        throw new IllegalArgumentException("Cannot write colors of " + cs);
    }

    /**
     * Return the Java color space for this color space: the base color space
     * for an Indexed color space, null for a Pattern color space.
     */
    ColorSpace getColorSpace() {
        if (type == INDEXED)
            return base.getColorSpace();
        return colorSpace;
    }

    /**
     * Return true if colors are looked up in a table ({@link #getProfile})
     * over the base color space: an Indexed color space.
     */
    boolean isProfiled() {
        return type == INDEXED;
    }

    /**
     * Return the lookup table of an Indexed color space, or null.
     */
    byte[] getProfile() {
        return lookup;
    }

    /**
     * Return the PDF object describing this color space, a name or an array.
     */
    PDFObject getObject() {
        return object;
    }

    /**
     * Return the number of color components.
     */
    int getNumComponents() {
        if (type == INDEXED)
            return 1;
        if (colorSpace == null)
            return base == null ? 0 : base.getNumComponents();
        return colorSpace.getNumComponents();
    }

    /**
     * Return true for a color space with a single gray component.
     */
    boolean isSimple() {
        return type != INDEXED && colorSpace != null && colorSpace.getType() == ColorSpace.TYPE_GRAY && colorSpace.getNumComponents() == 1;
    }

    /**
     * Return the kind of color space: 1 for an Indexed color space.
     */
    int getType() {
        return type;
    }

    /**
     * Record the features this color space uses in the given profile.
     */
    void reportFeatures(OutputProfile profile) {
        if (this == DEVICE_GRAY) {
            profile.addFeature(Feature.ColorSpaceDeviceGray);
        } else if (this == DEVICE_RGB) {
            profile.addFeature(Feature.ColorSpaceDeviceRGB);
        } else if (this == DEVICE_CMYK) {
            profile.addFeature(Feature.ColorSpaceDeviceCMYK);
        } else if (type == ICCBASED) {
            profile.addFeature(Feature.ColorSpaceICC);
        } else if (type == PATTERN) {
            profile.addFeature(Feature.ColorSpacePattern);
        } else if (base != null) {
            base.reportFeatures(profile);
        }
    }

    /**
     * Return the name of a colorant of a Separation or DeviceN color space,
     * or the name the Java color space gives the component.
     */
    public String getName(int idx) {
        if (colorants != null)
            return colorants[idx];
        return getColorSpace().getName(idx);
    }

    public float[] toRGB(float[] f) {
        return colorSpace.toRGB(f);
    }

    public float[] fromRGB(float[] f) {
        return colorSpace.fromRGB(f);
    }

    public float[] toCIEXYZ(float[] f) {
        return colorSpace.toCIEXYZ(f);
    }

    public float[] fromCIEXYZ(float[] f) {
        return colorSpace.fromCIEXYZ(f);
    }

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        object.writeTo(context, out, encryptor);
    }

    private static PDFObject createCalRGB() {
        // sRGB primaries and D65 white point, with a gamma of 2.2
        PDFDictionary d = new PDFDictionary();
        d.put("WhitePoint", floatArray(new float[] { 0.9505f, 1f, 1.089f }));
        d.put("Gamma", floatArray(new float[] { 2.2f, 2.2f, 2.2f }));
        d.put("Matrix", floatArray(new float[] { 0.4124f, 0.2126f, 0.0193f, 0.3576f, 0.7152f, 0.1192f, 0.1805f, 0.0722f, 0.9505f }));
        PDFArray a = new PDFArray(2);
        a.add(new PDFName("CalRGB"));
        a.add(d);
        return a;
    }

    private static PDFArray floatArray(float[] f) {
        PDFArray a = new PDFArray(f.length);
        for (int i=0;i<f.length;i++)
            a.add(new PDFNumber(f[i]));
        return a;
    }

    /**
     * The Java side of a Separation or DeviceN color space: the tints go
     * through the tint transform into the alternate color space.
     */
    private static final class TintColorSpace extends ColorSpace {
        private final String[] names;
        private final ColorSpace alternate;
        private final PDFObject tintTransform;
        PDFColorSpace owner;

        TintColorSpace(String[] names, ColorSpace alternate, PDFObject tintTransform) {
            super(names.length == 1 ? TYPE_GRAY : names.length < 16 ? TYPE_2CLR + names.length - 2 : TYPE_FCLR, names.length);
            this.names = names;
            this.alternate = alternate;
            this.tintTransform = tintTransform;
        }

        public String getName(int idx) {
            return names[idx];
        }

        private float[] toAlternate(float[] f) {
            double[] in = new double[names.length];
            for (int i=0;i<in.length;i++)
                in[i] = f[i];
            double[] out = new double[alternate.getNumComponents()];
            ColorUtil.evaluate(in, out, tintTransform);
            float[] r = new float[out.length];
            for (int i=0;i<r.length;i++)
                r[i] = (float)Math.max(alternate.getMinValue(i), Math.min(out[i], alternate.getMaxValue(i)));
            return r;
        }

        public float[] toRGB(float[] f) {
            return alternate.toRGB(toAlternate(f));
        }

        public float[] toCIEXYZ(float[] f) {
            return alternate.toCIEXYZ(toAlternate(f));
        }

        /**
         * The tint (the same for every colorant) whose color is closest
         * to the given RGB color.
         */
        public float[] fromRGB(float[] rgb) {
            float best = 0, bestdist = Float.MAX_VALUE;
            float[] t = new float[names.length];
            for (int s=0;s<=255;s++) {
                java.util.Arrays.fill(t, s / 255f);
                float[] c = toRGB(t);
                float dist = 0;
                for (int j=0;j<3;j++)
                    dist += (c[j] - rgb[j]) * (c[j] - rgb[j]);
                if (dist < bestdist) {
                    bestdist = dist;
                    best = s / 255f;
                }
            }
            java.util.Arrays.fill(t, best);
            return t;
        }

        public float[] fromCIEXYZ(float[] xyz) {
            return fromRGB(getInstance(CS_sRGB).fromCIEXYZ(xyz));
        }
    }

    /**
     * The Java side of a CIE L*a*b* color space. Components read from a
     * content stream are converted from their PDF ranges into 0 to 1.
     */
    private static final class LabColorSpace extends ColorSpace implements ColorConvertible {
        private final float amin, amax, bmin, bmax;

        LabColorSpace(PDFDictionary d) {
            super(TYPE_Lab, 3);
            PDFArray range = d.getArray("Range");
            if (range != null) {
                amin = ((PDFObject)range.get(0)).floatValue();
                amax = ((PDFObject)range.get(1)).floatValue();
                bmin = ((PDFObject)range.get(2)).floatValue();
                bmax = ((PDFObject)range.get(3)).floatValue();
            } else {
                amin = bmin = -100;
                amax = bmax = 100;
            }
        }

        public void convert(float[] c) {
            c[0] = c[0] / 100f;
            c[1] = (c[1] - amin) / (amax - amin);
            c[2] = (c[2] - bmin) / (bmax - bmin);
        }

        public float[] toRGB(float[] f) {
            float l = f[0] * 100, a = amin + f[1] * (amax - amin), b = bmin + f[2] * (bmax - bmin);
            double fy = (l + 16) / 116.0;
            double fx = fy + a / 500.0;
            double fz = fy - b / 200.0;
            // XYZ relative to the white point, scaled onto the D65 white of sRGB
            double x = 0.9505 * inv(fx);
            double y = 1.0 * inv(fy);
            double z = 1.089 * inv(fz);
            double r = 3.2406 * x - 1.5372 * y - 0.4986 * z;
            double g = -0.9689 * x + 1.8758 * y + 0.0415 * z;
            double bl = 0.0557 * x - 0.2040 * y + 1.0570 * z;
            return new float[] { gamma(r), gamma(g), gamma(bl) };
        }

        public float[] fromRGB(float[] rgb) {
            double r = linear(rgb[0]), g = linear(rgb[1]), bl = linear(rgb[2]);
            double x = (0.4124 * r + 0.3576 * g + 0.1805 * bl) / 0.9505;
            double y = 0.2126 * r + 0.7152 * g + 0.0722 * bl;
            double z = (0.0193 * r + 0.1192 * g + 0.9505 * bl) / 1.089;
            double fx = fwd(x), fy = fwd(y), fz = fwd(z);
            float[] c = new float[] { (float)(116 * fy - 16), (float)(500 * (fx - fy)), (float)(200 * (fy - fz)) };
            c[1] = Math.max(amin, Math.min(c[1], amax));
            c[2] = Math.max(bmin, Math.min(c[2], bmax));
            convert(c);
            c[0] = Math.max(0, Math.min(c[0], 1));
            return c;
        }

        public float[] toCIEXYZ(float[] f) {
            return getInstance(CS_sRGB).toCIEXYZ(toRGB(f));
        }

        public float[] fromCIEXYZ(float[] xyz) {
            return fromRGB(getInstance(CS_sRGB).fromCIEXYZ(xyz));
        }

        private static double inv(double t) {
            return t > 6.0 / 29 ? t * t * t : 3 * (6.0 / 29) * (6.0 / 29) * (t - 4.0 / 29);
        }

        private static double fwd(double t) {
            return t > 216.0 / 24389 ? Math.cbrt(t) : t / (3 * (6.0 / 29) * (6.0 / 29)) + 4.0 / 29;
        }

        private static float gamma(double c) {
            c = Math.max(0, Math.min(c, 1));
            return (float)(c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055);
        }

        private static double linear(float c) {
            return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        }
    }
}
