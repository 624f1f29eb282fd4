package org.galteza.pdf;

import java.util.List;

import org.galteza.pdf2.WidgetAnnotation;

/**
 * A textfield in a PDF Form - either a single-line (the default),
 * a password field, or a multi-line text field.
 */
public final class FormText extends FormElement {

    FormText(org.galteza.pdf2.FormText contents) {
        super(contents);
    }

    /**
     * Construct a new FormText Widget. The FormElement will not be associated with a particular Page object.
     */
    public FormText() {
        this(null,0f,0f,0f,0f);
    }

    /**
     * Construct a new FormText Widget in the named Page Object.
     * @param page the Page object, or null to not associate with a particular Page
     * @param x the left-hand position of the Widget in the Page
     * @param y the bottom position of the Widget in the Page
     * @param width the width of the Widget
     * @param height the height of the Widget
     */
    public FormText(PDFPage page, float x, float y, float width, float height) {
        super(new org.galteza.pdf2.FormText(page == null ? null : page.page, x, y, width, height));
    }

    /**
     * Set the displayed style items (text style and background style) of this
     * Widget on all pages on which it occurs.
     * @param textstyle the style text is drawn with, or null to draw no text
     * @param bgstyle the style used to fill in the background/border of this item, or null to have no background
     */
    public void setStyle(PDFStyle textstyle, PDFStyle bgstyle) {
        List widgets = element.getAnnotations();
        for (int i=0;i<widgets.size();i++) {
            WidgetAnnotation w = element.getAnnotation(i);
            w.setTextStyle(textstyle == null ? null : textstyle.delegate);
            w.setBackgroundStyle(bgstyle == null ? null : bgstyle.delegate);
        }
    }

    /**
     * Set whether this FormText is Multiline.
     */
    public void setMultiline(boolean val) {
        // 4096 is the multiline field type
        ((org.galteza.pdf2.FormText)element).setType(val ? 4096 : 0);
    }

    /**
     * Return true if the item is multiline, or false otherwise.
     */
    public boolean isMultiline() {
        return (((org.galteza.pdf2.FormText)element).getType()) == 4096;
    }
    
    /**
     * Set whether the multiline item should scroll - ie may
     * contain more text than will fit in the visible area, and allow
     * the user to view the text by scrolling up/down.
     * Has no effect if the item is not multiline - use
     * the {@link #isMultiline()} method to check this.
     */
    public void setMultilineScrollable(boolean val) {
        if (isMultiline()) {
            ((org.galteza.pdf2.FormText)element).setScrollable(val);
        }
    }

    /**
     * Return true if the item is a multiline textbox that should be allowed to
     * scroll. Returns false if the object has not been set to scrollable
     * or is not multiline.
     * @see #setMultilineScrollable(boolean)
     */
    public boolean isMultilineScrollable() {
        return (((org.galteza.pdf2.FormText)element).getType() == 4096 && ((org.galteza.pdf2.FormText)element).isScrollable());
    }

    /**
     * Set whether this FormText should be a Password field.
     */
    public void setPassword(boolean val) {
        // 8192 is the password field type
        ((org.galteza.pdf2.FormText)element).setType(val ? 8192 : 0);
    }

    /**
     * Return true if this item is a Password FormText.
     */
    public boolean isPassword() {
        return (((org.galteza.pdf2.FormText)element).getType()) == 8192;
    }

    /**
     * Set whether this FormText item is supposed to contain a filename.
     */
    public void setFilename(boolean val) {
        // 16384 is the filename field type
        ((org.galteza.pdf2.FormText)element).setType(val ? 16384 : 0);
    }

    /**
     * Return if this item is a file name
     */
    public boolean isFilename() {
        return (((org.galteza.pdf2.FormText)element).getType()) == 16384;
    }
    
    /**
     * Set the maximumum number of characters allowed in this text field.
     */
    public void setMaxLength(int length) {
        ((org.galteza.pdf2.FormText)element).setMaxLength(length);
    }

    /**
     * Return the maximum number of characters that can be entered into this text field.
     */
    public int getMaxLength() {
        return (((org.galteza.pdf2.FormText)element).getMaxLength());
    }

    /**
     * Set the currently selected value of this FormText.
     */
    public void setValue(String value) throws IllegalArgumentException,IllegalStateException {
        ((org.galteza.pdf2.FormText)element).setValue(value);
    }

    /**
     * Set the default value of this FormText.
     */
    public void setDefaultValue(String value) {
        ((org.galteza.pdf2.FormText)element).setDefaultValue(value);
    }

    /**
     * Get the currently selected value of this FormText.
     */
    public String getValue() {
        return (((org.galteza.pdf2.FormText)element).getValue());
    }

    /**
     * Get the default value of this FormText.
     */
    public String getDefaultValue() {
        return (((org.galteza.pdf2.FormText)element).getDefaultValue());
    }

}
