package org.galteza;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.StandardFont;
import org.galteza.report.ReportParser;
import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.xml.sax.InputSource;

/**
 * A short example of the libraries: a document with text, a shape and an image made
 * with pdf2, a small XML report converted by the report generator, and a TIFF written
 * with tiff. Each is taken as far as the code runs, and what it made, or where it
 * stopped, is printed. Files are written to the directory given as the first argument,
 * or else to the system's temporary directory.
 */
public class Example {

    // The report generator's tag names are hidden, so the report is made of neutral tags
    private static final String REPORT = "<?xml version=\"1.0\"?>\n<x><y>A small report</y></x>";

    public static void main(String[] args) {
        File dir = new File(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir"));
        BufferedImage picture = picture();
        try {
            document(new File(dir, "example.pdf"), picture);
        } catch (Throwable t) {
            stopped("document", t);
        }
        try {
            report(new File(dir, "example-report.pdf"));
        } catch (Throwable t) {
            stopped("report", t);
        }
        try {
            tiff(new File(dir, "example.tif"), picture);
        } catch (Throwable t) {
            stopped("tiff", t);
        }
    }

    /** A 40x20 picture, red on the left and blue on the right */
    static BufferedImage picture() {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 20, 20);
        g.setColor(Color.blue);
        g.fillRect(20, 0, 20, 20);
        g.dispose();
        return image;
    }

    /** A page with a line of text, a rectangle and the picture */
    static void document(File file, BufferedImage picture) throws Exception {
        PDF pdf = new PDF();
        PDFPage page = pdf.newPage(595, 842);
        PDFStyle style = new PDFStyle();
        style.setFont(new StandardFont(4), 24);     // Helvetica
        style.setFillColor(Color.black);
        style.setLineColor(Color.blue);
        page.setStyle(style);
        page.drawText("Hello from pdf2", 72, 760);
        page.drawRectangle(72, 600, 272, 700);
        page.drawImage(new PDFImage(picture), 300, 600, 400, 650);
        render(pdf, file);
        System.out.println("document: wrote " + file + " (" + file.length() + " bytes)");
    }

    /** The XML report above, converted to a PDF */
    static void report(File file) throws Exception {
        ReportParser parser = ReportParser.getInstance();
        PDF pdf = parser.parse(new InputSource(new StringReader(REPORT)));
        render(pdf, file);
        System.out.println("report: wrote " + file + " (" + file.length() + " bytes)");
    }

    /** The picture as a TIFF file, read back to check it */
    static void tiff(File file, BufferedImage picture) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            Tiff tiff = new Tiff(out);
            tiff.addImage(new TiffImage(picture));
            tiff.close();
        } finally {
            out.close();
        }
        TiffImage image = new Tiff(Files.readAllBytes(file.toPath())).getImage(0);
        System.out.println("tiff: wrote " + file + " (" + file.length() + " bytes), an image of "
            + image.getWidth() + "x" + image.getHeight());
    }

    static void render(PDF pdf, File file) throws Exception {
        OutputStream out = new FileOutputStream(file);
        try {
            pdf.render(out);
        } finally {
            out.close();
        }
    }

    /** Print where a job stopped: what was thrown, and the first frame in the libraries */
    static void stopped(String job, Throwable t) {
        StackTraceElement at = null;
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("org.galteza.") && !e.getClassName().equals(Example.class.getName())) {
                at = e;
                break;
            }
        }
        System.out.println(job + ": stopped" + (at == null ? "" : " in " + at) + ": " + t);
    }
}
