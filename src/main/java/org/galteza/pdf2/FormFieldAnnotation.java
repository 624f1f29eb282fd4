package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The widget of a form field whose field dictionary is also its widget
 * annotation (a "merged" field and widget, which has <code>/Subtype
 * /Widget</code> in the field dictionary). Every entry read or written
 * through this annotation is an entry of the field dictionary, so the
 * field is what the page and the form refer to.
 * <p>
 * When a second widget is added to the field the merged widget is split
 * off into a stand-alone {@link WidgetAnnotation} with
 * {@link #createStandalone}; when it is removed from the field its entries
 * are taken out of the field dictionary with {@link #detach}.
 */
final class FormFieldAnnotation extends WidgetAnnotation {

    /**
     * The keys of a field dictionary that belong to its widget annotation
     * (the annotation entries of the PDF specification).
     */
    private static final String[] WIDGET_KEYS = {
        "Type", "Subtype", "Rect", "Contents", "P", "NM", "M", "F", "AP", "AS",
        "Border", "C", "StructParent", "OC", "H", "MK", "A", "BS",
    };

    /**
     * The additional-actions key, shared by the field (keystroke, format,
     * validate and calculate triggers) and the widget (the other triggers).
     */
    private static final String ADDITIONAL_ACTIONS = "AA";

    private final FormElement field;

    /**
     * Create the widget view of <code>field</code>, whose dictionary is
     * its own widget annotation.
     */
    FormFieldAnnotation(FormElement field) {
        super();
        // The entries set while constructing went to this object's own map; from now
        // on every entry is the field's
        super.clear();
        this.field = field;
    }

    /**
     * Return the field this widget belongs to, which is the dictionary it shows.
     */
    public FormElement getField() {
        return field;
    }

    //----------------------------------------------------------------------------
    // The entries are those of the field

    public PDFObject put(String key, PDFObject value) {
        return field == null ? super.put(key, value) : field.put(key, value);
    }

    public <T extends PDFObject> T get(String key) {
        return field == null ? super.get(key) : field.get(key);
    }

    public PDFObject remove(String key) {
        return field == null ? super.remove(key) : field.remove(key);
    }

    public boolean containsKey(String key) {
        return field == null ? super.containsKey(key) : field.containsKey(key);
    }

    public Set keySet() {
        return field == null ? super.keySet() : field.keySet();
    }

    public Set entries() {
        return field == null ? super.entries() : field.entries();
    }

    public Collection getChildren() {
        return field == null ? super.getChildren() : field.getChildren();
    }

    public int size() {
        return field == null ? super.size() : field.size();
    }

    public boolean isEmpty() {
        return field == null ? super.isEmpty() : field.isEmpty();
    }

    public void clear() {
        if (field == null) {
            super.clear();
        } else {
            field.clear();
        }
    }

    PDF getPDF() {
        return field == null ? super.getPDF() : field.getPDF();
    }

    void setPDF(PDF pdf) {
        if (field == null) {
            super.setPDF(pdf);
        } else {
            field.setPDF(pdf);
        }
    }

    /*
     * This view is never an object of its own: where it is stored, the
     * field is written (as a reference if the field is indirect).
     */
    boolean isIndirect() {
        return field == null ? super.isIndirect() : false;
    }

    Iterator getChildIterator() {
        return field == null ? super.getChildIterator() : Collections.singletonList(field).iterator();
    }

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        if (field == null) {
            super.writeTo(context, out, encryptor);
        } else {
            PDFDictionary.writeValue(field, context, out, encryptor);
        }
    }

    //----------------------------------------------------------------------------
    // Life cycle

    /**
     * Bring the widget entries of the field dictionary up to date before it
     * is written. The writer writes the field, not this view, so the field
     * calls this from its own preparation.
     */
    void prepare(FormContext context) {
        storeStyles(context);
    }

    /**
     * Move the widget entries out of the field dictionary into a new
     * stand-alone widget of the same field, which takes the place of the
     * field in its page's annotations. Return the new widget.
     */
    WidgetAnnotation createStandalone() {
        PDFPage page = getPage();
        List pageAnnotations = page == null ? null : page.getAnnotations();
        int index = pageAnnotations == null ? -1 : pageAnnotations.indexOf(this);
        if (index < 0 && pageAnnotations != null) {
            index = pageAnnotations.indexOf(field);
        }

        WidgetAnnotation widget = new WidgetAnnotation();
        for (int i = 0; i < WIDGET_KEYS.length; i++) {
            PDFObject value = field.remove(WIDGET_KEYS[i]);
            if (value != null) {
                widget.put(WIDGET_KEYS[i], value);
            }
        }
        moveWidgetActions(field, widget);
        widget.attachField(field);
        widget.setPDF(field.getPDF());

        if (index >= 0) {
            pageAnnotations.set(index, widget);
        }
        return widget;
    }

    /**
     * Take the widget out of the field: remove the field from its page's
     * annotations, and the widget entries from the field dictionary.
     */
    void detach() {
        PDFPage page = getPage();
        if (page != null) {
            List pageAnnotations = page.getAnnotations();
            int index = pageAnnotations.indexOf(field);
            if (index < 0) {
                index = pageAnnotations.indexOf(this);
            }
            if (index >= 0) {
                pageAnnotations.remove(index);
            }
        }
        for (int i = 0; i < WIDGET_KEYS.length; i++) {
            field.remove(WIDGET_KEYS[i]);
        }
        moveWidgetActions(field, null);
    }

    // Move (or, if to is null, drop) the widget triggers of the additional
    // actions of from; the field triggers stay
    private static void moveWidgetActions(PDFDictionary from, PDFDictionary to) {
        PDFDictionary aa = from.getDictionary(ADDITIONAL_ACTIONS);
        if (aa == null) {
            return;
        }
        for (Iterator i = aa.entries().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            if (!isFieldTrigger((String)entry.getKey())) {
                if (to != null) {
                    to.getOrCreateDictionary(ADDITIONAL_ACTIONS).put((String)entry.getKey(), (PDFObject)entry.getValue());
                }
                i.remove();
            }
        }
        if (aa.isEmpty()) {
            from.remove(ADDITIONAL_ACTIONS);
        }
    }

    private static boolean isFieldTrigger(String key) {
        for (int i = 0; i < Event.ALL.length; i++) {
            if (key.equals(Event.getFormScriptName(Event.ALL[i]))) {
                return true;
            }
        }
        return false;
    }
}
