/*
 * Buffers a whole HTTP response in memory and sends it out in one go, either to a servlet response
 * or as raw status line, header lines and body to any output stream. Headers live in a map from
 * title-cased name to a list of values, and the body goes into a byte buffer reached either
 * through one character writer or through the byte stream itself, with the state field keeping the
 * two apart. The character encoding follows the locale through a lookup table until a content type
 * naming a charset is set or the writer is created. Both writeTo methods first call flushBuffers,
 * which fills in the content type and length headers from the buffered state.
 */
package org.galteza.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>As HttpServletResponse is an interface and includes no public constructor,
 * it's not easy to use for outside classes. This class provides a simple
 * <em>in-memory</em> implementation of similar functionality which can be used
 * for non-Servlet systems.</p>
 * <p>Calls to this class are buffered, so you can call getWriter() or getOutputStream()
 * multiple times, and call setHeader() without concern for whether
 * you've already committed a response - the writing will be done in one go.</p>
 * <p>Each cookie added is written as two headers, one in version 0 form and
 * one in version 1 form.</p>
 */

public class HttpResponseWriter {

    /**
     * Keys are header names after toTitleCase, and each value is a list in insertion order, so
     * addHeader appends and setHeader replaces the whole list.
     */
    private Map headers = new HashMap();

    /**
     * Shared by every instance and every thread, so each format call below is done inside a
     * synchronized block on this object, because SimpleDateFormat keeps mutable state while
     * formatting.
     */
    private static final DateFormat dateFormat;
    static {
        dateFormat = new SimpleDateFormat(decodeString(decodeChars("")), Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(decodeString(decodeChars(""))));
    }

    /**
     * Holds the entire body until a writeTo call; resetBuffer replaces it with a new buffer rather
     * than clearing it.
     */
    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    private PrintWriter writer = null;
    /**
     * 0 means neither body accessor has been used yet, 1 means getWriter was used, 2 means
     * getOutputStream was used; the two accessors refuse each other's state.
     */
    private int state;
    private int statusCode;
    private Locale locale;
    private String charset;
    private String statusMessage;
    /**
     * While true, setLocale recomputes charset from the locale; it becomes false once a content
     * type carrying its own charset is set or once the writer is created, which freezes the
     * encoding.
     */
    private boolean autoCharset = true;

    /**
     * Maps a locale string or a bare language code to a charset name; setLocale looks up the full
     * locale first and then the language.
     */
    private static final Map localeCharsets = new HashMap();
    /**
     * Keyed by the decimal string of a status code, not by an Integer, which is why setStatus(int)
     * converts the code to text before the lookup.
     */
    private static final Map statusMessages = new HashMap();

    /**
     * Shared constants indexed by position throughout the class, such as strings[13] for the
     * header that setContentType writes and strings[18] for the charset name used in getBytes and
     * as the fallback encoding.
     */
    private static String[] strings = {
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    };

