package org.galteza.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * <p>A wrapper for making an HTTP request, possibly following redirects.
 * <p>The request is written directly to a socket, so only the headers
 * that have been set are sent.
 */
public class HttpRequestWriter {

    private String method = stringTable[5];
    private String protocolVersion = stringTable[6];
    private URL currentUrl;
    private URL originalUrl;
    private Map headers = new HashMap();
    private Socket socket;
    private boolean followRedirects;
    private static final DateFormat httpDateFormat;
    
    static {
        httpDateFormat = new SimpleDateFormat(decodeString(toCharArray("")),Locale.US);
        httpDateFormat.setTimeZone(TimeZone.getTimeZone(decodeString(toCharArray(""))));
    }

    /**
     * Create an HttpRequestWriter to handle the given URL. The request
     * is not performed until {@link #getResponse} is called.
     */
    public HttpRequestWriter(String urlString) throws IOException {
        this();
        setURL(urlString);
    }

    private HttpRequestWriter() {
        setFollowRedirects(true);
    }

    /**
     * Construct a new request, copying the headers and the URL of the
     * given request reader.
     */
    public HttpRequestWriter(HttpRequestReader r) throws IOException {
        this();
        Iterator names = r.getHeaderNames();
        while (names.hasNext()) {
            String name = (String)names.next();
            Iterator vals = r.getHeaders(name);
            while (vals.hasNext()) {
                addHeader(name, (String)vals.next());
            }
        }
        try {
            setURL(r.getURL());
        } catch (MalformedURLException e) {
            // an invalid URL leaves the URL unset
        }
    }

    /**
     * Set the URL to be retrieved by this HttpRequestWriter.
     */
    public void setURL(String urlString) throws IOException {
        URL url = new URL(urlString);
        if (!stringTable[3].equals(url.getProtocol()) && !stringTable[2].equals(url.getProtocol())) {
            throw new MalformedURLException(stringTable[4]+url.getProtocol()+"");
        }
        originalUrl = url;
        currentUrl = url;
        setHeader(stringTable[1], url.getHost() + (url.getPort() > 0 ? ":"+url.getPort() : ""));
    }

    /**
     * Set whether to automatically follow redirects when issuing requests.
     * <p>By default this is true; if false, then redirects are treated
     * identically to other response codes.
     */
    public void setFollowRedirects(boolean f) {
        followRedirects = f;
    }

    /**
     * Get a response from the server, waiting up to thirty seconds for
     * it to arrive. If there are any errors with the protocol, an exception
     * is thrown.
     */
    public HttpResponseReader getResponse() throws IOException {
        return getResponse(30000);
    }

    /**
     * Get a response from the server, waiting up to <tt>timeout</tt>
     * milliseconds for it to arrive. If there are any errors with the protocol, 
     * an exception is thrown.
     */
    public HttpResponseReader getResponse(int timeout) throws IOException {
        HttpResponseReader res = sendRequest(timeout);
        while (followRedirects && isRedirectStatus(res.getStatus())) {
            currentUrl = new URL(currentUrl, res.getHeader(stringTable[7]));
            setHeader(stringTable[1], currentUrl.getHost() + (currentUrl.getPort() > 0 ? ":"+currentUrl.getPort() : ""));
            socket.close();
            socket = null;
            res = sendRequest(timeout);
        }
        return res;
    }

    private boolean isRedirectStatus(int i) {
        return i == 301 || i == 302 || i == 303 || i == 305 || i == 307;
    }

