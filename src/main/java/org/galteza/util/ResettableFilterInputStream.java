package org.galteza.util;

import java.io.InputStream;

/**
 * A filtering stream that can be reused: {@link #reset(InputStream)} starts it
 * again on a new source, discarding any state left from the previous one.
 */
public interface ResettableFilterInputStream {

    /**
     * Start reading again from the specified stream
     */
    public void reset(InputStream in);
}
