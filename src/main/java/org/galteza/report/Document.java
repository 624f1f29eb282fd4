/*
 * Holds the per-run state of one report rendered into a single PDF object. That state covers
 * fonts, images, sounds, colour spaces and imported PDF pages cached by name or URL, an id-to-node
 * map, string metadata, and the route for reporting problems. Nodes call into it while parsing to
 * register ids, load linked fonts and stylesheets, and fetch resources; a resource that loads
 * successfully is cached and reused, while a failed load only warns and is retried on the next
 * request. Warnings and errors go to a SAX ErrorHandler with the Locator position, falling back to
 * the base URL without a position. After drawing, postdraw sets the open action, runs the kids'
 * postdraw, and finally applies encryption built from metadata values.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.pdf2.CMYKColorSpace;
import org.galteza.pdf2.Event;
import org.galteza.pdf2.OpenTypeFont;
import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFFont;
import org.galteza.pdf2.PDFImage;
import org.galteza.pdf2.PDFImageSet;
import org.galteza.pdf2.PDFReader;
import org.galteza.pdf2.PDFSound;
import org.galteza.pdf2.StandardCJKFont;
import org.galteza.pdf2.StandardEncryptionHandler;
import org.galteza.pdf2.StandardFont;
import org.galteza.pdf2.Type1Font;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A container for top level document variables, including
 * the PDF this document writes to and
 * embedded resources.
 */

final class Document extends Node {

  /**
   * The one output PDF, created in the constructor; every resource and setting gathered here ends
   * up on it.
   */
  private final PDF pdf;
  /**
   * Maps a lower-cased font name to four PDFFont slots indexed by style 0 to 3; standard fonts
   * fill slots lazily in getFont, linked fonts fill them in addLinkedResource.
   */
  private Map fontCache;
  private Map nodeIds;
  /**
   * Keyed by the URL string with any fragment removed, so every image index of one file shares one
   * parsed set.
   */
  private Map imageSets;
  /**
   * Keyed by the URL object itself, fragment included.
   */
  private Map sounds;
  /**
   * Stays null until the first getColorSpaceResource call, which adds the built-in entries.
   */
  private Map colorSpaces;
  /**
   * Keyed like imageSets: URL string without fragment, value is the parsed PDF.
   */
  private Map pdfResources;
  /**
   * Plain string pairs from setMeta; applyEncryption reads its settings from here.
   */
  private Map metadata;
  /**
   * Static, so the placeholder image is loaded at most once and shared by every Document in the
   * JVM.
   */
  private static PDFImage dummyImage;
  /**
   * The most recent Body kid accepted by addKid; null until one arrives.
   */
  private Body body;
  /**
   * Linked stylesheets are parsed and merged into this by addLinkedResource.
   */
  CSS css;
  String defaultFontName;
  String defaultFontFamily;

  /**
   * These three are set by setErrorHandler and used by every warning and error method.
   */
  private ErrorHandler errorHandler;
  private MetaHandler metaHandler;
  private Locator locator;
  /**
   * Derived from the locator's system id or set directly; null when given a null or empty string,
   * and used as the fallback location in reports.
   */
  private URL baseURL;

  int depth2 = 0;

  /** Page layout and page mode for PDF.setLayout, set by Meta; null for the default */
  String pageLayout, pageMode;

  /** Number of generated buttons, used to give each a unique field name */
  int buttonCount = 0;

