/*
 * Turns a script string from a report document into a PDF action, choosing the kind of action from
 * the string's prefix or exact value. The branches build form JavaScript, a form submit with flags
 * taken from a named type, hide or show of each widget of a named form element, form reset, sound
 * play or named actions, and go-to actions for an element ID. Anything else becomes a URL action.
 * Go-to actions for an ID are cached in the document's named-action map, so a later script with
 * the same reference reuses them. Unknown submit types and unresolved elements or IDs produce
 * warnings through the document, and debug mode logs both the script and the result.
 */
package org.galteza.report;

import java.util.List;

import org.galteza.pdf2.FormElement;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFSound;
import org.xml.sax.SAXException;

class Action {

    private static String[] strings = new String[] { 
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
        xorDecode(xorKeyChars("")),
    };

    /**
     * Private constructor: only the static parse method is used.
     */
    private Action() { }

    /**
     * Returns null when script is null, when the named form element is missing, when no sound
     * resource is found, or when an ID reference cannot be resolved.
     */
    public static PDFAction parse(String script, Document doc) throws SAXException {
    
        if(doc.debug)
            doc.log(strings[11]+script+"");
            PDFAction action = null;
            PDF pdf = doc.getPDF();
            if(script == null) {
            }
            else if(script.startsWith(strings[13])) {
                // Everything after the first 11 characters is passed on as the script body.
                action = PDFAction.formJavaScript(script.substring(11));
            }         
            else if(script.startsWith(strings[17]) && script.charAt(script.length()-1) == ')') {
                int comma = script.lastIndexOf("");
                String href = null;
                String type = strings[21]; 
                // When the separator is found past index 0, the text from character 11 up to it is
                // the target. The text after it, up to the closing parenthesis, is the submit
                // type, trimmed and lower-cased. Otherwise the target runs from character 11 to
                // the parenthesis and the default type stays.
                if(comma > 0) {
                    href = script.substring(11,comma).trim();
                    type = script.substring(comma+1, script.length()-1).trim().toLowerCase();
                }
                else
                    href = script.substring(11,script.length()-1).trim();
                // Flags default to 4, which is also kept when the type is not recognised and a
                // warning is logged. Some types combine bits; for example, 4|16 = 20 and 1024|128
                // = 1152.
                int flags = 4;
                if(type.equals(strings[21]))
                    flags = 4;
                else if(type.equals(strings[1]))
                    flags = 4|16;
                else if(type.equals(strings[14]))
                    flags = 0;
                else if(type.equals(strings[8]))
                    flags = 1024|128;
                else if(type.equals(strings[15]))
                    flags = 128;
                else if(type.equals(strings[19]))
                    flags = 32;
                else if(type.equals(strings[4]))
                    flags = 256;
                else
                    doc.warning(strings[23]+type+"");
                
                action = PDFAction.formSubmit(href, flags);
            }
            else if((script.startsWith(strings[12]) || script.startsWith(strings[0])) && script.charAt(script.length()-1) == ')') {
                // The element name runs from character 9 up to the closing parenthesis and is
                // trimmed. The hide flag repeats the prefix test so both prefixes share this code.
                String elem = script.substring(9,script.length()-1).trim();
                boolean hide = script.startsWith(strings[12]);
                FormElement fe = pdf.getForm().getElement(elem);
                if(fe == null) {
                    doc.warning(strings[6]+elem+strings[18]);
                    action = null;
                }
                else {
                    List widgets = fe.getAnnotations();
                    // The first widget's action heads a chain, and at least one annotation is
                    // expected. Each further widget's action is inserted directly after the head
                    // and takes over the head's old next link. Widgets 1 to n therefore follow
                    // widget 0 in reverse order: with three widgets the chain is 0, 2, 1.
                    action = hide ? PDFAction.hideWidget(fe.getAnnotation(0)) : PDFAction.showWidget(fe.getAnnotation(0));
                    for(int i=1;i<widgets.size();i++) {
                        PDFAction action2 = hide ? PDFAction.hideWidget(fe.getAnnotation(i)) : PDFAction.showWidget(fe.getAnnotation(i));
                        action2.setNext(action.getNext());
                        action.setNext(action2);
                    }
                }
            }
            else if(script.equals(strings[22])) {
                action = PDFAction.formReset();
            }
            else if(script.startsWith(strings[5])) {
                // In this prefix group, the sound form takes the resource path from character 14
                // up to but not including the last character. It resolves the path to a URL and
                // builds an action only if the document returns a sound. Other scripts become
                // named actions from character 4 on.
                if(script.startsWith(strings[3])) {
                    PDFSound sound = doc.getSoundResource(doc.toURL(script.substring(14,script.length()-1)));
                    if(sound != null)
                        action = PDFAction.playSound(sound);
                }
                else
                    action = PDFAction.named(script.substring(4));
            }
            else if(script.startsWith("")) {
                // The reference is the script minus its first character; an existing named action
                // for it is returned as it is.
                String ref = script.substring(1);
                action = (PDFAction) pdf.getNamedActions().get(ref);
                if(action == null) {
                    
                    String fit = "";
                    if(ref.indexOf("") > 0) {
                        fit = ref.substring(ref.indexOf("")+1);
                        ref = ref.substring(0, ref.indexOf(""));
                    }
                    if(doc.debug)
                        doc.log(strings[9]+ref+strings[10]+fit+strings[20]);
                    // Climb to the nearest enclosing block that has a page
                    AbstractBlock block = (AbstractBlock)doc.getNodeByID(ref);
                    while(block != null && block.page == null && block.getParent() instanceof AbstractBlock)
                        block = (AbstractBlock)block.getParent();
                    if(block != null) {
                        // In the fit case, a Page fits the whole page, and any other block fits a
                        // rectangle widened by 10 units to the left and by 10 above and below. Its
                        // bottom is flipped to PDF coordinates: for example, page height 792, y
                        // 100 and h 50 give 792 - 160 = 632.
                        if(fit.equals(strings[7]))
                            if(block instanceof Page)
                                action = PDFAction.goToFit(block.page);
                            else
                                action = PDFAction.goToFitRectangle(block.page, block.x - 10, block.page.getHeight() - (block.y + block.h + 10), block.w + 10, block.h + 20);
                        else {
                            // Otherwise the target is the page top for a Page. For other blocks it
                            // is the height minus y plus 10, that is, 10 units above the block's
                            // top edge; for example, height 792 and y 100 give 702.
                            if(block instanceof Page)
                                action = PDFAction.goTo(block.page, 0, block.page.getHeight(), 0);
                            else
                                action = PDFAction.goTo(block.page, 0, block.page.getHeight() - block.y + 10, 0);
                        }
                        // Cached under the reference, so later scripts naming the same ID get this
                        // action from the map lookup at the top of the branch.
                        pdf.getNamedActions().put(ref, action);
                    }
                    else
                        doc.warning(strings[16]+script+"");
                }
            }
            else
                action = PDFAction.goToURL(doc.toURL(script));
            

            if(doc.debug)
                doc.log(strings[2]+action+"");
            return action;
    }

    /*
     * Converts an encoded string to characters, masking the single
     * character of a short string.
     */
    private static char[] xorKeyChars(String keyAsString) {
        char[] keyAsChars = keyAsString.toCharArray();
        if(keyAsChars.length == 1) {
            keyAsChars[0] = (char)(keyAsChars[0] ^ 124);
        }
        return keyAsChars;
    }

    /*
     * Decodes the characters against a repeating five-character mask.
     */
    private static String xorDecode(char[] chars) {
        char[] xor = new char[] { 38,11,2,126,124 };
        for(int i=0, len=chars.length; i<len; i++) {
            chars[i] = (char)(chars[i]^xor[i%xor.length]);
        }
        return new String(chars).intern();
    }
    
}
