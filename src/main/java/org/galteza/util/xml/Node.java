package org.galteza.util.xml;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a single Node in the document tree. A Node has a list of child
 * nodes and a map of attributes. Text content is represented by the {@link Text}
 * subclass.
 */
public class Node {

    private final String uri, prefix, localName;
    private final List kids;
    Node parent;
    private final Map attributes;

    /**
     * Create a Node with the given namespace URI and local name
     */
    public Node(String uri, String localName) {
        this(uri,null,localName);
    }

    /**
     * Create a Node with the given namespace URI, prefix, and local name
     */
    public Node(String uri, String prefix, String localName) {
        this.uri=uri;
        this.prefix=prefix;
        this.localName=localName;
        this.kids=new Node$1(this);
        this.attributes=new Node$0(this);
    }

    /**
     * The List of child nodes for this Node
     */
    public List getKids() { return kids; }

    /**
     * The Map of attributes for this Node, which are {@link Attribute}s mapped to
     * <code>String</code> values. 
     */
    public Map getAttributes() { return attributes; }

    /**
     * Utility method to parse a string attribute into an Attribute, with this
     * node as a qualifier.
     */
    Attribute parseAttribute(String name) {
        int i=name.indexOf(':');
        String uri=null;
        String prefix=null;
        if (i<0) {
            uri=this.uri;
        }
        else {
            prefix=name.substring(0,i);
            name=name.substring(i+1);
            uri=findURI(prefix);
        }
        return new Attribute(uri,prefix,name,this);
    }

    /**
     * Returns an attribute value for the given namespace-aware attribute name,
     * or <code>null</code> if there was no value.
     */
    public String getAttribute(String uri, String name) {
        return getAttributeValue(new Attribute(uri,null,name,this));
    }

    /**
     * Returns an attribute value for the given attribute name, which
     * can either be the local name, or of the form "prefix:local",
     * for which the appropriate namespace will be determined.
     */
    public String getAttribute(String name) {
        return getAttributeValue(parseAttribute(name));
    }

    /**
     * Helper function to get the string value stored for the supplied Attribute
     * on this Node, or <code>null</code> if there is none.
     */
    String getAttributeValue(Attribute a) {
        return (String)getAttributes().get(a);
    }

    /**
     * Set an namespace-aware attribute value for this Node.
     */
    public void setAttribute(String uri, String name, String value) {
        putAttribute(new Attribute(uri,null,name,this),value);
    }

    /**
     * Set an attribute for this Node. The name is supplied either as
     * the local name, or prefixed with a namespace
     */
    public void setAttribute(String name, String value) {
        putAttribute(parseAttribute(name),value);
    }

    /**
     * Utility method for {@link #setAttribute(String,String)}. A <code>null</code>
     * value removes the attribute.
     */
    void putAttribute(Attribute attribute, String value) {
        if (value==null)
            getAttributes().remove(attribute);
        else 
            getAttributes().put(attribute,value);
    }

    /**
     * Returns the local name of this Node, or null if it is a {@link Text}
     * node
     */
    public String getLocalName() { return localName; }
    /**
     * Returns the first child of this Node, or null if there isn't one.
     */
    public Node getFirstKid() { return kids.size()==0 ? null : (Node)kids.get(0); }
    /**
     * Returns the first Element child of this Node, or null if there isn't one.
     */
    public Node getFirstElementKid() { 
        for (int i=0;i<kids.size();i++)
            if (kids.get(i).getClass()==(elementClass==null?(elementClass=loadClass(strings[30])):elementClass)) return (Node)kids.get(i);
        return null;
    }
    /**
     * Returns the last child of this Node, or null if there isn't one.
     */
    public Node getLastKid() { return kids.size()==0 ? null : (Node)kids.get(kids.size()-1); }
    /**
     * Returns the parent for this Node, or null if this Node is a rootnode.
     */
    public Node getParent() { return parent; }

    /**
     * Get the namespace URI for this node, if any
     * @return the namespace URI for this node, or null if there is none
     */
    public String getURI() { if (uri==null && prefix!=null) return findURI(prefix); else return uri; }

    /**
     * Get the namespace prefix for this node, if any
     * @return the namespace prefix for this node, or null if there is none
     */
    public String getPrefix() { 
        if (prefix==null && uri!=null) return findPrefix(uri); else return prefix; 
    }

    /**
     * Utility method to find a namespace prefix for a namespace uri.
     * If the uri can't be found, return null.
     */
    String findPrefix(String uri) {
        if (uri==null) return null;
        for (Iterator i=getAttributes().entrySet().iterator();i.hasNext();) {
            final Map.Entry e=(Map.Entry)i.next();
            final Attribute key=(Attribute)e.getKey();
            final String value=(String)e.getValue();
            if (strings[31].equals(key.getRawPrefix()) && uri.equals(value))
                return key.getLocalName();
        }
        return getParent()==null ? null : getParent().findPrefix(uri);
    }

    /**
     * Utility method to find a namespace uri from a namespace prefix.
     * If the Node has no prefix defined, the default namespace is returned,
     * and if that can't be found return null.
     */
    String findURI(String prefix) {
        if (strings[31].equals(prefix)) return strings[32];
        if (strings[19].equals(prefix)) return strings[18];
        for (Iterator i=getAttributes().entrySet().iterator();i.hasNext();) {
            final Map.Entry e=(Map.Entry)i.next();
            final Attribute key=(Attribute)e.getKey();
            final String value=(String)e.getValue();
            if (prefix==null && strings[31].equals(key.getLocalName()))
                return value;
            if (strings[31].equals(key.getRawPrefix()) && prefix.equals(key.getLocalName())) 
                return value;
        }
        return getParent()==null ? null : getParent().findURI(prefix);
    }

    /**
     * Maps a known namespace string to its counterpart, or returns null
     * if the string is not known.
     */
    String mapNamespaceKeyword(String s) {
        if (s.equals(strings[18])) return strings[19];
        if (s.equals(strings[5])) return strings[12];
        if (s.equals(strings[17])) return strings[27];
        if (s.equals(strings[22])) return strings[24];
        if (s.equals(strings[28])) return strings[15];
        if (s.equals(strings[9])) return strings[7];
        if (s.equals(strings[6])) return strings[26];
        if (s.equals(strings[25])) return strings[8];
        if (s.equals(strings[13])) return strings[10];
        if (s.equals(strings[20])) return strings[11];
        if (s.equals(strings[14])) return strings[29];
        if (s.equals(strings[21])) return strings[23];
        if (s.equals(strings[4])) return strings[16];
        return null;
    }

    public void setPrefixMapping(String prefix, String uri) {
        setAttribute(strings[0]+prefix,uri);
    }

    public String toString() {
        return strings[2]+uri+strings[3]+prefix+strings[1]+localName+"";
    }

    static Class elementClass;

    static Class loadClass(final String classname) {
        try {
            return Class.forName(classname);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static char[] decodeChars(String s) {
        char[] chars=s.toCharArray();
        if (chars.length==1) chars[0]^=(char)71;
        return chars;
    }

    private static String decodeString(char[] s) {
        int l=s.length;
        for (int i=0;i<l;i++) { 
            s[i]^=(char)(i%5==0 ? 4 : i%5==1 ? 83 : i%5==2 ? 50 : i%5==3 ? 4 : 71); 
        }
        return new String(s).intern();
    }

    private static String strings[];
    static {
        strings=new String[] {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
        };
    }

}
