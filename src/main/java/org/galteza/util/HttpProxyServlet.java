package org.galteza.util;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/**
 * <p>A simple HTTP proxy servlet. Subclasses build the outgoing request from
 * the incoming one with {@link #getRequest}, and turn the response into
 * something that can be written back to the client with {@link #getResponse}.
 * <p>An optional <i>init-parameter</i> gives the number of milliseconds
 * that each response is allowed to take (30000 if missing or invalid),
 * see {@link HttpRequestWriter#getResponse} for details.
 */
public abstract class HttpProxyServlet extends HttpServlet {

  private int timeout;
  private CacheMap cache;

  public void init() throws ServletException {
    try {
      timeout = Integer.parseInt(getServletConfig().getInitParameter($Strings[5])); // $NON-NLS-1$
    } catch (Exception e) {
      timeout = 30000;
    }
    cache = new CacheMap(new HashMap());
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.sendError(405, $Strings[4]); // $NON-NLS-1$
  }

  private String buildUrl(HttpServletRequest request) {
    return HttpUtils.getRequestURL(request).toString()+(request.getQueryString()==null ? "" : ""+request.getQueryString()); // $NON-NLS-1$ //$NON-NLS-2$
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    HttpResponseWriter responder = null;
    synchronized (cache) {
      String url = buildUrl(request);
      responder = (HttpResponseWriter)cache.get(url);
    }
    if (responder==null) {
      HttpRequestReader in = new HttpRequestReader(request);
      HttpRequestWriter out = getRequest(in,response);
      if (out!=null) {
        out.addHeader($Strings[2],buildUrl(request)); // $NON-NLS-1$
        out.addHeader($Strings[3],request.getRemoteAddr()); // $NON-NLS-1$
        out.setHeader($Strings[0],$Strings[1]); // $NON-NLS-1$ //$NON-NLS-2$
        responder = getResponse(out.getResponse(timeout));
        out.close();
        long ttl = responder==null ? 0 : maxAge(responder);
        if (ttl>0) {
          synchronized (cache) {
            cache.put(buildUrl(request), responder, ttl);
          }
        }
      }
    } 
    if (responder!=null) {
      responder.writeTo(response);
    }
  }

  // How long a response may be served from the cache, in milliseconds: the
  // max-age of its Cache-Control header, or 0 if it has none or is private
  private static long maxAge(HttpResponseWriter responder) {
    String cc = responder.getHeader("Cache-Control");
    if (cc==null || cc.indexOf("private")>=0 || cc.indexOf("no-store")>=0 || cc.indexOf("max-age=")<0)
      return 0;
    try {
      return 1000*Long.parseLong(cc.substring(cc.indexOf("max-age=")+8).split("[^0-9]")[0]);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public abstract HttpResponseWriter getResponse(HttpResponseReader in) throws ServletException, IOException;

  public abstract HttpRequestWriter getRequest(HttpRequestReader in, HttpServletResponse out) throws ServletException, IOException;

        private static String[] $Strings = {
    decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeString(decodeChars("")), //$NON-NLS-1$ //$NON-NLS-2$
    decodeString(decodeChars(""))    }; //$NON-NLS-1$ //$NON-NLS-2$

        private static char[] decodeChars(String str) {
                char[] chars = str.toCharArray();
                if (chars.length==1) chars[0]=(char)(chars[0]^0x44);
                return chars;
        }
        private static String decodeString(char[] chars) {
                for (int i=0,l=chars.length;i<l;i++) {
                        chars[i]=(char)(chars[i]^(new int[] { 0x10,0x55,0x2a,0x4e,0x44 })[i%5]);
                }
                return new String(chars).intern();
        }
}
