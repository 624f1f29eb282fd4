package org.galteza.pdf;

import static org.galteza.pdf2.PDFReaderTest.assertStops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.galteza.pdf2.FDFTest;
import org.galteza.pdf2.PDFArray;
import org.galteza.pdf2.PDFName;
import org.galteza.pdf2.PDFReaderTest;
import org.galteza.pdf2.SecurityJobsTest;
import org.junit.Test;

/**
 * The jobs of the older API, each through its wrapper from where a user starts it,
 * as far as it runs. The hidden string tables are empty, so every dictionary key of
 * pdf2 is "": most jobs stop in pdf2 where two entries meet under that key.
 */
public class WrapperJobsTest {

    // A page as PDF.newPage and getPage hand it out
    static PDFPage page() {
        return (PDFPage)PDFWrapper.wrap(new org.galteza.pdf2.PDFPage(595, 842));
    }

    /*
     * The reader parses a file. The document made from it (like new PDF(), from which every
     * job on a document starts) stops in pdf2's new PDF(), where the Producer is set under an
     * empty info key: pdf2's DocumentJobsTest and PDFReaderTest assert that stop.
     */
    @Test
    public void loadADocument() throws Exception {
        PDFReaderTest.Doc d = PDFReaderTest.simple();
        d.xref("/Size 7 /Root 1 0 R /Info 6 0 R");
        final PDFReader reader = new PDFReader(new ByteArrayInputStream(d.bytes()));
        assertEquals(1, reader.getNumberOfRevisions());
    }

    /*
     * A page is wrapped once; drawing on it stops where pdf2 looks for the page's canvas,
     * stored under "" and overwritten by the Contents array.
     */
    @Test
    public void drawOnAPage() {
        final PDFPage page = page();
        assertSame(page, PDFWrapper.wrap(page.page));
        assertStops(() -> page.setStyle(new PDFStyle()), ClassCastException.class, "PDFPage.getCanvas");
        assertStops(() -> page.drawText("Hello", 10, 10), ClassCastException.class, "PDFPage.getCanvas");
    }

    /*
     * Actions that need no page are made and read back; a GoTo reads its destination back
     * from "", where its subtype lies. A FitR destination holds the rectangle's corners.
     */
    @Test
    public void setUpActions() throws Exception {
        assertEquals("http://localhost/a", PDFAction.goToURL(new URL("http://localhost/a")).getURL());
        assertEquals("NextPage", PDFAction.named("NextPage").getType());
        assertEquals(PDFAction.METHOD_HTTP_POST, PDFAction.formSubmit("http://localhost/", PDFAction.METHOD_HTTP_POST).getFormSubmitMethod());
        assertEquals(PDFAction.METHOD_HTTP_GET, PDFAction.formSubmit("http://localhost/", PDFAction.METHOD_HTTP_GET).getFormSubmitMethod());
        assertEquals(PDFAction.METHOD_HTTP_IMAGEMAP_GET, PDFAction.formSubmit("http://localhost/", PDFAction.METHOD_HTTP_IMAGEMAP_GET).getFormSubmitMethod());
        assertEquals(PDFAction.METHOD_XML, PDFAction.formSubmit("http://localhost/", PDFAction.METHOD_XML).getFormSubmitMethod());
        assertStops(() -> PDFAction.formSubmit("http://localhost/", 99), IllegalArgumentException.class, "PDFAction.formSubmit");
        assertEquals("a = 1;", PDFAction.formJavaScript("a = 1;").getJavaScript());
        PDFAction reset = PDFAction.formReset();
        PDFAction chain = PDFAction.formImportData("http://localhost/a.fdf");
        chain.setNext(reset);
        assertSame(reset.action, chain.getNext().action);

        final PDFAction fit = PDFAction.goToFitRectangle(page(), 10, 20, 110, 220);
        PDFArray dest = (PDFArray)fit.action.get("");
        assertEquals(110f, dest.getNumber(4).floatValue(), 0);
        assertEquals(220f, dest.getNumber(5).floatValue(), 0);
        assertStops(() -> fit.getGoToCoordinates(), ClassCastException.class, "PDFAction.getGoToParams");
    }

