/*
 * Keeps a document's page list and its page count in step: removal, insertion and replacement go
 * through the AnnotationList base, then the owner's count entry, reached through two nested
 * dictionaries, is rewritten with the list's new size. Before an add or set, checkNewPage rejects
 * null, non-PDFPage values and pages already in the list, so a page can be listed only once. After
 * an add or set, updatePageTree also passes the page's content stream to the document's output
 * profile and copies in a missing resource entry from the document's inherited value.
 */
package org.galteza.pdf2;

class PDF$0 extends AnnotationList {
  private final PDF document;

  PDF$0(PDF pdf, Object owner, PDFArray array) {
    super(owner, array);
    document = pdf;
  }

  public Object remove(int i) {
    PDFPage page = (PDFPage)super.remove(i);
    updatePageCount(page);
    return page;
  }
  public void add(int i, Object val) {
    checkNewPage(val);
    PDF olddoc = ((PDFPage)val).getPDF();
    super.add(i, val);
    updatePageTree((PDFPage)val, olddoc);
  }
  public Object set(int i, Object val) {
    checkNewPage(val);
    PDF olddoc = ((PDFPage)val).getPDF();
    // Returns the element that was replaced; the count is still rewritten, though here the size
    // stays the same.
    Object oldval = super.set(i, val);
    updatePageTree((PDFPage)val, olddoc);
    return oldval;
  }
  /**
   * The checks run in order, so a null value raises NullPointerException before any type test.
   */
  private void checkNewPage(Object val) {
    if (val==null)
      throw new NullPointerException(strings[2]);
    else if (!(val instanceof PDFPage))
      throw new ClassCastException(strings[1]);
    else if (contains(val))
      throw new IllegalArgumentException(strings[0]);
  }
  private void updatePageTree(PDFPage oldpage, PDF olddoc) {
    PDF newDoc = (PDF)owner;
    /*
     * Let the output profile see the features used in the page's content stream
     */
    document.outputProfile.scan(oldpage.getContentStream());

    /*
     * Copy the document's entry into the page's resources if the page doesn't have it
     */
    if (!oldpage.getCanvas().getResources().containsKey(strings[6]))
      oldpage.getCanvas().getResources().put(strings[6], document.getInherited(strings[6]));
    ((PDF)owner).getDictionary(strings[4]).getDictionary(strings[3]).put(strings[5], new PDFNumber(size()));
  }
  private void updatePageCount(PDFPage oldpage) {
    ((PDF)owner).getDictionary(strings[4]).getDictionary(strings[3]).put(strings[5], new PDFNumber(size()));
  }
  private static final String[] strings = {
  /*0*/  unscramble(prepareChars("")), 
  /*1*/  unscramble(prepareChars("")), 
  /*2*/  unscramble(prepareChars("")), 
  /*3*/  unscramble(prepareChars("")), 
  /*4*/  unscramble(prepareChars("")), 
  /*5*/  unscramble(prepareChars("")), 
  /*6*/  unscramble(prepareChars(""))
   };

  // Strings are stored XOR-scrambled
  private static char[] prepareChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      chars[0] ^= 0x5a;
    }
    return chars;
  }

  /**
   * Each char is XORed in place with a key that repeats every five positions: index 7 gives 7 % 5
   * = 2, so key 113. The result is interned, so equal strings are the same object.
   */
  private static String unscramble(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 12;
          break;
        case 2:
          key = 113;
          break;
        case 3:
          key = 112;
          break;
        default:
          key = 90;
          break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
