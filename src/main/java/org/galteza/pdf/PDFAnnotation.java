package org.galteza.pdf;

import java.awt.Color;
import java.util.Calendar;

import org.galteza.pdf2.Event;
import org.galteza.pdf2.WidgetAnnotation;

/**
 * Class representing an annotation in a document.
 * <p>
 * This class is used for both link annotations (those with destinations)
 * and text annotations (those with text contents).
 */
public class PDFAnnotation extends PDFWrapper {

    final org.galteza.pdf2.PDFAnnotation annotation;

    // Masked string constants, decoded when the class is loaded
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    Object unwrap() {
        return annotation;
    }
    PDFAnnotation(org.galteza.pdf2.PDFAnnotation annot) {
        this.annotation = annot;
    }

    /**
     * Create a new link annotation which performs the specified action when "clicked".
     * @param action the information about
     * the link - typically a PDFAction object you get from functions
     * like {@link PDFAction#goTo(PDFPage)},
     * {@link PDFAction#goToURL(URL)} and so on
     * @param border if true, a default style is set on the link so a border is drawn
     * around it - use <code>setColor</code> to change this later.
     */
    public static PDFAnnotation link(PDFAction action, boolean border) {
        org.galteza.pdf2.AnnotationLink annot = new org.galteza.pdf2.AnnotationLink();
        annot.setAction(action.action);
        if (border) {
            annot.setStyle(new org.galteza.pdf2.PDFStyle());
        }
        return new PDFAnnotation(annot);
    }
    public static final int TEXT_NOTE       = 0;
    public static final int TEXT_COMMENT    = 1;
    public static final int TEXT_HELP       = 2;
    public static final int TEXT_INSERT     = 3;
    public static final int TEXT_KEY        = 4;
    public static final int TEXT_NEWPARAGRAPH = 5;
    public static final int TEXT_PARAGRAPH  = 6;

    /**
     * Create a new textual annotation, similar in style to a "callout"
     * 
     * @param label A short label to identify the annotation when it is in it's collapsed state
     * @param contents The text of the annotation
     * @param open if set, the annotation is initially displayed in the document in
     * the "open" state. If not set, it is initially collapsed.
     * @param icon the icon for the annotation when in it's collapsed state. Any of the
     * <code>TEXT_XXX</code> constants.
     */
    public static PDFAnnotation text(String label, String contents, boolean open, int icon) {
        org.galteza.pdf2.AnnotationNote annot = new org.galteza.pdf2.AnnotationNote();
        String iconname = null;
        if (icon == TEXT_COMMENT) iconname = strings[3];
        else if (icon == TEXT_HELP) iconname = strings[2];
        else if (icon == TEXT_INSERT) iconname = strings[7];
        else if (icon == TEXT_KEY) iconname = strings[4];
        else if (icon == TEXT_NEWPARAGRAPH) iconname = strings[1];
        else if (icon == TEXT_PARAGRAPH) iconname = strings[5];
        else iconname = strings[6];
        if (iconname!=null)
            annot.setType(iconname,Color.yellow);
        annot.setOpen(open);
        annot.setAuthor(label);
        annot.setContents(contents);
        return new PDFAnnotation(annot);
    }

    /**
     * Create a new stamp-style annotation.
     *
     * @param type the name of the stamp
     */
    public static PDFAnnotation stamp(String type) throws IllegalArgumentException {
        String s = strings[0] + type;
        org.galteza.pdf2.AnnotationStamp stamp = new org.galteza.pdf2.AnnotationStamp(s,1);
        return new PDFAnnotation(stamp);
    }

    /**
     * Move the annotation to a new location on the page.
     * @param left the left hand side of the annotation.
     * @param lower the lower side of the annotation
     * @param right the right hand side of the annotation
     * @param upper the upper side of the annotation
     */
    public void setRectangle(float left, float lower, float right, float upper) {
        annotation.setRectangle(left, lower, right, upper);
    }
    /**
     * Get the position of the annotation on the page, the values
     * are designed to be passed to the setRectangle() of another annotation.
     * @return four floats describing the position of the annotation on the page.
     */
    public float[] getRectangle() {
        return annotation.getRectangle();
    }  

    /**
     * Get the type of the annotation.
     * @return the type of the annotation
     */
    public String getType() {
        return annotation.getType();
    }

    public PDFPage getPage() {
        return (PDFPage)PDFWrapper.wrap(annotation.getPage());
    }

