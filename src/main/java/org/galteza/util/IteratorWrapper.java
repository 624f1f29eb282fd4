package org.galteza.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterator over the elements of another Iterator, leaving out those for
 * which {@link #skip} returns true. Subclasses override <code>skip</code>,
 * and may override {@link #next} to return something derived from the
 * element (calling <code>super.next()</code> to get it).
 */
public abstract class IteratorWrapper implements Iterator {
	private final Iterator source;
	private Object nextElement;
	private boolean hasNextElement;
	private boolean looked;

	/**
	 * Create an IteratorWrapper over the elements of <code>source</code>.
	 */
	public IteratorWrapper(Iterator source) {
		this.source = source;
	}

	/**
	 * Return true if the element should be left out of the iteration.
	 */
	protected abstract boolean skip(Object o);

	private void lookAhead() {
		if (!looked) {
			hasNextElement = false;
			nextElement = null;
			while (source.hasNext()) {
				Object o = source.next();
				if (!skip(o)) {
					nextElement = o;
					hasNextElement = true;
					break;
				}
			}
			looked = true;
		}
	}

	public boolean hasNext() {
		lookAhead();
		return hasNextElement;
	}

	public Object next() {
		lookAhead();
		if (!hasNextElement) {
			throw new NoSuchElementException();
		}
		Object o = nextElement;
		nextElement = null;
		hasNextElement = false;
		looked = false;
		return o;
	}

	/**
	 * Remove the element last returned by {@link #next} from the underlying
	 * collection. This is only possible before <code>hasNext()</code> has
	 * been called again, as that moves the underlying Iterator on.
	 */
	public void remove() {
		if (looked) {
			throw new IllegalStateException("remove() must directly follow next()");
		}
		source.remove();
	}
}
