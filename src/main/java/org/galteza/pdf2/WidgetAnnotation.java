/*
 * Models one on-screen widget of a PDF form field: it links to its field, resolves the fill,
 * border and text styles it draws with, and turns them into appearance canvases. Styles either
 * live on the widget or fall back to the field and form. loadStyles reads the widget's
 * dictionaries into two PDFStyle objects, and storeStyles writes them back. drawFormAppearance is
 * static and paints from a style alone. Each dictionary key and message comes from the shared
 * strings table by index, and getAppearanceCharacteristics is the single entry point for the
 * characteristics dictionary that most other methods read.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.util.Iterator;
import java.util.List;

import org.galteza.util.IteratorWrapper;

/**
 * Represents a Form Widget
 */
public class WidgetAnnotation extends PDFAnnotation {
    /**
     * A null style means "inherit": the background comes from the form, via getBackgroundStyle,
     * and the text style from the field, via getTextStyle.
     */
    private PDFStyle backgroundStyle, textStyle;
    /**
     * Lazily filled caches for getValue and getTextValue; the setters write them directly and
     * nothing here writes them back to the PDF.
     */
    private String value, textValue;
    
    /**
     * Built once at class load by xorString(xorChars(...)) and interned; every dictionary key and
     * exception message in this class is taken from it by index.
     */
    private static String[] strings = new String[] {
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
		xorString(xorChars("")),
    };

//
// Start of package-local methods
//

    WidgetAnnotation() {
		// New widgets start out printable and visible.
		super(strings[7]);
		setPrintable(true);
		setVisible(true);
    }

    PDFObject copy() {
		WidgetAnnotation annotation = (WidgetAnnotation)super.copy();
		if (textStyle!=null)
	   	 	textStyle = new PDFStyle(textStyle);
		if (backgroundStyle!=null)
	   	 	backgroundStyle = new PDFStyle(backgroundStyle);
		return annotation;
    }
    
    /**
     * Stores the field under two table entries; getField reads it back through entry 3 only.
     */
    void attachField(FormElement f) {
		put(strings[3], f);
		put(strings[2], f);
    }

//
// Start of public methods
//

    public FormElement getField() {
		return (FormElement)getDictionary(strings[3]);
    }

    public String getValue() {
		// Non-button values are cached after the first successful lookup, while button values are
		// re-read on every call.
		if (value==null) {
	    	try {
	    	    if (getField() instanceof FormButton) {
					// A button's value is its caption text in the appearance characteristics; any
					// missing link throws and is swallowed, so the method returns null.
					String rc = getAppearanceCharacteristics().getString(strings[4]).getText(Encoding.TEXT);
					return rc;
	    	    }
	    	    else {
					// Takes the first key of the nested appearance dictionary that is not
					// strings[6]; with keys strings[6] and "A", value becomes "A". Key order
					// depends on the dictionary's key set.
					Iterator i = getDictionary(strings[5]).getDictionary("").keySet().iterator();
					while (i.hasNext()) {
				    	String s = (String)i.next();
				    	if (!s.equals(strings[6])) {
							value = s;
							break;
				    	}
					}
	    	    }
	    	} catch (Exception e) {}
		}
		return value;
    }

    public String getTextValue() {
		if (textValue==null) {
	   		try {
	    	    // The text comes from the field-level array, picked by this widget's position
	    	    // among the field's annotations; the third widget reads index 2.
	    	    if (getField() instanceof RadioChoiceField && getField().containsKey(strings[8])) {
					List c = getField().getAnnotations();
					for (int i=0;i<c.size();i++) {
		    			if (c.get(i)==this) {
							// Matches by identity (==), not equals, so only this exact instance
							// picks an index.
							textValue = getField().getArray(strings[8]).getString(i).getText(Encoding.TEXT);
		    			}
					}
	    	    }
	    	} catch (Exception e) {}
		}
		return textValue;
    }

    public void setValue(String value) {
    	// Calls for other field types are silently ignored.
    	if (getField() instanceof RadioChoiceField || getField() instanceof FormButton)
	    	this.value = value;
    }

    public void setTextValue(String value) {
		if (getField() instanceof RadioChoiceField)
	    	this.textValue = value;
    }

