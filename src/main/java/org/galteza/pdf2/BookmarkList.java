/*
 * Keeps a bookmark's list of children restricted to bookmark objects. add and set pass each
 * element through checkElement before handing it to the inherited list, which is built over the
 * parent object and backing array given to the constructor. A null element raises
 * NullPointerException and any other non-bookmark raises ClassCastException, with messages taken
 * from the static string table.
 */
package org.galteza.pdf2;

/**
 * The list of child bookmarks of a {@link PDFBookmark}; it only accepts non-null {@link PDFBookmark} entries.
 */
class BookmarkList extends AnnotationList {
    private final PDFBookmark owner;
    // stored obfuscated, decoded when the class is loaded
    private static String[] strings = {decode(toChars("")),
            decode(toChars(""))};

    BookmarkList(PDFBookmark bookmark, Object parent, PDFArray array) {
        super(parent, array);
        this.owner = bookmark;
    }

    public void add(int index, Object o) {
        // checkElement either throws or returns true, so a rejected element leaves the list
        // unchanged and nothing is inserted.
        if (checkElement(o)) {
            super.add(index, o);
        }
    }

    /**
     * Returns the element previously at index, as the inherited set reports it.
     */
    public Object set(int index, Object o) {
        Object ret = null;
        if (checkElement(o)) {
            ret = super.set(index, o);
        }
        return ret;
    }

    private boolean checkElement(Object o) {
        if (o == null) {
            throw new NullPointerException(strings[0]);
        } else if (!(o instanceof PDFBookmark)) {
            throw new ClassCastException(strings[1]);
        }
        return true;
    }

    /**
     * A single-character input has that character XORed with a fixed value; longer inputs are
     * returned as their plain char array.
     */
    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x51;
        }
        return cs;
    }

    /**
     * XORs each char in place with one of five keys chosen by its index modulo 5, then interns the
     * result so equal decoded strings share one instance.
     */
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 81;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }

}
