package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * PDFAction represents an action dictionary in the PDF document - go to a page,
 * open a URL, play a sound, submit a form, ...
 * <p>
 * Use one of the static creation methods to create an action.
 */

public final class PDFAction extends PDFDictionary {

  /**
   * Placeholder used when a named action can't be resolved
   */
  static final PDFAction unresolved;
  /**
   * Only used in {@link #formSubmit}<br>
   * This flag is set if the form should be submitted with an HTTP POST.
   */
  public static final int METHOD_HTTP_POST = 1<< 2;

  /**
   * Only used in {@link #formSubmit}<br>
   * This flag is set if the action is an HTTP POST, and coordinate data is included.
   */
  public static final int METHOD_HTTP_IMAGEMAP_POST = METHOD_HTTP_POST | 1<<4;

  /**
   * Only used in {@link #formSubmit}<br>
   * This flag indicates that form data should be sent in Form Document Format.
   */
  public static final int METHOD_FDF = 0;

  /**
   * Only used in {@link #formSubmit}<br>
   * This flag indicates that form data should be sent in XML format.
   */
  public static final int METHOD_XML = 1<<5;

  /**
   * Only used in {@link #formSubmit}<br>
   * This flag indicates that the form should be submitted as PDF.
   */
  public static final int METHOD_PDF = 1<<8;

  /**
   * Only used in {@link #formSubmit}<br>
   * This flag indicates to the server that all the annotations in the FDF should be
   * included in the output - even those not in a PDFForm. 
   */
  public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 1<<7;

  /**
   * Only used in {@link #formSubmit}<br>
   * This flag indicates to the server that only those annotations that originated from 
   * this document should be submitted, not those that came from other FDF files etc.
   */
  public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = METHOD_FDF_WITH_ALL_ANNOTATIONS | 1<<10;

  PDFAction(PDFArray destArray) {
    super(strings[29]);
    put("", new PDFName(strings[45]));
    put("", destArray);
  }

  PDFAction() {
    super(strings[29]);
  }

  private PDFAction(String subType) {
    super(strings[29]);
    put("", new PDFName(subType));
  }

  /**
   * Create an Action that goes to the given page, without changing the position
   * or zoom of the view.
   */
  public static PDFAction goTo(PDFPage page) {
    return goTo(page, Float.NaN, Float.NaN, Float.NaN);
  }

  /**
   * Create an Action that goes to the given location on a page. Any parmameter can be
   * set to Float.NaN to indicate no change on the viewer
   * @param page the target page
   * @param left the x coordinate on the page to position at the left of the view
   * @param top the y coordinate on the page to position at the top of the view
   * @param zoom the zoom factor to use (1 = 100%)
   */
  public static PDFAction goTo(PDFPage page, float left, float top, float zoom) {
    PDFArray dest = new PDFArray(5);
    dest.add(page);
    dest.add(new PDFName(strings[22]));
    if (Float.isNaN(left)) {
      dest.add(PDFObject.NULL);
    } else {
      dest.add(new PDFNumber(left));
    }
    if (Float.isNaN(top)) {
      dest.add(PDFObject.NULL);
    } else {
      dest.add(new PDFNumber(top));
    }
    if (Float.isNaN(zoom)) {
      dest.add(PDFObject.NULL);
    } else {
      dest.add(new PDFNumber(zoom));
    }
    return new PDFAction(dest);
  }

  /**
   * Create an Action that goes to the given page, showing the whole page in the current view.
   * @param page the target page
   */
  public static PDFAction goToFit(PDFPage page) {
    PDFArray dest = new PDFArray(2);
    dest.add(page);
    dest.add(new PDFName(strings[6]));
    return new PDFAction(dest);
  }

  /**
   * Create an Action that goes to the given page, showing the page full width at the
   * given y coordinate
   * @param page the target page
   * @param yCoord the y coordinate of the page to position at the top of the window
   */
  public static PDFAction goToFitWidth(PDFPage page, float yCoord) {
    PDFArray dest = new PDFArray(3);
    dest.add(page);
    dest.add(new PDFName(strings[18]));
    dest.add(new PDFNumber(yCoord));
    return new PDFAction(dest);
  }

