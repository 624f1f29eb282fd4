package org.galteza.graph.output;

import com.bigfoot.bugar.image.PNGEncoder;
import com.bigfoot.bugar.image.PNGException;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.graph.Graph;

/**
 * PNG rendering engine, based on {@link ImageOutput}, using
 * {@link PNGEncoder} to encode the PNG.
 */
public class PNGOutput extends ImageOutput {

	private OutputStream out;
	private int numcolors;
	private Color bg;

	private static String[] encodedStrings = {
		/* 0 */ unmaskString(maskChars("")),
		/* 1 */ unmaskString(maskChars("")),
		/* 2 */ unmaskString(maskChars("")),
	};

	/**
	* Construct a PNGOutput, with specified image size and a white background.
	* @param width the width, in pixels, of the generated PNG
	* @param height the height, in pixels, of the generated PNG
	*
	*/
	public PNGOutput(int width, int height, OutputStream out) {
		this(width, height, Color.white, out);
	}
	/**
	* Construct a PNGOutput, specifying the background color.
	*/
	public PNGOutput(int width, int height, Color bg, OutputStream out) {
		super(width,height,bg);
		if (bg.getAlpha() != 255)
			this.bg = bg;
		this.out = out;
		this.numcolors = 256;
	}
	/**
	* Specifiy number of colors to use. If set to zero, full color is used instead.
	*/
	public void setNumColors(int n) {
		if (n < 0 || n > 256 || n == 1)
			throw new IllegalArgumentException(encodedStrings[0]);
		this.numcolors = n;
	}
	public void render(Graph graph) throws IOException {
		super.render(graph);
		if (numcolors >= 2 && numcolors <= 255)
			image = getReducedColorImage(numcolors, bg);
		PNGEncoder p = new PNGEncoder(image, out);
		p.setOutputCreationTime(true);
		p.addTextChunk(encodedStrings[1], encodedStrings[2]);
		try {
			p.encodeImage();
		} catch (PNGException e) {
			throw new IOException(e.toString());
		}
		g.dispose();
	}

        private static char[] maskChars(String s) {
                char[] c = s.toCharArray();
                if (c.length == 1)
                        c[0] ^= 31;
                return c;
        }

        private static String unmaskString(char[] c) {
                for (int i=0, n=c.length;i<n;i++)
                        c[i] = (char)(c[i]^("\034"+"\042"+"\043"+"m"+"\037").charAt(i%5));
                return new String(c).intern();
        }
}
