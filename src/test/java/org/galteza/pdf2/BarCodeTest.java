package org.galteza.pdf2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The bar codes: each drawn through PDFCanvas.drawBarCode, and the
 * rules of their symbologies: check digits, error correction and mode switching.
 * The canvases are made with the package constructor that PDFPage uses, since
 * the public ones stop on the empty key tables.
 */
public class BarCodeTest {

    // Draw the bar code into the box and return the content lines that hold four numbers (the rectangles)
    private static List<String> draw(AbstractBarCode b, float x1, float y1, float x2, float y2) throws IOException {
        PDFCanvas canvas = new PDFCanvas(300, 300, null, false);
        canvas.drawBarCode(b, x1, y1, x2, y2);
        canvas.flush();
        String content = new String(canvas.getInputStream().readAllBytes(), "ISO-8859-1");
        List<String> rects = new ArrayList<String>();
        for (String line : content.split("\n")) {
            if (line.trim().split(" ").length == 4)
                rects.add(line.trim());
        }
        return rects;
    }

    private static int lines(AbstractBarCode b) throws IOException {
        PDFCanvas canvas = new PDFCanvas(300, 300, null, false);
        canvas.drawBarCode(b, 0, 0, 80, 80);
        canvas.flush();
        return new String(canvas.getInputStream().readAllBytes(), "ISO-8859-1").split("\n").length;
    }

    // ------------------------------------------------------------------
    // Jobs: draw each kind of bar code

    @Test
    public void drawsCode128() throws IOException {
        BarCode b = new BarCode(6, "Hello");
        // start, five characters, check and stop: 11 modules each, the stop 13, and quiet zones of 10
        assertEquals(8 * 11 + 2 + 20, b.getWidth(), 0);
        List<String> rects = draw(b, 10, 10, 10 + b.getWidth(), 60);
        assertEquals(7 * 3 + 4, rects.size());
        assertEquals("20 60 2 -50", rects.get(0));     // start B begins with a bar two modules wide
    }

    @Test
    public void drawsQRCode() throws IOException {
        QRCode q = new QRCode("01234567");
        assertEquals(21, q.getSize());
        assertTrue(q.isDark(13, 8));                        // the dark module beside the lower format bits
        // 29 modules with the quiet zone, two points each; the first run is the top of the finder pattern
        List<String> rects = draw(q, 0, 0, 58, 58);
        assertEquals("8 50 14 -2", rects.get(0));
    }

    @Test
    public void drawsPDF417() throws IOException {
        PDF417BarCode p = new PDF417BarCode("PDF417");
        int cols = p.getColumns(172, 60);
        int rows = p.getCodewords(cols).length / cols;
        float unit = 172f / (69 + 17 * cols + 4);
        List<String> rects = draw(p, 0, 0, 172, 60);
        String[] first = rects.get(0).split(" ");
        assertEquals(2 * unit, Float.parseFloat(first[0]), 1e-4);
        assertEquals(8 * unit, Float.parseFloat(first[2]), 1e-4);  // the start pattern's bar of eight modules
        java.util.Set<String> tops = new java.util.HashSet<String>();
        for (String r : rects)
            tops.add(r.split(" ")[1]);
        assertEquals(rows, tops.size());
    }

