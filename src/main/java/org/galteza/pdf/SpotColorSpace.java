package org.galteza.pdf;

import java.awt.Color;
import java.awt.color.ColorSpace;

/**
 * A ColorSpace using a Spot Color, as an extension to the standard Java ColorSpace.
 * Create a SpotColorSpace with the full-strength color, then call 
 * {@link #getColor(float)} to generate a Color with a given tint.
 */
public class SpotColorSpace extends ColorSpace {

    private org.galteza.pdf2.SpotColorSpace delegate;
    private Color fallbackColor;

    /** 
     * Create a new SpotColorSpace with the given name and color. 
     * @param name the name of the spot color
     * @param color the full-strength color of the spot color
     */
    public SpotColorSpace(String name, Color color) {
	super(color.getColorSpace().getType(),1);
	delegate=new org.galteza.pdf2.SpotColorSpace(name,color);
	fallbackColor=color;
    }

    public float[] toCIEXYZ(float[] f) {
	return delegate.toCIEXYZ(f);
    }
    
    public float[] fromCIEXYZ(float[] f) {  
	return delegate.fromCIEXYZ(f);
    }

    public float[] toRGB(float[] f) {   
	return delegate.toRGB(f);
    }

    public float[] fromRGB(float[] f) { 
	return delegate.fromRGB(f);
    }

    /** 
     * Get the name of this spot color
     * @return the name 
     */ 
    public String getName() {
	return delegate.getName();
    }

    /** 
     * Get the fallback color of this spot color
     * @return the fallback color
     */ 
    public Color getFallbackColor() {
	return fallbackColor;
    }

    /**
     * Get a tinted color from a spot color.
     * @param tint the tint
     * @return color as a awt.Color
     */
    public Color getColor(float tint) {
	return delegate.getColor(tint);
    }

    /**
     * Get the full-strength spot color
     * @return color as a awt.Color
     */
    public Color getColor() {
	return delegate.getColor();
    }
}
