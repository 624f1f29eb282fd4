/*
 * Checks that `ARC4OutputStream` encrypts a fixed key and message into the expected bytes. It also
 * checks that `reset` with the same key starts the keystream over, giving the same output when the
 * message is written as one byte followed by the rest.
 */
package org.galteza.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ARC4OutputStreamTest {

    @Test
    public void encryptsKnownVectorAndResets() throws IOException {
        byte[] expected = { (byte)0xBB, (byte)0xF3, 0x16, (byte)0xE8, (byte)0xD9, 0x40, (byte)0xAF, 0x0A, (byte)0xD3 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The expected array is the ciphertext of this key and plaintext; the output should equal
        // it after a single array write.
        ARC4OutputStream rc4 = new ARC4OutputStream(out, "Key".getBytes("US-ASCII"));
        rc4.write("Plaintext".getBytes("US-ASCII"));
        assertArrayEquals(expected, out.toByteArray());

        out.reset();
        rc4.reset(out, "Key".getBytes("US-ASCII"));
        byte[] text = "Plaintext".getBytes("US-ASCII");
        // Writing one byte, then the remaining 8 through the offset/length overload, must give the
        // same bytes as the whole-array write.
        rc4.write(text[0]);
        rc4.write(text, 1, text.length - 1);
        assertArrayEquals(expected, out.toByteArray());
    }
}
