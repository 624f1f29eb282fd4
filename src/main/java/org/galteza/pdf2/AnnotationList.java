package org.galteza.pdf2;

import java.util.AbstractList;

/**
 * A live <code>java.util.List</code> view of a {@link PDFArray}: changes to the list
 * change the array. Subclasses check what may be added (pages, annotations,
 * bookmarks). Dictionaries added through the list join the owner's document.
 */
class AnnotationList extends AbstractList {

    /**
     * The object the list belongs to (a document, page, bookmark or field).
     */
    protected final Object owner;

    /**
     * The array the list shows.
     */
    protected final PDFArray array;

    AnnotationList(Object owner, PDFArray array) {
        if (array == null) {
            throw new NullPointerException("Array is null");
        }
        this.owner = owner;
        this.array = array;
    }

    public Object get(int index) {
        return array.get(index);
    }

    public int size() {
        return array.size();
    }

    public void add(int index, Object element) {
        if (index < 0 || index > array.size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + array.size());
        }
        array.insert(index, (PDFObject)element);
        attach(element);
        modCount++;
    }

    public Object set(int index, Object element) {
        Object old = array.set(index, (PDFObject)element);
        if (old != element) {
            detach(old);
            attach(element);
        }
        return old;
    }

    public Object remove(int index) {
        Object old = array.remove(index);
        detach(old);
        modCount++;
        return old;
    }

    // A dictionary added to the list joins the owner's document
    private void attach(Object element) {
        if (element instanceof PDFDictionary && owner instanceof PDFDictionary) {
            PDF pdf = ((PDFDictionary)owner).getPDF();
            if (pdf != null) {
                ((PDFDictionary)element).setPDF(pdf);
            }
        }
    }

    // A dictionary removed from the list leaves the owner's document, unless it is still listed
    private void detach(Object element) {
        if (element instanceof PDFDictionary && owner instanceof PDFDictionary && !array.contains((PDFObject)element)) {
            PDFDictionary d = (PDFDictionary)element;
            if (d.getPDF() != null && d.getPDF() == ((PDFDictionary)owner).getPDF()) {
                d.setPDF(null);
            }
        }
    }
}