    private HttpResponseReader sendRequest(int timeout) throws IOException {
        OutputStream out = null;
        int port = currentUrl.getPort();
        if (port < 0) {
            port = 80;
        }
        InetAddress addr;
        try {
            addr = InetAddress.getByName(currentUrl.getHost());
        } catch (UnknownHostException e) {
            throw new MalformedURLException(stringTable[10]+currentUrl.getHost());
        }
        if (socket == null || socket.getInetAddress() != addr || socket.getPort() != port) {
            if (socket != null) {
                socket.close();
            }
            try {
                socket = TimedSocket.getSocket(addr, port, timeout);
                socket.setSoTimeout(timeout);
                socket.setTcpNoDelay(true);
            } catch (SecurityException e) {
                throw new MalformedURLException(stringTable[18]+currentUrl.getHost());
            } catch (IOException e) {
                System.err.println(stringTable[11]+currentUrl+"");
                throw (IOException)e.fillInStackTrace();
            }
        }
        out = socket.getOutputStream();
        out.write((method+" "+((currentUrl.getFile().equals("")) ? "/" : currentUrl.getFile())+" "+protocolVersion+stringTable[15]).getBytes(stringTable[13]));
        Iterator i = headers.keySet().iterator();
        while (i.hasNext()) {
            String key = (String)i.next();
            if (key.equals(stringTable[17]) || key.equals(stringTable[14])) {
                Iterator iter = ((List)headers.get(key)).iterator();
                while (iter.hasNext()) {
                    out.write((key+stringTable[16]+iter.next()+stringTable[15]).getBytes(stringTable[13]));
                }
            } else {
                String val = "";
                Iterator vali = ((List)headers.get(key)).iterator();
                while (vali.hasNext()) {
                    val = val + vali.next();
                    if (vali.hasNext()) {
                        val = val + stringTable[9];
                    }
                }
                out.write((key+stringTable[16]+val+stringTable[15]).getBytes(stringTable[13]));
            }
        }
        out.write(stringTable[15].getBytes(stringTable[13]));
        out.flush();

        // Read the response header block one byte at a time, dropping
        // carriage returns and stopping at the first empty line.
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream headerstream = new ByteArrayOutputStream();
        int pwr;
        int pc = -1;
        while ((pwr = in.read()) >= 0) {
            if (pwr == '\r') {
                continue;
            }
            headerstream.write(pwr);
            if (pwr == '\n' && pc == '\n') {
                break;
            }
            pc = pwr;
        }
        BufferedReader din = new BufferedReader(new StringReader(new String(headerstream.toByteArray(), stringTable[13])));
        HttpResponseReader response = new HttpResponseReader();
        String requestLine = din.readLine();
        if (!requestLine.startsWith(stringTable[12])) {
            throw new IOException(stringTable[8]);
        }
        response.init(this, currentUrl, requestLine.substring(0, requestLine.indexOf(' ')));
        requestLine = requestLine.substring(requestLine.indexOf(' ') + 1);
        response.setStatus(Integer.parseInt(requestLine.substring(0, requestLine.indexOf(' '))), requestLine.substring(requestLine.indexOf(' ')+1));
        String header = "";
        while ((header = din.readLine()) != null && header.length() > 0) {
            String key, val;
            int idx = header.indexOf(':');
            if (idx < 0) {
                continue;
            }
            key = header.substring(0, idx++);
            while (idx < header.length() && (header.charAt(idx) == ' ' || header.charAt(idx) == '\t')) {
                idx++;
            }
            val = header.substring(idx);

            List vals = splitHeaderValues(val, isSplittableHeader(key, val));
            Iterator viter = vals.iterator();
            while (viter.hasNext()) {
                response.addParsedHeader(key, (String)viter.next());
            }
        }
        response.setInputStream(in);
        return response;
    }

    private boolean isSplittableHeader(String key, String val) {
        if (key.equalsIgnoreCase(stringTable[17])
            || key.equalsIgnoreCase(stringTable[19])
            || (val.indexOf(',') == 3
                && (val.startsWith(stringTable[26])
                || val.startsWith(stringTable[25])
                || val.startsWith(stringTable[23])
                || val.startsWith(stringTable[22])
                || val.startsWith(stringTable[24])
                || val.startsWith(stringTable[21])
                || val.startsWith(stringTable[20])))) {
            return false;
        }
        return true;
    }

