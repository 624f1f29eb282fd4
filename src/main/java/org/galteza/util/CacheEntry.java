package org.galteza.util;

/**
 * These objects can be placed into a {@link CacheMap}.
 * The {@link CacheMap} will call the {@link #expire} method
 * at the CacheEntry's expiry time (or as soon as possible afterwards)
 */
public interface CacheEntry {

	/**
	 * Called on the CacheEntry when it has expired.
	 * @param key the key that was used to put this object in the map
	 * @param observer the cache that has expired this object
	 */
	public void expire(Object key, CacheMap observer);
}
