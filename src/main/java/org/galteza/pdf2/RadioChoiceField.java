package org.galteza.pdf2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A base class for fields made of on/off widget annotations, drawn as
 * radio buttons or checkboxes.
 */
class RadioChoiceField extends FormElement {

    RadioChoiceField() {
        put(_strings[3], new PDFName(_strings[2]));
    }
  
    /**
     * Create a new WidgetAnnotation associated with this field.
     * @param value the value to set
     */
    public WidgetAnnotation addAnnotation(String value, PDFPage page, float x0, float y0, float x1, float y1) {
        if (value.equals(_strings[8]))
            throw new IllegalArgumentException(_strings[11]);
        WidgetAnnotation widget = new WidgetAnnotation();
        widget.attachField(this);
        widget.setRectangle(x0, y0, x1, y1);
        widget.setPage(page);
        widget.setValue(value);
        getAnnotations().add(widget);
        return widget;
     }

    private void setFieldValue(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            final List as = getAnnotations();
            for (int i=0;i<as.size();i++) {
                WidgetAnnotation annot = (WidgetAnnotation)as.get(i);
                if (value.equals(annot.getValue())) {
                    put(key, new PDFName(value));
                    return;
                }
            }
            for (int i=0;i<as.size();i++) {
                WidgetAnnotation annot = (WidgetAnnotation)as.get(i);
                if (value.equals(annot.getTextValue())) {
                    put(key, new PDFName(annot.getValue()));
                    return;
                }
            }
            throw new IllegalArgumentException(_strings[1] + value + "");
	    }
    }
	/**
	 * Set the value of this field
	 * @param newval the value to set
	 * @throws IllegalArgumentException if no options exist with the specified value
	 */
    public void setValue(String newval) {
        setFieldValue("", newval);
        String key = getValue();
        if (key != null) {
            final String tv = ((WidgetAnnotation)getOptions().get(key)).getTextValue();
            if (tv != null) {
                key = tv;
            }
        }
        setFieldValue(key);
    }
	/**
	 * Set the value to use if the Form is reset
	 * @param newval the value to set
	 * @throws IllegalArgumentException if no options exist with the specified value
	 */
    public void setDefaultValue(String newval) {
        setFieldValue(_strings[0], newval);
    }
	/**
	 * Return the current value, or null if no value has been chosen
	 */
    public String getValue() {
        return containsKey("") ? getName("").getValue() : null;
    }
    /**
     * Return the default value, or null if one has not been set
     */
     public String getDefaultValue() {
         return containsKey(_strings[0]) ? getName(_strings[0]).getValue() : null;
     }

    /**
     * Return a Map of values that may be set against this Element in an interactive
     * document - this implementation just returns the option
     * value as the key, and the WidgetAnnotation as the value, so use the keySet() to find the
     * values that can be set.
     */
    public Map getOptions() {

        HashMap options = new HashMap();
        final List <WidgetAnnotation> as = getAnnotations();
        for (final WidgetAnnotation annot : as) {
            options.put(annot.getValue(), annot);
        }
        return Collections.unmodifiableMap(options);
    }

    void updateAppearance(FormContext fc) {
        super.updateAppearance(fc);

        final List <WidgetAnnotation> as = getAnnotations();
        PDFArray items = new PDFArray(as.size());
        boolean hastv = false;

        for (int i=0;i<as.size();i++) {
        	WidgetAnnotation annot = as.get(i);
        	float[] bbox = annot.getContentBounds();
	        PDFStyle style = new PDFStyle(annot.getTextStyle());
	        if (!(style.getFont().getBaseName().equals(_strings[10]))) {
				PDFFont font = (PDFFont)getResource(_strings[6], _strings[4]);
				if (font == null) {
					(font = new StandardFont(13)).setEncoding(TextEncoding.FONT_ENCODING);
				}
		        style.setFont(font, style.getFontSize());
	        }

            PDFCanvas canvas;
            char symbol = getClass() == (radioClass == null ? (radioClass = loadClass(_strings[7])) : radioClass) ? annot.getBackgroundStyle().getFormRadioButtonStyle() : annot.getBackgroundStyle().getFormCheckboxStyle();
            canvas = annot.createAppearance("", annot.getValue());
            drawSymbol(canvas, style, bbox, symbol);
            canvas.flush();
            annot.createAppearance("", _strings[8]).flush();

            if (annot.isBeveled()) {
                canvas = annot.createAppearance("", annot.getValue());
                drawSymbol(canvas, style, bbox, symbol);
                canvas.flush();
	            annot.createAppearance("", _strings[8]).flush();
            }

            annot.put(_strings[5], new PDFName(annot.getValue().equals(getValue()) ? (String)getValue() : _strings[8]));

            String tv = annot.getTextValue();
            if (tv == null) {
                tv = annot.getValue();
            } else {
                hastv = true;
            }
            items.add(new PDFString(tv, TextEncoding.STRING_ENCODING));
        }

        if (hastv) {
        	put(_strings[9], items);
        }
    }
    
    private void drawSymbol(final PDFCanvas canvas, final PDFStyle style, final float[] bbox, final char symbol) {
        final float width = bbox[2]-bbox[0];
        final float height = bbox[3]-bbox[1];
        canvas.save();
        canvas.clipRectangle(bbox[0],bbox[1],bbox[2],bbox[3]);
	    style.setTextAlign(36);
	    if (style.getFontSize() == 0) {
	        style.setFont(style.getFont(), height);
	    }
	    canvas.setStyle(style);
	    if (symbol == (char)0x25cf) {
	        // Draw a circle in place of the bullet character
            canvas.drawCircle(bbox[0]+width/2,bbox[1]+height/2,Math.min(width, height)/4);
        } else {
            // use low level code and centre the text on the middle of bounding box
            LayoutBox box = new LayoutBox(width);
		    box.addTextNoBreak(new char[] { symbol }, 0, 1, style, null);
		    box.flush();
            canvas.drawLayoutBox(box, bbox[0],bbox[3]-(height-box.getHeight())/2);
        }
        canvas.restore();
    }
    
    static Class radioClass;
    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
        }
    }
    private static String[] _strings = {
        decodeChars(decode("")), decodeChars(decode("")), decodeChars(decode("")), decodeChars(decode("")), decodeChars(decode("")),
        decodeChars(decode("")), decodeChars(decode("")), decodeChars(decode("")), decodeChars(decode("")), decodeChars(decode("")),
        decodeChars(decode("")), decodeChars(decode(""))
    };
    private static char[] decode(String orig) {
        char[] output = orig.toCharArray();
        if (output.length == 1) {
            output[0] ^= 0x2a;
        }
        return output;
    }
    
    private static String decodeChars(char[] ecarry) {
        int count = ecarry.length;
        for (int i=0;i<count;i++) {
            char e = ecarry[i];
            char x = 0;
            switch (i % 5) {
            case 0: x = 0x4; break;
            case 1: x = 0x23; break;
            case 2: x = 0x58; break;
            case 3: x = 0x54; break;
            case 4: x = 0x2a; break;
            }
	        e ^= x;
	        ecarry[i] = e;    		
        }
        return new String(ecarry).intern(); 
    }

}
