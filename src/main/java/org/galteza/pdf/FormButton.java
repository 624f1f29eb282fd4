package org.galteza.pdf;

import java.util.List;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.WidgetAnnotation;

/**
 * A class representing a Button on a PDF form.
 * @see FormElement
 *
 */
public final class FormButton extends FormElement {

    FormButton(org.galteza.pdf2.FormButton button) {
        super(button);
    }

    /**
     * Create a new FormButton
     */
    public FormButton() {
        this(null, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * Create a new FormButton and place it in the document
     */
    public FormButton(PDFPage page, float x, float y, float w, float h) {
        super(new org.galteza.pdf2.FormButton(page==null ? null : page.page, x, y, w, h));
    }

    /**
     * Set the style for all annotations associated with this FormButton
     */
     public void setStyle(PDFStyle textStyle, PDFStyle bgStyle) {
        List annots = element.getAnnotations();
        for (int j = 0; j < annots.size(); j++) {
            WidgetAnnotation wa = (WidgetAnnotation)element.getAnnotation(j);
            wa.setTextStyle(textStyle==null ? null : textStyle.delegate);
            wa.setBackgroundStyle(bgStyle==null ? null : bgStyle.delegate);
        }
     }

    /**
     * Set the image on the form button
     */
    public void setImage(PDFImage image) {
        List annots = element.getAnnotations();
        for (int j = 0; j < annots.size(); j++) {
            WidgetAnnotation wa = (WidgetAnnotation)element.getAnnotation(j);
            wa.setButtonImage(image==null ? null : image.delegate);
        }
    }

     /**
      * Set the action to perform when the button is selected. This is
      * a shortcut method to set a {@link PDFAction} on all
      * associated widgets for the event {@link Event#CLICK}
      */
     public void setAction(PDFAction action) {
        List annots = element.getAnnotations();
        for (int j = 0; j < annots.size(); j++) {
            WidgetAnnotation wa = (WidgetAnnotation)element.getAnnotation(j);
            wa.setAction(Event.CLICK, action==null ? null : action.action);
        }
     }

    /**
     * Set the export value of all the widgets associated with this button
     */
    public void setValue(String s) {
        List annots = element.getAnnotations();
        for (int j = 0; j < annots.size(); j++) {
            WidgetAnnotation wa = (WidgetAnnotation)element.getAnnotation(j);
            wa.setValue(s);
        }
    }

    /**
     * Get the export value of this button. Null is returned
     * if there is no widget associated with the button
     */
    public String getValue() {
        List annots = element.getAnnotations();
        return annots.size()>0 ? element.getAnnotation(0).getValue() : null;
    }

    /**
     * Get the action to perform when the button is selected, or null
     * if there is no widget associated with the button
     */
    public PDFAction getAction() {
        List annots = element.getAnnotations();
        return annots.size()>0 ? (PDFAction)PDFWrapper.wrap(((WidgetAnnotation)element.getAnnotation(0)).getAction(Event.CLICK)) : null;
    }

}
