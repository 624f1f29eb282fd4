package org.galteza.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpUtils;

/**
 * Simple wrapper for a HttpServletRequest that allows the equivalent
 * interface to be more easily simulated.
 */

public class HttpRequestReader {

  private HttpServletRequest request;

  /**
   * Create a new HttpRequestReader object. Not very useful in itself
   */
  public HttpRequestReader(HttpServletRequest request) {
    this.request = request;
  }

  /** Returns {@link HttpServletRequest#getMethod} **/
  public String getMethod() {
    return request.getMethod();
  }

   /** 
    * Return the complete URL passed to the servlet, including the query string and
    * a leading <code>?</code>, if present.
    */
  public String getURL() {
    return HttpUtils.getRequestURL(request).toString()+(request.getQueryString()==null ? "" : "?"+request.getQueryString()); // $NON-NLS-1$ //$NON-NLS-2$
  }

  /** Returns {@link HttpServletRequest#getRequestURI} **/
  public String getURI() {
    return request.getRequestURI();
  }

  /** Returns {@link HttpServletRequest#getQueryString} **/
  public String getQueryString() {
    return request.getQueryString();
  }

  /** Returns {@link HttpServletRequest#getPathInfo} **/
  public String getPathInfo() {
    return request.getPathInfo();
  }

  /** Returns {@link HttpServletRequest#getCookies} **/
  public Cookie[] getCookies() {
    return request.getCookies();
  }

  /** Returns a single cookie, indicated by the key value passed in */
  public Cookie getCookie(String key) {
    Cookie[] cookies = request.getCookies();
    if (cookies==null)
      return null;
    for (int i=0;i<cookies.length;i++) {
      if (cookies[i].getName().equals(key))
        return cookies[i];
    }
    return null;
  }

  /** Returns {@link HttpServletRequest#getRemoteUser} **/
  public String getRemoteUser() {
    return request.getRemoteUser();
  }

  /** Returns {@link HttpServletRequest#getHeaders} **/
  public Iterator getHeaders(String key) {
    List out = new ArrayList();
    Enumeration e = request.getHeaders(key);
    while (e.hasMoreElements())
      out.add(e.nextElement());
    return out.iterator();
  }

  /** Returns {@link HttpServletRequest#getHeaderNames} **/
  public Iterator getHeaderNames() {
    List out = new ArrayList();
    Enumeration e = request.getHeaderNames();
    while (e.hasMoreElements())
      out.add(e.nextElement());
    return out.iterator();
  }

  /** Returns {@link HttpServletRequest#getHeader} **/
  public String getHeader(String key) {
    return request.getHeader(key);
  }

  /** Returns {@link HttpServletRequest#getIntHeader} **/
  public int getIntHeader(String key) throws NumberFormatException {
    return request.getIntHeader(key);
  }
  
  /** Returns {@link HttpServletRequest#getDateHeader} **/
  public long getDateHeader(String key) {
    return request.getDateHeader(key);
  }

  /** Returns {@link HttpServletRequest#getContentType} **/
  public String getContentType() {
    return request.getContentType();
  }

  /** Returns {@link HttpServletRequest#getInputStream} **/
  public InputStream getInputStream() throws IOException {
    return request.getInputStream();
  }

  /** Returns {@link HttpServletRequest#getReader} **/
  public BufferedReader getReader() throws IOException {
    return request.getReader();
  }

  /** Returns the underlying HttpServletRequest **/
  public HttpServletRequest getUnderlyingRequest() {
    return request;
  }

}
