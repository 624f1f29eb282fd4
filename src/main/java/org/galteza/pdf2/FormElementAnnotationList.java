/*
 * Keeps a form field's widget annotations in step with the pages and with the field itself as the
 * list changes. set and add first pass the new object through isAlreadyPresent, which makes a
 * duplicate a no-op and throws on invalid input. A leading FormFieldAnnotation gets special
 * handling: set and remove detach it, and add first swaps it for its createStandalone() result.
 */
package org.galteza.pdf2;

/**
 * The java.util.List of annotations returned by FormElement.getAnnotations().
 * The first entry may be the field dictionary itself, acting as its own widget.
 */
class FormElementAnnotationList extends AnnotationList {

	/**
	 * The field whose arrays set and add read and write; kept apart from the parent passed to the
	 * superclass.
	 */
	private final FormElement owner;

	FormElementAnnotationList(FormElement field, Object parent, PDFArray items) {
		super(parent, items);
		this.owner = field;
	}

	public Object set(int i, Object o) {
		if (isAlreadyPresent(o))
			return null;
		PDFArray tokens = owner.getArray(strings[3]);
		if (i == 0 && tokens.get(0) instanceof FormFieldAnnotation) {
			((FormFieldAnnotation)tokens.get(0)).detach();
		}
		Object old = super.set(i ,o);
		// The replaced widget is also taken out of its page's annotation list.
		if (((WidgetAnnotation)old).getPage() != null)
			((WidgetAnnotation)old).getPage().getAnnotations().remove(old);
		return old;
	}

	public void add(int i, Object o) {
		if (isAlreadyPresent(o))
			return;
		PDFArray tokens = owner.getArray(strings[3]);
		// A FormFieldAnnotation can never be added; this throws IllegalArgumentException.
		if (o instanceof FormFieldAnnotation)
			throw new IllegalArgumentException(strings[5]);
		if (owner.get(strings[4]) != tokens)
			owner.put(strings[4], tokens);
		// The leading entry is replaced in place before the new entry goes in, so index 0 stays
		// filled.
		if (tokens.size() > 0 && tokens.get(0) instanceof FormFieldAnnotation) {
			tokens.set(0, ((FormFieldAnnotation)tokens.get(0)).createStandalone());
		}
		super.add(i ,o);
	}

	public Object remove(int i) {
		PDFAnnotation a = (PDFAnnotation) get(i);
		if (a.getPage() != null)
			a.getPage().getAnnotations().remove(a);
		// Detaching happens only at index 0, the same slot that set checks.
		if (i == 0 && a instanceof FormFieldAnnotation) {
			((FormFieldAnnotation)a).detach();
		}
		return super.remove(i);
	}

	/* Return true if the annotation is already in this list, in which case
	 * the Set/Add is skipped. Throws IllegalArgumentException if the
	 * annotation belongs to another field.
	 */
	private boolean isAlreadyPresent(Object o) {
		// Checks run in order: null throws NullPointerException, a non-widget throws
		// ClassCastException, an entry already in the list returns true, and another field's
		// widget throws IllegalArgumentException.
		if (o == null)
			throw new NullPointerException(strings[1]);
		if (!(o instanceof WidgetAnnotation))
			throw new ClassCastException(strings[2]);
		if (array.contains((PDFObject) o)) {
			return true;
		}
		FormElement tf = ((WidgetAnnotation)o).getField();
		if (tf != null && tf != super.owner)
			throw new IllegalArgumentException(strings[0]);
		return false;
	}

	private static final String[] strings = new String[] {
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode("")),
		decodeChars(decode(""))
	};
	static private final char[] decode(final String s) {
		final char[] c = s.toCharArray();
		if (c.length == 1) {
			c[0] ^= 103;
		}
		return c;
	}
	static private final String decodeChars(final char[] s) {
		final int len = s.length;
		final char[] b = s;
		for (int i=0; len > i; i++ ) {
			int key;
			switch (i % 5) {
				case 0 : 
					key = 43;
					break;
				case 1 : 
					key = 111;
					break;
				case 2 : 
					key = 34;
					break;
				case 3 : 
					key = 124;
					break;
				default : 
					key = 103;
					break;
			}
			b[i] ^= key;
		}
		return new String(b).intern();
	}
}
