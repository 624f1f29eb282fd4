package org.galteza.pdf;

import java.util.AbstractList;
import java.util.List;

/**
 * A view of a list of org.galteza.pdf2 objects that wraps elements on the
 * way out and unwraps them on the way in.
 */
class WrappedList extends AbstractList {

    private final List list;

    WrappedList(List listIn) {
        list = listIn;
    }

    public int size() { return list.size(); }

    public Object get(int n) {
        return PDFWrapper.wrap(list.get(n));
    }

    public void add(int n,Object e) {
	list.add(n,((PDFWrapper)e).unwrap());
    }

    public Object set(int n,Object e) {
	return PDFWrapper.wrap(list.set(n,((PDFWrapper)e).unwrap()));
    }

    public Object remove(int n) {
        return PDFWrapper.wrap(list.remove(n));
    }
}
