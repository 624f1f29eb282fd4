/*
 * Checks the rules the interactive jobs rest on by calling the validators, maps, list views and
 * builders directly, one test each, with no state shared between tests. Name-tree tests build raw
 * leaf arrays with names() and read the tree's own dictionary back through raw(), so both the map
 * view and the stored array can be compared. Each test that expects a refusal then checks that
 * nothing was stored, which shows the check runs before any change.
 */
package org.galteza.pdf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The rules the interactive jobs rest on: field names, the form's field map,
 * name trees, the list views of arrays, event families, script storage,
 * the XFA data a form keeps in step with its fields, and the check of an
 * embedded file's data.
 */
public class InteractiveRulesTest {

    @Test
    public void partialFieldNames() {
        assertTrue(FieldNameValidator.isInvalid(null));
        assertTrue(FieldNameValidator.isInvalid(""));
        // A period separates partial names, so any name holding one is refused, even a lone
        // period; brackets and spaces are accepted.
        assertTrue(FieldNameValidator.isInvalid("a.b"));
        assertTrue(FieldNameValidator.isInvalid("."));
        assertFalse(FieldNameValidator.isInvalid("street"));
        assertFalse(FieldNameValidator.isInvalid("address[1]"));
        assertFalse(FieldNameValidator.isInvalid("first name"));
    }

    @Test
    public void formFieldMapRefusesBadEntries() {
        // The field map checks every put: the key must be a String and the value a form element,
        // and neither may be null.
        final Map fields = new Form().getElements();
        assertThrows(NullPointerException.class, () -> fields.put(null, new FormCheckbox()));
        assertThrows(NullPointerException.class, () -> fields.put("a", null));
        assertThrows(ClassCastException.class, () -> fields.put(Integer.valueOf(1), new FormCheckbox()));
        assertThrows(ClassCastException.class, () -> fields.put("a", new PDFDictionary()));
        // A period at either end would leave an empty partial name, so both are refused.
        assertThrows(IllegalArgumentException.class, () -> fields.put(".a", new FormCheckbox()));
        assertThrows(IllegalArgumentException.class, () -> fields.put("a.", new FormCheckbox()));
        assertTrue(fields.isEmpty());
    }

    @Test
    public void nameTreeKeepsNamesInByteOrder() {
        // Keys are compared as bytes, so "B" (0x42) sorts before "a" (0x61), and "a" before "aa"
        // because it is a prefix.
        ActionTree tree = new ActionTree();
        PDFObject b = new PDFNumber(2), a = new PDFNumber(1);
        tree.put("b", b);
        tree.put("aa", new PDFNumber(3));
        tree.put("a", a);
        tree.put("B", new PDFNumber(4));
        assertEquals("[B, a, aa, b]", tree.keySet().toString());
        // Names holds key, value pairs flat: four names give 8 elements, [B,4,a,1,aa,3,b,2], so
        // a's value is at index 3 and b's at 7.
        PDFArray names = raw(tree, "Names");
        assertEquals(8, names.size());
        assertSame(a, names.get(3));
        assertSame(b, names.get(7));
        // remove returns the old value, and null once the name is gone.
        assertSame(b, tree.remove("b"));
        assertNull(tree.remove("b"));
        // Putting null removes the name and returns its old value, leaving two pairs, 4 elements.
        assertEquals(3, ((PDFNumber)tree.put("aa", null)).intValue());
        assertEquals("[B, a]", tree.keySet().toString());
        assertEquals(4, raw(tree, "Names").size());
    }

    @Test
    public void nameTreeReadsKidsAndWritesOneRoot() {
        PDFDictionary leaf1 = new PDFDictionary(), leaf2 = new PDFDictionary(), middle = new PDFDictionary(), root = new PDFDictionary();
        leaf1.put("Names", names("m", 1, "n", 2));
        leaf1.put("Limits", names("m", 1, "n", 2));
        leaf2.put("Names", names("x", 3, "y", 4));
        PDFArray kids = new PDFArray(2);
        kids.add(leaf2);
        // The root's Kids are [leaf2, middle] and middle's Kids are [leaf1, root], so the walk
        // comes back to the root and must skip nodes it has already read.
        kids.add(middle); // a loop back through the tree is read once
        middle.put("Kids", new PDFArray(0));
        middle.getArray("Kids").add(leaf1);
        middle.getArray("Kids").add(root);
        root.put("Kids", kids);
        ActionTree tree = new ActionTree(root);
        assertEquals("[m, n, x, y]", tree.keySet().toString());
        assertEquals(4, ((PDFNumber)tree.get("y")).intValue());
        // After a change the tree is written back as one root: Kids is dropped and Names holds all
        // five pairs, 10 elements.
        tree.put("a", new PDFNumber(0));
        assertNull(raw(tree, "Kids"));
        assertEquals(10, raw(tree, "Names").size());
        assertEquals("[a, m, n, x, y]", tree.keySet().toString());
    }