    public PDFStyle getBackgroundStyle() {
		// With no field there is nothing to inherit from, so null is returned.
		if (backgroundStyle==null) {
			if (getField()==null)
		    	return null;
			// The form's style is returned as is, not copied, unless the field is a signature.
			PDFStyle s = getField().getForm().getBackgroundStyle();
			// Signatures get a private copy with the fill cleared, so the form's shared style
			// keeps its fill.
			if (getField() instanceof FormSignature) {
		    	s = new PDFStyle(s);
		    	s.setFillColor(null);
			}
			return s;
	    }
	    else {
			return backgroundStyle;
	    }
    }

    public PDFStyle getTextStyle() {
		// Falls back to the field's own style when no widget-level text style has been set.
		if (textStyle==null)
	    	return getField().getStyle();
		else
	    	return textStyle;
    }

    public void setBackgroundStyle(PDFStyle s) {
		backgroundStyle = s;
    }

    public void setTextStyle(PDFStyle s) {
    	if (s!=null) {
		    // Checks run in this order because the radio test below calls getFont() and needs a
		    // font to be present.
		    if (s.getFont()==null)
				throw new IllegalArgumentException(strings[19]);
		    if (getField() instanceof RadioChoiceField && !s.getFont().getBaseName().equals(strings[21]))
				throw new IllegalArgumentException(strings[20]);
		    if (s.getFillColor()==null)
				throw new IllegalArgumentException(strings[18]);
		    // Keeps a copy whose font is swapped for Form.cachedFont's instance at the same size;
		    // passing null restores inheritance from the field.
		    textStyle = new PDFStyle(s);
		    textStyle.setFont(Form.cachedFont(s.getFont()), s.getFontSize());
		}
		else
	    	textStyle = null;
    }

	public void setButtonImage(PDFImage image) {
		// Only button fields can carry an image; the characteristics dictionary is created on
		// demand if it is absent.
		if (!(getField() instanceof FormButton))
		    throw new IllegalStateException(strings[14]);
		getAppearanceCharacteristics().put("", image);
    }

	public PDFImage getButtonImage() {
		try {
			// Returns null when the entry exists but is not an image; when it is absent, the cast
			// of null also gives null.
			return (PDFImage)getAppearanceCharacteristics().get("");
		} catch (ClassCastException e) {
			return null;
		}
	}

    /**
     * Set the action to take when the user fires the specified event. If the event is not
     * a valid field event (see Event.isFieldEvent()) and the action is not null, throws
     * IllegalArgumentException
     */
    public void setAction(Event event, PDFAction action) {
		if (!Event.isFieldEvent(event) && action!=null)
	    	throw new IllegalArgumentException(strings[0] + event);
		// A click action sits directly on the widget, while every other field event goes into a
		// sub-dictionary keyed by Event.getFieldScriptName.
		if (event==Event.CLICK) {
	    	if (action==null) {
			    remove("");
				}
				else {
				    put("", action);
				}
		}
		else {
	    	// Creates the sub-dictionary even when the call only removes an action.
	    	PDFDictionary d = getOrCreateDictionary(strings[1]);
			if (action==null) {
				d.remove(Event.getFieldScriptName(event));
			}
			else {
			    d.put(Event.getFieldScriptName(event), action);
				getPDF().getBasicOutputProfile().addFeature(OutputProfile.Feature.AdditionalActions);
			}
		}
		// Only a non-null action marks features on the output profile, and clearing an action
		// never unmarks them.
		if (action!=null) {
			OutputProfile o = getPDF().getBasicOutputProfile();
			action.getType();
			o.addFeature(OutputProfile.Feature.Actions);
			o.addFeature(OutputProfile.Feature.AnnotationActions);
			action.addFeatures(o);
		}
    }

    /**
     * Return what action to take when the user fires the specified event. Always returns
     * null for events that are not valid field events (see Event.isFieldEvent())
     */
    public PDFAction getAction(Event event) {
		// The read side of setAction; unlike setAction it never creates the event sub-dictionary.
		if (!Event.isFieldEvent(event))
	    	return null;
		if (event==Event.CLICK)
	    	return getAction("");
		PDFDictionary d = getDictionary(strings[1]);
		if (d==null)
	    	return null;
		return d.getAction(Event.getFieldScriptName(event));
    }


