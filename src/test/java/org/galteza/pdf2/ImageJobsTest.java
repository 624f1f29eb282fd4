package org.galteza.pdf2;

import static org.galteza.pdf2.PDFReaderTest.assertStops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.galteza.util.ShadablePaintFactory;
import org.junit.Test;

/**
 * The image jobs (images, colours, patterns, templates, embedded files and
 * sounds), each from its own start as far as it runs. The hidden string tables are
 * empty, so every key the first commit's lines use is "": the jobs stop where that
 * first matters.
 */
public class ImageJobsTest {

    // A 20x10 image, red on the left and blue on the right, in the given format
    static byte[] picture(String format, int type) throws IOException {
        BufferedImage bi = new BufferedImage(20, 10, type);
        Graphics2D g = bi.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 10, 10);
        g.setColor(Color.blue);
        g.fillRect(10, 0, 10, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(bi, format, out));
        return out.toByteArray();
    }

    // A TIFF holding one image for each width given
    static byte[] multiPageTiff(int... widths) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        w.setOutput(ios);
        w.prepareWriteSequence(null);
        for (int width : widths) {
            w.writeToSequence(new IIOImage(new BufferedImage(width, 4, BufferedImage.TYPE_INT_RGB), null, null), null);
        }
        w.endWriteSequence();
        ios.close();
        return out.toByteArray();
    }

    static byte[] sound(AudioFileFormat.Type type) throws IOException {
        AudioFormat format = new AudioFormat(11025f, 16, 1, true, type != AudioFileFormat.Type.WAVE);
        byte[] silence = new byte[400];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, 200), type, out);
        return out.toByteArray();
    }

    /*
     * Images are made from JPEG, PNG, GIF and TIFF data and from AWT images; drawing
     * one on a page stops where the page looks for its canvas under the empty key.
     */
    @Test
    public void putAnImageOnAPage() throws Exception {
        for (String format : new String[] { "jpeg", "png", "gif", "tiff" }) {
            PDFImage image = new PDFImage(new ByteArrayInputStream(picture(format, BufferedImage.TYPE_INT_RGB)));
            assertEquals(format, 20f, image.getWidth(), 0);
            assertEquals(format, 10f, image.getHeight(), 0);
            int rgb = image.createImage(null).getRGB(2, 2);
            assertTrue(format + " " + Integer.toHexString(rgb), (rgb >> 16 & 255) > 240 && (rgb & 255) < 16);
        }
        Image awt = Toolkit.getDefaultToolkit().createImage(picture("png", BufferedImage.TYPE_INT_RGB));
        PDFImage image = new PDFImage(awt);
        assertEquals(0xFF0000FF, image.createImage(null).getRGB(15, 5));

        PDFPage page = new PDFPage(200, 300);
        assertStops(() -> page.drawImage(image, 10, 10, 30, 20), ClassCastException.class, "PDFPage.getCanvas");
    }

    /*
     * The TIFF signatures PDFImageSet compares with are hidden, so a multi-page TIFF is
     * read as a single image: the first. The TIFF engine itself reads every page.
     */
    @Test
    public void loadTheImagesOfAMultiPageTiff() throws Exception {
        byte[] tiff = multiPageTiff(5, 6, 7);
        PDFImageSet set = new PDFImageSet(new ByteArrayInputStream(tiff));
        assertEquals(1, set.getNumImages());
        assertEquals(5f, set.getImage(0).getWidth(), 0);
        set.close();

        org.galteza.tiff.Tiff pages = new org.galteza.tiff.Tiff(tiff);
        assertEquals(3, pages.getNumImages());
        assertEquals(7f, new PDFImage(pages.getImage(2)).getWidth(), 0);
    }

    /*
     * CMYK and grey colours convert; a spot colour keeps its name, but its tint
     * transform is written under empty keys, so converting a tint stops in ColorUtil.
     */
    @Test
    public void colourWithCmykGreyProfiledAndSpotColours() {
        assertEquals(new Color(255, 0, 0), new Color(CMYKColorSpace.getColor(0, 1, 1, 0).getRGB()));
        float[] grey = new Color(DeviceGrayColorSpace.getInstance(), new float[] { .5f }, 1f).getRGBColorComponents(null);
        assertEquals(.5f, grey[0], 1e-6);
        assertEquals(.5f, grey[2], 1e-6);

        java.awt.color.ColorSpace icc = java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_LINEAR_RGB);
        PDFColorSpace profiled = PDFColorSpace.forColorSpace(icc);
        assertEquals("ICCBased", ((PDFName)((PDFArray)profiled.getObject()).get(0)).getValue());
        assertTrue(profiled == PDFColorSpace.forColorSpace(icc));

        SpotColorSpace gold = new SpotColorSpace("Gold", CMYKColorSpace.getColor(0, .2f, 1, 0));
        assertEquals("Gold", gold.getName());
        assertStops(() -> gold.getColor(.5f), IllegalArgumentException.class, "ColorUtil.evaluate");
    }

    /*
     * A tiling pattern needs a canvas, which stops on the empty keys of its own
     * dictionary. The gradient prefix is hidden, so every name is read as an angle
     * from its seventh character on: the angle gradient is laid out, then stops at its
     * canvas; a bundle name stops there. A GradientPaint becomes a shading pattern.
     */
    @Test
    public void fillWithPatternsAndGradients() {
        assertStops(() -> new PDFPattern(new PDFCanvas(10, 10), 0, 0, 10, 10), ClassCastException.class, "PDFDictionary.getDictionary");
        assertStops(() -> new PDFPattern("......45", 0, 0, 10, 10, Color.red, Color.blue), ClassCastException.class, "PDFDictionary.getDictionary");
        assertStops(() -> new PDFPattern("stripes", 0, 0, 10, 10, Color.red, Color.blue), NumberFormatException.class, "PDFPattern.<init>");

        PDFShading shading = PDFShading.fromGradientPaint(new java.awt.GradientPaint(0, 0, Color.red, 100, 0, Color.blue));
        assertEquals(2, shading.getNumber("PatternType").intValue());
        assertEquals(2, shading.getDictionary("Shading").getNumber("ShadingType").intValue());

        Color darker = (Color)ShadablePaintFactory.getInstance(new Color(200, 0, 0)).getShaded(-.2f, 0f, 1f);
        assertTrue(darker.getRed() < 200);
    }

    /*
     * Every canvas constructor stops: a new canvas reads its resources back from the
     * empty key, where a name now is; a form from a bundle first needs the bundle.
     */
    @Test
    public void useACanvasAsTemplateOrWatermark() {
        assertStops(() -> new PDFCanvas(100, 100).setWatermarkOrBackground(true, false), ClassCastException.class, "PDFDictionary.getDictionary");
        assertStops(() -> new PDFCanvas(new PDFPage(100, 100)), ClassCastException.class, "PDFDictionary.getDictionary");
        assertStops(() -> new PDFCanvas("no.such.Form", .5f), MissingResourceException.class, "PDFCanvas.<init>");
    }

    /*
     * An embedded file puts its name under "" and then looks for its file
     * dictionary under the same empty key, where it finds the name.
     */
    @Test
    public void embedAFile() {
        assertStops(() -> new EmbeddedFile(new ByteArrayInputStream("hello".getBytes()), "hello.txt"), ClassCastException.class, "PDFDictionary.getDictionary");
    }

    /*
     * WAV and AU clips read their sample rate; the type names are hidden. AIFF stops
     * looking for its COMM chunk, whose name is hidden.
     */
    @Test
    public void embedSoundClips() throws Exception {
        PDFSound wav = new PDFSound(new ByteArrayInputStream(sound(AudioFileFormat.Type.WAVE)));
        assertEquals(11025, wav.getRate());
        assertEquals("", wav.getType());
        InputStream data = wav.getStream();
        assertEquals('R', data.read());
        data.close();
        assertEquals(11025, new PDFSound(new ByteArrayInputStream(sound(AudioFileFormat.Type.AU))).getRate());
        assertStops(() -> new PDFSound(new ByteArrayInputStream(sound(AudioFileFormat.Type.AIFF))), IOException.class, "PDFSound.readDataLength");
    }
}
