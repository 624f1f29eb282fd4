package org.galteza.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A <code>Map</code> that calls a {@link CacheEntry#expire} method on values that have a finite
 * lifetime in the cache.
 */
public class CacheMap implements Map {
	private Map store;
	private Map tasks;
	private Timer timer;

	private class ExpiringTask extends TimerTask {
		private WeakReference keyRef;
		private long expiresAt;
		private CacheMap owner;

		public ExpiringTask(Object key, long delay, CacheMap owner) {
			keyRef = new WeakReference(key);
			this.owner = owner;
			expiresAt = delay + System.currentTimeMillis();
		}

		public void run() {
			Object key = keyRef.get();
			tasks.remove(key, this);
			if (key != null && store.containsKey(key)) {
				Object value = store.remove(key);
				if (value instanceof CacheEntry) {
					((CacheEntry)value).expire(key, owner);
				}
			}
		}
		
		public long getTTL() {
			return expiresAt - System.currentTimeMillis();
		}
	}

	/**
	 * Create a CacheMap that stores its data in a HashMap.
	 */
	public CacheMap() {
		this(new HashMap());
	}

	/**
	 * Create a CacheMap that stores its data within another <code>Map</code>.
	 */
	public CacheMap(Map store) {
		this.store = Collections.synchronizedMap(store);
		this.tasks = Collections.synchronizedMap(new HashMap());
		this.timer = new Timer(true);
	}

	/**
	 * Put a value into the map, that will expire after a fixed time.
	 * @param key the key to store the value under
	 * @param value the value to store
	 * @param ttl the time in milliseconds to keep this object around for
	 */
	public Object put(Object key, Object value, long ttl) {
		cancelTask(key);
		Object prev = store.put(key, value);
		ExpiringTask task = new ExpiringTask(key, ttl, this);
		tasks.put(key, task);
		timer.schedule(task, ttl);
		return prev;
	}   
	
	private void cancelTask(Object key) {
		ExpiringTask task = (ExpiringTask)tasks.get(key);
		if (task != null) {
			task.cancel();
			tasks.remove(key);
		}
	}
	
	/**
	 * Find out when an item in the map is going to expire
	 * @param key the key of the element
	 * @return the time in milliseconds before the element will expire,
	 * or Long.MAX_VALUE if the element is permanent.
	 */		
	public long getTTL(Object key) {
		ExpiringTask task = (ExpiringTask)tasks.get(key);
		long ttl = Long.MAX_VALUE;
		if (task != null) {
			ttl = task.getTTL();
		}
		return ttl;
	}
	
	/**
	 * Indefinitely stores a value in the Map
	 */
	public Object put(Object key, Object value) {
		cancelTask(key);
		return store.put(key, value);
	}
	
	public Object get(Object key) {
		return store.get(key);
	}
	
	public Object remove(Object key) {
		cancelTask(key);
		return store.remove(key);
	}
	
	public void clear() {
		store.clear();
		tasks.clear();
		timer.cancel();
		timer = new Timer(true);
	}
	
	public boolean isEmpty() {
		return store.isEmpty();
	}
	
	public boolean containsKey(Object key) {
		return store.containsKey(key);
	}
	
	public boolean containsValue(Object value) {
		return store.containsValue(value);
	}
	
	public Set entrySet() {
		return store.entrySet();
	}
	
	public Set keySet() {
		return store.keySet();
	}
	
	public int hashCode() {
		return store.hashCode();
	}
	
	public boolean equals(Object o) {
		return store.equals(o);
	}
	
	public Collection values() {
		return store.values();
	}
	
	public int size() {
		return store.size();
	}
	
	public void putAll(Map t) {
		throw new UnsupportedOperationException();
	}
}
