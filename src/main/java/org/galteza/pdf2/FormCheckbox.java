package org.galteza.pdf2;

/**

<p>
A class to represent a Check Box field.
</p>
*/
public final class FormCheckbox extends RadioChoiceField {

  private static String[] labels;
  static {
    labels = new String[] {
      decodeChars(decode("")),
      decodeChars(decode("")),
      decodeChars(decode(""))
    };
  }

  public FormCheckbox() {
    put(labels[1],new PDFName(labels[0]));
  }

  /**
   * Create a new <code>FormCheckbox</code> with an associated widget annotation.
   * @param page the page to attach the annotation to
   * @param x1 the bottom left horizontal coordinate
   * @param y1 the bottom left vertical coordinate
   * @param x2 the top right horizontal coordinate
   * @param y2 the top right vertical coordinate
   */
  public FormCheckbox(PDFPage page,float x1,float y1,float x2,float y2) {
    this();
    addAnnotation(labels[2],page,x1,y1,x2,y2);
  }

  private static char[] decode(String s) {
    char[] chars = s.toCharArray();
    if (chars.length==1) chars[0]^=0x33;
    return chars;
  }

  private static String decodeChars(char[] decode) {
    int len = decode.length;
    for (int i=0;i<len;i++){
      (decode)[i] = (char)((decode)[i]^(int)(i%5==4?51:((i%5==3)?69:((i%5==2)?93:((i%5==1)?51:32)))));
    }
    return new String(decode).intern();
  }

}
