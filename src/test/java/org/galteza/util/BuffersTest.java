/*
 * Tests `ByteBuffer` and `SeekableInputStream`. `ByteBuffer` values narrowed in place are compared
 * by content, for hashing and number parsing. A buffer with nothing in it must not parse as a
 * number, wherever it sits. The stream's `mark` and `reset` must return to the marked byte.
 */
package org.galteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BuffersTest {

    @Test
    public void byteBufferKeysAndNumbers() {
        // equal contents, different arrays and offsets: one key
        ByteBuffer part = new ByteBuffer("x-42");
        // Narrows the buffer in place to "-42". It must then hash and compare equal to a separate
        // buffer holding only "-42".
        part.substringInline(1, 4);
        Set set = new HashSet();
        set.add(new ByteBuffer("-42"));
        assertTrue(set.contains(part));
        assertEquals(-42, part.parseInt());
        // an empty buffer, in the middle and at the end of its array, is no number
        for (int at = 2; at <= 3; at++) {
            // Each pass copies the narrowed buffer and narrows the copy to zero length at position
            // 2 and then 3. `parseInt` must throw `NumberFormatException` rather than return 0.
            ByteBuffer empty = new ByteBuffer(part);
            empty.substringInline(at, at);
            try {
                empty.parseInt();
                fail("parsed an empty buffer at " + at);
            } catch (NumberFormatException e) {
                // expected
            }
        }
    }

    @Test
    public void seekableStreamMarkAndReset() throws Exception {
        SeekableInputStream in = new SeekableInputStream(new ByteArrayInputStream("abcdef".getBytes("ISO-8859-1")));
        in.read();
        in.read();
        // Marks at index 2 ('c'). After two more reads, `reset` must return there.
        in.mark(100);
        assertEquals('c', in.read());
        in.read();
        in.reset();
        assertEquals('c', in.read());
    }
}
