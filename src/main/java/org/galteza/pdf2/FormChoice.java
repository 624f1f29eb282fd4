package org.galteza.pdf2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.util.OrderedMap;

/**

<p>
A class to represent a Choice field - that is, both combo boxes and selects.
</p>
*/
public final class FormChoice extends FormElement {

  /**
   * Type for a drop-down list.
   */
  public static final int TYPE_DROPDOWN = 0x020000;
  /**
   * Type for a scrollable box. Scrollable boxes
   * allow the user to pick an item scrolling through the list.
   */
  public static final int TYPE_SCROLLABLE = 0x000000;
  /**
   * Type for a multi-select scrollable box. Multi-Select Scrollable
   * boxes allow the user to pick one or more items from the list.
   */
  public static final int TYPE_MULTISCROLLABLE = 0x300000;
  /**
   * Type for a combo box. Combo boxes
   * allow the user to pick an item from a drop-down list, or
   * type in their own values.
   */
  public static final int TYPE_COMBO = 0x060000;

  private Map options;

  private static String[] labels;
  static {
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
    decodeChars(decode(""))
    };
  }

  public FormChoice(int type) {
    put(labels[4],new PDFName(labels[2]));
    put(labels[3],new PDFNumber(type));
    options = new OrderedMap();
  }

  /**
   * Create a new <code>FormChoice</code> with an associated widget annotation.
   * @param page the page to attach the annotation to
   * @param x1 the bottom left horizontal coordinate
   * @param y1 the bottom left vertical coordinate
   * @param x2 the top right horizontal coordinate
   * @param y2 the top right vertical coordinate
   */
  public FormChoice(int type,PDFPage page,float x1,float y1,float x2,float y2) {
    this(type);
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
    WidgetAnnotation w = new WidgetAnnotation();
    w.attachField(this);
    w.setRectangle(x1,y1,x2,y2);
    w.setPage(page);
    getAnnotations().add(w);
    return w;
  }

  /**
   * Return the type flags of this FormChoice, or 0 if none are set.
   */
  public int getType() {
    PDFNumber n = get(labels[3]);
    return (n == null) ? 0 : (n.intValue()&0x360000);
  }

  public Map getOptions() {
    return options;
  }

  PDFObject copy() {
    FormChoice field = (FormChoice)super.copy();
    field.options = new OrderedMap(options);
    return field;
  }

  public void setImmediatelyCommitted(boolean b) {
    setFlag(27,b);
  }

  public boolean isImmediatelyCommitted() {
    return getFlag(27);
  }

  private String textOf(String key) {
    String ret = null;
    if (containsKey(key)) {
      FontEncoding e = getEncoding();
      try {
        PDFArray a = getArray(key);
        String[] s = new String[a.size()];
        ret = "";
        for (int i=0;i<s.length;i++)
          ret += a.getString(i).getText(e)+"\n";
        ret = ret.substring(0,ret.length()-1);
      } catch (ClassCastException e2) {
        ret = getString(key).getText(e);
      }
    }
    return ret;
  }

  private void storeValue(String key,String value) {
    if (value == null || (value.length() == 0 && !getOptions().containsKey(""))) {
      remove(key);
    } else if ((value.indexOf("\n") >= 0) && (getType() != TYPE_MULTISCROLLABLE)) {
      throw new IllegalArgumentException(labels[6]);
    } else if ((getType() != TYPE_COMBO) && value.indexOf("\n") < 0 && !getOptions().containsKey(value)) {
      throw new IllegalArgumentException(labels[5]+value+"");
    } else {
      FontEncoding e = getEncoding();
      if (value.indexOf("\n") >= 0) {
        PDFArray a = new PDFArray(5);
        for (StringTokenizer st=new StringTokenizer(value,"\n");st.hasMoreTokens();) {
          String s = st.nextToken();
          if (getOptions().containsKey(s))
            a.add(new PDFString(s,e));
          else
            throw new IllegalArgumentException(labels[5]+s+"");
        }
        put(key,a);
      } else {
        put(key,new PDFString(value,e));
      }
    }
  }
  
  /**
   * Set the value of this FormChoice. The value must be one of the options,
   * unless this is a combo box, in which case any value may be given.
   * For a multi-select, separate values with "\n" (newline).
   * @param s the value, or <code>null</code> to clear the choice.
   */
  public void setValue(String s) {
    storeValue("",s);
    setFieldValue(s);

  }

  public void setDefaultValue(String s) {
    storeValue(labels[7],s);
  }

  public String getValue() {
    return textOf("");
  }

  public String getDefaultValue() {
    return textOf(labels[7]);
  }

  void updateStyle() {
    super.updateStyle();
    if (getInherited(labels[8]) == null)
      put(labels[8],new PDFArray(1));
    loadOptions(getInherited(labels[8]));
    if (containsKey("") && !containsKey("")) {
      String val = "";
      PDFArray a = getArray("");
      Iterator it = getOptions().keySet().iterator();
      for (int i=0,j=0;i<a.size();i++) {
        int x = a.getNumber(i).intValue();
        while (j<x) {
          it.next();
          j++;
        }
        val += it.next()+"\n";
        j++;
      }
      setValue(val.substring(0,val.length()-1));
    }
  }

  void loadOptions(PDFArray a) {
    for (int i=0;i<a.size();i++) {
      PDFString key,value;
      if (a.get(i) instanceof PDFArray) {
        PDFArray a2 = a.getArray(i);
        key=a2.getString(0);value=a2.getString(1);
      } else {
        key=value=a.getString(i);
      }
      options.put(key.getText(TextEncoding.DEFAULT),value.getText(TextEncoding.DEFAULT));
    }
  }

  void updateAppearance(FormContext context) {
    super.updateAppearance(context);
    FontEncoding e = getEncoding();
    PDFArray a = new PDFArray(options.size());
    boolean full = false;
    for (Iterator it=options.entrySet().iterator();it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      if (entry.getKey() == null)
        throw new NullPointerException(labels[9]);
      if (entry.getValue() == null)
        entry.setValue(entry.getKey());
      if (!entry.getKey().equals(entry.getValue()))
        full = true;
    }
    for (Iterator it=options.entrySet().iterator();it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      if (!full)
        a.add(new PDFString(entry.getKey().toString(),e));
      else {
        PDFArray b = new PDFArray(2);
        b.add(new PDFString(entry.getKey().toString(),e));
        b.add(new PDFString(entry.getValue().toString(),e));
        a.add(b);
      }
    }
    put(labels[8],a);
    
    List c = getAnnotations();
    for (int i=0;i<c.size();i++) {
      WidgetAnnotation w = (WidgetAnnotation)c.get(i);
      float[] bounds = w.getContentBounds();
      PDFCanvas canvas = w.createAppearance("",null);
      PDFStyle defaultstyle = new PDFStyle(w.getTextStyle());
      defaultstyle.setTextAlign(33);
      drawChoice(canvas,defaultstyle,bounds);
      canvas.flush();
    }
  }

  private void drawChoice(PDFCanvas canvas,PDFStyle defaultstyle,float[] bounds) {
    float mywidth = bounds[2]-bounds[0];
    float myheight = bounds[3]-bounds[1];
    float x = bounds[0];
    float y = bounds[3];
    String output = null;
    for (Iterator it=options.entrySet().iterator();it.hasNext();) {
      Map.Entry entry = (Map.Entry)it.next();
      if (entry.getKey().equals(getValue())) {
        output = (String)entry.getValue();
        break;
      }
    }
    if (defaultstyle.getFontSize() == 0) {
      if (getType() == TYPE_SCROLLABLE || getType() == FormChoice.TYPE_MULTISCROLLABLE) {
        defaultstyle.setFont(defaultstyle.getFont(),(myheight < 12) ? myheight : 12);
      } else {
        defaultstyle.setFont(defaultstyle.getFont(),myheight*0.865f);
        float textwidth = defaultstyle.getTextLength(output+"");
        if (textwidth > mywidth) {
          defaultstyle.setFont(defaultstyle.getFont(),defaultstyle.getFontSize() * (mywidth/textwidth));
        }
      }
    }
    canvas.writeString(labels[1]);
    canvas.save();
    canvas.clipRectangle(bounds[0],bounds[1],bounds[2],bounds[3]);
    LayoutBox block = new LayoutBox(mywidth);
    if (getType() == TYPE_SCROLLABLE || getType() == FormChoice.TYPE_MULTISCROLLABLE) {
      PDFStyle textstyle = new PDFStyle(defaultstyle);
      textstyle.setFillColor(Color.white);
      PDFStyle highlightstyle = new PDFStyle();
      highlightstyle.setFillColor(new Color(0f,0f,0.5f));
      ArrayList highlights = new ArrayList();
      String value = (getValue() == null) ? "" : getValue()+"\n";
      for (Iterator it=getOptions().entrySet().iterator();it.hasNext();) {
        Map.Entry entry = (Map.Entry)it.next();
        String text = (String)entry.getValue();
        if (value.indexOf(entry.getKey()+"\n") >= 0) {
          highlights.add(block.addText(text.toCharArray(),0,text.length(),textstyle,null));
          block.addLineBreak(defaultstyle);
        } else {
          block.addText(text.toCharArray(),0,text.length(),defaultstyle,null);
          block.addLineBreak(defaultstyle);
        }
      }
      block.flush();
      if (highlights.size() > 0) {
        canvas.setStyle(highlightstyle);
        for (int i=0;i<highlights.size();i++) {
          LayoutBox.Box b = (LayoutBox.Box)highlights.get(i);
          canvas.drawRectangle(x+b.getLeft(),y+b.getBottom(),x+mywidth,y+b.getTop());
        }
      }
    } else {
      if (getValue() != null) {
        // a combo box value need not be one of the options
        if (output == null)
          output = getValue();
        block.addTextNoBreak(output.toCharArray(),0,output.length(),defaultstyle,null);
        block.flush();
        y = y-(myheight-block.getHeight())/2;
      }
    }
    canvas.drawLayoutBox(block,x*2,y);
    canvas.restore();
    canvas.writeString(labels[0]);
  }

  private static char[] decode(String s) {
    char[] chars = s.toCharArray();
    if (chars.length==1) chars[0]^=0x70;
    return chars;
  }

  private static String decodeChars(char[] decode) {
    int len = decode.length;
    for (int i=0;i<len;i++){
      (decode)[i] = (char)((decode)[i]^(int)(i%5==4?112:((i%5==3)?75:((i%5==2)?93:((i%5==1)?81:21)))));
    }
    return new String(decode).intern();
  }

}