    static {
        // Static initialisers run in source order, so this block can read strings[18] only because
        // the array above is built first; moving the block above the array would make every such
        // read fail at class load.
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),strings[18]);
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        localeCharsets.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
        statusMessages.put(decodeString(decodeChars("")),decodeString(decodeChars("")));
    }

    /**
     * Constructs an empty response writer, with an empty
     * buffer, the default locale and a status of 200.
     */

    public HttpResponseWriter() {
        // setLocale runs while autoCharset is still true, so a new writer starts with the charset
        // looked up for the default locale.
        setLocale(Locale.getDefault());
        setStatus(200);
    }

    /**
     * Constructs a response writer identical to the response read by the reader.
     */

    public HttpResponseWriter(HttpResponseReader reader) throws IOException {
        this();

        // The status message is copied as the reader reports it rather than looked up again from
        // the status table.
        setStatus(reader.getStatus(),reader.getStatusMessage());
        // Values are copied with addHeader, which keeps headers that repeat but skips the charset
        // detection in setHeader, so the charset stays the one derived from the default locale.
        Iterator it = reader.getHeaderNames();
        while(it.hasNext()) {
            String name = (String)it.next();
            Iterator vals = reader.getHeaders(name);
            while(vals.hasNext()) {
                addHeader(name,(String)vals.next());
            }
        }
        // Textual content is copied line by line through the writer,
        // anything else is copied byte for byte
        if(reader.getContentType()!=null && reader.getContentType().startsWith(strings[19])) {
            // readLine drops each line terminator and println writes the platform line separator,
            // so line endings can change and a last line without a terminator gains one.
            BufferedReader in = reader.getReader();
            PrintWriter out = getWriter();
            String s;
            while((s=in.readLine())!=null)
                out.println(s);
        }
        else {
            // Copies in 4096-byte chunks until read reports end of stream; the length header
            // copied above is recomputed from the buffer by flushBuffers later.
            InputStream in = reader.getInputStream();
            OutputStream out = getOutputStream();
            byte buf[] = new byte[4096];
            int r;
            while((r=in.read(buf))>0) {
                out.write(buf,0,r);
            }
        }


    }

    // Normalises a header name: lower case, with the first letter and
    // each letter following a hyphen in upper case
    private String toTitleCase(String s) {
        // For example "content-type" becomes "Content-Type" and "X-FOO" becomes "X-Foo". An empty
        // name has no first character, so charAt(0) throws.
        StringBuffer sb = new StringBuffer(s.toLowerCase());
        sb.setCharAt(0,Character.toUpperCase(sb.charAt(0)));
        // The index is advanced during the test, so a hyphen found at i-1 upper-cases the
        // character at i; the bound of length-1 keeps i in range, and a trailing hyphen is left
        // alone.
        for(int i=1;i<sb.length()-1;) {
            if(sb.charAt(i++)=='-') 
                sb.setCharAt(i,Character.toUpperCase(sb.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Sets a header in the response, replacing any previous values
     * of that header.
     */

    public void setHeader(String headerName,String s) {
        // Every header method normalises the name the same way, so "content-length" and
        // "Content-Length" address one map entry.
        headerName = toTitleCase(headerName);
        List l = new LinkedList();
        l.add(s);
        headers.put(headerName,l);
        // Only the header that setContentType writes can change the encoding, and only when its
        // value starts with strings[19] and contains strings[20] past position 0.
        if(headerName.equalsIgnoreCase(strings[13])) {
            if(s.startsWith(strings[19]) && s.indexOf(strings[20])>0) {
                // Once the writer exists its encoding is fixed, so a later content type still
                // replaces the header but no longer changes charset.
                if(state != 1) {
                autoCharset = false;
                // The charset is everything from 8 characters after the start of strings[20] to
                // the end of the value; if strings[20] starts at index 10, the charset is taken
                // from index 18 onward.
                charset = s.substring(s.indexOf(strings[20])+8);
                }
            }
        }
    }

    /**
     * Returns only the first value of a header that has several, and null when the header is
     * absent.
     */
    public String getHeader(String headerName) {
        headerName = toTitleCase(headerName);
        if(containsHeader(headerName)) {
            List ret = (List) headers.get(headerName);
            return (String)ret.get(0);
        }
        else
            return null;
    } 

    /**
     * An existing list is extended in place, so repeated calls for one name collect values in call
     * order.
     */
    public void addHeader(String headerName,String s) {
        headerName = toTitleCase(headerName);
        if(containsHeader(headerName)) {
            List l = (List) headers.get(headerName);
            l.add(s);
        }
        else {
            List l = new LinkedList();
            l.add(s);
            headers.put(headerName,l);
        }

    }

    /**
     * Removes every value of the header at once.
     */
    public void clearHeader(String headerName) {
        headers.remove(toTitleCase(headerName));
    }

    public boolean containsHeader(String headerName) {
        return headers.containsKey(toTitleCase(headerName)); 
    }

    public void setDateHeader(String headerName,long date) {
        // Formats the date and appends strings[23], then replaces any earlier values through
        // setHeader.
        synchronized (dateFormat) {
            setHeader(headerName,new StringBuffer().append(dateFormat.format(new Date(date))).append(strings[23]).toString()); 
        }
    }
    public void addDateHeader(String headerName,long date) {
        synchronized (dateFormat) {
            addHeader(headerName,new StringBuffer().append(dateFormat.format(new Date(date))).append(strings[23]).toString()); 
        }
    }

    /**
     * Appending the int to a StringBuffer gives its decimal text, so 42 is stored as "42".
     */
    public void addIntHeader(String headerName,int i) {
        addHeader(headerName,new StringBuffer().append("").append(i).toString()); 
    }

    public void setIntHeader(String headerName,int i) {
        setHeader(headerName,new StringBuffer().append("").append(i).toString()); 
    }

/**
 * Sets the locale of the response, which will affect the content-language,
 * and charset.
 */
    public void setLocale(Locale l) {
        // The locale is stored even when autoCharset is false; it is still handed to the servlet
        // response for textual content in writeTo.
        locale = l;
        if(autoCharset) {
            // Locale.toString gives forms such as "en_US", so a country-specific entry wins over
            // the plain "en" entry, and strings[18] is the last fallback.
            charset = (String)localeCharsets.get(locale.toString());
            if(charset==null)
                charset = (String)localeCharsets.get(locale.getLanguage());
            if(charset==null)
                charset = strings[18];
        }
    }

    public Locale getLocale() {
        return locale;
    }

    public void addCookie(Cookie cookie) {
        // Each cookie produces two header values, version 0 under strings[11] and version 1 under
        // strings[10]; writeTo sends each of these values on its own rather than joined.
        addHeader(strings[11],
                  cookieHeaderValue(cookie,0));
        addHeader(strings[10],
                  cookieHeaderValue(cookie,1));
    }

    public void addCookie(String name, String value, String domain, String path, Date expires, boolean isSecure) {
        // A null expiry gives -1, meaning no expiry attribute; otherwise the remaining seconds are
        // truncated and clamped at 0, so an expiry 90.5 seconds ahead gives 90 and one already
        // past gives 0, which deletes the cookie.
        addHeader(strings[11],
                  buildCookieHeader(name,value,domain,path,expires==null?-1:Math.max(0,(expires.getTime()-System.currentTimeMillis())/1000),isSecure,null,0));
        addHeader(strings[10],
                  buildCookieHeader(name,value,domain,path,expires==null?-1:Math.max(0,(expires.getTime()-System.currentTimeMillis())/1000),isSecure,null,1));
    }

    /**
     * Takes the comment and max age from the Cookie; the int max age widens to long for
     * buildCookieHeader.
     */
    private String cookieHeaderValue(Cookie cookie, int version) {
        return buildCookieHeader(
            cookie.getName(),
            cookie.getValue(),
            cookie.getDomain(),
            cookie.getPath(),
            cookie.getMaxAge(),
            cookie.getSecure(),
            cookie.getComment(),
            version);
    }

    /**
     * Appends name and value, then each attribute whose input is present; version 1 adds
     * strings[7] and the comment, while a negative maxAge leaves out the expiry entirely in
     * version 0 and adds strings[5] in version 1.
     */
    private String buildCookieHeader(String name, String value, String domain, String path, long maxAge, boolean secure, String comment, int version) {
        StringBuffer sb = new StringBuffer();
            sb.append(name);
            sb.append("");
            sb.append(value);
            if(version==1) {
                sb.append(strings[7]);
                if(comment != null) {
                    sb.append(new StringBuffer().append(strings[2]).append(comment).append("").toString());
                }
            }
            if(domain != null) {
                sb.append(new StringBuffer().append(strings[4]).append(domain).toString());
            }
            // Version 0 expresses the lifetime as an absolute date after strings[1], while version
            // 1 writes the number of seconds after strings[0].
            if(maxAge>=0) {
                if(version==0) {
                    sb.append(strings[1]);
                    synchronized (dateFormat) {
                    if(maxAge==0) {
                        // a max age of 0 is written as a date in the past
                        // so that the cookie is deleted
                        sb.append(
                            dateFormat.format(new Date(10000))
                        );
                    }
                    else {
                        // maxAge is a long, so maxAge*1000 is computed in long and does not
                        // overflow for large ages; 3600 seconds gives an expiry 3,600,000 ms from
                        // now.
                        sb.append(
                            dateFormat.format(new Date(System.currentTimeMillis()+maxAge*1000))
                        );
                    }
                    }
                }
                else {
                    sb.append(new StringBuffer().append(strings[0]).append(maxAge).toString());
                }
            }
            else {
                if(version==1) {
                    sb.append(strings[5]);
                }
            }
            // The path is added after domain and age, and strings[3] for a secure cookie comes
            // last.
            if(path != null) {
                sb.append(new StringBuffer().append(strings[6]).append(path).append("").toString());
            }
            if(secure) {
                sb.append(strings[3]);
            }
        return sb.toString();
    }

    /**
     * Reflects the locale lookup or the charset taken from a content type, whichever last set it
     * while changes were still allowed.
     */
    public String getCharacterEncoding() {
        return charset;
    }

    public void setContentType(String s) { 
        setHeader(strings[13],s); 
    }

    public void setStatus(int status) {
        // A code missing from the table leaves the status message null.
        setStatus(status,(String)statusMessages.get(new StringBuffer().append("").append(status).toString()));
    }

    public void setStatus(int status,String msg) {
        statusCode = status;
        statusMessage = msg;
    }

    /**
     * Throws IllegalStateException after getOutputStream, and marks the writer state so
     * getOutputStream then throws in turn.
     */
    public PrintWriter getWriter() throws UnsupportedEncodingException {
        if(state==2) throw new IllegalStateException(strings[24]);
        state = 1;
        // The writer is created once and reused by later calls; freezing autoCharset here stops
        // setLocale changing charset away from the encoding this writer already uses.
        if(writer==null) {
            autoCharset = false;
            // OutputStreamWriter buffers characters, so text reaches body only after a flush,
            // which flushBuffers does before measuring the length.
            writer = new PrintWriter(new OutputStreamWriter(body,charset));
        }
        return writer;
    }

    /**
     * Hands out the buffer itself, so bytes go straight into the body; after resetBuffer a stream
     * obtained earlier still points at the discarded buffer.
     */
    public OutputStream getOutputStream() {
        if(state==1) throw new IllegalStateException(strings[25]);
        state = 2;
        return body;
    }


/** Clears the buffers, status and headers, leaving the response as though it was new. */

    public void reset() {
        // Locale, charset and autoCharset are not reset, so an encoding frozen by an earlier
        // getWriter stays frozen.
        resetBuffer();
        setStatus(200);
        headers.clear();
        
    }

    /**
     * Clears the response buffer without affecting headers.
     */

    public void resetBuffer() {
        // Going back to state 0 lets the next caller pick either the writer or the stream again,
        // and a new writer is then built on the new buffer.
        state = 0;
        body = new ByteArrayOutputStream();
        writer = null;
    }

/** Completes the content type and length headers and flushes the buffered body. */
    private void flushBuffers() throws IOException {
        // A missing content type becomes strings[22]; later steps rely on this header existing,
        // since getHeader is called on it without a null check.
        if(!containsHeader(strings[13]))
            setHeader(strings[13],strings[22]);
        String ct = getHeader(strings[13]);
        // A textual content type that names no charset gets strings[21] and the current charset
        // appended, so the recipient learns the encoding the writer used.
        if(ct.startsWith(strings[19]) && ct.indexOf(strings[20])<0)
            setHeader(strings[13],new StringBuffer().append(ct).append(strings[21]).append(charset).toString());
       
        try {
            // The writer must be flushed first, or characters still held in it would be left out
            // of both the body and the length.
            if(writer!=null)
                writer.flush();
            body.flush();
            // The length header is set from the byte count of the buffer, so it replaces any value
            // copied in or set earlier.
            setIntHeader(strings[17],body.size());
        }
        catch(IOException e) {
            throw e;
        }
    }


    /** Writes the response to the underlying servlet response.
        Header data set after this point is purely internal as it
        will not be used by the servlet container.
     */

    public void writeTo(HttpServletResponse res) throws IOException {
        flushBuffers();
        // Codes below 400 are set before the headers; codes of 400 and above are set only after
        // all headers are in place.
        if(statusCode<400) {
            res.setStatus(statusCode);
        }

        res.setContentType(getHeader(strings[13]));
        // The locale is passed on only for content types starting with strings[19].
        if(getHeader(strings[13]).startsWith(strings[19])) {
            res.setLocale(locale);
        }
        Iterator names = headers.keySet().iterator();
        while(names.hasNext()) {
            String name = (String)names.next();
            // Every header other than the two cookie headers is sent once, with its values joined
            // by strings[16], because setHeader on the servlet response replaces earlier values.
            if(!name.equals(strings[11]) && !name.equals(strings[10])) {
                String vs = "";
                Iterator l = ((List)headers.get(name)).iterator();
                while(l.hasNext()) {
                    vs = new StringBuffer().append(vs).append(l.next()).toString();
                    if(l.hasNext()) 
                        vs = new StringBuffer().append(vs).append(strings[16]).toString();
                }
                res.setHeader(name,vs);
            }
            else {
                // Cookie values go through addHeader one by one, since each cookie needs its own
                // header line.
                Iterator l = ((List)headers.get(name)).iterator();
                while(l.hasNext()) {
                    String value = (String)l.next();
                    res.addHeader(name,value);
                }
            }

        }
        if(statusCode >= 400) {
            String resBody = new String(body.toByteArray(),strings[18]);
            // an error page is passed on as it is, not replaced by the container's
            res.setStatus(statusCode);
            body.writeTo(res.getOutputStream());
        }
        else {
            body.writeTo(res.getOutputStream());
        }


    }

    /** 
     *  Write the response, status line, headers and body, to the outputstream.
     *  This makes it easy to write the response to a static file.
     */

    public void writeTo(OutputStream out) throws IOException {
        flushBuffers();


        // The status line is built from strings[12], the code, a space and the status message;
        // header lines are encoded with the charset named by strings[18].
        out.write(new StringBuffer().append(strings[12]).append(statusCode).append(" ").append(statusMessage).append(strings[15]).toString().getBytes(strings[18]));
        // The content type and length headers are written first, ahead of the rest, and skipped in
        // the loop below so they are not written twice.
        out.write(new StringBuffer().append(strings[9]).append(getHeader(strings[13])).append(strings[15]).toString().getBytes(strings[18]));
        out.write(new StringBuffer().append(strings[14]).append(getHeader(strings[17])).append(strings[15]).toString().getBytes(strings[18]));

        // HashMap gives no order, so the remaining headers come out in no fixed order.
        Iterator names = headers.keySet().iterator();
        String vs;
        while(names.hasNext()) {
            String name = (String)names.next();
            if(name.equals(strings[13]) || name.equals(strings[17])) continue;
            if(!name.equals(strings[11]) && !name.equals(strings[10])) {
                vs = "";
                Iterator l = ((List)headers.get(name)).iterator();
                while(l.hasNext()) {
                    vs = new StringBuffer().append(vs).append(l.next()).toString();
                    if(l.hasNext()) 
                        vs = new StringBuffer().append(vs).append(strings[16]).toString();
                }
                    // There may be multiple lines of these headers in a
                    // HTTP response but we can condense them here
                out.write(new StringBuffer().append(name).append(strings[8]).append(vs).append(strings[15]).toString().getBytes(strings[18]));
            }
            else {
                // Cookie headers are written as one line per value, using strings[8] between name
                // and value like the other lines.
                Iterator i = ((List)headers.get(name)).iterator();
                while(i.hasNext()) {
                    out.write(new StringBuffer().append(name).append(strings[8]).append(i.next()).append(strings[15]).toString().getBytes(strings[18]));
                }
            }

        }
        // strings[15] on its own ends the header block, and the buffered body bytes follow
        // unchanged.
        out.write(strings[15].getBytes(strings[18]));
        out.write(body.toByteArray());
    }

    /**
     * A one-character input has that character XORed with 0x57 here and then with key 11 in
     * decodeString, a combined XOR of 0x5C; longer inputs pass through unchanged.
     */
    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        if(c.length==1) {
            c[0] ^= 0x57;
        }
        return c;
    }

    // XORs each character in place with a repeating five-value key
    private static String decodeString(char[] c) {
        // The key cycles with the index modulo 5, so the character at index 7 uses 7 % 5 = 2 and
        // key 9, and index 10 starts the cycle again with key 11.
        for(int i=0;i<c.length;i++) {
            int k;
            switch(i%5) {
                case 0:
                    k = 11;
                break;
                case 1:
                    k = 107;
                break;
                case 2:
                    k = 9;
                break;
                case 3:
                    k = 89;
                break;
                default:
                    k = 87;
                break;
            }
            c[i] = (char)(c[i] ^ k);
        }
        // The array is changed in place and then copied into an interned String, so equal results
        // share one instance.
        return new String(c).intern();
    }

}
