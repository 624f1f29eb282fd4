/*
 * Holds named actions in a name tree: put accepts only String keys and PDFAction values that
 * contain a required entry, throws otherwise, and then hands the pair to NameTreeMap.
 */
package org.galteza.pdf2;

class PDF$1 extends NameTreeMap {
  private final PDF document;

  PDF$1(PDF pdf, PDFDictionary owner, PDFDictionary dict) {
    super(owner, dict);
    document = pdf;
  }

  public Object put(Object key, Object value) {
    // A null key also fails the instanceof test, so it raises ClassCastException, not
    // NullPointerException; the same holds for a null value.
    if (key==null || !(key instanceof String))
      throw new ClassCastException(strings[1]);
    else if (value==null || !(value instanceof PDFAction))
      throw new ClassCastException(strings[2]);
    else if (!((PDFAction)value).containsKey(""))
      throw new IllegalArgumentException(strings[0]);
    else
      return super.put(key, value);
  }
  private static final String[] strings = {
  /*0*/  unscramble(prepareChars("")), 
  /*1*/  unscramble(prepareChars("")), 
  /*2*/  unscramble(prepareChars(""))
   };

  // Strings are stored XOR-scrambled
  private static char[] prepareChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x78;
    }
    return chars;
  }

  /**
   * The key cycles with the index: index 4 takes the default branch, key 120, and index 5 starts
   * again at key 93.
   */
  private static String unscramble(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 93;
          break;
        case 1:
          key = 36;
          break;
        case 2:
          key = 7;
          break;
        case 3:
          key = 14;
          break;
        default:
          key = 120;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