    float[] getContentBounds() {
		// Buttons double the inset, and beveled styles double it again, so a beveled button with
		// weight 1 is inset by 4.
		float lw = getBackgroundStyle().getLineWeighting();
			if (getField() instanceof FormButton) {
				lw *= 2;
			}
		if (isBeveled()) {
			lw *= 2;
		}

		float[] b = getRectangle();
		// Converts the page rectangle to local bounds inset by lw: for [100,200,300,250] with lw 1
		// this gives [1,1,199,49].
		b[2] -= b[0]+lw;
		b[3] -= b[1]+lw;
		b[0] = lw;
		b[1] = lw;
		// For quarter turns, x and y swap so the bounds match the rotated drawing frame used in
		// drawFormAppearance.
		if (getRotation()==90 || getRotation()==270) {
			float t;
			t = b[0];
			b[0] = b[1];
			b[1] = t;
			t = b[2];
			b[2] = b[3];
			b[3] = t;
		}
		return b;
    }

    boolean isBeveled() {
		int formStyle = getBackgroundStyle().getFormStyle();
		// Form styles 1 and 2 are the two beveled looks that drawFormAppearance paints as light
		// and dark bands.
		return (formStyle==2 || formStyle==1);
    }

    int getRotation() {
		return getBackgroundStyle().getRotation();
    }

    PDFDictionary getAppearanceCharacteristics() {
		// If the dictionary is not on the widget, each attempt below looks for a copy nested
		// inside the dictionary that createAppearance fills with canvases, moves it onto the
		// widget and deletes the nested one; an exception anywhere in a chain means "not found"
		// and the next attempt runs.
		PDFDictionary d = getDictionary(strings[11]);
		if (d==null) {
	    	try {
	    		d = getDictionary(strings[5]).get("").getDictionary().getDictionary(strings[11]);
				getDictionary(strings[5]).get("").getDictionary().remove(strings[11]);
				put(strings[11], d);
	    	} catch (Exception e) {}
		}
		// A button's value is itself read from these characteristics, so calling getValue here
		// would recurse.
		if (d==null) {
	    	// A button's value is read from these characteristics, so it names no appearance state
	    	if (!(getField() instanceof FormButton)) {
	    	try {
	    		d = getDictionary(strings[5]).getDictionary("").get(getValue()).getDictionary().getDictionary(strings[11]);
				getDictionary(strings[5]).getDictionary("").get(getValue()).getDictionary().remove(strings[11]);
				put(strings[11], d);
	    	} catch (Exception e) {}
	    	}
	    	if (d==null) {
	    		try {
		    		d = getDictionary(strings[5]).get("").getDictionary().getDictionary(strings[11]);
					getDictionary(strings[5]).get("").getDictionary().remove(strings[11]);
					put(strings[11], d);
	    		} catch (Exception e) {}
	    	}
		}
		// The last resort stores a new empty dictionary, so this method never returns null and
		// callers can put into its result straight away.
		if (d==null) {
	    	d = new PDFDictionary();
	    	put(strings[11], d);
		}
		return d;
    }

    PDFCanvas createAppearance(String type, String value) {
		PDFStyle s = getBackgroundStyle();
		int formStyle = s.getFormStyle();
		// Only the state tested first, or any state of a beveled style, gets a canvas; other
		// states are removed from the appearance dictionary and null is returned.
		if (type.equals("") || isBeveled()) {
		    PDFDictionary ad = getOrCreateDictionary(strings[5]);
		    if (value!=null) {
				// With a value, the type names a sub-dictionary and the value becomes the key the
				// canvas is stored under.
				ad = ad.getOrCreateDictionary(type);
				type = value;
		    }
		    float[] bbox = getRectangle();
			PDFDictionary resourcesDictionary = new PDFDictionary();
			// The resources are copied into a new dictionary, so the canvas can add resources
			// without writing into the widget's own resource dictionary.
			resourcesDictionary.putAll(getDictionary(strings[10]));
			if (resourcesDictionary.containsKey(strings[9])) {
				// The nested strings[9] entry is also replaced by its copy(), because putAll only
				// shares the inner dictionary.
				resourcesDictionary.put(strings[9], resourcesDictionary.getDictionary(strings[9]).copy());
			}
		    // The canvas is sized to the rectangle's width and height and linked back to this
		    // widget under strings[2].
		    PDFCanvas c = new PDFCanvas(bbox[2]-bbox[0], bbox[3]-bbox[1], resourcesDictionary, true);
		    c.getDictionary().put(strings[2], this);
	    	drawFormAppearance(c, (getField() instanceof FormRadioButton && s.getFormRadioButtonStyle()=='\u25CF'),
							   type.equals(""), s, getRectangle(),
							   getField() instanceof FormText ? ((FormText)getField()).getNumberOfCombs() : 0);
		    // Registers the canvas in the object store against the entry it was just stored under.
		    getPDF().getObjectStore().register(ad.put(type, c), c);
		    return c;
		}
		else {
	    	getDictionary(strings[5]).remove(type);
	    	return null;
		}
    }



