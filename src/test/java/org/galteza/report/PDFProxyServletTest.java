/*
 * Starts a JDK HttpServer as the origin and a Jetty server holding OriginPDFProxyServlet on all
 * paths, both on free localhost ports, with the origin's address passed to the servlet as its
 * "origin" init parameter. A request counter on the origin shows whether the proxy ever forwarded
 * anything. A GET is expected to fail inside the servlet with a 500 page carrying the stack trace.
 * A POST is expected to be refused with 405. Both servers are stopped whatever the assertions
 * find.
 */
package org.galteza.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * J5: the report proxy servlet in Jetty, in front of an origin serving XML,
 * both on localhost. With the string tables empty the request stops before
 * the origin is asked: the URL's protocol is compared with empty entries.
 */
public class PDFProxyServletTest {

    private static final String XML = "<?xml version=\"1.0\"?>\n<x><y>Hello</y></x>";

    @Test
    public void testProxyInJetty() throws Exception {
        // Keeps Jetty's startup banner and log lines out of the test output.
        System.setProperty("org.eclipse.jetty.util.log.announce", "false");
        System.setProperty("org.eclipse.jetty.LEVEL", "OFF");
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system pick a free port; the real one is read back for the servlet's
        // init parameter.
        HttpServer origin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        origin.createContext("/", exchange -> {
            // Any count above zero would mean the proxy got past its URL check and reached the
            // origin.
            asked.incrementAndGet();
            byte[] b = XML.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, b.length);
            exchange.getResponseBody().write(b);
            exchange.close();
        });
        origin.start();
        Server server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(OriginPDFProxyServlet.class, "/*").setInitParameter("origin", "http://localhost:"+origin.getAddress().getPort());
        server.setHandler(context);
        server.start();
        try {
            String base = "http://localhost:"+((ServerConnector)server.getConnectors()[0]).getLocalPort();

            HttpURLConnection get = (HttpURLConnection)new URL(base+"/report.xml").openConnection();
            // HttpURLConnection gives the body of an error response only through getErrorStream.
            assertEquals(500, get.getResponseCode());
            String page = read(get.getErrorStream());
            assertTrue(page, page.contains("java.net.MalformedURLException: http"));
            assertTrue(page, page.contains("at org.galteza.util.HttpRequestWriter.setURL("));
            assertEquals(0, asked.get());

            HttpURLConnection post = (HttpURLConnection)new URL(base+"/report.xml").openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            OutputStream out = post.getOutputStream();
            out.write(XML.getBytes("UTF-8"));
            out.close();
            // A POST is refused before the origin is contacted, so the count stays 0.
            assertEquals(405, post.getResponseCode());
            assertEquals(0, asked.get());
        } finally {
            // Stopping both in finally frees their ports and threads even when an assertion fails.
            server.stop();
            origin.stop(0);
        }
    }

    /**
     * Reads the stream to its end and closes it. ISO-8859-1 maps every byte to one char, so
     * decoding can never fail.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("ISO-8859-1");
    }
}
