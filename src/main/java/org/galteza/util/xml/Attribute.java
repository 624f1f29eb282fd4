package org.galteza.util.xml;

/**
 * The name of an attribute on a {@link Node}: a namespace URI and a local name,
 * with the prefix it was written with. Two attributes are equal when their
 * namespace URI and local name are, whatever their prefixes.
 */
class Attribute {

    private final String uri, prefix, localName;
    Attribute(String uri, String prefix, String localName, Node owner) {
        this.uri=uri;
        this.prefix=prefix;
        this.localName=localName;
    }

    /**
     * Returns the prefix this attribute was written with, or null
     */
    String getRawPrefix() { return prefix; }

    /**
     * Returns the local name of this attribute
     */
    String getLocalName() { return localName; }

    public boolean equals(Object o) {
        if (!(o instanceof Attribute)) return false;
        Attribute a=(Attribute)o;
        return localName.equals(a.localName) && (uri==null ? a.uri==null : uri.equals(a.uri));
    }

    public int hashCode() {
        return localName.hashCode() ^ (uri==null ? 0 : uri.hashCode());
    }
}
