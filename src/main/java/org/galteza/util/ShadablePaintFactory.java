/*
 * Wraps AWT paints in ShadablePaint objects whose getShaded returns a lighter or darker variant.
 * getInstance picks a wrapper from the paint's runtime type. Solid colors are shaded by shifting
 * HSB brightness within an ambient–contrast band. Gradients are shaded by passing both end colors
 * through the color wrapper, and textures by adding an offset to every image sample. getColorAt
 * separately interpolates a color along a GradientPaint.
 */
package org.galteza.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.color.ColorSpace;
import java.awt.image.RescaleOp;

/**
 * A static utility class to perform various operations
 * on paints. The main feature of this class is the ability
 * to return "shadable" versions of paints, which each provide
 * a <code>getShaded()</code> method that returns a variation
 * of (possibly their self).
 */
 
public final class ShadablePaintFactory {

	/**
	 * Return a ShadablePaint that represents the paint.
	 * @param paint the paint to encode
	 * @return a ShadablePaint representing the paint
	 */
	public static ShadablePaint getInstance(Paint paint) {
		// Checked first, so a paint that already is a ShadablePaint is returned as it is rather
		// than wrapped again.
		if (paint instanceof ShadablePaint) {
			return (ShadablePaint)paint;
		} else if (paint instanceof Color) {
			return new ColorShadablePaint((Color)paint);
		} else if (paint instanceof GradientPaint) {
			return new GradientShadablePaint((GradientPaint)paint);
		} else if (paint instanceof TexturePaint) {
			return new TextureShadablePaint((TexturePaint)paint);
		} else {
			// Any other paint type gets a wrapper whose getShaded returns the paint unchanged for
			// every argument.
			return new DefaultShadablePaint(paint);
		}
	}
	
	private static final class DefaultShadablePaint implements ShadablePaint {
		private final Paint paint;

		DefaultShadablePaint(Paint paint) {
			this.paint = paint;
		}

		public Paint getShaded(float percent, float ambient, float contrast) {
			return paint;
		}
	}
	
	private static class ColorShadablePaint implements ShadablePaint {
		private final Color color;
		
		ColorShadablePaint(Color color) {
			this.color = color;
		}

