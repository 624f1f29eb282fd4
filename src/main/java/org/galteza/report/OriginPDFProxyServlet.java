package org.galteza.report;

import java.net.InetSocketAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The shortest concrete <code>PDFProxyServlet</code>: a request for
 * <code>/path?query</code> fetches the XML report at
 * <i>origin</i><code>/path?query</code>, where <i>origin</i> is the
 * <code>origin</code> init parameter (for example
 * <code>http://localhost:8000</code>), and returns it as a PDF.
 * <p>{@link #main} runs it in an embedded Jetty:
 * <code>java OriginPDFProxyServlet [port [origin]]</code>, by default on
 * localhost:8080 with the origin <code>http://localhost:8000</code>.
 */
public class OriginPDFProxyServlet extends PDFProxyServlet {

	public String getProxyURL(HttpServletRequest req, HttpServletResponse resp) {
		String query = req.getQueryString();
		return getInitParameter("origin") + req.getPathInfo() + (query==null ? "" : "?" + query);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new InetSocketAddress("localhost", args.length>0 ? Integer.parseInt(args[0]) : 8080));
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = context.addServlet(OriginPDFProxyServlet.class, "/*");
		holder.setInitParameter("origin", args.length>1 ? args[1] : "http://localhost:8000");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
