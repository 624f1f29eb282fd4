package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.Form;
import org.galteza.pdf2.FormButton;
import org.galteza.pdf2.FormCheckbox;
import org.galteza.pdf2.FormChoice;
import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.FormRadioButton;
import org.galteza.pdf2.FormSignature;
import org.galteza.pdf2.FormText;
import org.galteza.pdf2.PDFStyle;
import org.galteza.pdf2.WidgetAnnotation;
import org.xml.sax.SAXException;

/**
 * A form field: text, password, multi-line text, check box, radio button,
 * choice list (with its <code>option</code> children), button or signature.
 * When drawn it places the matching pdf2 form element on the page and adds
 * it to the document's form.
 *
 * <p>The kind of field is a choice list if the element has options, a
 * multi-line text field if its <code>type</code> is the multi-line type the
 * parser preserves white space for, and otherwise given by the
 * <code>type</code> as in an HTML <code>input</code>: <code>password</code>,
 * <code>file</code>, <code>checkbox</code>, <code>radio</code>,
 * <code>button</code>, <code>submit</code> or <code>reset</code> (a button),
 * <code>signature</code>, or anything else for a text field. The field is named
 * by <code>name</code> (or the <code>id</code>); check boxes and radio buttons
 * of one name form one field. Its value is <code>value</code>, or the text of
 * the element for a text field. The box of the element (background and
 * borders) is drawn as for any block, the field's widget fills the inside of
 * its borders, and links or actions set on the element are added as for any
 * block.</p>
 */
class Input extends AbstractBlock {

    private static final int TEXT=0, PASSWORD=1, MULTILINE=2, FILE=3, CHOICE=4, CHECKBOX=5, RADIO=6, BUTTON=7, SIGNATURE=8;

    /** The option children, for a choice list */
    private final List options = new ArrayList();

    /** The text content of the element */
    private final StringBuffer content = new StringBuffer();

    public Input(Map atts) throws SAXException {
        super(atts);
    }

    /**
     * Options are kept for the choice list and text is kept as the content of
     * the field: a field has no child blocks.
     */
    public void addKid(Node kid) throws SAXException {
        if (kid instanceof Option) {
            kid.setParent(this);
            options.add(kid);
        } else if (kid instanceof Break) {
            content.append('\n');
        } else if (kid instanceof CData) {
            content.append(((CData)kid).toLongString());
        } else {
            document.warning("A form field can't contain " + kid);
        }
    }

    private int getKind() throws SAXException {
        if (options.size() > 0) {
            return CHOICE;
        }
        String type = getStringAttribute(Atts.TYPE);
        if (type == null) {
            return TEXT;
        } else if (type == ParserHandler.MULTILINE_TYPE) {
            return MULTILINE;
        }
        type = type.toLowerCase();
        if (type.equals("password")) {
            return PASSWORD;
        } else if (type.equals("file")) {
            return FILE;
        } else if (type.equals("checkbox")) {
            return CHECKBOX;
        } else if (type.equals("radio")) {
            return RADIO;
        } else if (type.equals("button") || type.equals("submit") || type.equals("reset")) {
            return BUTTON;
        } else if (type.equals("signature")) {
            return SIGNATURE;
        }
        return TEXT;
    }

    /** The text of the field: its value, or for a text field its content */
    private String getText(int kind) throws SAXException {
        String value = getStringAttribute(Atts.VALUE);
        if (value == null && kind <= FILE && content.length() > 0) {
            value = content.toString();
        }
        return value;
    }

    /** The height of one line of text in the field's text style */
    private float lineHeight() throws SAXException {
        PDFStyle style = getTextStyle(0);
        return style.getFontLeading();
    }

    /**
     * Without a <code>width</code>, a check box or radio button is as wide
     * as a line is high, a button as wide as its label, and any other field
     * takes the available width.
     */
    public float setWidth(float availableWidth) throws SAXException {
        float cw = setEdges(availableWidth) - edgew();
        if (!hasAttribute(Atts.WIDTH)) {
            int kind = getKind();
            if (kind == CHECKBOX || kind == RADIO) {
                cw = lineHeight();
            } else if (kind == BUTTON) {
                String label = getText(kind);
                cw = label == null ? lineHeight() : getTextStyle(0).getTextLength(label);
            }
        }
        this.w = cw + edgew();
        if (debug) {
            log("setWidth " + this.w);
        }
        return this.w;
    }