		public Paint getShaded(float shade, float ambient, float contrast) {
			// A shade of zero returns the very same Color, skipping the HSB round trip and its
			// rounding.
			if (shade==0f) {
				return color;
			} else {
				ColorSpace cs = null;
				try {
					cs = color.getColorSpace();
					// A color sharing Color.red's ColorSpace instance takes the packed-ARGB path
					// below; only other color spaces are rebuilt through fromRGB.
					if (cs == Color.red.getColorSpace()) {
						cs = null;
					}
				} catch (Throwable e) { }
				float[] hsv = new float[3];
				int alpha = color.getAlpha();
				Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsv);
				// Brightness is raised by shade and then clamped into [ambient, contrast], with
				// contrast capped at 1 and ambient raised to 0. For example, brightness 0.5 with
				// shade 0.3 and contrast 0.7 gives 0.7. The upper bound is applied first, so if
				// ambient exceeds contrast the result is ambient.
				hsv[2] += shade;
				if (contrast > 1f) { contrast = 1f; }
				if (ambient < 0f) { ambient = 0f; }
				if (hsv[2] > contrast) { hsv[2] = contrast; }
				if (hsv[2] < ambient) { hsv[2] = ambient; }
				int i = Color.HSBtoRGB(hsv[0], hsv[1], hsv[2]);
				Color c = null;
				if (cs != null) {
					try {
						// The hsv array is reused to hold the shaded sRGB components, scaled to
						// 0..1, for conversion into the color's own space.
						hsv[0] = ((i>>>16)&0xFF) / 255f;
						hsv[1] = ((i>>>8)&0xFF) / 255f;
						hsv[2] = (i&0xFF) / 255f;
						float[] rgb = cs.fromRGB(hsv);
						c = new Color(cs, rgb, alpha / 255f);
					} catch (Throwable e) {
						// Any failure in that conversion falls back to the packed sRGB color
						// below.
						cs = null;
					}
				} 
				if (cs == null) {
					// Keeps the low 24 RGB bits and puts the original alpha in the top byte, so
					// shading leaves transparency unchanged.
					c = new Color((i&0x00FFFFFF) + (alpha<<24), true);
				}
				return c;
			}				
		}
	}

	private static final class GradientShadablePaint implements ShadablePaint {
		private final GradientPaint gradient;
		
		GradientShadablePaint(GradientPaint gradient) {
			this.gradient = gradient;
		}
		
		public Paint getShaded(float shade, float ambient, float contrast) {
			if (shade==0f) {
				return gradient;
			} else {
				// The cast holds because ColorShadablePaint.getShaded returns a Color in both
				// branches. Both points and the cyclic flag are kept.
				Color c1 = (Color)new ColorShadablePaint(gradient.getColor1()).getShaded(shade,ambient,contrast);
				Color c2 = (Color)new ColorShadablePaint(gradient.getColor2()).getShaded(shade,ambient,contrast);
				return new GradientPaint(gradient.getPoint1(),c1,gradient.getPoint2(),c2,gradient.isCyclic());
			}				
		}
	}
	
	private static final class TextureShadablePaint implements ShadablePaint {
		private final TexturePaint texture;
		
		TextureShadablePaint(TexturePaint texture) {
			this.texture = texture;
		}

		public Paint getShaded(float percent, float ambient, float contrast) {
			if (percent==0f) {
				return texture;
			} else {
				// Uses scale 1 and an offset of percent*256, so 0.25 adds 64 to the samples.
				// Ambient and contrast are ignored, and filter with a null destination creates a
				// new image.
				RescaleOp rop = new RescaleOp(1f, percent * 256f, null);
				return new TexturePaint(rop.filter(texture.getImage(),null),texture.getAnchorRect());
			}				
		}
	}

	/**
	 * Return the color at any given position on a gradient fill.
	 * @param fillPaint the gradient to sample
	 * @param position the position (between 0.0 and 1.0) in the gradient to sample
	 */
	public static Color getColorAt(GradientPaint fillPaint, double position) {
		Color c1 = fillPaint.getColor1();
		Color c2 = fillPaint.getColor2();
		Color c = null;
		// Position is clamped to 0..1 first, so out-of-range input yields an end color.
		if (position < 0.0) { position = 0.0; }
		if (position > 1.0) { position = 1.0; }
		
		try {
			// Components are only interpolated when both colors share one ColorSpace instance;
			// otherwise the throw jumps to the integer fallback.
			if (c1.getColorSpace()!=c2.getColorSpace()) {
				throw new Exception(); 
			}
			float[] p1 = c1.getColorComponents(null);
			float[] p2 = c2.getColorComponents(null);
			for (int j=0;j<p1.length;j++) {
				// Linear interpolation per component: 0.2 to 0.6 at position 0.25 gives 0.3.
				p1[j] += (p2[j] - p1[j]) * position;
			}
			c = new Color(c1.getColorSpace(),p1, (float)(c1.getAlpha()+(c2.getAlpha()-c1.getAlpha())*position) / 255f);
		} catch (Throwable e) {
			// The fallback interpolates sRGB channels as ints, truncating toward zero: red 0 to
			// 255 at position 0.5 gives 127.
			int r = (int)((c2.getRed()-c1.getRed()) * position);
			int g = (int)((c2.getGreen()-c1.getGreen()) * position);
			int b = (int)((c2.getBlue()-c1.getBlue()) * position);
			int a = (int)((c2.getAlpha()-c1.getAlpha()) * position);
			c = new Color(c1.getRed()+r, c1.getGreen()+g, c1.getBlue()+b, c1.getAlpha()+a);
		}
		return c;
	}

}
