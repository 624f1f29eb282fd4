package org.galteza.pdf2;

import java.awt.Color;
import java.util.List;

/**
 * A bookmark entry in the document outline.
 */
public final class PDFBookmark extends PDFDictionary {

    private List children;
    private boolean open;
    // stored obfuscated, decoded when the class is loaded
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    PDFBookmark() {
        initialize();
    }

    /**
     * Create a Bookmark with the given name and action
     *
     * @param name an obvious name for this Bookmark
     * @param action the action to be performed when this Bookmark is clicked
     */
    public PDFBookmark(String name, PDFAction action) {
        this(name, action, false);
    }
  
    /**
     * Create a Bookmark with the given name, action and "open" status
     *
     * @param name an obvious name for this Bookmark
     * @param action the action to be performed when this Bookmark is clicked 
     * @param open if true, show the expanded list of child Bookmarks - irrelevant if there are no children
     */
    public PDFBookmark(String name, PDFAction action, boolean open) {
        this();
        setName(name);
        setAction(action);
        this.open = open;
    }

    /**
     * Return a list of all the {@link PDFBookmark} children.
     */
    public List getBookmarks() {
        if (!containsKey(strings[1])) {
            PDFArray array = new PDFArray(3);
            put(strings[1], array);
        }
        if (children == null) {
            children = new BookmarkList(this, this, getArray(strings[1]));
        }
        return children;
    }

    /**
     * Set the color of this Bookmark when displayed in the Bookmark tree in the viewer.
     *
     * @param color the bookmark's color
     */
    public void setColor(Color color) {
        put("", new PDFArray(color));
    }

    /**
     * Set the font-style of this Bookmark when displayed in the Bookmark tree in the viewer.
     *
     * @param bold true if the bookmark should be shown in bold
     * @param italic true if the bookmark should be shown in italic
     */
    public void setStyle(boolean bold, boolean italic) { 
        put("", new PDFNumber((bold ? 1 : 0)+(italic ? 2 : 0)));
    }

    /**
     * Set the Action performed when this bookmark is clicked
     *
     * @param action the action performed when this bookmark is selected
     */
    public void setAction(PDFAction action) {
        if (action != null) {
            put("",action);
        } else {
            remove("");
        }
    }

    public PDFAction getAction() {
        PDFAction act = getAction("");
        if (act == null) {
            act = getAction(strings[0]);
            if (act != null) {
                put("", act);
                remove(strings[0]);
            }
        }
        return act;
    }
    
    /**
     * Set the text displayed for this Bookmark
     *
     * @param name the name of the Bookmark
     */
    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException(strings[8]);
        }
        put(strings[2], new PDFString(name, Encoding.TEXT));
    }

    /**
     * Get the text for this Bookmark<p>
     */

    public String getName() {
        PDFString s = getString(strings[2]);
        return ((s == null) ? null : s.getText(Encoding.TEXT));
    }
    void prerender(FormContext c) {
        countVisible();
    }

    private int countVisible() {
        if (this == getPDF().getDictionary(strings[10]).getDictionary(strings[9])) {
            put(strings[12], new PDFName(strings[9]));
        }
        int i = 0;
        PDFArray kids = getArray(strings[1]);
        if (kids != null && kids.size() > 0) {
            put(strings[7], kids.get(0));
            put(strings[6], kids.get(kids.size()-1));
            for (int j=0;j<kids.size();j++) {
                PDFBookmark b = (PDFBookmark)kids.get(j);
                if (j!=0) {
                    b.put(strings[4], kids.get(j-1));
                }
                if (j!=kids.size()-1) {
                    b.put(strings[5], kids.get(j+1));
                }
                b.put(strings[11],this);
                i+=b.countVisible();
            }
            put(strings[3], new PDFNumber(open ? i : -i)); // a negative count means closed, so children aren't visible
        }
        return open ? i+1 : 1;
    }

    void collectChildren() {
        super.collectChildren();
        PDFArray kids = ensureArray(strings[1], 4);
        PDFBookmark b = (PDFBookmark)get(strings[7]);
        while(b != null) {
            kids.add(b); 
            b = (PDFBookmark)b.get(strings[5]);
        }
        open = containsKey(strings[3]) && getNumber(strings[3]).intValue() > 0;
        remove(strings[7]); remove(strings[6]); remove(strings[3]); remove(strings[5]); remove(strings[4]); 
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x70;
        }
        return cs;
    }

    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 112;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }
}