    static void drawFormAppearance(PDFCanvas c, boolean isRadioGroup, boolean down, PDFStyle s, float[] r, int numberOfCombs) {
    	// Moves r to the origin by writing into the passed array, so the caller's array is
    	// changed.
    	r[2] -= r[0]; r[0] = 0;
    	r[3] -= r[1]; r[1] = 0;
		int rotation = s.getRotation();
		float w = r[2]-r[0], h = r[3]-r[1];
		float radius = Math.min(w,h)/2;
		// For 90 and 270, a swapped four-number extent and a quarter-turn matrix are stored; w and
		// h are then swapped so the drawing below is done in the rotated frame. 180 needs only a
		// half-turn matrix.
		if (rotation==90) {
	    	c.getDictionary().put(strings[12], new PDFArray(0, 0, h, w));
    	    c.getDictionary().put(strings[13], new PDFArray(0, 1, -1, 0, w, 0));
    	    float t = w; w = h; h = t;
		}
		else if (rotation==270) {
	    	c.getDictionary().put(strings[12], new PDFArray(0, 0, h, w));
    	    c.getDictionary().put(strings[13], new PDFArray(0, -1, 1, 0, 0, h));
    	    float t = w; w = h; h = t;
		}
		else if (rotation==180) {
    	    c.getDictionary().put(strings[13], new PDFArray(-1,0,0,-1,w,h));
		}
		PDFStyle s2 = new PDFStyle();
		s2.setLineColor(null);
		int formStyle = s.getFormStyle();
		if (s!=null && s.getFillColor()!=null) {
			// A pressed, non-beveled widget fills with a darker shade; beveled styles keep the
			// fill and show the press through the bands instead.
			if (!down || formStyle==2 || formStyle==1) {
				s2.setFillColor(s.getFillColor());
			}
			else {
				s2.setFillColor(((Color)s.getFillColor()).darker());
			}
			c.setStyle(s2);
		    // Radio groups using the U+25CF style get a circle; every other widget gets the full
		    // rectangle.
		    if (!isRadioGroup)
				c.drawRectangle(0,0,w,h);
		    else
				c.drawCircle(w/2,h/2,radius);
		}
		float lineWeight = s.getLineWeighting();
		if (formStyle==1 || formStyle==2) {
			float[] x1 = new float[6], y1 = new float[6], x2 = new float[6], y2 = new float[6];

			// With w=100, h=20, weight 1, band 1 is (1,1)(1,19)(99,19)(98,18)(2,18)(2,2): the left
			// and top edges. Band 2 is (99,19)(99,1)(1,1)(2,2)(98,2)(98,18): the right and bottom
			// edges.
			y2[2] = y2[1] = x2[2] = x1[1] = y1[0] = x1[0] = lineWeight;
			y2[4] = y2[3] = x2[3] = x1[4] = y1[5] = x1[5] = lineWeight+lineWeight;
			x2[1] = x2[0] = x1[2] = w-lineWeight;
			x2[5] = x2[4] = x1[3] = w-lineWeight-lineWeight;
			y2[0] = y1[2] = y1[1] = h-lineWeight;
			y2[5] = y1[4] = y1[3] = h-lineWeight-lineWeight;

			Color c1, c2;
			// Style 1 uses fixed greys when up and white over black when pressed. Style 2 uses
			// white over a darker fill, and pressing swaps the two so the bevel looks sunken.
			if (formStyle==1) {
		    	c1 = down ? Color.white : Color.gray;
		    	c2 = down ? Color.black : new Color(192,192,192);
			}
			else {
				c1 = Color.white;
				Color c3 = (Color)s.getFillColor();
				if (c3==null)
			    	c3 = Color.gray;
				c2 = c3.darker();
				if (down) {
				    c3 = c1;
				    c1 = c2;
				    c2 = c3;
				}
			}
			s2.setFillColor(c1);
			c.setStyle(s2);
		    if (!isRadioGroup)
				c.drawPolygon(x1,y1);
			else {
		    	// For round widgets the band colour becomes a stroke colour, and the two arcs
		    	// split the ring between the light and dark colours at an inset of 1.5 line
		    	// weights.
		    	s2.setLineColor(s2.getFillColor());
		    	s2.setFillColor(null);
		    	c.drawCircleArc(w/2,h/2,radius-lineWeight*1.5f,225,45);
			}
			s2.setFillColor(c2);
			c.setStyle(s2);
		    if (!isRadioGroup)
				c.drawPolygon(x2,y2);
		    else {
		    	s2.setLineColor(s2.getFillColor());
		    	s2.setFillColor(null);
		    	c.drawCircleArc(w/2,h/2,radius-lineWeight*1.5f,45,225);
			}
			lineWeight *= 2;
		}
		if (s!=null && s.getLineColor()!=null) {
			s2.setFillColor(null);
			s2.setLineColor(s.getLineColor());
			s2.setLineDash(s.getLineDashOn(), s.getLineDashOff(), s.getLineDashPhase());
			s2.setLineWeighting(s.getLineWeighting());
		    c.setStyle(s2);
		    lineWeight = s.getLineWeighting();
		    // Half the weight is used as an inset so the stroke, centred on the path, stays inside
		    // the canvas.
		    lineWeight /= 2;
		    if (!isRadioGroup) {
				if (formStyle==3) {
		    		c.drawLine(lineWeight,lineWeight,w-lineWeight,lineWeight);
				}
				else {
					c.drawRectangle(lineWeight,lineWeight,w-lineWeight,h-lineWeight);
					if (formStyle!=2 && formStyle!=1 && numberOfCombs>0) {
						// Comb dividers are spaced evenly across the inner width: for w=100,
						// weight 1 (inset 0.5) and 4 combs, lines fall at 0.5, 25.25, 50 and
						// 74.75, and the rectangle supplies the right edge.
						for (float x=lineWeight;x<w-lineWeight;x+=(w-lineWeight-lineWeight)/numberOfCombs) {
				    		c.drawLine(x,lineWeight,x,h-lineWeight);
						}
					}
				}
			} else {
	    		c.drawCircle(w/2,h/2,radius-lineWeight);
			}
		}
    }