    public void setPage(PDFPage p) {
        annotation.setPage(p.page);
    }

    public void setVisible(boolean visible) {
        annotation.setVisible(visible);
    }

    public void setPrintable(boolean printable) {
        annotation.setPrintable(printable);
    }

    public boolean isVisible() {
        return annotation.isVisible();
    }

    public boolean isPrintable() {
        return annotation.isPrintable();
    }

    /**
     * @param color the color of the link border or note, or null to remove a link's style.
     */
    public void setColor(Color color) {
        if (annotation instanceof org.galteza.pdf2.AnnotationLink) {
            if (color==null) {
                ((org.galteza.pdf2.AnnotationLink)annotation).setStyle(null);
            } else {
                org.galteza.pdf2.PDFStyle style = new org.galteza.pdf2.PDFStyle();
                style.setLineColor(color);
                ((org.galteza.pdf2.AnnotationLink)annotation).setStyle(style);
            }
        } else if (annotation instanceof org.galteza.pdf2.AnnotationNote) {
            ((org.galteza.pdf2.AnnotationNote)annotation).setType(((org.galteza.pdf2.AnnotationNote)annotation).getType(), color);
        }
    }

    /**
     * Get/set the PDFAction to be executed when the annotation is "clicked"
     */
    public void setAction(PDFAction action) {
        if (annotation instanceof org.galteza.pdf2.AnnotationLink) {
            ((org.galteza.pdf2.AnnotationLink)annotation).setAction(action==null ? null : action.action);
        }
    }
    public PDFAction getAction() {
        if (annotation instanceof org.galteza.pdf2.AnnotationLink) {
            return (PDFAction)PDFWrapper.wrap(((org.galteza.pdf2.AnnotationLink)annotation).getAction());
        } else if (annotation instanceof WidgetAnnotation) {
            return (PDFAction)PDFWrapper.wrap(((WidgetAnnotation)annotation).getAction(Event.CLICK));
        } else {
            return null;
        }
    }

    /**
     * Sets the text of a text annotation.
     */
    public void setTextAnnotationContents(String s) {
        if (annotation instanceof org.galteza.pdf2.AnnotationNote) {
            ((org.galteza.pdf2.AnnotationNote)annotation).setContents(s);
        } else if (annotation instanceof org.galteza.pdf2.AnnotationStamp) {
            ((org.galteza.pdf2.AnnotationStamp)annotation).setContents(s);
        }
    }
    public String getTextAnnotationContents() {
        if (annotation instanceof org.galteza.pdf2.AnnotationNote) {
            return ((org.galteza.pdf2.AnnotationNote)annotation).getContents();
        } else if (annotation instanceof org.galteza.pdf2.AnnotationStamp) {
            return ((org.galteza.pdf2.AnnotationStamp)annotation).getContents();
        } else {
            return null;
        }
    }
    /**
     * Set the label of a text annotation
     */
    public void setTextAnnotationLabel(String s) {
        if (annotation instanceof org.galteza.pdf2.AnnotationNote) {
            ((org.galteza.pdf2.AnnotationNote)annotation).setAuthor(s);
        }
    }
    public String getTextAnnotationLabel() {
        if (annotation instanceof org.galteza.pdf2.AnnotationNote) {
            return ((org.galteza.pdf2.AnnotationNote)annotation).getAuthor();
        } else {
            return null;
        }
    }

    /**
     * Get the last modification time of this annotation.
     */
    public Calendar getLastModified() {
        return annotation.getModifyDate();
    }

    /**
     * @param event One of {@link #EVENT_ONCLICK}, {@link #EVENT_ONMOUSEOVER}, etc.
     */
    public void setEventAction(int event, PDFAction action) {
        Event ev = null;
        if (annotation instanceof WidgetAnnotation) {
            if (event == EVENT_ONCLICK) ev = Event.CLICK;
            else if (event == EVENT_ONMOUSEOVER) ev = Event.MOUSEOVER;
            else if (event == EVENT_ONMOUSEOUT) ev = Event.MOUSEOUT;
            else if (event == EVENT_ONMOUSEDOWN) ev = Event.MOUSEDOWN;
            else if (event == EVENT_ONMOUSEUP) ev = Event.MOUSEUP;
            else if (event == EVENT_ONBLUR) ev = Event.BLUR;
            else if (event == EVENT_ONFOCUS) ev = Event.FOCUS;
            else if (event == EVENT_ONCHANGE) ev = Event.CHANGE;
            else if (event == EVENT_ONFORMAT) ev = Event.FORMAT;
            else if (event == EVENT_ONKEYPRESS) ev = Event.KEYPRESS;
            else if (event == EVENT_ONOTHERCHANGE) ev = Event.OTHERCHANGE;
            if (ev!=null) {
                if (event == EVENT_ONKEYPRESS || event == EVENT_ONFORMAT || event == EVENT_ONCHANGE || event == EVENT_ONOTHERCHANGE) {
                    ((WidgetAnnotation)annotation).getField().setAction(ev, action==null ? null : action.action);
                } else {
                    ((WidgetAnnotation)annotation).setAction(ev, action==null ? null : action.action);
                }
            }
        }
    }