  /**
   * Create an Action that goes to the given page, showing it full height at the
   * given x coordinate
   * @param page the target page
   * @param xCoord the x coordinate of the page to position at the left of the window
   */
  public static PDFAction goToFitHeight(PDFPage page, float xCoord) {
    PDFArray dest = new PDFArray(3);
    dest.add(page);
    dest.add(new PDFName(strings[5]));
    dest.add(new PDFNumber(xCoord));
    return new PDFAction(dest);
  }

  /**
   * Create an Action that goes to the given page, showing it zoomed in on the given rectangle
   * @param page the target page
   * @param left the x coordinate on the page to position at the left of the view
   * @param bottom the y coordinate on the page to position at the bottom of the view
   * @param width the width of the rectangle displayed
   * @param height the height of the rectangle displayed
   */
  public static PDFAction goToFitRectangle(PDFPage page, float left, float bottom, float width, float height) {
    PDFArray dest = new PDFArray(6);
    dest.add(page);
    dest.add(new PDFName(strings[4]));
    dest.add(new PDFNumber(left));
    dest.add(new PDFNumber(bottom));
    dest.add(new PDFNumber(left + width));
    dest.add(new PDFNumber(bottom + height));
    return new PDFAction(dest);
  }

  /**
   * Create an Action that loads the specified URI
   * @param url the URL to launch
   */
  public static PDFAction goToURL(URL url) {
    return goToURL(url, false);
  }

  /**
   * Create an Action that loads the specified URI, optionally in a new window
   * @param url the URL to launch
   * @param newWindow whether to launch the URL in a new browser window
   */
  public static PDFAction goToURL(URL url, boolean newWindow) {
    PDFAction act = new PDFAction(PDFAction.strings[25]);
    act.put(PDFAction.strings[25], new PDFString(url.toString(), Encoding.PLAIN));
    if (newWindow) {
      act.put(PDFAction.strings[24], PdfBoolean.TRUE);
    }
    return act;
  }

  /**
   * Create an Action that plays the given noise
   * @param sound the sound to play
   */
  public static PDFAction playSound(PDFSound sound) {
    return playSound(sound, 100, false, false);
  }

  /**
   * Create an Action that plays the given noise
   * @param sound the sound to play
   * @param volume the volume as a percentage from 0 to 100
   * @param loop whether to loop the sound
   * @param waitUntilFinished whether the reader should wait until the sound is finished before continuing
   */
  public static PDFAction playSound(PDFSound sound, int volume, boolean loop, boolean waitUntilFinished) {
    PDFAction act = new PDFAction(PDFAction.strings[14]);
    act.put(PDFAction.strings[14], sound);
    if (volume > 100)
      volume = 100;

    if (volume < 0) {
      volume = 0;
    }
    act.put(PDFAction.strings[34], new PDFNumber(volume / 100.0F));
    if (loop) {
      act.put(PDFAction.strings[33], PdfBoolean.TRUE);
    }

    if (waitUntilFinished) {
      act.put(PDFAction.strings[32], PdfBoolean.TRUE);
    }

    return act;
  }

  /**
   * Create a named action.
   * @param name the name of the action
   */
  public static PDFAction named(String name) {
    PDFAction act = new PDFAction(strings[0]);
    act.put("", new PDFName(name));
    return act;
  }

  /**
   * Create an Action that makes the given form field visible.
   */
  public static PDFAction showWidget(WidgetAnnotation annot) {
    return widgetAction(annot, true);
  }

  /**
   * Create an Action that hides the given form field.
   */
  public static PDFAction hideWidget(WidgetAnnotation annot) {
    return widgetAction(annot, false);
  }

  private static PDFAction widgetAction(WidgetAnnotation annot, boolean isShow) {
    PDFAction act = new PDFAction(PDFAction.strings[30]);
    act.put("", annot);
    act.put("", isShow ? PdfBoolean.FALSE : PdfBoolean.TRUE);
    return act;
  }

