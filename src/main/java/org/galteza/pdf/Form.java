package org.galteza.pdf;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.galteza.util.OrderedMap;

/**
 * <p>A class representing the AcroForm of a PDF.</p>
 *
  * @see FormElement
 */
public final class Form extends PDFWrapper {

    private final org.galteza.pdf2.Form form;
    private int checkboxStyle = 10004;
    private int radioButtonStyle = 9679;
    private PDFStyle backgroundStyle;

    Form(org.galteza.pdf2.Form form) {
        this.form = form;
    }

    Object unwrap() {
        return form;
    }

    /**
     * Add a new form element into the document
     * @param name the name to give the element
     * @param element the element to add
     */
     public void addElement(String name, FormElement element) {
        form.addElement(name, element.element);
     }

     /**
      * Get an existing form element
      * @return the element associated with the given name
      */
     public FormElement getElement(String name) {
        return (FormElement)PDFWrapper.wrap(form.getElement(name));
     }

    /**
     * Remove an existing element from the document
     */
    public void removeElement(String name) {
        form.removeElement(name);
     }

    /**
     * Rename an existing element
     */
    public void renameElement(String oldName, String newName) {
	    form.renameElement(oldName, newName);
    }

    /**
     * Remove all the form elements from the document
     */
    public void clear() {
        form.clear();
     }

     /**
      * Return all the elements on the form, keyed by the name of the element.
      * @return an unmodifiable Map of elements
      */
     public Map getElements() {
        Map elements = new OrderedMap();
        for (Iterator it = form.getElements().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry)it.next();
            elements.put(e.getKey(), PDFWrapper.wrap(e.getValue()));
        }
        return Collections.unmodifiableMap(elements);
     }

    /**
     * Return the name of an element
     * @param element the form element in question
     * @return the name of the element
     */
    public String getName(FormElement element) {
	    return form.getName(element.element);
	}

     /**
      * Set the default background style for new elements. The
      * FormRadioButtonStyle and FormCheckboxStyle properties of the style
      * passed in are set from the button styles of this Form, and the
      * style is then used as the background style of the Form.
      * @param backgroundStyle the PDFStyle to use as the default background style
      * @see #setButtonStyle
      */
    public void setBackgroundStyle(PDFStyle backgroundStyle) {
        org.galteza.pdf2.PDFStyle widgetStyle = backgroundStyle.delegate;
        // Unknown styles fall back to STYLE_CHECK
        int checkbox = checkboxStyle==FormElement.STYLE_CIRCLE || checkboxStyle==FormElement.STYLE_CROSS || checkboxStyle==FormElement.STYLE_DIAMOND || checkboxStyle==FormElement.STYLE_SQUARE || checkboxStyle==FormElement.STYLE_STAR ? checkboxStyle : FormElement.STYLE_CHECK;
        int radio = radioButtonStyle==FormElement.STYLE_CIRCLE || radioButtonStyle==FormElement.STYLE_CROSS || radioButtonStyle==FormElement.STYLE_DIAMOND || radioButtonStyle==FormElement.STYLE_SQUARE || radioButtonStyle==FormElement.STYLE_STAR ? radioButtonStyle : FormElement.STYLE_CHECK;
        widgetStyle.setFormRadioButtonStyle((char)radio);
        widgetStyle.setFormCheckboxStyle((char)checkbox);
        form.setBackgroundStyle(widgetStyle);
        this.backgroundStyle = backgroundStyle;
    }

    /**
     * Set the default text style for form elements.
     * @param textStyle the PDFStyle to use for form elements
     */
    public void setTextStyle(PDFStyle textStyle) {
        form.setTextStyle(textStyle.delegate);
     }

    /**
     * Set the style of all the checkboxes and radiobuttons in the form
     */
     public void setButtonStyle(int checkboxStyle, int radioStyle) {
        this.checkboxStyle = checkboxStyle;
        this.radioButtonStyle = radioStyle;
        if (backgroundStyle==null) {
            // No background style set yet: start from the Form's default background
            backgroundStyle = new PDFStyle();
            backgroundStyle.setLineColor(org.galteza.pdf2.CMYKColorSpace.BLACK);
            backgroundStyle.setFillColor(org.galteza.pdf2.CMYKColorSpace.WHITE);
        }
        setBackgroundStyle(backgroundStyle);
     }

    /**
     * Return a string made from the toString values of all the elements in the Form,
     * each with its name inserted.
     */
     public String toString() {
        StringBuffer fs = new StringBuffer(encodedStrings[2]);
        Map elements = getElements();
        for (Iterator it = elements.keySet().iterator(); it.hasNext(); ) {
            String name = (String)it.next();
            String s = ((FormElement)elements.get(name)).toString();
            int pos = Math.min(s.indexOf(' '), s.indexOf('>'));
            s = s.substring(0, pos) + encodedStrings[3] + name + "" + s.substring(pos);
            fs.append(encodedStrings[1]).append(s).append("\n");
        }
        fs.append(encodedStrings[0]);
        return fs.toString();
     }

    private static char[] toChars(String s) {
        char[] cc = s.toCharArray();
        if(cc.length==1) cc[0]^= 71;
        return cc;
    }
    private static String decode(final char[] cc) {
        for(int i=0,l=cc.length;l>i;i++) {
            char c = cc[i];
            switch(i%5) {
                case 0: c^=36; break;
                case 1: c^=22; break;
                case 2: c^=78; break;
                case 3: c^=86; break;
                case 4: c^=71; break;
            }
            cc[i]=c;
        }
        return new String(cc).intern();
    }

    static final private String[] encodedStrings = new String[] {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };

}
