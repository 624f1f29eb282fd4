package org.galteza.pdf2.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PDFReaderTest;
import org.junit.Assume;
import org.junit.Test;

/**
 * Starts the viewer on a file it is given, as its command line does, under a
 * display (Xvfb in CI), and checks how far its window and document view come
 * up. The viewer's string tables are empty, so its start stops early: the
 * frame's icon is loaded through an empty class name.
 */
public class PDFViewerTest {

    /** A two-page PDF with one bookmark, written by hand. */
    private static File writePDF() throws IOException {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R /Outlines 5 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] >>",
            "<< /Type /Outlines /First 6 0 R /Last 6 0 R /Count 1 >>",
            "<< /Title (Two) /Parent 5 0 R /Dest [4 0 R /XYZ 0 200 0] >>",
        };
        PDFReaderTest.Doc d = new PDFReaderTest.Doc("%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            d.obj(i + 1, objects[i]);
        }
        d.xref("/Size " + (objects.length + 1) + " /Root 1 0 R");
        File file = File.createTempFile("viewer", ".pdf");
        file.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(d.bytes());
        fos.close();
        return file;
    }

    @Test
    public void startsOnAFile() throws Exception {
        Assume.assumeFalse("the viewer needs a display: run under xvfb-run", GraphicsEnvironment.isHeadless());
        File file = writePDF();

        // The command line's start: main runs on the event thread, so catch what stops it there
        final Throwable[] stop = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                stop[0] = e;
            }
        });
        List before = new ArrayList(Arrays.asList(Frame.getFrames()));
        try {
            PDFViewer.main(new String[] { file.getPath() });
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        List frames = new ArrayList(Arrays.asList(Frame.getFrames()));
        frames.removeAll(before);
        assertEquals("main builds its window", 1, frames.size());
        assertTrue(frames.get(0) instanceof JFrame);
        ((Frame)frames.get(0)).dispose();
        // ... and stops at the window's icon, whose resource class is named by an empty string
        assertTrue(stop[0] instanceof NoClassDefFoundError);
        assertEquals("createImageIcon", stop[0].getStackTrace()[1].getMethodName());

        // The document view comes up in a window and shows its empty grey page area
        final PDFViewport[] viewport = new PDFViewport[1];
        final JFrame window = new JFrame();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewport[0] = new PDFViewport();
                window.getContentPane().add(viewport[0]);
                window.setSize(300, 200);
                window.setVisible(true);
            }
        });
        try {
            final BufferedImage image = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    assertTrue(viewport[0].isShowing());
                    viewport[0].setSize(100, 80);
                    viewport[0].paint(image.getGraphics());
                }
            });
            assertEquals(Color.GRAY.getRGB(), image.getRGB(50, 40));

            // Opening the file as the viewer does stops before the view gets a document:
            // PDFReader reads it, then new PDF() stops in setInfoValue, whose Info keys are empty
            try {
                viewport[0].setDocument(new PDF(new PDFReader(file)));
                fail("the document opened; check the view shows its first page");
            } catch (RuntimeException e) {
                assertNull(viewport[0].getDocument());
            }
        } finally {
            window.dispose();
        }
    }
}