    // An entry of the tree's own dictionary (its map methods show the names it holds)
    private static PDFArray raw(ActionTree tree, String key) {
        for (Iterator i = tree.entries().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            if (e.getKey().equals(key)) {
                return (PDFArray)e.getValue();
            }
        }
        return null;
    }

    /**
     * Builds a leaf's Names array of two pairs, alternating a name string and its number.
     */
    private static PDFArray names(String k1, int v1, String k2, int v2) {
        PDFArray a = new PDFArray(4);
        a.add(new PDFString(k1, null));
        a.add(new PDFNumber(v1));
        a.add(new PDFString(k2, null));
        a.add(new PDFNumber(v2));
        return a;
    }

    @Test
    public void nameTreeMapIsALiveViewAndReportsRemovals() {
        PDFDictionary dict = new PDFDictionary();
        final List removed = new ArrayList();
        // postRemove is called with the removed entry, so the list records each removal with the
        // value it had at that moment.
        Map map = new NameTreeMap(null, dict) {
            protected void postRemove(Object entry) {
                removed.add(((Map.Entry)entry).getKey() + "=" + ((Map.Entry)entry).getValue());
            }
        };
        map.put("x", new PDFNumber(1));
        // A key put straight into the dictionary shows in the map, so the map holds no copy of its
        // own.
        dict.put("y", new PDFNumber(2));
        assertEquals(2, map.size());
        assertEquals(2, ((PDFNumber)map.get("y")).intValue());
        // Removing an absent key returns null and reports nothing, since removed later holds only
        // x and y.
        assertNull(map.remove("z"));
        map.remove("x");
        assertFalse(dict.containsKey("x"));
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            // The value set just before i.remove() is the one reported, which gives "y=5" rather
            // than "y=2".
            e.setValue(new PDFNumber(5));
            i.remove();
        }
        assertEquals("[x=1, y=5]", removed.toString());
        assertTrue(dict.isEmpty());
    }

    @Test
    public void annotationListIsALiveViewOfItsArray() {
        PDFArray array = new PDFArray(4);
        List list = new AnnotationList(null, array);
        PDFNumber one = new PDFNumber(1), two = new PDFNumber(2), three = new PDFNumber(3);
        list.add(one);
        // Inserting at 0 shifts one to index 1, so the array is [two, one]; set then returns one,
        // and remove(0) leaves only three.
        list.add(0, two);
        assertSame(two, array.get(0));
        assertSame(one, list.set(1, three));
        assertSame(three, array.get(1));
        assertSame(two, list.remove(0));
        assertEquals(1, array.size());
        final List l = list;
        // With one element, index 5 is past the end and the insert is refused.
        assertThrows(IndexOutOfBoundsException.class, () -> l.add(5, new PDFNumber(0)));
    }

    @Test
    public void bookmarksHoldOnlyBookmarks() {
        // The bookmark list accepts only bookmarks: null and other dictionaries are refused, and
        // the list stays empty.
        final List kids = new PDFBookmark().getBookmarks();
        assertThrows(NullPointerException.class, () -> kids.add(null));
        assertThrows(ClassCastException.class, () -> kids.add(new PDFDictionary()));
        assertTrue(kids.isEmpty());
    }

    @Test
    public void eventFamilies() {
        for (int i = 0; i < Event.ALL.length; i++) {
            Event e = Event.ALL[i];
            // The form family is exactly these four events; each family's script name is non-null
            // just for its own members, and no event is in both the form and the field family.
            boolean form = e == Event.KEYPRESS || e == Event.FORMAT || e == Event.CHANGE || e == Event.OTHERCHANGE;
            assertEquals(form, Event.isFormEvent(e));
            assertEquals(form, Event.getFormScriptName(e) != null);
            assertEquals(Event.isFieldEvent(e), Event.getFieldScriptName(e) != null);
            assertFalse(form && Event.isFieldEvent(e));
            assertEquals(Event.isDocumentEvent(e), Event.getDocumentScriptName(e) != null);
            // A field takes exactly the field triggers of the form family
            final Event event = e;
            // A null action is enough to reach the event check; if neither exception is thrown,
            // fail() raises an AssertionError that neither catch takes.
            try {
                new FormCheckbox().setAction(event, null);
                fail();
            } catch (IllegalArgumentException x) {
                assertFalse(form);
            } catch (ClassCastException x) {
                // past the check, stopped by the hidden keys
                assertTrue(form);
            }
        }
    }

    @Test
    public void scriptsAreStoredWithCarriageReturns() throws Exception {
        StringBuffer sb = new StringBuffer();
        // Each "x;\n" adds 3 characters, so the loop stops at 99, and the substring is the whole
        // 99-character script.
        while (sb.length() < 98) {
            sb.append("x;\n");
        }
        String shortScript = sb.substring(0, 99);
        PDFAction a = PDFAction.formJavaScript(shortScript);
        PDFString stored = null;
        for (Iterator i = a.entries().iterator(); i.hasNext();) {
            Object v = ((Map.Entry)i.next()).getValue();
            if (v instanceof PDFString) {
                stored = (PDFString)v;
            }
        }
        // A 99-character script is stored as a string with each line feed turned into a carriage
        // return, and getJavaScript turns them back.
        assertEquals(shortScript.replace('\n', '\r'), stored.getText(Encoding.TEXT));
        assertEquals(shortScript, a.getJavaScript());

        // One more character, 100 in all, moves the script into a stream, whose data again holds
        // no line feed.
        String longScript = sb.substring(0, 99) + "\n";
        PDFAction b = PDFAction.formJavaScript(longScript);
        PDFStream stream = null;
        for (Iterator i = b.entries().iterator(); i.hasNext();) {
            Object v = ((Map.Entry)i.next()).getValue();
            if (v instanceof PDFStream) {
                stream = (PDFStream)v;
            }
        }
        InputStream in = stream.getInputStream();
        String data = new String(in.readAllBytes(), "ISO-8859-1");
        in.close();
        assertFalse(data.indexOf('\n') >= 0);
        assertEquals(longScript, b.getJavaScript());
    }

    @Test
    public void xfaDataFollowsFieldValues() throws Exception {
        PDFStream packet = new PDFStream();
        packet.getOutputStream().write(("<xfa:datasets xmlns:xfa=\"http://www.xfa.org/schema/xfa-data/1.0/\"><xfa:data>"
            + "<form1><name>old</name><sub><name>x</name><name>y</name></sub></form1></xfa:data></xfa:datasets>").getBytes("UTF-8"));
        packet.flush();
        SignatureProfile data = new SignatureProfile(packet);
        // Each path step is a name with an index among same-named siblings: here the second name
        // under sub is changed.
        data.fieldChanged("form1[0].sub[0].name[1]", "second");
        // A step with no matching data element is skipped, so this sets form1's first name.
        data.fieldChanged("form1[0].page1[0].name[0]", "top"); // page1 has no data element
        // Missing elements along the path are created, which adds the extra element holding f.
        data.fieldChanged("form1[0].extra[0].f[0]", "made");
        InputStream in = ((FormXObject)data.toPDFObject()).getInputStream();
        String xml = new String(in.readAllBytes(), "UTF-8");
        assertTrue(xml, xml.indexOf("<form1><name>top</name><sub><name>x</name><name>second</name></sub><extra><f>made</f></extra></form1>") > 0);
        // Only a stream packet is accepted; a number is refused.
        assertThrows(IllegalArgumentException.class, () -> new SignatureProfile(new PDFNumber(1)));
    }

    @Test
    public void unreadableEmbeddedFileIsNotValid() {
        // No data at all
        assertFalse(new EmbeddedFile().isValid());
        // Data that cannot be decoded, with a checksum to compare it to. Every hidden
        // key is the empty string, so the file tree, the stream and its parameters share it
        EmbeddedFile file = new EmbeddedFile();
        PDFStream stream = new PDFStream();
        stream.write(new byte[] { 1, 2, 3 }, 0, 3);
        stream.flush();
        // No decoder is known by this filter name, so the data cannot be decoded.
        stream.getDictionary().put("Filter", new PDFName("NoSuchDecode"));
        PDFDictionary params = new PDFDictionary();
        params.put("", new PDFString(new byte[16]));
        stream.getDictionary().put("", params);
        PDFDictionary tree = new PDFDictionary();
        tree.put("", stream);
        file.put("", tree);
        // Undecodable data gives null from getData, and isValid is then false rather than compared
        // with the checksum.
        assertNull(file.getData());
        assertFalse(file.isValid());
    }
}
