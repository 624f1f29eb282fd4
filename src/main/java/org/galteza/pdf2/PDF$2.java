/*
 * Holds embedded files in a name tree: put accepts only String keys and EmbeddedFile values, and
 * each accepted put records the EmbeddedFiles feature in the owning document's output profile
 * before storing the pair.
 */
package org.galteza.pdf2;

class PDF$2 extends NameTreeMap {
  private final PDF document;

  PDF$2(PDF pdf, PDFDictionary owner, PDFDictionary dict) {
    super(owner, dict);
    document = pdf;
  }

  public Object put(Object key, Object value) {
    // A null key or value fails its instanceof test, so it raises ClassCastException rather than
    // NullPointerException.
    if (key==null || !(key instanceof String))
      throw new ClassCastException(strings[1]);
    else if (value==null || !(value instanceof EmbeddedFile))
      throw new ClassCastException(strings[0]);
    else {
      // Runs on every accepted put, including one that replaces an existing key.
      document.outputProfile.addFeature(OutputProfile.Feature.EmbeddedFiles);
      return super.put(key, value);
    }
  }
  private static final String[] strings = {
  /*0*/  unscramble(prepareChars("")), 
  /*1*/  unscramble(prepareChars(""))
   };

  // Strings are stored XOR-scrambled
  private static char[] prepareChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x73;
    }
    return chars;
  }

  /**
   * The key cycles with the index: index 5 gives 5 % 5 = 0, so key 109 again.
   */
  private static String unscramble(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 109;
          break;
        case 1:
          key = 29;
          break;
        case 2:
          key = 125;
          break;
        case 3:
          key = 18;
          break;
        default:
          key = 115;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