    Iterator getChildIterator() {
		return new IteratorWrapper(super.getChildIterator()) {
			public boolean skip(Object o) {
	   		 	// Skips, by identity, the one object this widget holds under that key, so child
	   		 	// iteration does not include it.
	   		 	return o == WidgetAnnotation.this.getDictionary("");
			}
		};
    }

    void loadStyles() {
		super.loadStyles();
		// Rebuilds both styles from the dictionaries, replacing any in-memory styles; storeStyles
		// is the reverse.
		textStyle = PDFStyle.readFromDictionary(this);
    	backgroundStyle = new PDFStyle();

		PDFDictionary ad = getDictionary(strings[11]);
		if (ad!=null) {
		    if (ad.containsKey(strings[4])) {
				if (getField() instanceof RadioChoiceField) {
				    String s = ad.getString(strings[4]).getText(Encoding.SYMBOL);
				    backgroundStyle.setFormCheckboxStyle(s.charAt(0));
				    backgroundStyle.setFormRadioButtonStyle(s.charAt(0));
				}
				else if (getField() instanceof FormButton) {
					setValue(ad.getString(strings[4]).getText(Encoding.TEXT));
				}
		    }
	    	if (ad.containsKey("")) {
				backgroundStyle.setRotation(ad.getNumber("").intValue());
	    	}
		    if (ad.containsKey(strings[15])) {
				PDFArray array = ad.getArray(strings[15]);
				// A three-number array is read as RGB, a one-number array as grey repeated three
				// times ([0.5] gives 0.5,0.5,0.5), and other sizes leave the colour unset.
				if (array.size()==3) {
				    backgroundStyle.setFillColor(new Color(array.getNumber(0).floatValue(), array.getNumber(1).floatValue(), array.getNumber(2).floatValue()));
				}
				else if (array.size()==1) {
				    backgroundStyle.setFillColor(new Color(array.getNumber(0).floatValue(), array.getNumber(0).floatValue(), array.getNumber(0).floatValue()));
				}
		    }
	    	if (ad.containsKey(strings[17])) {
				PDFArray array = ad.getArray(strings[17]);
				if (array.size()==3) {
				    backgroundStyle.setLineColor(new Color(array.getNumber(0).floatValue(), array.getNumber(1).floatValue(), array.getNumber(2).floatValue()));
				}
				else if (array.size()==1) {
				    backgroundStyle.setLineColor(new Color(array.getNumber(0).floatValue(), array.getNumber(0).floatValue(), array.getNumber(0).floatValue()));
				}
		    }
		}
		ad = getDictionary(strings[16]);
		if (ad!=null) {
	    	if (ad.containsKey("")) {
				backgroundStyle.setLineWeighting(ad.getNumber("").floatValue());
	    	}
	    	if (ad.containsKey("")) {
				PDFArray array = ad.getArray("");
				float x=0, y=0, o=0;
				try { // Might not have this if no dash
				    // Missing elements leave zeros: [3] sets x=y=3, then reading index 1 throws,
				    // giving a dash of 3,3 with phase 0. A dash is kept only if both x and y are
				    // non-zero.
				    x = y = array.getNumber(0).floatValue();
				    y = array.getNumber(1).floatValue();
				    o = array.getNumber(2).floatValue();
				} catch (Exception e) {
				}
				if (x!=0 && y!=0) {
				    backgroundStyle.setLineDash(x,y,o);
				    backgroundStyle.setFormStyle(6);
				}
		    }
	    	if (ad.containsKey("")) {
				String s = ad.getName("").getValue();
				if (s=="") {
				    backgroundStyle.setFormStyle(2);
				}
				else if (s=="") {
				    backgroundStyle.setFormStyle(1);
				}
				else if (s=="") {
				    backgroundStyle.setFormStyle(3);
				}
				else if (s=="") {
				    backgroundStyle.setFormStyle(6);
				}
	    	}
		}
		// When the name is absent, 'I' is assumed, so style 4 is set and any style chosen from the
		// border above is replaced; 'O' gives 5.
		char c = 'I';
		if (containsKey("")) {
	    	c = getName("").getValue().charAt(0);
		}
		if (c=='I') {
	    	backgroundStyle.setFormStyle(4);
		} else if (c=='O') {
	    	backgroundStyle.setFormStyle(5);
		}
    }

