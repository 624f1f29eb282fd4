package org.galteza.report;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.galteza.pdf2.PDF;
import org.galteza.util.HttpProxyServlet;
import org.galteza.util.HttpRequestReader;
import org.galteza.util.HttpRequestWriter;
import org.galteza.util.HttpResponseReader;
import org.galteza.util.HttpResponseWriter;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A subclass of <code>HttpProxyServlet</code> which fetches a PDF document
 * stored as XML, and converts it to PDF. Use this to expose your XML
 * reports as PDF documents in situ.
 *
 */
public abstract class PDFProxyServlet extends HttpProxyServlet implements ErrorHandler {

	private static String[] strings = {decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
			decodeString(decodeChars("")),decodeString(decodeChars(""))};
	/**
	 * Initialize the servlet, setting the report license key from an
	 * init parameter if one is given.
	 */
	public void init() throws ServletException {
		super.init();
		ServletConfig config = getServletConfig();
		String lk = config.getInitParameter(strings[9]);
		if (lk!=null)
			ReportParser.setLicenseKey(lk);
	}

	public HttpRequestWriter getRequest(HttpRequestReader in, HttpServletResponse response) throws ServletException, IOException {
		HttpRequestWriter out = null;
		String url = getProxyURL(in.getUnderlyingRequest(), response);
		if (url!=null) {
			out = new HttpRequestWriter(in);
			out.setURL(url);
			out.clearHeader(strings[10]);
		}
		return out;
	}

	public HttpResponseWriter getResponse(HttpResponseReader in) throws ServletException, IOException {
		HttpResponseWriter out;

		// If there's a problem, or empty/bad content, just pass it on
		if (in.getStatus()<200 || in.getStatus()>299 || in.getStatus()==204) {
			out = new HttpResponseWriter(in);
		} else {
			out = new HttpResponseWriter();
			out.setStatus(in.getStatus(), in.getStatusMessage());
			out.setHeader(strings[11], strings[13]);
	
			PDF pdf;
			InputSource source = new InputSource();
			source.setByteStream(in.getInputStream());
			source.setSystemId(in.getURL());
			try {
				ServletConfig config = getServletConfig();
				ReportParser parser = ReportParser.getInstance(config.getInitParameter(strings[12]));
				parser.setErrorHandler(this);
				initParser(parser);
				parser.setMetaHandler(new MetaCallback(in,out,this));
				pdf = parser.parse(source);
			} catch (SAXException e) {
				if (e.getException()!=null)
					throw new ServletException(e.getException());
				throw new ServletException(e);
			}
			
			pdf.render(out.getOutputStream());
		}
		return out;
	}

	/**
	 * This method is called whenever the parser reports
	 * a meta tag, and sets the matching headers in the
	 * returned document.
	 */
	public void metaTag(HttpResponseReader in, HttpResponseWriter out, String name, String content) throws ServletException, IOException {
		if (name.toUpperCase().startsWith(strings[6])) {
			out.setHeader(name.substring(5), content);
		} else if (name.equalsIgnoreCase(strings[3])) {
			out.setHeader(strings[5], strings[7] + content + "");
		} else if (name.equalsIgnoreCase(strings[8])) {
			int value = 0;
			int prev = 0;
			int[] weights = { };
			if (Character.isDigit(content.charAt(content.length()-1)))
				content = content+"";
			try {
				for (int i=0;i<content.length();i++) {
					int n = strings[4].indexOf(content.charAt(i));
					if (n>=0) {
						value += Integer.parseInt(content.substring(prev,i)) * weights[n];
						prev = i+1;
					}
				}
			} catch (NumberFormatException e) {
				value = 0;
			}
			out.setHeader(strings[2], strings[1] + value);
			out.setHeader(strings[0], strings[1] + value);
		}
	}

	/**
	 * Get the URL to be proxied. If this method returns <code>null</code>,
	 * no proxied request is created.
	 */
	public abstract String getProxyURL(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException; 

	/**
	 * This method is called after each <code>ReportParser</code> is constructed, but
	 * before it is used. The default implementation does nothing. You can override
	 * it to customise the parser's configuration.
	 */
	public void initParser(ReportParser parser) {
	}

	private class MetaCallback implements MetaHandler {
		private HttpResponseReader in;
		private HttpResponseWriter out;
		private PDFProxyServlet servlet;
		public MetaCallback(HttpResponseReader in, HttpResponseWriter out, PDFProxyServlet servlet) {
			this.in = in;
			this.out = out;
			this.servlet = servlet;
		}
		public void handleMetaTag(String name, String content) throws SAXException {
			try {
				servlet.metaTag(in,out,name,content);
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}
	}

	public void warning(SAXParseException e) throws SAXException {
		System.err.println(strings[18] + (e.getLineNumber()>=0 ? (strings[14]+e.getSystemId()+strings[17]+e.getLineNumber()) : "") + strings[16] + e.getMessage());
	}

	public void error(SAXParseException e) throws SAXException {
		System.err.println(strings[19] + (e.getLineNumber()>=0 ? (strings[14]+e.getSystemId()+strings[17]+e.getLineNumber()) : "") + strings[16] + e.getMessage());
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		System.err.println(strings[15] + (e.getLineNumber()>=0 ? (strings[14]+e.getSystemId()+strings[17]+e.getLineNumber()) : "") + strings[16] + e.getMessage());
		throw e;
	}

	private static char[] decodeChars(String s) {
		char[] c = s.toCharArray();
		if (c.length==1)
			c[0]^='`';
		return c;
	}

	private static String decodeString(char[] c) {
		for (int i=0,l=c.length;i<l;i++) {
			c[i] = (char)(c[i]^ (i%5==0 ? 26:i%5==1?81:i%5==2?16:i%5==3?35:96));
		}
		return new String(c).intern();
	}

}