    @Test
    public void drawsMaxiCode() throws IOException {
        byte[] bits = new byte[864];
        int empty = lines(new MaxiCode(bits));
        java.util.Arrays.fill(bits, (byte)1);
        // one painted hexagon a bit set
        assertEquals(empty + 864, lines(new MaxiCode(bits)));
        try {
            new MaxiCode(new byte[863]);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    // ------------------------------------------------------------------
    // 1-D symbologies: check digits and code sets

    @Test
    public void checkDigits() {
        assertEquals("4006381333931", new BarCode(8, "400638133393").getText());
        assertEquals("036000291452", new BarCode(10, "03600029145").getText());
        assertEquals("96385074", new BarCode(11, "9638507").getText());
        assertEquals("12345670", new BarCode(3, "1234567").getText());
        assertEquals("CODE39 CHKX", new BarCode(1, "CODE39 CHK").getText());
        // a wrong check digit, or a character the symbology lacks, is refused
        for (Object[] bad : new Object[][] { { 8, "4006381333932" }, { 11, "963850" }, { 0, "abc" }, { 2, "12a4" }, { 4, "A12E" }, { 6, "\u00e9" } }) {
            try {
                new BarCode((Integer)bad[0], (String)bad[1]);
                fail((String)bad[1]);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Test
    public void eanAndUpcModules() {
        // 3 + 6*7 + 5 + 6*7 + 3 modules; the left half of a leading 1 has parity LLGLGG
        assertEquals(95, new BarCode(8, "100000000000").getModules().length);
        assertEquals(67, new BarCode(11, "9638507").getModules().length);
        boolean[] m = new BarCode(8, "100000000000").getModules();
        String third = "";
        for (int i = 3 + 14; i < 3 + 21; i++)
            third += m[i] ? '1' : '0';
        assertEquals("0100111", third);                     // set B zero
    }

    @Test
    public void code128CodeSets() {
        // (104 + 40 + 2*69 + 3*76 + 4*76 + 5*79) mod 103 = 76
        assertArrayEquals(new int[] { 104, 40, 69, 76, 76, 79, 76, 106 }, BarCode.code128Values("Hello"));
        int[] v = BarCode.code128Values("123456");
        assertEquals(105, v[0]);
        assertArrayEquals(new int[] { 12, 34, 56 }, new int[] { v[1], v[2], v[3] });
        v = BarCode.code128Values("ab123456");
        assertArrayEquals(new int[] { 104, 65, 66, 99, 12, 34, 56 }, java.util.Arrays.copyOf(v, 7));
        v = BarCode.code128Values("12345");
        assertArrayEquals(new int[] { 105, 12, 34, 100, 21 }, java.util.Arrays.copyOf(v, 5));
        v = BarCode.code128Values("\tA\ta");
        assertArrayEquals(new int[] { 103, 73, 33, 73, 98, 65 }, java.util.Arrays.copyOf(v, 6));
    }

    @Test
    public void code93CheckCharacters() {
        // TEST93 is followed by the check characters '+' (41) and '6'
        int[] v = BarCode.code93Values("\u001d\u000e\u001c\u001d\u0009\u0003");
        assertEquals(41, v[6]);
        assertEquals(6, v[7]);
        // full ASCII: a lower case letter is the (+) shift and the capital, between start, C, K and stop
        String s = "";
        for (boolean b : new BarCode(12, "a").getModules())
            s += b ? '1' : '0';
        assertEquals(9 * 6 + 1, s.length());
    }

    @Test
    public void postalCodes() {
        // POSTNET: a check digit making the sum a multiple of ten, two full bars a digit, framed by full bars
        BarCode p = new BarCode(7, "12345");
        assertEquals("123455", p.getText());
        byte[] bars = p.getBars();
        assertEquals(2 + 6 * 5, bars.length);
        for (int d = 0; d < 6; d++) {
            int full = 0;
            for (int i = 0; i < 5; i++)
                if (bars[1 + d * 5 + i] == 1)
                    full++;
            assertEquals(2, full);
        }
        // RM4SCC: the check character from the row and column sums
        BarCode r = new BarCode(9, "SN34RD1A");
        assertEquals("SN34RD1AK", r.getText());
        bars = r.getBars();
        assertEquals(2 + 9 * 4, bars.length);
        // '0' is row 1, column 1: tracker, tracker, full, full; start ascender, stop full bar
        assertArrayEquals(new byte[] { 2, 4, 4, 1, 1, 4, 4, 1, 1, 1 }, new BarCode(9, "0").getBars());
    }

    // ------------------------------------------------------------------
    // QR Code: capacity, mode choice and error correction

    @Test
    public void qrCodeModesAndVersions() {
        // level M capacities of version 1: 34 digits, 20 alphanumeric characters, 14 bytes
        assertEquals(21, new QRCode("0123456789012345678901234567890123").getSize());
        assertEquals(25, new QRCode("01234567890123456789012345678901234").getSize());
        assertEquals(21, new QRCode("ABCDEFGHIJ0123456789").getSize());
        assertEquals(25, new QRCode("ABCDEFGHIJ0123456789A").getSize());
        assertEquals(21, new QRCode("abcdefghijklmn").getSize());
        assertEquals(25, new QRCode("abcdefghijklmno").getSize());
        assertEquals(177, new QRCode(new String(new char[2331]).replace('\0', 'a')).getSize());
        try {
            new QRCode(new String(new char[2332]).replace('\0', 'a'));
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void qrCodeErrorCorrection() {
        // the worked example of ISO/IEC 18004: "01234567" as 1-M
        int[] data = { 0x10, 0x20, 0x0C, 0x56, 0x61, 0x80, 0xEC, 0x11, 0xEC, 0x11, 0xEC, 0x11, 0xEC, 0x11, 0xEC, 0x11 };
        byte[] d = new byte[data.length];
        for (int i = 0; i < d.length; i++)
            d[i] = (byte)data[i];
        byte[] ecc = QRCode.reedSolomonRemainder(d, QRCode.reedSolomonGenerator(10));
        int[] expected = { 0xA5, 0x24, 0xD4, 0xC1, 0xED, 0x36, 0xC7, 0x87, 0x2C, 0x55 };
        for (int i = 0; i < 10; i++)
            assertEquals(expected[i], ecc[i] & 0xFF);
        assertEquals(16, QRCode.getDataCodewords(1));
        assertEquals(2334, QRCode.getDataCodewords(40));
    }

    // ------------------------------------------------------------------
    // PDF417: compaction modes and error correction

    @Test
    public void pdf417Compaction() {
        // text compaction, alpha then mixed: P D F 4 1 7, padded with a punctuation shift
        assertArrayEquals(new int[] { 453, 178, 121, 239 }, PDF417BarCode.encodeText("PDF417"));
        // numeric compaction of 13 or more digits
        assertArrayEquals(new int[] { 902, 1, 624, 434, 632, 282, 200 }, PDF417BarCode.encodeText("000213298174000"));
        // lower case and back to capitals by a shift; a punctuation character by a shift
        assertArrayEquals(new int[] { 27 * 30 + 0, 1 * 30 + 27, 2 * 30 + 29, 3 * 30 + 29 }, PDF417BarCode.encodeText("abC@"));
        // one byte in text is shifted; six bytes latch to byte compaction with five codewords
        assertArrayEquals(new int[] { 0 * 30 + 1, 913, 0xE9, 2 * 30 + 29 }, PDF417BarCode.encodeText("AB\u00e9C"));
        int[] b = PDF417BarCode.encodeText("\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9");
        assertEquals(6, b.length);
        assertEquals(924, b[0]);
        b = PDF417BarCode.encodeText("\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9");
        assertEquals(7, b.length);
        assertEquals(901, b[0]);
        assertEquals(0xE9, b[6]);
        // characters outside ISO-8859-1 are UTF-8 behind ECI 26
        assertArrayEquals(new int[] { 927, 26, 901, 0xE2, 0x82, 0xAC }, PDF417BarCode.encodeText("\u20ac"));
    }

    @Test
    public void pdf417ErrorCorrection() {
        // every codeword polynomial is divisible by (x - 3)(x - 3^2)...(x - 3^k) over GF(929)
        PDF417BarCode p = new PDF417BarCode("Error correction test, 1234567890123 and more text");
        int[] cw = p.getCodewords(3);
        int k = cw.length - cw[0];
        assertEquals(8, k);                                 // level 2 for up to 40 data codewords
        for (int i = 1, root = 3; i <= k; i++, root = root * 3 % 929) {
            long s = 0;
            for (int j = 0; j < cw.length; j++)
                s = (s * root + cw[j]) % 929;
            assertEquals("syndrome " + i, 0, s);
        }
    }

    // ------------------------------------------------------------------
    // MaxiCode: the Reed-Solomon tables over GF(64)

    @Test
    public void maxiCodeErrorCorrection() throws Exception {
        // mode 4 (standard error correction), and the shipping messages of modes 2 and 3, which use it too
        for (int mode : new int[] { 4, 2, 3 })
            maxiCodeErrorCorrection(mode);
    }

    private static void maxiCodeErrorCorrection(int secondaryMode) throws Exception {
        java.lang.reflect.Constructor<MaxiCode> c = MaxiCode.class.getDeclaredConstructor();
        c.setAccessible(true);
        MaxiCode m = c.newInstance();
        Field mode = MaxiCode.class.getDeclaredField("mode");
        mode.setAccessible(true);
        mode.setInt(m, secondaryMode);
        Method write = MaxiCode.class.getDeclaredMethod("writeCodeword", int.class, int.class);
        write.setAccessible(true);
        Method read = MaxiCode.class.getDeclaredMethod("readCodeword", int.class);
        read.setAccessible(true);
        Method checksums = MaxiCode.class.getDeclaredMethod("generateChecksums");
        checksums.setAccessible(true);
        for (int i = 1; i <= 104; i++)
            if (i <= 10 || i > 20)
                write.invoke(m, i, (i * 37 + 5) % 64);
        checksums.invoke(m);
        // primary message: codewords 1 to 20, 10 of them check words; secondary: odd and even codewords 21 to 144
        assertSyndromes(m, read, 1, 20, 1, 10);
        assertSyndromes(m, read, 21, 143, 2, 20);
        assertSyndromes(m, read, 22, 144, 2, 20);
    }

    private static void assertSyndromes(MaxiCode m, Method read, int first, int last, int stride, int k) throws Exception {
        for (int i = 1; i <= k; i++) {
            int root = 1;
            for (int j = 0; j < i; j++)
                root = gf64(root, 2);
            int s = 0;
            for (int cw = first; cw <= last; cw += stride)
                s = gf64(s, root) ^ (Integer)read.invoke(m, cw);
            assertEquals("syndrome " + i + " from " + first, 0, s);
        }
    }

    // multiplication in GF(64) with x^6 + x + 1
    private static int gf64(int a, int b) {
        int r = 0;
        for (int i = 5; i >= 0; i--) {
            r <<= 1;
            if ((r & 64) != 0)
                r ^= 0x43;
            if (((b >> i) & 1) != 0)
                r ^= a;
        }
        return r;
    }
}
