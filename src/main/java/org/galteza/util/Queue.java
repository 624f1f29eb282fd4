package org.galteza.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A first-in, first-out queue of objects, that can also be read at any
 * position without removing anything.
 */
public class Queue {
	private final List items;

	/**
	 * Create an empty queue.
	 */
	public Queue() {
		items = new ArrayList();
	}

	/**
	 * Add an object at the tail of the queue.
	 */
	public void push(Object o) {
		items.add(o);
	}

	/**
	 * Remove and return the object at the head of the queue.
	 * @throws java.util.NoSuchElementException if the queue is empty
	 */
	public Object pop() {
		if (items.isEmpty()) {
			throw new java.util.NoSuchElementException("queue is empty");
		}
		return items.remove(0);
	}

	/**
	 * Return the object at the given position, counted from the head of
	 * the queue (0 is the head), without removing it.
	 * @throws IndexOutOfBoundsException if there is no such position
	 */
	public Object peek(int index) {
		return items.get(index);
	}

	/**
	 * Return the number of objects in the queue.
	 */
	public int size() {
		return items.size();
	}

	/**
	 * Return true if the queue holds no objects.
	 */
	public boolean isEmpty() {
		return items.isEmpty();
	}

	/**
	 * Remove every object from the queue.
	 */
	public void clear() {
		items.clear();
	}

	/**
	 * Reverse the order of the queue, so the tail becomes the head.
	 */
	public void reverse() {
		Collections.reverse(items);
	}

	public String toString() {
		return items.toString();
	}
}