    /**
     * Without a <code>height</code>, a field is one line high, or as many
     * lines as its text has for a multi-line field.
     */
    public float setHeight() throws SAXException {
        int lines = 1;
        if (getKind() == MULTILINE) {
            String text = getText(MULTILINE);
            for (int i=0; text != null && i<text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lines++;
                }
            }
        }
        h = lineHeight() * lines + edgeh();
        float gh = guessHeight();
        if (gh > h) {
            h = gh;
        }
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0));
        if (debug) {
            log("setHeight " + h);
        }
        return h;
    }

    /**
     * Draw the field: create the form element at this block's position and
     * register it with the document's form.
     */
    void draw() throws SAXException {
        if (debug) {
            log("draw " + thisrect());
        }
        squash();
        if (drawBackground()) {
            addField();
        }
        postDrawBackground();
    }

    private void addField() throws SAXException {
        String name = getStringAttribute(Atts.NAME);
        if (name == null) {
            name = getId();
        }
        if (name == null) {
            document.warning("The form field " + this + " has no name and is left out");
            return;
        }
        int kind = getKind();
        String value = getText(kind);
        Form form = document.getPDF().getForm();
        FormElement existing = form.getElement(name);

        // The widget fills the inside of the borders; PDF coordinates run up from the bottom
        float ph = page.getHeight();
        float x1 = x + ml + bl, x2 = x + w - mr - br;
        float y1 = ph - (y + h - mb - bb), y2 = ph - (y + mt + bt);

        FormElement field;
        WidgetAnnotation widget;
        if (kind == CHECKBOX || kind == RADIO) {
            if (kind == RADIO && value == null) {
                document.warning("The radio button " + this + " has no value and is left out");
                return;
            }
            if (kind == CHECKBOX && value == null) {
                field = new FormCheckbox(page, x1, y1, x2, y2);
                widget = field.getAnnotation(0);
            } else {
                if (existing != null && existing.getClass() == (kind == RADIO ? FormRadioButton.class : FormCheckbox.class)) {
                    field = existing;
                } else {
                    field = kind == RADIO ? (FormElement)new FormRadioButton() : (FormElement)new FormCheckbox();
                }
                if (kind == RADIO) {
                    widget = ((FormRadioButton)field).addAnnotation(value, page, x1, y1, x2, y2);
                } else {
                    widget = ((FormCheckbox)field).addAnnotation(value, page, x1, y1, x2, y2);
                }
            }
        } else if (kind == CHOICE) {
            FormChoice choice = new FormChoice(FormChoice.TYPE_DROPDOWN, page, x1, y1, x2, y2);
            for (int i=0; i<options.size(); i++) {
                Option option = (Option)options.get(i);
                String text = option.getContent();
                String export = option.getStringAttribute(Atts.VALUE);
                choice.getOptions().put(export == null ? text : export, text);
            }
            if (value != null) {
                choice.setValue(value);
            }
            field = choice;
            widget = choice.getAnnotation(0);
        } else if (kind == BUTTON) {
            field = new FormButton(page, x1, y1, x2, y2);
            widget = field.getAnnotation(0);
            if (value != null) {
                widget.setValue(value);
            }
        } else if (kind == SIGNATURE) {
            FormSignature signature = new FormSignature();
            widget = signature.addAnnotation(page, x1, y1, x2, y2);
            field = signature;
        } else {
            FormText text = new FormText(page, x1, y1, x2, y2);
            text.setType(kind == PASSWORD ? FormText.TYPE_PASSWORD : kind == MULTILINE ? FormText.TYPE_MULTILINE : kind == FILE ? FormText.TYPE_FILESELECT : FormText.TYPE_NORMAL);
            if (value != null) {
                text.setValue(value);
            }
            field = text;
            widget = text.getAnnotation(0);
        }

        // The block draws its own box, so the widget has no background or border
        PDFStyle background = new PDFStyle();
        background.setLineColor(null);
        background.setFillColor(null);
        widget.setBackgroundStyle(background);
        widget.setTextStyle(getTextStyle(0));
        if (field != existing) {
            form.addElement(name, field);
        }
        if (debug) {
            log("field " + name + " " + field);
        }
    }
}
