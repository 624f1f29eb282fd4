package org.galteza.pdf;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.WidgetAnnotation;
import org.galteza.util.OrderedMap;

/**
 * A class representing a group of Radiobuttons on a PDF form.
 *
 * @see FormElement
 *
 */
public final class FormRadioButton extends FormElement {

    FormRadioButton(org.galteza.pdf2.FormRadioButton radiobutton) {
        super(radiobutton);
    }

    /**
     * Create a new FormRadioButton. To add new radiobuttons, call
     * {@link #setButton} for each button desired.
     */
    public FormRadioButton() {
        super(new org.galteza.pdf2.FormRadioButton());
    }

    /**
     * Add a button to the set of buttons in the group.
     *
     * @return the Annotation associated with the button
     */
    public PDFAnnotation setButton(String name, PDFPage page, float x, float y, float w, float h) {
        return (PDFAnnotation)PDFWrapper.wrap(((org.galteza.pdf2.FormRadioButton)element).addAnnotation(name, page==null ? null : page.page, x, y, w, h));
    }

    /**
     * Set the style for all radiobuttons associated with this FormRadioButton.
     * The symbol is always drawn as a circle.
     */
    public void setStyle(int style, Color symColour, PDFStyle bgStyle) {
        int symbol = 9679;
        org.galteza.pdf2.PDFStyle backgroundStyle = bgStyle==null ? null : bgStyle.delegate;
        org.galteza.pdf2.PDFStyle pdfStyle = new org.galteza.pdf2.PDFStyle();
        pdfStyle.setFillColor(symColour==null ? (backgroundStyle==null ? Color.black : backgroundStyle.getLineColor()) : symColour);
        pdfStyle.setFormRadioButtonStyle((char)symbol);
        pdfStyle.setFont(new org.galteza.pdf2.StandardFont(13), 0.0F);
        for (int j = 0; j < element.getAnnotations().size(); j++) {
            WidgetAnnotation wa = element.getAnnotation(j);
            wa.setTextStyle(pdfStyle);
            wa.setBackgroundStyle(backgroundStyle);
        }
    }

    /**
     * Return the options of the radio buttons. A map is returned consisting
     * of value/annotation pairs representing the available options.
     */
    public Map getOptions() {
        Map options = new OrderedMap();
        List annots = element.getAnnotations();
        for (int j = 0; j < annots.size(); j++) {
            WidgetAnnotation wa = (WidgetAnnotation)element.getAnnotation(j);
            options.put(wa.getValue(), PDFWrapper.wrap(wa));
        }
        return Collections.unmodifiableMap(options);
    }

    /**
     * Set the value of this group of radiobuttons.
     */
    public void setValue(String s) {
        ((org.galteza.pdf2.FormRadioButton)element).setValue(s);
    }

    /**
     * Get the value of this group of radiobuttons.
     */
    public String getValue() {
        return ((org.galteza.pdf2.FormRadioButton)element).getValue();
    }

    /**
     * Set the default value of the radio button. If true, then the
     * export value of the first associated widget will be set to be
     * the default, otherwise no default will be set.
     */
    public void setDefaultValue(boolean value) {
        String export = value ? element.getAnnotation(0).getValue() : null;
        ((org.galteza.pdf2.FormRadioButton)element).setDefaultValue(export);
    }

    public String getDefaultValue() {
        return ((org.galteza.pdf2.FormRadioButton)element).getDefaultValue();
    }

}
