package org.galteza.report;

import org.xml.sax.SAXException;

/**
 * The interface that must be implemented to handle &lt;META&gt; tags in a document
 * that are not otherwise understood.
 *  
 */
public interface MetaHandler {
    
    /**
     * Set the value of a document tag.
     * @param name the tag name
     * @param value the value associated with that tag.
     */
    public void handleMetaTag(String name, String value) throws SAXException;
}