  /**
   * Each entry is built at class load by scrambleChars followed by unscramble; all code refers to
   * entries only by array index, so adding or removing an entry shifts every later reference.
   */
  private static String[] encodedStrings = {
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars("")),
      unscramble(scrambleChars("")), unscramble(scrambleChars("")), unscramble(scrambleChars(""))
  };
  
  /**
   * Creates the output PDF and the eagerly used maps; colorSpaces is left null and filled on first
   * lookup.
   */
  public Document(Map atts) throws SAXException { 
    super(atts);
    pdf = new PDF();
    fontCache = new HashMap();
    nodeIds = new HashMap();
    imageSets = new HashMap();
    pdfResources = new HashMap();
    sounds = new HashMap();
    metadata = new HashMap();
    // Both defaults come from fixed positions in the constant table.
    defaultFontName = encodedStrings[99];
    defaultFontFamily = encodedStrings[98];
  }

  /**
   * A null value removes the key, so getMeta returns null again and applyEncryption treats the
   * setting as absent.
   */
  void setMeta(String key, String val) {
    if (val != null)
      metadata.put(key, val);
    else
      metadata.remove(key);
  }

  String getMeta(String key) {
    return (String)metadata.get(key);
  }

  /**
   * The locator's system id becomes the base URL; a malformed id is turned into an Error rather
   * than a SAXException, which stops the run.
   */
  public void setErrorHandler(ErrorHandler errorHandler, MetaHandler metaHandler, Locator locator) {
    this.errorHandler = errorHandler;
    this.metaHandler = metaHandler;
    this.locator = locator;
    if (locator != null) {
      try {
        setBaseURL(locator.getSystemId());
      }
      catch (MalformedURLException e) {
        throw new Error(encodedStrings[1] + locator.getSystemId() + encodedStrings[0] + e);
      }
    }
  }

  public final void warning(Exception e) throws SAXException {
    warning(null, e);
  }

  /**
   * Reports with the locator's position first; a SAXException from the handler propagates
   * unchanged, which is how the handler aborts processing.
   */
  public final void warning(String msg) throws SAXException {
    try {
      errorHandler.warning(new SAXParseException(msg, locator));
      return;
    }
    catch (SAXException e) { 
      throw e; 
    }
    catch (Exception e) {
      try {
        // If baseURL is null this call fails as well and control reaches the last resort below.
        errorHandler.warning(new SAXParseException(msg, "", baseURL.toString(), 0, 0));
      }
      catch (SAXException e2) {
        throw e2;
      }
      catch (Exception e2) { 
        // Last resort: print to stderr and throw Error, so a report can never be lost silently.
        System.err.println(encodedStrings[72] + msg + encodedStrings[70]);
        e2.printStackTrace();
        throw new Error();
      }
    }
  }

  /**
   * Follows the same three-step chain as warning(String), but attaches the exception as the cause.
   */
  public final void warning(String msg, Exception e) throws SAXException {
    try {
      errorHandler.warning(new SAXParseException(msg, locator, e));
      return;
    }
    catch (SAXException e2) { throw e2; }
    catch (Exception e2) {
      try {
        errorHandler.warning(new SAXParseException(msg, "", baseURL.toString(), 0, 0, e));
        return;
      }
      catch (SAXException e3) { throw e3; }
      catch (Exception e3) {
        // With a null message only the fixed texts are printed; both the original exception and
        // the reporting failure are dumped.
        System.err.println(encodedStrings[10] + (msg == null ? "" : "" + msg + encodedStrings[12]) + encodedStrings[13]);
        e.printStackTrace();
        System.err.println(encodedStrings[11]);
        e3.printStackTrace();
        throw new Error(); // never returns
      }
    }
  }

  public final void error(Exception e) throws SAXException {
    error(null, e);
  }

  /**
   * Follows the same chain as warning(String) but calls fatalError; if the handler returns instead
   * of throwing, this method returns and the caller carries on.
   */
  public final void error(String msg) throws SAXException {
    try {
      errorHandler.fatalError(new SAXParseException(msg, locator));
      return;
    }
    catch (SAXException e) { throw e; }
    catch (Exception e) {
      try {
        errorHandler.fatalError(new SAXParseException(msg, "", baseURL.toString(), 0, 0));
      }
      catch (SAXException e2) { throw e2; }
      catch (Exception e2) { 
        System.err.println(encodedStrings[71] + msg + encodedStrings[70]);
        e2.printStackTrace();
        throw new Error();
      }
    }
  }

  /**
   * Has no return after the first call, but nothing follows the try, so a handler that returns
   * normally ends the method just as in error(String).
   */
  public final void error(String msg, Exception e) throws SAXException {
    try {
      errorHandler.fatalError(new SAXParseException(msg, locator, e));
    }
    catch (SAXException e2) { throw e2; }
    catch (Exception e2) {
      try {
        errorHandler.fatalError(new SAXParseException(msg, "", baseURL.toString(), 0, 0, e));
      }
      catch (SAXException e3) { throw e3; }
      catch (Exception e3) {
        System.err.println(encodedStrings[97] + (msg == null ? "" : "" + msg + encodedStrings[12]) + encodedStrings[13]);
        e.printStackTrace();
        System.err.println(encodedStrings[11]);
        e3.printStackTrace();
        throw new Error(); // never returns
      }
    }
  }

  public MetaHandler getMetaHandler() {
    return metaHandler;
  }

  /**
   * Only kids whose tag is the fallback tag or one other fixed tag are attached; any other kid
   * produces a warning and is dropped.
   */
  public void addKid(Node kid) throws SAXException {
    if (!kid.getTag().equals(ParserHandler.fallbackTag) && !kid.getTag().equals(encodedStrings[39]))
      document.warning("" + ParserHandler.rootTag + encodedStrings[38] + kid.getTag() + encodedStrings[37] + ParserHandler.fallbackTag + encodedStrings[36]);
    else {
      super.addKid(kid);
      // A later Body replaces an earlier one in the body field, though both stay attached as kids.
      if (kid instanceof Body)
        this.body = (Body)kid;
    }
  }

  public void setBaseURL(String url) throws MalformedURLException {
    // Clears the base URL for null or empty input; otherwise a malformed string throws
    // MalformedURLException to the caller.
    this.baseURL = (url == null || url.equals(""))  ? null : new URL(url);
  }

  public URL getBaseURL() {
    return baseURL;
  }
	
  public final PDF getPDF() {
    return pdf;
  }
  
  /**
   * Names getFont accepts as built in; entries must be lower case because getFont lower-cases the
   * request before comparing, and several are aliases that createFont folds onto other names.
   */
  private static final String[] standardFontNames = {
    encodedStrings[88], encodedStrings[90], encodedStrings[81], encodedStrings[85], encodedStrings[82],
    encodedStrings[86], encodedStrings[80], encodedStrings[84], encodedStrings[83], encodedStrings[96], encodedStrings[94],
    encodedStrings[95], encodedStrings[91], encodedStrings[89], encodedStrings[92], encodedStrings[93], encodedStrings[87]
  };
  
  /**
   * A standard name gets a four-slot cache entry on first request, while linked fonts already have
   * one. An unknown name returns null without a warning. A style outside 0 to 3 throws
   * ArrayIndexOutOfBoundsException.
   */
  public PDFFont getFont(String name, int style) throws SAXException {
    name = name.toLowerCase();
    if (!fontCache.containsKey(name)) {
      for (int i=0;i<standardFontNames.length;i++) {
        if (standardFontNames[i].equals(name)) {
          fontCache.put(name, new PDFFont[4]);
        }
      }
    }
    PDFFont[] fonts = (PDFFont[])fontCache.get(name);
    if (fonts == null) {
      return null;
    }
    // Only standard names are created here; a linked font's empty slot, such as one whose style
    // link attribute was absent, stays empty and reaches the warning below.
    if (fonts[style] == null) {
      for (int i=0;i<standardFontNames.length;i++) {
        if (standardFontNames[i].equals(name)) {
          if (debug)
            log(encodedStrings[73]);
          fonts[style] = createFont(name, style);
          if (debug)
            log(encodedStrings[79]);
        }
      }
    }
    if (fonts[style] == null) {
      // The style value only chooses the suffix of the warning text.
      warning(encodedStrings[78] + name + "" + (style == 2 ? encodedStrings[77] : style == 1 ? encodedStrings[74] : style == 3 ? encodedStrings[75] : encodedStrings[76]));
      return null;
    }
    return fonts[style];
  }
  
  /**
   * First folds alias names onto three base names, then maps the name and style to a built-in
   * font. For example, alias encodedStrings[89] with style 3 becomes encodedStrings[88] and
   * returns StandardFont(7). Unmatched names return null.
   */
  private PDFFont createFont(String name, int style) {
    if (name.equals(encodedStrings[89])) name = encodedStrings[88];
    if (name.equals(encodedStrings[91])) name = encodedStrings[90];
    if (name.equals(encodedStrings[92]) || name.equals(encodedStrings[93]) || name.equals(encodedStrings[87])) name = encodedStrings[81];
    // Within each of the three base families the StandardFont index is a family base plus the
    // style: base 4 here, 0 for encodedStrings[90] and 8 for encodedStrings[81], so style 2 here
    // gives 4 + 2 = 6.
    if (name.equals(encodedStrings[88]) && style == 0)
      return new StandardFont(4);
    else if (name.equals(encodedStrings[88]) && style == 2)
      return new StandardFont(6);
    else if (name.equals(encodedStrings[88]) && style == 1)
      return new StandardFont(5);
    else if (name.equals(encodedStrings[88]) && style == 3)
      return new StandardFont(7);
    else if (name.equals(encodedStrings[90]) && style == 0)
      return new StandardFont(0);
    else if (name.equals(encodedStrings[90]) && style == 2)
      return new StandardFont(2);
    else if (name.equals(encodedStrings[90]) && style == 1)
      return new StandardFont(1);
    else if (name.equals(encodedStrings[90]) && style == 3)
      return new StandardFont(3);
    else if (name.equals(encodedStrings[81]) && style == 0)
      return new StandardFont(8);
    else if (name.equals(encodedStrings[81]) && style == 2)
      return new StandardFont(10);
    else if (name.equals(encodedStrings[81]) && style == 1)
      return new StandardFont(9);
    else if (name.equals(encodedStrings[81]) && style == 3)
      return new StandardFont(11);
    else if (name.equals(encodedStrings[82])) 
      return new StandardFont(13);
    else if (name.equals(encodedStrings[85])) 
      return new StandardFont(12);
    else if (name.equals(encodedStrings[86]))
      return new StandardCJKFont(0, style);
    else if (name.equals(encodedStrings[80]))
      return new StandardCJKFont(1, style);
    else if (name.equals(encodedStrings[84]))
      return new StandardCJKFont(2, style);
    else if (name.equals(encodedStrings[83]))
      return new StandardCJKFont(3, style);
    else if (name.equals(encodedStrings[96]))
      return new StandardCJKFont(4, style);
    else if (name.equals(encodedStrings[94]))
      return new StandardCJKFont(5, style);
    else if (name.equals(encodedStrings[95]))
      return new StandardCJKFont(6, style);
    else
      return null;
  }

  /**
   * Position i names the attribute holding the file for style slot i; position 0 is the same
   * attribute as the link's main href.
   */
  private static final String[] fontLinkAtts = {encodedStrings[17], encodedStrings[29], encodedStrings[32], encodedStrings[18]};

  /**
   * Every failure here, including a missing type or href, is caught and reported as a warning, so
   * a bad link never stops parsing unless the error handler throws. Link types other than the two
   * handled are ignored without a warning.
   */
  public void addLinkedResource(Map atts) throws SAXException {
    String type = (String)atts.get(encodedStrings[27]);
    String mimetype = (String)atts.get(encodedStrings[34]);
    URL href = toURL((String)atts.get(encodedStrings[17]));
    InputStream ra = null, rb = null;
    try {
      // These exceptions exist only to carry a message into the generic catch below.
      if (type == null) throw new NullPointerException(encodedStrings[20]);
      if (href == null) throw new NullPointerException(encodedStrings[26]);
      if (encodedStrings[16].equalsIgnoreCase(type)) {
        String name = (String)atts.get(encodedStrings[19]);
        // Without a name, parsing continues and the loaded fonts are cached under a null key.
        if (name == null)
          warning(encodedStrings[28]);
        else
          name = name.toLowerCase();
        if (encodedStrings[21].equalsIgnoreCase(mimetype) || encodedStrings[23].equalsIgnoreCase(mimetype)) {
          PDFFont[] fonts = new PDFFont[4];
          fontCache.put(name, fonts);
          // Subsetting defaults to on when the attribute is absent; otherwise it is on for one
          // fixed word or any value starting with 'y' or 'Y'. For example, "Yes" gives true and
          // "no" gives false. Embedding at the next line follows the same rule.
          boolean subset = (!atts.containsKey(encodedStrings[14])) || encodedStrings[33].equalsIgnoreCase((String)atts.get(encodedStrings[14])) || ((String)atts.get(encodedStrings[14])).toLowerCase().charAt(0) == 'y';
          boolean embed = (!atts.containsKey(encodedStrings[35])) || encodedStrings[33].equalsIgnoreCase((String)atts.get(encodedStrings[35])) || ((String)atts.get(encodedStrings[35])).toLowerCase().charAt(0) == 'y';
          int encoding = ("".equals(atts.get(encodedStrings[30]))) ? 2 : 1;
          // A slot whose URL equals a lower slot's URL shares that slot's font object, so one file
          // is read once. For example, if slots 0 and 2 name the same file, fonts[2] becomes
          // fonts[0].
          for (int i=0;i<fonts.length;i++) {
            href = toURL((String)atts.get(fontLinkAtts[i]));
            if (href != null) {
              for (int j=0;j<i;j++) {
                if (href.equals(toURL((String)atts.get(fontLinkAtts[j])))) {
                  fonts[i] = fonts[j];
                  break;
                }
              }
              if (fonts[i] == null) {
                // The stream is kept in the outer variable so the finally block can still close it
                // if the font constructor throws.
                ra = href.openStream();
                fonts[i] = new OpenTypeFont(ra, encoding);
                try {ra.close();} catch(Exception e) {}
                ((OpenTypeFont)fonts[i]).setEmbed(embed);
                ((OpenTypeFont)fonts[i]).setSubset(subset);
              }
            }
          }
        }
        else if (encodedStrings[15].equalsIgnoreCase(mimetype)) {
          // Type1 links are handled like OpenType ones, except that each slot may also have a
          // metrics file whose attribute name is a fixed prefix plus the slot's attribute name.
          PDFFont[] fonts = new PDFFont[4];
          fontCache.put(name, fonts);
          for (int i=0;i<fonts.length;i++) {
            href = toURL((String)atts.get(fontLinkAtts[i]));
            if (href != null) {
              URL pfmfile = toURL((String)atts.get(encodedStrings[24] + fontLinkAtts[i]));
              for (int j=0;j<i;j++) {
                URL ref = toURL((String)atts.get(fontLinkAtts[j]));
                URL pfm = toURL((String)atts.get(encodedStrings[24] + fontLinkAtts[j]));
                // Reuse an earlier font only when both the font file and the metrics file match
                if (!href.equals(ref) || (pfmfile != null || pfm != null) && (pfmfile == null || !pfmfile.equals(pfm))) {
                  continue;
                }
                fonts[i] = fonts[j];
                break;
              }
              if (fonts[i] == null) {
                ra = href.openStream();
                // The metrics stream is optional; without one the font is built from the font file
                // alone.
                rb = pfmfile == null ? null : pfmfile.openStream();
                fonts[i] = new Type1Font(ra, rb);
                try {ra.close(); rb.close();} catch(Exception e) {}
              }
            }
          }
        }
        else
          warning(encodedStrings[25] + mimetype + "");
      }
      else if (encodedStrings[22].equalsIgnoreCase(type)) {
        // The linked sheet is parsed on its own first, then merged into the document's css.
        CSS stylesheet = new CSS();
        stylesheet.parse(href);
        css.merge(stylesheet);
      }
    }
    catch (SAXException e) { warning(e);
    } catch (Exception e) { warning(encodedStrings[31] + href + "", e); } finally {
      // Both streams are closed again here for the case where an exception skipped the inline
      // close; errors from null or already closed streams are ignored.
      try { ra.close(); } catch (Exception e) {}
      try { rb.close(); } catch (Exception e) {}
    }
  }

  /**
   * A numeric fragment picks the page and overrides the index argument; a non-numeric fragment
   * warns and keeps the argument. The fragment is stripped so all pages of one file share a single
   * parse, and each call returns a new, flushed canvas.
   */
  public PDFCanvas getPDFResource(URL href, int index) throws SAXException {
    String ref = href.getRef();
    String url = href.toString();
    if (ref != null) {
      // Cuts the fragment and its '#': "a.pdf#3" has the ref "3", which starts at '#' + 1, so the
      // result is "a.pdf".
      url = url.substring(0, url.lastIndexOf(ref) - 1);
      try {
        index = Integer.parseInt(ref);
      } catch (NumberFormatException e) {
        warning(encodedStrings[105] + ref + encodedStrings[102] + url);
      }
    }
    // A failed load only warns and caches nothing, so the next request for this URL tries again,
    // and this call returns null below.
    if (!pdfResources.containsKey(url)) {
      InputStream is = null;
      try {
        is = href.openStream();
        PDFReader preader = new PDFReader(is);
        PDF pdfResource = new PDF(preader);
        pdfResources.put(url, pdfResource);
      } catch (Exception e) { 
        warning(encodedStrings[106] + href + "", e);
      } finally {
        try {is.close();} catch (Exception e) {}
      }
    }
    PDF pdfResource = (PDF)pdfResources.get(url);
    if (pdfResource == null)
      return null;
    // Pages are counted from 1 and wrap around the page count: with 5 pages, index 7 gives (7 - 1)
    // % 5 = 1, the second page.
    PDFCanvas pdfres = new PDFCanvas(pdfResource.getPage((index - 1) % pdfResource.getNumberOfPages()));
    pdfres.flush();
    return pdfres;
  }

  /**
   * Built-in names resolve to fixed colour spaces; any other string is treated as a URL to an ICC
   * profile, loaded once and cached under that exact string. A failed load warns and returns null.
   */
  public ColorSpace getColorSpaceResource(String href) throws SAXException {
    if (colorSpaces == null) {
      colorSpaces = new HashMap();
      // Two names map to sRGB, the colour space of a java.awt.Color made from RGB values.
      colorSpaces.put(encodedStrings[7], Color.red.getColorSpace());
      colorSpaces.put(encodedStrings[8], Color.red.getColorSpace());
      colorSpaces.put(encodedStrings[9], CMYKColorSpace.getInstance());
      try {
        // Any Throwable is swallowed, so the gray entry is optional and simply missing if it
        // cannot be created.
        colorSpaces.put(encodedStrings[6], ColorSpace.getInstance(ICC_ColorSpace.CS_GRAY));
      } catch (Throwable e) {}
    }
    if (!colorSpaces.containsKey(href)) {
      try {
        ICC_ColorSpace colorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(toURL(href).openStream()));
        colorSpaces.put(href, colorSpace);
      }
      catch (Exception e) { warning(e); }
    }
    return (ColorSpace)colorSpaces.get(href);
  }

  /**
   * Works like getPDFResource, but the index defaults to 1 and a fragment of 0 also means 1. For
   * example, "pic.tif#2" returns image index 1 of the set.
   */
  public PDFImage getImageResource(URL href) throws SAXException {
    String ref = href.getRef();
    String url = href.toString();
    int index = 1;
    if (ref != null) {
      url = url.substring(0, url.lastIndexOf(ref) - 1);
      try { 
        index = Integer.parseInt(ref);
        if (index == 0)
          index = 1;
      } catch (NumberFormatException e) {
        warning(encodedStrings[105] + ref + encodedStrings[102] + url);
      }
    }
    if (!imageSets.containsKey(url)) {
      InputStream is = null;
      try {
        is = href.openStream();
        PDFImageSet imageSet = new PDFImageSet(is);
        imageSets.put(url, imageSet);
      } catch (Exception e) { 
        warning(encodedStrings[104] + href + "", e);
      } finally { 
        try {is.close();} catch (Exception e) {}
      }
    }
    PDFImage image = null;
    try {
      // If the file failed to load, the map holds no set, so this call throws; the catch turns
      // that into a second warning and null is returned.
      image = ((PDFImageSet)imageSets.get(url)).getImage(index - 1);
    } catch (Exception e) {
      warning(encodedStrings[103] + index + encodedStrings[101] + href + "", e);
    }
    return image;
  }

  /**
   * Loaded on first use from a resource inside the jar; a failure is treated as a broken
   * installation and throws InternalError.
   */
  public PDFImage getDummyImage() {
    if (dummyImage == null) {
      try { 
        dummyImage = new PDFImage(ParserHandler.getResourceFromJar(encodedStrings[2]));
        // Closed right after construction, so the shared instance is finished before any document
        // uses it.
        dummyImage.close(); 
      }
      catch (Exception e) { throw new InternalError(encodedStrings[3] + e); }
    }
    return dummyImage;
  }

  /**
   * Cached by URL object; a failed load warns, caches nothing and returns null, and the next
   * request tries again.
   */
  public PDFSound getSoundResource(URL href) throws SAXException {
    if (!sounds.containsKey(href)) {
      InputStream is = null;
      try {
        is = href.openStream();
        PDFSound sound = new PDFSound(is);
        sounds.put(href, sound);
      } catch (Exception e) { 
        warning(encodedStrings[4] + href + "", e);
      } finally { 
        try {is.close();} catch (Exception e) {}
      }
    }
    return (PDFSound)sounds.get(href);
  }

  /**
   * Null ids and one reserved id are ignored; registering an existing id again replaces the node,
   * so getNodeByID returns the last one registered.
   */
  public void registerID(String id, Node node) {
    if (id != null && !id.equals(encodedStrings[5]))
      nodeIds.put(id, node);
  }

  /**
   * Returns null for an id that was never registered.
   */
  public Node getNodeByID(String id) {
    return (Node)nodeIds.get(id);
  }

  public void draw() throws SAXException {
    if (debug)
      log(encodedStrings[100]);
    super.draw();
  }

  /**
   * Reads four metadata settings and does nothing unless a user password, an owner password or a
   * permission list is present; the value naming the scheme does not trigger encryption on its
   * own. The scheme value selects between a boolean permission mode and two numeric modes.
   */
  private void applyEncryption() throws SAXException {
    String userpass = document.getMeta(encodedStrings[67]);
    String allowed = document.getMeta(encodedStrings[45]);
    String ownerpass = document.getMeta(encodedStrings[42]);
    String desired = document.getMeta(encodedStrings[65]);

    if (userpass != null || ownerpass!= null || desired != null) {
      StandardEncryptionHandler handler = new StandardEncryptionHandler();
      if (userpass != null)
        handler.setUserPassword(userpass);
      if (ownerpass != null)
        handler.setOwnerPassword(ownerpass);
      if (desired == null)
        desired = "";
      if (allowed == null)
        allowed = "";
      // The boolean mode is used only when neither marker appears in the allowed value, which
      // includes when it is unset.
      if (allowed.indexOf(encodedStrings[52]) < 0 && allowed.indexOf(encodedStrings[63]) < 0) { // Old style permissions
        boolean allowModify = false;
        boolean allowCopy = false;
        boolean allowPrint = false;
        boolean encryptMetadata = false;
        StringTokenizer st = new StringTokenizer(desired, encodedStrings[58], false);
        while (st.hasMoreTokens()) {
          // Interning is needed because tokens are compared with == against the constants, which
          // unscramble also interns.
          String token = st.nextToken().toLowerCase().intern();
          if (token == encodedStrings[53]) allowModify = true;
          if (token == encodedStrings[57]) allowCopy = true;
          if (token == encodedStrings[47]) allowPrint = true;
          if (token == encodedStrings[59]) encryptMetadata = true;
          if (token == encodedStrings[40]) allowModify = true;
          if (token == encodedStrings[41]) encryptMetadata = true;
          if (token == encodedStrings[48]) allowModify = true;
          if (token == encodedStrings[43]) allowModify = true;
          // Tokens are applied in order and later ones win; for example, encodedStrings[64]
          // followed by encodedStrings[55] ends with printing off and copying on.
          if (token == encodedStrings[64]) { allowPrint = true; allowCopy = true; }
          if (token == encodedStrings[55]) { allowPrint = false; allowCopy = true; }
        }
        handler.setAcrobat3Level(allowModify, allowCopy, encryptMetadata, allowPrint);
      }
      else {
        int allowModify = 0;
        int allowExtract = 0;
        int allowAssociation = 0;
        boolean encryptMetadata = true;
        StringTokenizer st = new StringTokenizer(desired, encodedStrings[58], false);
        while (st.hasMoreTokens()) {
          String token = st.nextToken().toLowerCase().intern();
          // This token raises modification only from 0, so it never lowers a value set earlier;
          // for example, encodedStrings[62] followed by encodedStrings[53] leaves 2052.
          if (token == encodedStrings[53] && allowModify == 0) allowModify = 4;
          if (token == encodedStrings[62]) allowModify = 2052;
          if (token == encodedStrings[44] && allowExtract == 0) allowExtract = 512;
          if (token == encodedStrings[59]) allowExtract = 528;
          // These four tokens OR their bits together, so encodedStrings[57] with
          // encodedStrings[47] gives 0x20 | 8 = 40. The assignments further down replace the whole
          // value instead.
          if (token == encodedStrings[66]) allowAssociation |= 0x400;
          if (token == encodedStrings[68]) allowAssociation |= 0x100;
          if (token == encodedStrings[57]) allowAssociation |= 0x20;
          if (token == encodedStrings[47]) allowAssociation |= 8;
          if (token == encodedStrings[61]) allowModify = 0;
          if (token == encodedStrings[40]) allowModify = 4;
          if (token == encodedStrings[48]) allowModify = 2052;
          if (token == encodedStrings[43]) allowModify = 2052;
          if (token == encodedStrings[60]) allowExtract = 0;
          if (token == encodedStrings[56]) allowExtract = 512;
          if (token == encodedStrings[41]) allowExtract = 528;
          if (token == encodedStrings[46]) allowAssociation = 0;
          if (token == encodedStrings[54]) allowAssociation = 1024;
          if (token == encodedStrings[51]) allowAssociation = 256;
          if (token == encodedStrings[55]) allowAssociation = 288;
          // 296 is the OR of 0x100, 0x20 and 8.
          if (token == encodedStrings[64]) allowAssociation = 296;
          if (token == encodedStrings[49]) encryptMetadata = false;
        }
        
        // The encodedStrings[63] marker chooses the newest level; if key setup fails, a fatal
        // error is reported through the error handler.
        if (allowed.indexOf(encodedStrings[63]) >= 0) {
          try {
            handler.setAcrobat7Level(allowModify, allowExtract, allowAssociation, encryptMetadata);
          }
          catch (GeneralSecurityException e) { document.error(encodedStrings[50]); }
        }
        else {
          handler.setAcrobat6Level(allowModify, allowExtract, allowAssociation, encryptMetadata);
        }
      }
      // Installed only when one of the three triggering settings was present.
      getPDF().setEncryptionHandler(handler);
    }
  }
	
  /**
   * The open action is set before the kids' postdraw, and encryption comes last, so it uses the
   * metadata as it stands after the whole tree has finished.
   */
  public void postdraw() throws SAXException {
    if (debug)
      log(encodedStrings[69]);
    getPDF().setAction(Event.OPEN, Action.parse(getStringAttribute(Atts.ONLOAD), this));
    super.postdraw();
    applyEncryption();
  }

  public Body getBody() {
    return body;
  }

  public void setXMP(String xmp) {
    // Replaces any XMP metadata set earlier.
    pdf.setMetaData(xmp);
  }

  public void addJavascript(String js) {
    String currentjs = pdf.getJavaScript();
    // Scripts accumulate separated by newlines; the first call sets the script unchanged.
    String newjs = currentjs == null ? js : (currentjs + "\n" + js);
    pdf.setJavaScript(newjs);
  }
  /**
   * Returns a new array copy of the string; only a one-character string gets its character XORed
   * with 0x5b, and longer strings pass through unchanged.
   */
  private static char[] scrambleChars(String var) {
    char[] buf = var.toCharArray();
    if (buf.length == 1)
      buf[0] ^= 0x5b;
    return buf;
  }
  // Decodes the obfuscated string constants with a repeating five-key XOR.
  private static String unscramble(char[] buf) {
    for (int i=0;i<buf.length;i++) {
      // The key depends on the position modulo 5: 0x7c, 0x29, 0x5b, 0x66, 0x5b. A single character
      // at position 0 therefore gets 0x5b from scrambleChars and then 0x7c, a net XOR of 0x27.
      buf[i] ^= (i % 5 == 0) ? 0x7c : ((i % 5 == 1) ? 0x29 : ((i % 5 == 2) ? 0x5b : ((i % 5 == 3) ? 0x66 : ((i % 5 == 4) ? 0x5b : 0x5b))));
    }
    // Interned so that applyEncryption's == comparisons against interned tokens succeed.
    return new String(buf).intern();
  }
}