    /**
     * @param event One of {@link #EVENT_ONCLICK}, {@link #EVENT_ONMOUSEOVER}, etc.
     */
    public PDFAction getEventAction(int event) {
        if (annotation instanceof WidgetAnnotation) {
            Event ev = null;
            if (event == EVENT_ONCLICK) ev = Event.CLICK;
            else if (event == EVENT_ONMOUSEOVER) ev = Event.MOUSEOVER;
            else if (event == EVENT_ONMOUSEOUT) ev = Event.MOUSEOUT;
            else if (event == EVENT_ONMOUSEDOWN) ev = Event.MOUSEDOWN;
            else if (event == EVENT_ONMOUSEUP) ev = Event.MOUSEUP;
            else if (event == EVENT_ONBLUR) ev = Event.BLUR;
            else if (event == EVENT_ONFOCUS) ev = Event.FOCUS;
            else if (event == EVENT_ONCHANGE) ev = Event.CHANGE;
            else if (event == EVENT_ONFORMAT) ev = Event.FORMAT;
            else if (event == EVENT_ONKEYPRESS) ev = Event.KEYPRESS;
            else if (event == EVENT_ONOTHERCHANGE) ev = Event.OTHERCHANGE;
            if (ev!=null) {
                if (event == EVENT_ONKEYPRESS || event == EVENT_ONFORMAT || event == EVENT_ONCHANGE || event == EVENT_ONOTHERCHANGE) {
                    return (PDFAction)PDFWrapper.wrap(((WidgetAnnotation)annotation).getField().getAction(ev));
                } else {
                    return (PDFAction)PDFWrapper.wrap(((WidgetAnnotation)annotation).getAction(ev));
                }
            }
        }
        return null;
    }

    public static final int EVENT_ONCLICK       = -1;
    public static final int EVENT_ONMOUSEOVER   = 0;
    public static final int EVENT_ONMOUSEOUT    = 1;
    public static final int EVENT_ONMOUSEDOWN   = 2;
    public static final int EVENT_ONMOUSEUP     = 3;
    public static final int EVENT_ONFOCUS       = 4;
    public static final int EVENT_ONBLUR        = 5;
    public static final int EVENT_ONCHANGE      = 6;
    public static final int EVENT_ONKEYPRESS    = 7;
    public static final int EVENT_ONFORMAT      = 8;
    public static final int EVENT_ONOTHERCHANGE = 9;

    public String toString() {
        String ret = strings[10] + getType() + strings[12];
        float[] f = getRectangle();
        ret += f[0] + "" + f[1] + "" + f[2] + "" + f[3] + "";
        if (getType().equals(strings[26])) {
            ret += strings[27] + getTextAnnotationLabel() + strings[31] + getTextAnnotationContents() + "";
        } else if (getType().equals(strings[8])) {
            String val = ((WidgetAnnotation)annotation).getValue();
            if (val != null)  {
                ret += strings[17] + val + "";
            }
        }
        if (!isVisible()) {
            ret += strings[22];
        }
        if (!isPrintable()) {
            ret += strings[14];
        }

        if (getAction()!=null) {
            ret += strings[18] + getAction() + "";
        }

        final String[] slots = {"", "", "", "", strings[20], strings[19], "", "", "", ""};
        for (int j=0; j<slots.length; j++) {
            final String[] evs = {strings[25], strings[28], strings[21], strings[30], strings[11], strings[24], strings[15], strings[23], strings[29], strings[13]};
            PDFAction act = getEventAction(j);
            if (act!=null) {
                ret += " " + evs[j] + strings[16] + act + "";
            }
        }

        ret += strings[9];
        return ret;
    }

    // Flips the first character of a single-character string before decoding
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x77;
        }
        return cs;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 8;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 119;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}