  /**
   * Create an Acction to submit a form. By default the form data is
   * sent in FDF format.
   * @param url the url to submit the form to
   * @param flags flags to control the format; see {@link #METHOD_HTTP_POST METHOD_HTTP_POST} and the other <code>METHOD_</code> constants
   */
  public static PDFAction formSubmit(String url, int flags) {
    PDFAction act = new PDFAction(strings[46]);
    if (flags==METHOD_FDF || flags==METHOD_FDF_WITH_ALL_ANNOTATIONS || (flags==METHOD_FDF_WITH_MY_ANNOTATIONS && !url.endsWith(strings[49]))) {
      url = url + strings[49];
    }
    PDFDictionary field = new PDFDictionary(strings[28]);
    field.put(strings[26], new PDFName(strings[28]));
    field.put("", new PDFString(url, Encoding.PLAIN));
    act.put("", field);
    act.put(strings[1], new PDFNumber(flags));
    return act;
  }

  /**
   * Create an Acction to reset a form.
   */
  public static PDFAction formReset() {
    return new PDFAction(strings[44]);
  }

  /**
   * Create an action which imports form data
   * @param dataURL a pathname or URL which points to the data to import
   */
  public static PDFAction formImportData(String dataURL) {
    PDFAction act = new PDFAction(strings[27]);
    PDFDictionary field = new PDFDictionary(strings[28]);
    field.put(strings[26], new PDFName(strings[28]));
    field.put("", new PDFString(dataURL, Encoding.PLAIN));
    act.put("", field);
    return act;
  }

