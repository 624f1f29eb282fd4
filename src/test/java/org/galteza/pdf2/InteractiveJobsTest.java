package org.galteza.pdf2;

import static org.galteza.pdf2.PDFReaderTest.assertStops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The jobs of the interactive features (form fields, actions, JavaScript,
 * annotations, bookmarks, named actions), each run from the first commit's
 * own entry point as far as it goes. The string tables are empty, so every
 * hidden dictionary key is the empty string: where two entries share it the
 * job stops, and each test checks that it gets that far and stops there.
 */
public class InteractiveJobsTest {

    @Test
    public void getListAddRenameRemoveFields() {
        Form form = new Form();
        assertTrue(form.getElements().isEmpty());
        assertNull(form.getElement("a"));
        assertNull(form.removeElement("a"));
        form.renameAllElements("x.", null);
        // The partial-name separator is hidden: every name is refused
        assertStops(() -> form.addElement("a", new FormCheckbox()), IllegalArgumentException.class, "Form.addElement");
        assertTrue(form.getElements().isEmpty());
    }

    @Test
    public void createFieldsWithTheirWidgets() {
        final PDFPage page = new PDFPage(595, 842);
        assertStops(() -> new FormText(page, 10, 10, 100, 30), ClassCastException.class, "FormElement.setFlag");
        assertStops(() -> new FormCheckbox(page, 10, 10, 30, 30), IllegalArgumentException.class, "RadioChoiceField.addAnnotation");
    }

    @Test
    public void setAndReadValuesOptionsAndFlags() {
        final FormChoice choice = new FormChoice(FormChoice.TYPE_COMBO);
        choice.setReadOnly(true);
        choice.setRequired(true);
        choice.setSubmitted(false);
        choice.setReadOnly(false);
        assertFalse(choice.isReadOnly());
        assertTrue(choice.isRequired());
        assertFalse(choice.isSubmitted());
        assertEquals(FormChoice.TYPE_COMBO, choice.getType());
        assertEquals(FormChoice.TYPE_DROPDOWN, new FormChoice(FormChoice.TYPE_DROPDOWN).getType());
        // The value's encoding asks for the form, whose key is shared with the flags
        assertStops(() -> choice.setValue("a"), ClassCastException.class, "FormElement.getForm");
        assertStops(() -> new FormRadioButton().setValue("a"), ClassCastException.class, "FormElement.getAnnotations");
    }

    @Test
    public void styleFieldAppearances() {
        Form form = new Form();
        PDFStyle style = new PDFStyle();
        style.setFillColor(Color.red);
        style.setFont(new StandardFont(4), 11);
        form.setTextStyle(style);
        assertNotSame(style, form.getTextStyle2());
        assertEquals(11f, form.getTextStyle2().getFontSize(), 0f);
        PDFStyle background = new PDFStyle();
        background.setLineColor(Color.blue);
        form.setBackgroundStyle(background);
        assertSame(background, form.getBackgroundStyle());
        // Widget styles are set on widgets, which cannot be made (see createFieldsWithTheirWidgets)
    }

    @Test
    public void buildActions() throws Exception {
        final PDFPage page = new PDFPage(595, 842);
        PDFAction url = PDFAction.goToURL(new URL("http://localhost/a"));
        assertEquals("http://localhost/a", url.getURL());
        PDFAction reset = PDFAction.formReset();
        PDFAction chain = PDFAction.named("NextPage");
        chain.setNext(reset);
        assertSame(reset, chain.getNext());
        PDFAction.formSubmit("http://localhost/submit", 0);
        // The destination and the action subtype share the hidden key
        final PDFAction goTo = PDFAction.goTo(page, 10, 20, Float.NaN);
        assertStops(() -> goTo.getGoToCoordinates(), ClassCastException.class, "PDFAction.getGoToParams");
    }

    @Test
    public void attachActionsToFieldEvents() {
        final FormCheckbox box = new FormCheckbox();
        final PDFAction action = PDFAction.formReset();
        // A widget trigger is refused by the field
        assertStops(() -> box.setAction(Event.CLICK, action), IllegalArgumentException.class, "FormElement.setAction");
        // A field trigger passes, and stops where the hidden /AA key meets the field type
        assertStops(() -> box.setAction(Event.OTHERCHANGE, action), ClassCastException.class, "PDFDictionary.getOrCreateDictionary");
    }

    @Test
    public void storeAndReadFieldJavaScript() {
        PDFAction js = PDFAction.formJavaScript("var a = 1;\napp.alert(a);");
        assertEquals("var a = 1;\napp.alert(a);", js.getJavaScript());
    }

    @Test
    public void flattenFields() {
        // A form outside a document flattens its (no) fields, then has no profile to update
        assertStops(() -> new Form().flatten(), NullPointerException.class, "Form.flatten");
    }

    @Test
    public void annotationsStopInTheirConstructors() {
        // Every annotation and widget (FormButton, FormChoice, radio buttons) is made through this constructor
        assertStops(() -> new AnnotationNote(), ClassCastException.class, "PDFAnnotation.<init>");
    }

    @Test
    public void buildABookmarkTree() {
        PDFBookmark root = new PDFBookmark();
        PDFBookmark chapter = new PDFBookmark("Chapter", null, true);
        PDFBookmark section = new PDFBookmark("Section", null);
        root.getBookmarks().add(chapter);
        chapter.getBookmarks().add(section);
        assertSame(chapter, root.getBookmarks().get(0));
        assertSame(section, ((PDFBookmark)root.getBookmarks().get(0)).getBookmarks().get(0));
        // Writing the outline counts the open entries against the document's outline root
        assertStops(() -> root.prerender(null), NullPointerException.class, "PDFBookmark.countVisible");
    }

    @Test
    public void namedActions() {
        // The document's map of named actions, over a name tree of its own
        ActionTree tree = new ActionTree();
        Map named = new PDF$1(null, null, tree);
        PDFAction next = PDFAction.named("NextPage");
        named.put("next", next);
        named.put("first", PDFAction.named("FirstPage"));
        assertSame(next, named.get("next"));
        assertSame(next, tree.getAction("next"));
        assertEquals("[first, next]", named.keySet().toString());
        assertStops(() -> named.put("x", new PDFName("x")), ClassCastException.class, "PDF$1.put");
    }
}
