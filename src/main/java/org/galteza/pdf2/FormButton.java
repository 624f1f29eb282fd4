/*
 * Builds a push-button form field and renders its widget appearances. The constructors store two
 * fixed dictionary entries and can attach a first widget annotation through addAnnotation.
 * updateAppearance walks every attached widget and draws up to three appearance streams per
 * widget. Each one goes through drawCaption, which lays out an optional icon and caption text
 * inside the widget's content bounds. Key strings come from the static labels table, which
 * decodeChars fills once at class load.
 */
package org.galteza.pdf2;

import java.util.List;

/**

<p>
A class to represent a Button field, which includes all Push Buttons.
(Check Boxes and Radio Buttons are represented by different classes).
</p>
*/
public final class FormButton extends FormElement {

  private static String[] labels;
  static {
    // Each entry goes through decode, which XORs a lone character with 0x2d, and then through
    // decodeChars; the results are interned and then used as dictionary keys and names.
    labels = new String[] {
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode(""))
    };
  }

  public FormButton() {
    put(labels[5],new PDFName(labels[7]));
    // Stores the number 65536 under labels[6] on every new button, before any annotation exists.
    put(labels[6],new PDFNumber(65536));
  }

  /**
   * Create a new <code>FormButton</code> with an associated widget annotation.
   * @param page the page to attach the annotation to
   * @param x1 the bottom left horizontal coordinate
   * @param y1 the bottom left vertical coordinate
   * @param x2 the top right horizontal coordinate
   * @param y2 the top right vertical coordinate
   */
  public FormButton(PDFPage page,float x1,float y1,float x2,float y2) {
    this();
    addAnnotation(page,x1,y1,x2,y2);
  }

  /**
   * Add an annotation to this field. 
   *
   * @param page the page to attach the annotation to
   * @param x1 the bottom left horizontal coordinate
   * @param y1 the bottom left vertical coordinate
   * @param x2 the top right horizontal coordinate
   * @param y2 the top right vertical coordinate
   */
  public WidgetAnnotation addAnnotation(PDFPage page,float x1,float y1,float x2,float y2) {
    // The widget is linked to this field and placed on the page before it is added to the
    // annotation list, and it is returned so the caller can configure it further.
    WidgetAnnotation w = new WidgetAnnotation();
    w.attachField(this);
    w.setRectangle(x1,y1,x2,y2);
    w.setPage(page);
    getAnnotations().add(w);
    return w;
  }

  /**
   * Return the value of this FormField. Buttons have no value,
   * so this method always returns <code>null</code>.
   */
  public String getValue() {
    return null;
  }

  void updateAppearance(FormContext context) {
    super.updateAppearance(context);
    List c = getAnnotations();
    for (int i=0;i<c.size();i++) {
      WidgetAnnotation w = (WidgetAnnotation)c.get(i);
      PDFDictionary f = w.getAppearanceCharacteristics();
      // The style is copied from the widget's text style, so alignment and auto font size changes
      // stay local to this widget; the encoding stays null when the style has no font.
      PDFStyle defaultstyle = new PDFStyle(w.getTextStyle());
      FontEncoding encoding = null;
      if (defaultstyle.getFont() != null)
        encoding = defaultstyle.getFont().getEncoding();
      defaultstyle.setTextAlign(36);
      if (f.containsKey(labels[0])) {
        // The table maps an index of 0 to 6 to alignment codes; an index outside that range keeps
        // the default of 36.
        int[] align = new int[] {36,36,68,20,34,33,36};
        int n = f.get(labels[0]).intValue();
        if (n >= 0 && n < align.length)
          defaultstyle.setTextAlign(align[n]);
      }
      float[] bounds = w.getContentBounds();
      PDFStream icon = null;
      Object out = null;
      String cap = w.getValue();
      icon=f.getStream("");
      PDFCanvas canvas = w.createAppearance("",null);
      // The first appearance uses the widget's own value as caption and the stream under the empty
      // key as icon.
      drawCaption(canvas,defaultstyle,bounds,f,icon,cap);
      canvas.flush();
      // If labels[4] or labels[1] is absent, the caption or icon from the first appearance carries
      // over to this second one.
      if (f.containsKey(labels[4]))
        cap = f.getString(labels[4]).getText(encoding);
      if (f.containsKey(labels[1]))
        icon = f.getStream(labels[1]);
      if (cap != null || icon != null) {
        canvas = w.createAppearance("",null);
        if (canvas != null) {
          // Both corners move one unit right and one unit down, so the second appearance is the
          // same content offset by (1,-1).
          drawCaption(canvas,defaultstyle,new float[] {bounds[0]+1f,bounds[1]-1f,bounds[2]+1f,bounds[3]-1f},f,icon,cap);
          canvas.flush();
        }
      }
      // Both values are reset so nothing from the second appearance leaks into the third, which
      // draws only when labels[2] or labels[3] is present.
      cap = null;
      icon = null;
      if (f.containsKey(labels[2]))
        cap = f.getString(labels[2]).getText(encoding);
      if (f.containsKey(labels[3]))
        icon = f.getStream(labels[3]);
      if (cap != null || icon != null) {
        canvas = w.createAppearance("",null);
        if (canvas != null) {
          drawCaption(canvas,defaultstyle,bounds,f,icon,cap);
          canvas.flush();
        }
      }
    }
  }

  private void drawCaption(PDFCanvas canvas,PDFStyle defaultstyle,float[] bounds,PDFDictionary f,PDFStream icon,String cap) {
    float textwidth,x,y;
    float mywidth = bounds[2]-bounds[0];
    float myheight = bounds[3]-bounds[1];
    textwidth = 0;
    if (cap != null) {
      // A font size of 0 means auto size: height times 0.865, then shrunk to fit the width. For
      // example, a height of 20 gives 17.3; if the text then measures 150 in a width of 100, the
      // size becomes 17.3*100/150 ≈ 11.53 and textwidth is capped at 100.
      if (defaultstyle.getFontSize() == 0) {
        defaultstyle.setFont(defaultstyle.getFont(),myheight*0.865f);
        textwidth = defaultstyle.getTextLength(cap);
        if (textwidth > mywidth) {
          defaultstyle.setFont(defaultstyle.getFont(),defaultstyle.getFontSize() * (mywidth/textwidth));
          textwidth = mywidth;
        }
      } else {
        textwidth = defaultstyle.getTextLength(cap);
      }
    }
    // save and restore are both guarded by the same condition, so the canvas state stack stays
    // balanced.
    if (cap != null || icon != null) {
      canvas.save();
      canvas.clipRectangle(bounds[0],bounds[1],bounds[2],bounds[3]);
    }
    if (icon != null) {
      float width = mywidth;
      float height = myheight;
      float offx = bounds[0];
      float offy = bounds[1];
      float contentwidth, contentheight;
      // The icon size comes from the labels[8] and labels[12] entries if they are present, and
      // otherwise from the corner differences of the box array under labels[9].
      if (icon.getDictionary().containsKey(labels[8])) {
        contentwidth = icon.getDictionary().get(labels[8]).floatValue();
        contentheight = icon.getDictionary().get(labels[12]).floatValue();
      } else {
        PDFArray bbox = icon.getDictionary().getArray(labels[9]);
        contentwidth = bbox.getNumber(2).floatValue()-bbox.getNumber(0).floatValue();
        contentheight = bbox.getNumber(3).floatValue()-bbox.getNumber(1).floatValue();
      }
      // Horizontal code 1 shrinks the icon area by the text width and shifts it right, and code 2
      // only shrinks it. Otherwise, vertical code 64 shrinks it by the font size and shifts it up,
      // and code 16 only shrinks it.
      if (textwidth != 0) {
        int w = defaultstyle.getTextAlign()&0x8f;
        int h = defaultstyle.getTextAlign()&0x70;
        float fontsize = defaultstyle.getFontSize();
        if (w == 1) {
          width -= textwidth;
          offx += textwidth;
        } else if (w == 2) {
          width -= textwidth;
        } else if (h == 64) {
          height -= fontsize;
          offy += fontsize;
        } else if (h == 16) {
          height -= fontsize;
        }
      }
      float scalex = width/contentwidth;
      float scaley = height/contentheight;
      char scale = 'A';
      float ax = 0.5f;
      float ay = 0.5f;
      char prop = 'P';
      if (f.containsKey(labels[11])) {
        // If any of these lookups fails, the defaults stay: scale 'A', proportional 'P' and
        // centring at 0.5.
        try {
          scale = f.getDictionary(labels[11]).getName(labels[10]).getValue().charAt(0);
        } catch (Exception e) {}
        try {
          prop = f.getDictionary(labels[11]).getName("").getValue().charAt(0);
        } catch (Exception e) {}
        try {
          PDFArray a = f.getDictionary(labels[11]).getArray("");
          ax = a.getNumber(0).floatValue();
          ay = a.getNumber(1).floatValue();
        } catch (Exception e) {}
      }
      // 'P' keeps the aspect ratio, 'N' forces 1, 'B' only lets the icon shrink and 'S' only lets
      // it grow. For example, a 100x50 area with a 50x10 icon gives scales of 2 and 5; 'P' picks
      // 2, so x = offx + 0 and y = offy + (50-20)*0.5 = offy + 15.
      if (prop == 'P') scalex = scaley = Math.min(scalex,scaley);
      if (scale == 'N') {
        scalex = scaley = 1f;
      } else if (scale == 'B') {
        scalex = Math.min(1f,scalex);
        scaley = Math.min(1f,scaley);
      } else if (scale == 'S') {
        scalex = Math.max(1f,scalex);
        scaley = Math.max(1f,scaley);
      }
      x = offx + (width-(contentwidth*scalex))*ax;
      y = offy + (height-(contentheight*scaley))*ay;
      canvas.drawContent(icon,x,y,x+contentwidth*scalex,y+contentheight*scaley);
    }
    if (cap != null) {
      canvas.setStyle(defaultstyle);
      LayoutBox block = new LayoutBox(mywidth+1);
      block.addTextNoBreak(cap.toCharArray(),0,cap.length(),defaultstyle,null);
      block.flush();
      // Layout starts at the top edge; code 32 moves it down by half the free height, code 64 by
      // all of it, and any other code leaves it at the top.
      int valign = defaultstyle.getTextAlign()&0x70;
      y = bounds[3];
      if (valign == 32) {
        y -= (myheight-block.getHeight())/2;
      } else if (valign == 64) {
        y -= myheight-block.getHeight();
      }
      canvas.drawLayoutBox(block,bounds[0],y);
    }
    if (cap != null || icon != null) {
      canvas.restore();
    }
  }

  private static char[] decode(String s) {
    char[] chars = s.toCharArray();
    if (chars.length==1) chars[0]^=0x2d;
    return chars;
  }

  private static String decodeChars(char[] decode) {
    int len = decode.length;
    // The XOR key cycles through five values by index mod 5, and the array is changed in place
    // before it is wrapped in a String.
    for (int i=0;i<len;i++){
      (decode)[i] = (char)((decode)[i]^(int)(i%5==4?45:((i%5==3)?24:((i%5==2)?30:((i%5==1)?48:100)))));
    }
    return new String(decode).intern();
  }

}
