package org.galteza.pdf;

import java.util.List;

/**
 * Base class for objects representing form elements in a PDF.
 * @see FormButton
 * @see FormCheckbox
 * @see FormChoice
 * @see FormRadioButton
 * @see FormSignature
 * 
 *
 */
public abstract class FormElement extends PDFWrapper {

    /** A style with a cross */
    public static final int STYLE_CROSS = 10008;

    /** A style with a check */
    public static final int STYLE_CHECK = 10004;

    /** A style with a square */
    public static final int STYLE_SQUARE = 9632;

    /** A style with a diamond */
    public static final int STYLE_DIAMOND = 9670;

    /** A style with a star */
    public static final int STYLE_STAR = 9733;

    /** A style with a circle */
    public static final int STYLE_CIRCLE = 9679;

    final org.galteza.pdf2.FormElement element;

    Object unwrap() {
        return element;
    }

    FormElement(org.galteza.pdf2.FormElement element) {
        this.element = element;
	}

    /**
     * Get the annotations associated with this form element.
     */
    public PDFAnnotation[] getAnnotations() {
        List widgets = element.getAnnotations();
        PDFAnnotation[] annots = new PDFAnnotation[widgets.size()];
        for (int i=0;i<annots.length;i++) {
            annots[i]=(PDFAnnotation)PDFWrapper.wrap(widgets.get(i));
        }
        return annots;
    }

    /**
     * Set whether or not this form object should be read-only.
     */
    public void setReadOnly(boolean truth) {
        element.setReadOnly(truth);
     }

    /**
     * Determine if this form object is read-only.
     */
    public boolean isReadOnly() {
        return element.isReadOnly();
    }    

     /**
      * Set whether or not this field is required.
      */
    public void setRequired(boolean required) {
        element.setRequired(required);
    }

    /**
     * Determine whether or not this field is required.
     */
    public boolean isRequired() {
        return element.isRequired();
    }

    /**
     * Set whether or not this form object should be submitted.
     */
    public void setSubmitted(boolean truth) {
        element.setSubmitted(truth);
     }

    /**
     * Determine if this form object is submitted when the form is submitted.
     */
    public boolean isSubmitted() {
        return element.isSubmitted();
    }    

}
