package org.galteza.util.xml;

/**
 * Represents a single Text node in the document tree. Its content can be
 * read and changed using {@link #getValue} and {@link #setValue}.
 */
public class Text extends Node {

    private StringBuffer buffer;
    
    /**
     * Create a new Text node using the specific value
     */
    public Text(char[] ch,int start,int len) { 
        super(null,null,null);
        buffer=new StringBuffer(len);
        buffer.append(ch,start,len);
    }

    /**
     * @see #Text(char[],int,int)
     */
    public Text(String text) {
        this(text.toCharArray(),0,text.length());
    }

    // As Text is being built, allow more characters to be added
    void append2(char[] ch,int start,int len) { 
        buffer.append(ch,start,len);
    }

    /**
     * Returns the value of this Text node
     */
    public String getValue() { return buffer.toString(); }
    /**
     * Sets the value of this Text node
     */
    public void setValue(String value) { buffer=new StringBuffer(value); }
}