    void storeStyles(FormContext context) {
		PDFDictionary ow = getOrCreateDictionary(strings[5]);
		// Writes the text style onto the widget, then mirrors loadStyles for the background style.
		PDFStyle.writeToDictionary(this, textStyle);
		PDFStyle s = getBackgroundStyle();
		PDFDictionary backgroundProps = getOrCreateDictionary(strings[11]);
		if (s.getFillColor()!=null) {
	    	backgroundProps.put(strings[15],
		    	      new PDFArray((Color)s.getFillColor()));
		} else {
	    	backgroundProps.remove(strings[15]);
		}
	    if (s.getLineColor()!=null && s.getLineColor() instanceof Color) {
		    backgroundProps.put(strings[17],
				      new PDFArray((Color)s.getLineColor()));
		} else {
	    	backgroundProps.remove(strings[17]);
		}
		if (s.getRotation()==0) {
	    	backgroundProps.remove("");
		}
		else {
	    	backgroundProps.put("", new PDFNumber(s.getRotation()));
		}
		if (getField() instanceof FormRadioButton) {
		    // Radio and checkbox glyph choices are stored as one SYMBOL-encoded character, which
		    // loadStyles reads back with charAt(0).
		    backgroundProps.put(strings[4], new PDFString(""+s.getFormRadioButtonStyle(), Encoding.SYMBOL));
		}
		else if (getField() instanceof FormCheckbox) {
		    backgroundProps.put(strings[4], new PDFString(""+s.getFormCheckboxStyle(), Encoding.SYMBOL));
		}
		else if (getField() instanceof FormButton && getValue()!=null && getTextStyle().getFont()!=null) {
	    	backgroundProps.put(strings[4],
		    	      new PDFString(getValue(), Encoding.TEXT));
		}
		PDFDictionary borderProps = getOrCreateDictionary(strings[16]);
		// A weight of 1 is left implicit by removing the entry.
		if (s.getLineWeighting()!=1) {
		    borderProps.put("", new PDFNumber(s.getLineWeighting()));
		}
		else {
	   		 borderProps.remove("");
		}
		// A dash is written only for style 6 with a non-zero on-length; otherwise each form style
		// maps to its own set of border and widget names.
		if (s.getFormStyle()==6 && s.getLineDashOn()!=0) {
		    PDFArray array = new PDFArray(3);
		    array.add(new PDFNumber(s.getLineDashOn()));
		    array.add(new PDFNumber(s.getLineDashOff()));
		    array.add(new PDFNumber(s.getLineDashPhase()));
	    	borderProps.put("", array);
	    	borderProps.put("", new PDFName(""));
	    	borderProps.put("", new PDFName(""));
		}
		else {
		    if (s.getFormStyle()==2) {
			borderProps.remove("");
			borderProps.put("", new PDFName(""));
			put("", new PDFName(""));
		    } else if (s.getFormStyle()==1) {
			borderProps.remove("");
			borderProps.put("", new PDFName(""));
			put("", new PDFName(""));
		    } else if (s.getFormStyle()==3) {
			borderProps.remove("");
			borderProps.put("", new PDFName(""));
			put("", new PDFName(""));
		    } else if (s.getFormStyle()==5) {
			borderProps.remove("");
			borderProps.remove("");
			put("", new PDFName(""));
		    } else if (s.getFormStyle()==4) {
			borderProps.remove("");
			borderProps.remove("");
			borderProps.remove("");
		    } else {
			borderProps.remove("");
			borderProps.remove("");
			put("", new PDFName(""));
		    }
		}

		// An empty characteristics dictionary is replaced by the fixed object parsed from
		// strings[22] when the form has an AcroForm present, and otherwise dropped.
		if (backgroundProps.isEmpty()) {
			if (getField()!=null && getField().getForm()!=null && getField().getForm().isAcroFormPresent())
				put(strings[11], PDFObject.fromString(strings[22]));
			else
		    	remove(strings[11]);
		}

		// An empty border dictionary is removed rather than written out empty.
		if (borderProps.isEmpty()) {
	   		 remove(strings[16]);
		}
    }

    void rotate(float x, float y, int turns) {
		super.rotate(x, y, turns);

		int rotation = getRotation();
		// The style's rotation is reduced by turns, and the same value is stored in the
		// characteristics, where zero removes the entry.
		getBackgroundStyle().setRotation(rotation-turns);
		if (rotation-turns==0) {
		    getAppearanceCharacteristics().remove("");
		}
		else {
		    getAppearanceCharacteristics().put("", new PDFNumber(rotation-turns));
		}
    }

// Decoding of the string table

	private static char[] xorChars(String s) {
	    char[] c = s.toCharArray();
	    // Only single-character inputs are XORed with 0x33 here; longer inputs pass through
	    // unchanged.
	    if (c.length==1)
		c[0] = (char)(c[0]^0x33);
	    return c;
	}
	private static String xorString(char[] c) {
	    for (int i=0,l=c.length;i<l;i++) {
		// XORs each character in place with a five-value key chosen by i%5, then interns the
		// result, so equal table entries share one instance.
		c[i] = (char)(c[i]^(new int[] {0x03,0x20,0x01,0x5a,0x33 } [i%5]));
	    }
	    return (new String(c)).intern();
	}

}
