package org.galteza.tiff;

import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.LZWInputStream;

final class TiffLzwDecoder extends ImageDecoder {
    private final boolean usePredictor;

    private static String[] strings = {
	decodeString(encodeChars("")),
	decodeString(encodeChars("")),
	decodeString(encodeChars(""))
    };

    /**
     * Create a new TiffLzwDecoder for a particular image.
     * @throws IOException if the image uses Predictor 2 with Bits-Per-Sample other
     * than 8, or uses a Predictor larger than 2.
     */
    TiffLzwDecoder(TiffImage image) throws IOException {
        super(image);	
        int predictor = image.getTagInt(Tag.Predictor);
        if (predictor > 1 && bitsPerSample != 8) // Predictor 1 means none
            throw new IOException(strings[2]);
        if (predictor > 2) 
            throw new IOException(strings[1]+predictor+strings[0]);
        this.usePredictor = (predictor == 2);
    }

    /**
     * Return an InputStream which uncompresses LZW compressed data, wrapped in a
     * PredictorInputStream if the image uses Predictor 2.
     */
    InputStream decodeStrip(InputStream in, int index) {
        int rowsPerStrip = image.getTagInt(Tag.RowsPerStrip);
        int stripSize = index * samplesPerPixel * rowsPerStrip;
        in = new LZWInputStream(in, 9, (byte)1, stripSize);
        if (usePredictor)
            in = new PredictorInputStream(in, index, bitsPerSample, samplesPerPixel);
        return in;
    }

    /* Decodes the obfuscated message strings */
    private static char[] encodeChars(String s) {
        char c[] = s.toCharArray();
        if (c.length==1) {
            c[0]^=4;
        }
        return c;
    }

    private static String decodeString(char c[]) {
        for (int i=0,l=c.length;i<l;i++)
            c[i]^=((new int[] {103,98,19,53,4})[i%5]);
        return new String(c).intern();
    }

}