    /*
     * A bookmark is made with its action; its children are kept under "", where the
     * action already is.
     */
    @Test
    public void addBookmarks() {
        final PDFBookmark chapter = new PDFBookmark("Chapter", PDFAction.named("FirstPage"), true);
        chapter.setColor(Color.red);
        chapter.setStyle(true, false);
        assertStops(() -> chapter.getBookmarks(), ClassCastException.class, "PDFBookmark.getBookmarks");
    }

    /*
     * Fields stop making their widgets (buttons and choices, like the link, note and stamp
     * annotations, in pdf2's annotation constructor, which pdf2's InteractiveJobsTest
     * asserts); a radio button group is made without one, and setting its value stops
     * reading its (missing) widgets from "".
     */
    @Test
    public void createFormFields() {
        assertStops(() -> new FormText(page(), 10, 10, 100, 20), ClassCastException.class, "FormElement.setFlag");
        assertStops(() -> new FormCheckbox(), IllegalArgumentException.class, "RadioChoiceField.addAnnotation");
        final FormRadioButton radio = new FormRadioButton();
        assertStops(() -> radio.setValue("yes"), ClassCastException.class, "FormElement.getAnnotations");
    }

    /*
     * The button styles of a form go into its background style, also before a background
     * style is set, which then keeps the default black border on white. The form is made
     * as pdf2's PDF makes it (new PDF() stops before it gets there).
     */
    @Test
    public void styleFormButtons() throws Exception {
        Constructor<org.galteza.pdf2.Form> make = org.galteza.pdf2.Form.class.getDeclaredConstructor();
        make.setAccessible(true);
        org.galteza.pdf2.Form form2 = make.newInstance();
        Method background = org.galteza.pdf2.Form.class.getDeclaredMethod("getBackgroundStyle");
        background.setAccessible(true);
        Form form = (Form)PDFWrapper.wrap(form2);
        form.setButtonStyle(FormElement.STYLE_CROSS, FormElement.STYLE_STAR);
        org.galteza.pdf2.PDFStyle style = (org.galteza.pdf2.PDFStyle)background.invoke(form2);
        assertEquals(FormElement.STYLE_CROSS, style.getFormCheckboxStyle());
        assertEquals(FormElement.STYLE_STAR, style.getFormRadioButtonStyle());
        assertEquals(org.galteza.pdf2.CMYKColorSpace.BLACK, style.getLineColor());
        assertEquals(org.galteza.pdf2.CMYKColorSpace.WHITE, style.getFillColor());
    }

    /*
     * An FDF file is parsed, then its fields are looked up under hidden trailer keys.
     */
    @Test
    public void importFormData() {
        final byte[] fdf = FDFTest.FDF.getBytes(StandardCharsets.ISO_8859_1);
        assertStops(() -> new FDF(new ByteArrayInputStream(fdf)), NullPointerException.class, "FDF.<init>");
    }