  /**
   * Create an action which runs the passed piece of JavaScript
   * @param script a Java String containing Javascript
   */
  public static PDFAction formJavaScript(String script) {
    PDFAction act = new PDFAction(strings[23]);
    if (script.length() < 100) {
      act.put(strings[21], new PDFString(script.replace('\n', '\r'), Encoding.TEXT));
    } else {
      PDFStream s = new PDFStream();
      try {
        Encoding.TEXT.write(script.replace('\n', '\r'), s.getOutputStream());
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      s.flush();
      act.put(strings[21], s);
    }
    return act;
  }

  /**
   * Set a subsequent PDFAction to be performed when this one is done, or
   * remove it if <code>act</code> is <code>null</code>
   * @param act an action to run after this one
   */
  public void setNext(PDFAction act) {
    if (act == null)
      remove(strings[31]);
    else {
      put(strings[31], act);
    }
  }

  /**
   * Get an Action that will be executed after this one, or <code>null</code> if there isn't one
   */
  public PDFAction getNext() {
    return (PDFAction)getDictionary(strings[31]);
  }

  /**
   * Get the type of this action.
   */
  public String getType() {
    String type = getName("").getValue();
    if (type == strings[45]) {
      PDFArray params = getGoToParams();
      if (params != null) {
        type = getGoToParams().getName(1).getValue();
      } else {
        put("", new PDFName(strings[0]));
        put("", new PDFName(strings[41]));
      }
    }

    if (type == strings[22]) {
      type = strings[45];
    } else if (type == strings[5] || type == strings[38]) {
      type = strings[37];
    } else if (type == strings[18] || type == strings[48]) {
      type = strings[42];
    } else if (type == strings[6] || type == strings[35]) {
      type = strings[36];
    } else if (type == strings[4]) {
      type = strings[47];
    } else if (type == strings[25]) {
      type = strings[28];
    } else if (type == strings[44]) {
      type = strings[11];
    } else if (type == strings[27]) {
      type = strings[15];
    } else if (type == strings[46]) {
      type = strings[43];
    } else if (type == strings[23]) {
      type = strings[8];
    } else if (type == strings[30])  {
      PdfBoolean bool = getBoolean("");
      if (bool == null || bool.toString().equals(strings[40])) {
        type = strings[3];
      } else {
        type = strings[2];
      }
    }
    else if (type == strings[0])
      type = strings[39] + getName("").getValue();

    return type.intern();
  }

  /**
   * If the this is a GoTo type action, returns the target page, otherwise returns null
   */
  public PDFPage getPage() {
    PDFPage page = null;
    try {
      page = (PDFPage)getGoToParams().get(0);
    } catch (Exception e) { }
    return page;
  }

  /**
   * Return the sound this action plays, or null if there isn't one
   */
  public PDFSound getSound() {
    return (PDFSound)get(strings[14]);
  }

  /**
   * Get the WidgetAnnotation the action applies to for a Hide type action. 
   */
  public WidgetAnnotation getAnnotation() {
    String type = getType();
    if (!type.equals(strings[3]) && !type.equals(strings[2]))
      return null;

    PDFObject annot = get("");
    if (annot instanceof PDFArray) {
      annot = ((PDFArray)annot).get(0);
    }
    return (WidgetAnnotation)annot;
  }

  /**
   * Get the JavaScript String value of this action, or null if there isn't one.
   */
  public String getJavaScript() {
    PDFObject js = get(strings[21]);
    if (js == null)
      return null;

    if (!(js instanceof PDFString) && !(js instanceof PDFStream))
      return null;

    if (js instanceof PDFStream) {
      try {
        SeekableByteArrayOutputStream bos = new SeekableByteArrayOutputStream();
        InputStream is = ((PDFStream)js).getInputStream();
        try {
          PDFObject.copyStream(is, bos, new byte[1024]);
        } finally {
          is.close();
        }

        js = new PDFString(bos.getUnderlyingByteArray());
      } catch (IOException e) {
        throw new IllegalArgumentException(strings[20] + e);
      }
    }
    return ((PDFString)js).getText(Encoding.TEXT).replace('\r', '\n');
  }

  /**
   * Get the URL this action refers to, or null if there isn't one
   */
  public String getURL() {
    String url = null;
    try {
      url = getString(strings[25]).getText(Encoding.PLAIN);
    } catch (Exception e) {
      try {
        url = getDictionary("").getString("").getText(Encoding.PLAIN);
      } catch (Exception e2) {
      }
    }
    return url;
  }

  /**
   * Get the flags used to submit the form, or -1 if they can't be read
   */
  public int getFormSubmitMethod() {
    int method = -1;
    try {
      method = getNumber(strings[1]).intValue() & 0x5bc;
    } catch (ClassCastException e) { }
    return method;
  }

  /**
   * Get the co-ordinates of the destination view for this action, or an empty array if it's not a Goto Action
   */
  public float[] getGoToCoordinates() {
    PDFArray dest = getGoToParams();
    float[] coords = new float[0];
    if (dest != null) {
      coords = new float[dest.size() - 2];
      for (int i = 2; i < dest.size(); i++) {
        if (dest.get(i) instanceof PDFNumber) {
          coords[i - 2] = dest.getNumber(i).floatValue();
        } else {
          coords[i - 2] = Float.NaN;
        }
      }
    }
    if (coords.length == 3 && Float.isNaN(coords[2]) && !Float.isNaN(coords[0]))
      coords[2] = 0;

    return coords;
  }

  private PDFArray getGoToParams() {
    if (getName("").getValue().equals(strings[19])) {
      return null;
    }
    PDFObject paramsObj = get("");
    if (paramsObj == null) {
      return null;
    }
    if (paramsObj instanceof PDFArray) {
      return (PDFArray)paramsObj;
    }
    // Otherwise the destination refers to a named action
    String actionName = null;
    if (paramsObj instanceof PDFString)
      actionName = ((PDFString)paramsObj).getText(Encoding.PLAIN);
    else if (paramsObj instanceof PDFName) {
      actionName = ((PDFName)paramsObj).getValue();
    }
    return ((PDFAction)getPDF().getNamedActions().get(actionName)).getArray("");
  }

  static final PDFAction fromValue(PDFObject value, PDF doc) {
    if (value == null || value instanceof PDFAction)
      return (PDFAction)value;

    PDFAction action;
    if ((value instanceof PDFArray))
      action = new PDFAction((PDFArray)value);
    else if ((value instanceof PDFDictionary) && ((PDFDictionary)value).containsKey("")) {
      action = new PDFAction(((PDFDictionary)value).getName("").getValue());
      action.putAll((PDFDictionary)value);
    } else if ((value instanceof PDFName) || (value instanceof PDFString)) {
      String name = value instanceof PDFName ? ((PDFName)value).getValue() : ((PDFString)value).getText(Encoding.TEXT);
      Map actionMap = doc.getNamedActions();
      action = (PDFAction)actionMap.get(name);
      if (action == null) {
        PDF.logWarning(strings[51], strings[52] + name + "");
        action = unresolved;
        actionMap.put(name, action);
      }
    } else {
      throw new IllegalArgumentException(strings[50] + value + "");
    }

    return action;
  }

  void addFeatures(OutputProfile out) {
    String type = getType();
    // Named actions other than these four are reported as one feature
    if ((type.startsWith(strings[0])) && 
      (type != strings[13]) && (type != strings[17]) && (type != strings[16]) && (type != strings[7]))
    {
      type = strings[10];
    }

    if (type.equals(strings[8])) {
      out.addFeature(OutputProfile.Feature.JavaScript);
    }
    if (type.equals(strings[15])) {
      out.addFeature(OutputProfile.Feature.ImportDataAction);
    }
    if (type.equals(strings[11])) {
      out.addFeature(OutputProfile.Feature.ResetFormAction);
    }
    if (type.equals(strings[12])) {
      out.addFeature(OutputProfile.Feature.OtherAction);
    }
    if (type.equals(strings[14])) {
      out.addFeature(OutputProfile.Feature.SoundAction);
    }
    if (type.equals(strings[9])) {
      out.addFeature(OutputProfile.Feature.FurtherAction);
    }
    if (type.equals(strings[10]))
      out.addFeature(OutputProfile.Feature.NonStandardNamedAction);
  }

  private static final String[] strings = {
      /* 0*/  unscramble(prepareChars("")), 
      /* 1*/  unscramble(prepareChars("")), 
      /* 2*/  unscramble(prepareChars("")), 
      /* 3*/  unscramble(prepareChars("")), 
      /* 4*/  unscramble(prepareChars("")), 
      /* 5*/  unscramble(prepareChars("")), 
      /* 6*/  unscramble(prepareChars("")), 
      /* 7*/  unscramble(prepareChars("")), 
      /* 8*/  unscramble(prepareChars("")), 
      /* 9*/  unscramble(prepareChars("")), 
      /*10*/  unscramble(prepareChars("")), 
      /*11*/  unscramble(prepareChars("")), 
      /*12*/  unscramble(prepareChars("")), 
      /*13*/  unscramble(prepareChars("")), 
      /*14*/  unscramble(prepareChars("")), 
      /*15*/  unscramble(prepareChars("")), 
      /*16*/  unscramble(prepareChars("")), 
      /*17*/  unscramble(prepareChars("")), 
      /*18*/  unscramble(prepareChars("")), 
      /*19*/  unscramble(prepareChars("")), 
      /*20*/  unscramble(prepareChars("")), 
      /*21*/  unscramble(prepareChars("")), 
      /*22*/  unscramble(prepareChars("")), 
      /*23*/  unscramble(prepareChars("")), 
      /*24*/  unscramble(prepareChars("")), 
      /*25*/  unscramble(prepareChars("")), 
      /*26*/  unscramble(prepareChars("")), 
      /*27*/  unscramble(prepareChars("")), 
      /*28*/  unscramble(prepareChars("")), 
      /*29*/  unscramble(prepareChars("")), 
      /*30*/  unscramble(prepareChars("")), 
      /*31*/  unscramble(prepareChars("")), 
      /*32*/  unscramble(prepareChars("")), 
      /*33*/  unscramble(prepareChars("")), 
      /*34*/  unscramble(prepareChars("")), 
      /*35*/  unscramble(prepareChars("")), 
      /*36*/  unscramble(prepareChars("")), 
      /*37*/  unscramble(prepareChars("")), 
      /*38*/  unscramble(prepareChars("")), 
      /*39*/  unscramble(prepareChars("")), 
      /*40*/  unscramble(prepareChars("")), 
      /*41*/  unscramble(prepareChars("")), 
      /*42*/  unscramble(prepareChars("")), 
      /*43*/  unscramble(prepareChars("")), 
      /*44*/  unscramble(prepareChars("")), 
      /*45*/  unscramble(prepareChars("")), 
      /*46*/  unscramble(prepareChars("")), 
      /*47*/  unscramble(prepareChars("")), 
      /*48*/  unscramble(prepareChars("")), 
      /*49*/  unscramble(prepareChars("")), 
      /*50*/  unscramble(prepareChars("")), 
      /*51*/  unscramble(prepareChars("")), 
      /*52*/  unscramble(prepareChars(""))
  };

    static {
        unresolved = named(unscramble(prepareChars("")));
    }

  // Strings are stored XOR-scrambled
  private static char[] prepareChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x23;
    }
    return chars;
  }

  private static String unscramble(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 99;
          break;
        case 1:
          key = 56;
          break;
        case 2:
          key = 29;
          break;
        case 3:
          key = 114;
          break;
        default:
          key = 35;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
