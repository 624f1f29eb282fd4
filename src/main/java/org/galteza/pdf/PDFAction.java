/*
 * Wraps an inner org.galteza.pdf2.PDFAction so it can be handed out through this package. Each
 * static factory builds the inner action and wraps it, and the getters pass calls through to it.
 * Getters that return linked objects (next action, page, sound, annotation) rewrap them through
 * PDFWrapper.wrap. toString builds a description from those getters, using a class-wide string
 * table that decode fills in when the class loads.
 */
package org.galteza.pdf;

import java.net.URL;

public final class PDFAction extends PDFWrapper {

    /**
     * The wrapped inner action; every getter and setter here delegates to it, and it is
     * package-visible so other wrappers can pass it on.
     */
    final org.galteza.pdf2.PDFAction action;

    // Masked string constants, decoded when the class is loaded
    private static String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    Object unwrap() {
        return action;
    }

    /**
     * Package-private, so outside code gets instances only from the static factories below.
     */
    PDFAction(org.galteza.pdf2.PDFAction action) {
        this.action = action;
    }

    public static PDFAction goTo(PDFPage p) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goTo(p.page));
    }        
    public static PDFAction goTo(PDFPage p, float x, float y, float zoom) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goTo(p.page,x,y,zoom));
    }        
    public static PDFAction goToFit(PDFPage p) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToFit(p.page));
    }        
    public static PDFAction goToFitWidth(PDFPage p, float y) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToFitWidth(p.page,y));
    }        
    public static PDFAction goToFitHeight(PDFPage p, float x) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToFitHeight(p.page,x));
    }        
    public static PDFAction goToFitRectangle(PDFPage p, float x1, float y1, float x2, float y2) {
        // Converts two corners into an origin plus extent before delegating: corners (10,20) and
        // (110,70) pass width 100 and height 50. Reversed corners give negative values, which are
        // passed on unchanged.
        return new PDFAction(org.galteza.pdf2.PDFAction.goToFitRectangle(p.page,x1,y1,x2-x1,y2-y1));
    }        
    public static PDFAction goToURL(URL url) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToURL(url));
    }        
    public static PDFAction goToURL(URL url, boolean newwin) {
        return new PDFAction(org.galteza.pdf2.PDFAction.goToURL(url, newwin));
    }        
    public static PDFAction playSound(PDFSound s) {
        // Hands the inner library the sound's delegate field, not the PDFSound wrapper itself.
        return new PDFAction(org.galteza.pdf2.PDFAction.playSound(s.delegate));
    }        
    public static PDFAction playSound(PDFSound s, int repeats, boolean mix, boolean sync) {
        return new PDFAction(org.galteza.pdf2.PDFAction.playSound(s.delegate, repeats, mix, sync));
    }        

    public static PDFAction named(String name) {
        return new PDFAction(org.galteza.pdf2.PDFAction.named(name));
    }
    /**
     * Show a FormElement.
     */
    public static PDFAction showElement(FormElement element) {
        // Targets only the first annotation (index 0) of the element's field, and wraps the result
        // through PDFWrapper.wrap instead of calling the constructor directly.
        return (PDFAction)PDFWrapper.wrap(org.galteza.pdf2.PDFAction.showWidget(element.element.getAnnotation(0)));
    }
    /**
     * Hide a FormElement.
     */
    public static PDFAction hideElement(FormElement element) {
        return (PDFAction)PDFWrapper.wrap(org.galteza.pdf2.PDFAction.hideWidget(element.element.getAnnotation(0)));
    }

    /**
     * The HTTP values share bit 4, GET adds bit 8 and the image-map forms add bit 16: GET is 4+8,
     * image-map GET is 4+8+16, and image-map POST is 4+16.
     */
    public static final int METHOD_HTTP_GET = 12;
    public static final int METHOD_HTTP_IMAGEMAP_GET = 28;
    public static final int METHOD_HTTP_POST = 4;
    public static final int METHOD_HTTP_IMAGEMAP_POST = 20;
    public static final int METHOD_FDF = 0;
    public static final int METHOD_XML = 32;
    public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 128;
    public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = 1152;
    public static final int METHOD_PDF = 256;
    /**
     * Submit a form.
     */
    public static PDFAction formSubmit(String url, int method) {
        // Only exact matches with one of the constants are accepted, and m then equals method. A
        // combination such as METHOD_HTTP_POST|METHOD_XML (36) matches nothing and throws
        // IllegalArgumentException.
        int m = 0;
        if (method == METHOD_FDF) m = METHOD_FDF;
        else if (method == METHOD_FDF_WITH_ALL_ANNOTATIONS) m = METHOD_FDF_WITH_ALL_ANNOTATIONS;
        else if (method == METHOD_FDF_WITH_MY_ANNOTATIONS) m = METHOD_FDF_WITH_MY_ANNOTATIONS;
        else if (method == METHOD_HTTP_POST) m = METHOD_HTTP_POST;
        else if (method == METHOD_HTTP_GET) m = METHOD_HTTP_GET;
        else if (method == METHOD_HTTP_IMAGEMAP_GET) m = METHOD_HTTP_IMAGEMAP_GET;
        else if (method == METHOD_PDF) m = METHOD_PDF;
        else if (method == METHOD_HTTP_IMAGEMAP_POST) m = METHOD_HTTP_IMAGEMAP_POST;
        else if (method == METHOD_XML) m = METHOD_XML;
        else throw new IllegalArgumentException(strings[0]);
        return new PDFAction(org.galteza.pdf2.PDFAction.formSubmit(url, m));
    }
    
    /**
     * Reset a form.
     */
    public static PDFAction formReset() {
        return new PDFAction(org.galteza.pdf2.PDFAction.formReset());
    }

    /**
     * Import form data.
     */
    public static PDFAction formImportData(String url) {
        return new PDFAction(org.galteza.pdf2.PDFAction.formImportData(url));
    }

    /**
     * Run JavaScript
     */
    public static PDFAction formJavaScript(String js) {
        return new PDFAction(org.galteza.pdf2.PDFAction.formJavaScript(js));
    }


    public void setNext(PDFAction na) {
        // Passing null clears the chained action. Otherwise the inner action of na is linked, not
        // the wrapper.
        action.setNext(na==null ? null : na.action);
    }

    public PDFAction getNext() {
        return (PDFAction)PDFWrapper.wrap(action.getNext());
    }

    public String getType() {
        return action.getType();
    }

    public PDFPage getPage() {
        return (PDFPage)PDFWrapper.wrap(action.getPage());
    }

    public PDFSound getSound() {
        return (PDFSound)PDFWrapper.wrap(action.getSound());
    }

    public PDFAnnotation getAnnotation() {
        return (PDFAnnotation)PDFWrapper.wrap(action.getAnnotation());
    }

    public String getJavaScript() {
        return action.getJavaScript();
    }

    public String getURL() {
        return action.getURL();
    }

    public int getFormSubmitMethod() {
        return action.getFormSubmitMethod();
    }

    public float[] getGoToCoordinates() {
        // toString reads length from this result without a null check, so it relies on getting an
        // array back, possibly empty.
        return action.getGoToCoordinates();
    }

    public String toString() {
        // Appends the type, then the JavaScript, sound, page and next action when each is
        // non-null. Printing the next action calls its own toString, so the output follows the
        // whole chain.
        String ret = strings[6] + getType() + "";
        if (getJavaScript()!=null) {
            ret += strings[5] + getJavaScript() + "";
        }
        if (getSound()!=null) {
            ret += strings[3] + getSound() + "";
        }
        if (getPage()!=null) {
            ret += strings[7] + getPage() + "";
        }
        if (getNext()!=null) {
            ret += strings[2] + getNext() + "";
        }
        // The coordinates section is added only when the array has at least one element.
        float[] n = getGoToCoordinates();
        if (n.length>0) {
            ret += strings[4];
            for (int i=0; i<n.length; i++) {
                ret += ((i==0 ? "" : "")+n[i]);
            }
            ret += "";
        }
        ret += strings[1];
        return ret;
    }

    // Flips the first character of a single-character string before decoding
    private static char[] toChars(String s) {
        // Only a one-character input has its character pre-XORed with 0x62. decode then XORs it
        // with 50 at index 0, so the net change for that case is 0x62^50.
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x62;
        }
        return cs;
    }

    // XORs each character with a repeating five-value key
    private static String decode(char[] cs) {
        // The key cycles by index mod 5 through 50, 17, 15, 44 and 98; index 7, for example, uses
        // 15. The array is changed in place.
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 98;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // intern returns the JVM's shared instance for equal text, so identical decoded entries
        // refer to one String object.
        return new String(cs).intern();
    }
}
