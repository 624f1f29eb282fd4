package org.galteza.pdf2;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A PDF Color Space which contains a custom color.
 */
public final class SpotColorSpace extends PDFColorSpace {

    private static final float[] cmykDefaults = new float[]{0,0,0,0};
    private static final float[] rgbDefaults = new float[]{1,1,1};
    private static final float[] grayDefaults = new float[]{1};

    /**
     * Create a new Spot Color.
     *
     * @param name the name of the spot color
     * @param color a representative color, which will be used for on-screen color conversions.
     */
    public SpotColorSpace(String name, Color color) {
        this(name, color, 0, 1);
    }

    SpotColorSpace(String name, Color color, double min, double max) {
        super(new String[]{name}, color.getColorSpace(), createSeparationDictionary(min, max, color));
    }

    SpotColorSpace(String name, java.awt.color.ColorSpace cs, PDFObject altDict) {
        super(new String[]{name}, cs, altDict);
    }

    /**
     * Return the name of the colour
     * @return the name
     */
    public String getName() {
        return getName(0);
    }

    /**
     * Returns the fully saturated color associated with this color space.
     * @return the color, which cannot be null
     */
    public Color getColor() {
        return getColor(1f);
    }

    /**
     * Return the approximate color at the specified saturation.
     * @return the color, which cannot be null
     */
    public Color getColor(float saturation) {
        return getColor(saturation, 1f);
    }

    /**
     * Return the approximate color at the specified saturation and alpha.
     * @return the color, which cannot be null
     */
    public Color getColor(float saturation, float alpha) {
        if (saturation < 0 || saturation > 1)
            throw new IllegalArgumentException(strings[4]+saturation);
        // one special colorant name always yields a fully transparent color
        if (getName().equals(strings[5])) {
            alpha = 0.0f;
        }
        return new Color(getColorSpace(), new float[]{saturation}, alpha);
    }

    
    static PDFDictionary createSeparationDictionary(double min, double max, Color c) {
        java.awt.color.ColorSpace cs = c.getColorSpace();
        PDFDictionary d = new PDFDictionary();
        d.put(strings[3], new PDFNumber(2));
        PDFArray decode = new PDFArray(2);
        decode.add(new PDFNumber((float)min));
        decode.add(new PDFNumber((float)max));
        d.put(strings[2], decode);

        float[] fc;
        if (cs == Color.red.getColorSpace()) {
            fc = rgbDefaults;
        } else if (cs instanceof CMYKColorSpace) {
            fc = cmykDefaults;
        } else if (cs instanceof DeviceGrayColorSpace) {
            fc = grayDefaults;
        } else {
            fc = Color.white.getColorComponents(cs, null);
        }
        PDFArray arr = new PDFArray(fc.length);
        for (int i=0;i<fc.length;i++)
            arr.add(new PDFNumber(fc[i]));
        d.put(strings[0], arr);

        fc = c.getColorComponents(null);
        arr = new PDFArray(fc.length);
        for (int i=0;i<fc.length;i++)
            arr.add(new PDFNumber(fc[i]));
        d.put(strings[1], arr);

        d.put("", new PDFNumber(1));
        return d;
    }

    private static String[] strings;

    static {
        strings = new String[]{               
            decryptString(stringToChars("")),
            decryptString(stringToChars("")),
            decryptString(stringToChars("")),
            decryptString(stringToChars("")),
            decryptString(stringToChars("")),
            decryptString(stringToChars("")),
        };
    }

    private static char[] stringToChars(String s) {
        char[] ss = s.toCharArray();
        if (ss.length == 1)
            ss[0] = (char)(((int)ss[0]) ^ 0x73);
        return ss;
    }

    // Decodes an obfuscated string constant with a repeating XOR key.
    private static String decryptString(char[] ss) {
        int sc = ss.length;
        for (int i=0;i<(sc=sc);i++) {
            int n = ((int)ss[i]);
            switch(i%5) {
                case 0: 
                    n = n ^ 0x6a; 
                    break;
                case 1: 
                    n = n ^ 0x7d; 
                    break;
                case 2: 
                    n = n ^ 0x6d; 
                    break;
                case 3: 
                    n = n ^ 0x2d; 
                    break;
                default: 
                    n = n ^ 0x73; 
                    break;
            }
            ss[i] = (char)n;
        }
        return new String(ss).intern();
    } 
}