    // Splits a header value on commas that are not inside quoted strings.
    private List splitHeaderValues(String val, boolean split) {
        List list = new ArrayList();
        if (!split) {
            list.add(val);
            return list;
        }
        int n=0, seg=0;
        for (int i=0;i<val.length();i++) {
            if (val.charAt(i) == '"') {
                for (n=i+1;n<val.length();n++) {
                    if (val.charAt(n)=='"')
                        break;
                    if (val.charAt(n)=='\\')
                        n++;
                }
                if (val.charAt(n)=='"') {
                    i=n;
                }
            } else if (val.charAt(i)==',') {
                list.add(val.substring(seg, i));
                seg = i+1;
                for (++i;i<val.length() && (val.charAt(i)==' ' || val.charAt(i)=='\t'); i++) {
                    seg++;
                }
            }
        }
        list.add(val.substring(seg, val.length()));
        return list;
    }

    /**
     * Return the URL being requested
     */
    public String getURL() {
        return originalUrl.toString();
    }
    
    /**
     * Close the socket used by the request
     */
    public void close() {
        try {
            socket.close();
            socket = null;
        } catch (Exception e) {
        }
    }

    public void finalize() {
        close();
    }

    private String normalizeHeaderName(String key) {
        StringBuffer buf = new StringBuffer(key.toLowerCase());
        buf.setCharAt(0, Character.toUpperCase(buf.charAt(0)));
        int i=1;
        while (i<buf.length()-1) {
            if (buf.charAt(i++) == '-') {
                buf.setCharAt(i, Character.toUpperCase(buf.charAt(i)));
            }
        }
        return buf.toString();
    }

    /**
     * Set an HTTP header in the request
     */
    public void setHeader(String name, String val) {
        name = normalizeHeaderName(name);
        List tmp = new LinkedList();
        tmp.add(val);
        headers.put(name, tmp);
    }

    /**
     * Get a header if it has been set in the request.
     */
    public String getHeader(String name) {
        name = normalizeHeaderName(name);
        if (containsHeader(name)) {
            return (String)((List)headers.get(name)).get(0);
        } else {
            return null;
        }
    }
    
    /**
     * Add an HTTP header to the request, keeping any values already
     * set under the same name.
     */
    public void addHeader(String name, String val) {
        name = normalizeHeaderName(name);
        if (containsHeader(name)) {
            ((List)headers.get(name)).add(val);
        } else {
            List tmp = new LinkedList();
            tmp.add(val);
            headers.put(name, tmp);
        }
    }

    /**
     * Remove an HTTP header from the request
     */
    public void clearHeader(String name) {
        name = normalizeHeaderName(name);
        headers.remove(name);
    }

    /**
     * Return true if a header has been set in the request.
     */
    public boolean containsHeader(String name) {
        name = normalizeHeaderName(name);
        return headers.containsKey(name);
    }

    /**
     * Set a date header in the request, using a specified number of
     * milliseconds past the epoch.
     */
    public void setDateHeader(String name, long val) {
        setHeader(name, httpDateFormat.format(new Date(val))+stringTable[0]);
    }

    /**
     * Add a date header to the request, using a specified number of
     * milliseconds past the epoch.
     */
    public void addDateHeader(String name, long val) {
        addHeader(name, httpDateFormat.format(new Date(val))+stringTable[0]);
    }
    
    /**
     * Add an integer header to the request.
     */
    public void addIntHeader(String name, int val) {
        addHeader(name, val+"");
    }
    
    /**
     * Set an integer header in the request.
     */
    public void setIntHeader(String name, int val) {
        setHeader(name, val+"");
    }

    private static String[] stringTable = {
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
        decodeString(toCharArray("")),
    };
    private static char[] toCharArray(String s) {
        char[] buf = s.toCharArray();
        if (buf.length == 1) {
            buf[0] = (char)(buf[0] ^ 82);
        }
        return buf;
    }
    private static String decodeString(char[] a) {
        for (int i=0, len=a.length;len>i;i++) {
            a[i]=(char)(a[i]^(i%5==0 ? 73 : i%5==1 ? 124 : i%5==2 ? 27 : i%5==3 ? 19 : 82));
        }
        return new String(a).intern();
    }
}
