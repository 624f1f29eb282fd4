package org.galteza.pdf;

import java.util.List;
import java.util.Map;

import org.galteza.pdf2.WidgetAnnotation;

/**
 * A ChoiceField in a PDF document. This can be a drop-down list,
 * a scrolling list or a combo box.
 * @see FormElement
 * 
 *
 */
public final class FormChoice extends FormElement {

    /** A drop-down list box  */
    public final static int TYPE_DROPDOWN = 131272;

    /** A scrolling list box */
    public final static int TYPE_SCROLLABLE = 0;

    /** A combo box */
    public final static int TYPE_COMBO = 393216;

    FormChoice(org.galteza.pdf2.FormChoice choice) {
        super(choice);
    }

    /**
     * Create a new FormChoice
     */
    public FormChoice(int type) {
        this(null, type, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Create a new FormChoice and place it in the document.
     * Unknown types are treated as {@link #TYPE_DROPDOWN}.
     */
    public FormChoice(PDFPage page, int type, float x, float y, float w, float h) {
        super(new org.galteza.pdf2.FormChoice(type==TYPE_COMBO ? TYPE_COMBO : (type==TYPE_SCROLLABLE ? TYPE_SCROLLABLE : TYPE_DROPDOWN), page==null ? null : page.page, x, y, w, h));
    }

    /**
     * Set the style for all annotations associated with this FormChoice
     */
    public void setStyle(PDFStyle textStyle, PDFStyle bgStyle) throws IllegalArgumentException {
        List annots = element.getAnnotations();
        for (int j = 0; j < annots.size(); j++) {
            WidgetAnnotation wa = (WidgetAnnotation)element.getAnnotation(j);
            wa.setTextStyle(textStyle==null ? null : textStyle.delegate);
            wa.setBackgroundStyle(bgStyle==null ? null : bgStyle.delegate);
        }
    }

    /**
     * Return the type of this choicebox. See the
     * constants of this class for details
     */
    public int getType() {
        switch(((org.galteza.pdf2.FormChoice)element).getType()) {
            case TYPE_COMBO: return TYPE_COMBO;
            case TYPE_SCROLLABLE: return TYPE_SCROLLABLE;
            default: return TYPE_DROPDOWN;
        }
    }

    /**
     * Get the options on this FormChoice.
     */
    public Map getOptions() {
        return ((org.galteza.pdf2.FormChoice)element).getOptions();
    }

    /**
     * Set the value of this FormChoice.
     */
    public void setValue(String s) {
        ((org.galteza.pdf2.FormChoice)element).setValue(s);
    }

    /**
     * Get the value of this FormChoice.
     */
    public String getValue() {
        return ((org.galteza.pdf2.FormChoice)element).getValue();
    }

    /**
     * Set the default value of this FormChoice.
     */
    public void setDefaultValue(String s) {
        ((org.galteza.pdf2.FormChoice)element).setDefaultValue(s);
    }

    /**
     * Get the default value of this FormChoice.
     */
    public String getDefaultValue() {
        return ((org.galteza.pdf2.FormChoice)element).getDefaultValue();
    }


}
