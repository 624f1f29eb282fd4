package org.galteza.pdf2;

/**
 * An event in a PDF which can trigger an action. Events belong to the
 * document, to a page, to a field or to a form.
 * 
 * @see PDF
 */

public final class Event {

    // Return name of this object
    public String toString() {
        return label;
    }

    /** Reserved - do not instantiate */
    private Event(String s) {
        label = s;
    }

    private String label;

    // Scrambled strings, initialized before the events that use them
    private static String[] strings = { 
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ),
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ),
        decode( toChars("") ), 
        decode( toChars("") ), 
        decode( toChars("") ),
    };    

    /**
     * Event indicating that a Document is being opened
     */
    public static final Event OPEN = new Event(decode( toChars("") ));
    
    /**
     * Event indicating that a Document is being closed
     */
    public static final Event CLOSE = new Event(decode( toChars("") ));

    /**
     * Event indicating that a Field has been clicked
     */
    public static final Event CLICK = new Event(strings[2]);

    /**
     * Event indicating that the mouse is over a Field.
     */
    public static final Event MOUSEOVER = new Event(decode( toChars("") ));

    /**
     * Event indicating that the mouse is no longer over a Field.
     */
    public static final Event MOUSEOUT = new Event(decode( toChars("") ));

    /**
     * Event indicating that a Field's button has been pressed
     */
    public static final Event MOUSEDOWN = new Event(decode( toChars("") ));

    /**
     * Event indicating that a Field's button has been released
     */
    public static final Event MOUSEUP = new Event(decode( toChars("") ));

    /**
     * Event indicating that a Field has received focus
     */
    public static final Event FOCUS = new Event(decode( toChars("") ));

    /**
     * Event indicating that a Field has lost focus
     */
    public static final Event BLUR = new Event(decode( toChars("") ));

    /**
     * Event indicating that a character has been typed into the Field. 
     */
    public static final Event KEYPRESS = new Event(decode( toChars("") ));


    /**
     * Event indicating that the Field's value is to be formatted
     */
    public static final Event FORMAT = new Event(decode( toChars("") ));

    /**
     * Event indicating that the Field's value has changed.
     */
    public static final Event CHANGE = new Event(decode( toChars("") ));

    /**
     * Event indicating that another Field's value has changed.
     */
    public static final Event OTHERCHANGE = new Event(decode( toChars("") ));

    /**
     * Event indicating that the document is about to be saved
     */
    public static final Event PRE_SAVE = new Event(decode( toChars("") ));

    /**
     * Event indicating that the document has been saved
     */
    public static final Event POST_SAVE = new Event(decode( toChars("") ));

    /**
     * Event indicating that the document is about to be printed
     */
    public static final Event PRE_PRINT = new Event(decode( toChars("") ));

    /**
     * Event indicating that the document has been printed
     */
    public static final Event POST_PRINT = new Event(decode( toChars("") ));

    /**
     * Enumerate all known Event objects
     */
    public static final Event[] ALL = new Event[] { OPEN, CLOSE, CLICK, MOUSEOVER, MOUSEOUT, MOUSEDOWN, MOUSEUP, FOCUS, BLUR, KEYPRESS, FORMAT, CHANGE, OTHERCHANGE, PRE_SAVE, POST_SAVE, PRE_PRINT, POST_PRINT };

    /* 
     * Return the document-level name for this event, or null if it
     * isn't a document event
     */
    static String getDocumentScriptName(Event event) {
        if (event == OPEN) 
            return strings[8];
        if (event == CLOSE)
            return strings[5];
        if (event == PRE_SAVE)
            return strings[3];
        if (event == POST_SAVE)
            return strings[6];
        if (event == PRE_PRINT)
            return strings[4];
        if (event == POST_PRINT)
            return strings[7];
        return null;
    }
    
    /* 
     * Return the page-level name for this event, or null if it
     * isn't a page event
     */
    static String getPageScriptName(Event event) {
        if (event == OPEN)
            return ""; 
        if (event == CLOSE)
            return ""; 
        return null;
    }
    
    /* 
     * Return the field-level name for this event, or null if it
     * isn't a field event
     */
    static String getFieldScriptName(Event event) {
        if (event == CLICK)
            return strings[2];
        if (event == MOUSEOVER)
            return ""; 
        if (event == MOUSEOUT)
            return ""; 
        if (event == MOUSEDOWN)
            return ""; 
        if (event == MOUSEUP)
            return ""; 
        if (event == FOCUS)
            return strings[0]; 
        if (event == BLUR)
            return strings[1];
        return null;
    }
    
    /* 
     * Return the form-level name for this event, or null if it
     * isn't a form event
     */
    static String getFormScriptName(Event event) {
        if (event == KEYPRESS)
            return "";
        if (event == FORMAT)
            return "";
        if (event == CHANGE)
            return "";
        if (event == OTHERCHANGE)
            return "";
        return null;
    }
    
    static boolean isDocumentEvent(Event event) {
        return event == OPEN || event == CLOSE || event == PRE_SAVE || event == POST_SAVE || event == PRE_PRINT || event == POST_PRINT;
    }
    
    static boolean isPageEvent(Event event) {
        return event == OPEN || event == CLOSE; 
    }
    
    static boolean isFieldEvent(Event event) {
        return event == CLICK || event == MOUSEOVER || event == MOUSEOUT || event == MOUSEDOWN || 
               event == MOUSEUP || event == FOCUS || event == BLUR;
    }
    
    static boolean isFormEvent(Event event) {
        return event == KEYPRESS || event == FORMAT || event == CHANGE || event == OTHERCHANGE;
    }
    
    private static char[] toChars(String s) { char[] c = s.toCharArray(); if (c.length == 1) c[0] ^= 97; return c; }
    private static String decode(char[] chars) { int s=chars.length; for (int i=0;i<s;i++) { chars[i]^=(i % 5)==0 ? 115 : (i % 5)==1 ? 91 : (i % 5)==2 ? 57 : (i % 5)==3 ? 122 : 97; } return new String(chars).intern(); }
}
