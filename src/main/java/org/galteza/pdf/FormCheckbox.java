package org.galteza.pdf;

import java.awt.Color;

import org.galteza.pdf2.WidgetAnnotation;

/**
 * A class representing a Checkbox on a PDF form.
 *
 * @see FormElement
 *
 */
public final class FormCheckbox extends FormElement {

    FormCheckbox(org.galteza.pdf2.FormCheckbox checkbox) {
        super(checkbox);
    }

    /**
     * Create a new FormCheckBox
     */
    public FormCheckbox() {
        this(null, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Create a new FormCheckbox and place it in the document
     */
    public FormCheckbox(PDFPage page, float x, float y, float w, float h) {
        super(new org.galteza.pdf2.FormCheckbox(page==null ? null : page.page, x, y, w, h));
    }

    /**
     * Set the style for all annotations associated with this FormCheckbox.
     * The symbol is always drawn as a check.
     */
    public void setStyle(int style, Color symColour, PDFStyle bgStyle) {
        int symbol = 10004;
        org.galteza.pdf2.PDFStyle backgroundStyle = bgStyle==null ? null : bgStyle.delegate;
        org.galteza.pdf2.PDFStyle pdfStyle = new org.galteza.pdf2.PDFStyle();
        pdfStyle.setFillColor(symColour==null ? (backgroundStyle==null ? Color.black : backgroundStyle.getLineColor()) : symColour);
        pdfStyle.setFormCheckboxStyle((char)symbol);
        pdfStyle.setFont(new org.galteza.pdf2.StandardFont(13), 0.0F);
        for (int j = 0; j < element.getAnnotations().size(); j++) {
            WidgetAnnotation wa = element.getAnnotation(j);
            wa.setTextStyle(pdfStyle);
            wa.setBackgroundStyle(backgroundStyle);
        }
    }

    /**
     * Set the value of the check box. If true, the export value of the
     * first associated widget is used, otherwise the value is cleared.
     */
    public void setValue(boolean value) {
        String export = value ? element.getAnnotation(0).getValue() : null;
        ((org.galteza.pdf2.FormCheckbox)element).setValue(export);
    }

    public boolean getValue() {
        return ((org.galteza.pdf2.FormCheckbox)element).getValue()!=null;
    }

    /**
     * Set the default value of the check box. If true, then the
     * export value of the first associated widget will be set to be
     * the default, otherwise no default will be set.
     */
    public void setDefaultValue(boolean value) {
        String export = value ? element.getAnnotation(0).getValue() : null;
        ((org.galteza.pdf2.FormCheckbox)element).setDefaultValue(export);
    }

    public boolean getDefaultValue() {
        return ((org.galteza.pdf2.FormCheckbox)element).getDefaultValue()!=null;
    }

}
