package org.galteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * J13: an origin's response copied into a response writer, as the proxy
 * servlets pass it on. The body arrives from a socket, whose available() is
 * usually 0, and a 204 or 304 has no Content-Type.
 */
public class HttpResponseWriterTest {

    private static HttpResponseReader response(int status, byte[] body) {
        HttpResponseReader r = new HttpResponseReader();
        r.setStatus(status, "");
        r.setInputStream(new ByteArrayInputStream(body) {
            public int available() {
                return 0;
            }
        });
        return r;
    }

    @Test
    public void testCopyOfAResponse() throws Exception {
        byte[] body = new byte[10000];
        for (int i=0; i<body.length; i++) {
            body[i] = (byte)(i*7);
        }
        HttpResponseWriter w = new HttpResponseWriter(response(200, body));
        assertArrayEquals(body, ((ByteArrayOutputStream)w.getOutputStream()).toByteArray());

        w = new HttpResponseWriter(response(204, new byte[0]));
        assertEquals(0, ((ByteArrayOutputStream)w.getOutputStream()).size());
    }
}
