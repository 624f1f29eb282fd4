/*
 * Writes the viewport's document as TIFF to the given stream on a separate thread, using the
 * viewport's parser with the given resolution and color model, and then closes the stream. An
 * IOException is shown through ErrorDisplay with the viewport as the parent component. In both
 * cases, each observer registered on the viewport then receives writeAsTIFFComplete.
 */
package org.galteza.pdf2.viewer;

import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

class TiffWriterThread extends java.lang.Thread {
	
	TiffWriterThread(PDFViewport viewport, OutputStream stream, int dpi, ColorModel model)
	  { 
		owner = viewport;
		this.stream = stream;
		this.dpi = dpi;
		this.model = model;
	}

    public void run() 
      { 
	try{
		// The parser is set only while the viewport has a document, which PDFViewport.writeAsTIFF
		// checks before starting this thread.
		owner.parser.writeAsTIFF(stream,dpi,model);
		stream.close();
		
	} catch (IOException e) {
		ErrorDisplay.displayThrowable(e, lookupStrings, owner.owner); //$NON-NLS-1$
	}
	// Observers are notified on this thread, not the Swing event thread, and after a failure as
	// well as after success.
	for(Iterator i = owner.observers.iterator();i.hasNext();) {
		PDFViewport.ViewportObserver o = (PDFViewport.ViewportObserver)i.next();
		o.writeAsTIFFComplete();
	}
    }
    
    private final OutputStream stream;
    private final int dpi;
    private final ColorModel model;
    
    private final PDFViewport owner;
    private static char[] toXorChars(String s) {
        final char a[] = s.toCharArray();
        if (a.length == 1) a[0] ^= 0x14;
        return a;
    }

    static private String decodeString(final char c[]) {
        final int l = c.length;
        for (int i = 0; i < l; i++) {
            switch (i % 0x5) {
                case 0: c[i] ^= 0x72;
                break;
                case 1: c[i] ^= 0x68;
                break;
                case 2: c[i] ^= 0x48;
                break;
                case 3: c[i] ^= 0x3f;
                break;
                default: c[i] ^= 0x14;
                break;
            }
        }
        return new String(c).intern();
    }
    private static String lookupStrings = decodeString(toXorChars("")); //$NON-NLS-1$
}