    /*
     * pdf2's signature field cannot load: its handlers come from a bundle of hidden name.
     */
    @Test
    public void signDocuments() throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        SecurityJobsTest.assertFormSignatureCannotLoad(() -> new FormSignature(store, "me", new char[0], FormSignature.HANDLER_SELFSIGN));
    }

    /*
     * Text is laid out in lines in a font handed out by the wrapper and split; a style
     * without a font is refused.
     */
    @Test
    public void layOutText() {
        PDFStyle style = new PDFStyle();
        style.setFont((PDFFont)PDFWrapper.wrap(new org.galteza.pdf2.StandardFont(4)), 12);
        LayoutBox box = new LayoutBox(150);
        box.addText("The quick brown fox jumps over the lazy dog.", style, Locale.ENGLISH);
        box.flush();
        assertEquals(3, box.getNumberOfLines());
        LayoutBox.Box[] boxes = box.getBoxes();
        assertEquals("over the lazy dog.", ((LayoutBox.Text)boxes[boxes.length - 1]).getText());
        assertEquals(2, box.splitAt(15).getNumberOfLines());
        assertEquals(1, box.getNumberOfLines());
        assertStops(() -> new LayoutBox(150).addText("a", new PDFStyle(), Locale.ENGLISH), NullPointerException.class, "LayoutBox.addText");
    }

    /*
     * Each standard font code of this API gives the font it names; the CJK metrics
     * come from a bundle of hidden name; Type 1 metrics are read with hidden keywords;
     * a file that is no TrueType font is refused.
     */
    @Test
    public void useFonts() {
        int[] codes = { StandardFont.COURIERBOLD, StandardFont.COURIERBOLDOBLIQUE, StandardFont.COURIEROBLIQUE, StandardFont.COURIER,
                StandardFont.HELVETICABOLD, StandardFont.HELVETICABOLDOBLIQUE, StandardFont.HELVETICAOBLIQUE, StandardFont.HELVETICA,
                StandardFont.SYMBOL, StandardFont.TIMESBOLD, StandardFont.TIMESBOLDITALIC, StandardFont.TIMESITALIC, StandardFont.TIMES,
                StandardFont.ZAPFDINGBATS };
        String[] names = { "Courier-Bold", "Courier-BoldOblique", "Courier-Oblique", "Courier",
                "Helvetica-Bold", "Helvetica-BoldOblique", "Helvetica-Oblique", "Helvetica",
                "Symbol", "Times-Bold", "Times-BoldItalic", "Times-Italic", "Times-Roman", "ZapfDingbats" };
        for (int i = 0; i < codes.length; i++) {
            assertEquals(names[i], ((PDFName)new StandardFont(codes[i]).font.get("BaseFont")).getValue());
        }
        assertStops(() -> new StandardCJKFont(StandardCJKFont.HEISEIMIN, StandardCJKFont.REGULAR), Error.class, "StandardCJKFont.loadMetrics");
        assertStops(() -> new Type1Font(getClass().getResourceAsStream("/org/apache/pdfbox/resources/afm/Helvetica.afm"), null),
                NumberFormatException.class, "Type1Font.parseMetrics");
        assertStops(() -> new TrueTypeFont(new ByteArrayInputStream(new byte[16]), true), IllegalArgumentException.class, "FontProgram.readTables");
    }

    /*
     * Images are made from AWT images and from files; a TIFF gives an image set.
     */
    @Test
    public void useImages() throws Exception {
        BufferedImage picture = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        PDFImage image = new PDFImage(picture);
        assertEquals(20, image.getWidth());
        assertEquals(10, image.getHeight());
        assertEquals(72, image.getDPIX(), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        assertEquals(10, new PDFImage(png.toByteArray()).getHeight());
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        ImageIO.write(picture, "tiff", tiff);
        PDFImageSet set = new PDFImageSet(new ByteArrayInputStream(tiff.toByteArray()));
        assertEquals(1, set.getNumImages());
        assertEquals(20, set.getImage(0).getWidth());
    }

    /*
     * CMYK colours convert; a spot colour keeps its name, and a tint stops where its tint
     * transform is read from ""; patterns stop reading their hidden type names.
     */
    @Test
    public void useColoursAndPatterns() {
        assertEquals(Color.red, CMYKColorSpace.getColor(0, 1, 1, 0));
        assertEquals(0f, CMYKColorSpace.getInstance().toRGB(new float[] { 0, 1, 1, 0 })[1], 0.001f);
        final SpotColorSpace gold = new SpotColorSpace("Gold", new Color(200, 160, 0));
        assertEquals("Gold", gold.getName());
        assertStops(() -> gold.getColor(0.5f), IllegalArgumentException.class, "ColorUtil.evaluate");
        assertStops(() -> ColorPattern.stripe(Color.red, Color.blue, 2, 4, 45), StringIndexOutOfBoundsException.class, "PDFPattern.<init>");
    }

    /*
     * A WAV clip is read and kept whole; the play action is made, and reading its sound
     * back from "" finds the last flag put there.
     */
    @Test
    public void embedASound() throws Exception {
        AudioFormat format = new AudioFormat(11025f, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[400]), format, 200), AudioFileFormat.Type.WAVE, wav);
        PDFSound sound = new PDFSound(new ByteArrayInputStream(wav.toByteArray()));
        assertEquals(11025, sound.getRate());
        assertEquals("RIFF", new String(sound.getStream(), 0, 4, StandardCharsets.ISO_8859_1));
        final PDFAction play = PDFAction.playSound(sound, 1, false, true);
        assertStops(() -> play.getSound(), ClassCastException.class, "PDFAction.getSound");
    }

    /*
     * The key is checked against licence classes whose names are hidden: loading "" fails.
     */
    @Test
    public void setTheLicenceKey() {
        assertStops(() -> PDF.setLicenseKey("not a key"), NoClassDefFoundError.class, "PDF.loadClass");
    }
}
