package org.galteza.pdf2;

/**
 * The pop-up window of a markup annotation such as an {@link AnnotationNote},
 * which shows its text. The pop-up is created with its parent, the annotation
 * it belongs to, and is added to the parent's page when the page is written.
 */
final class PopupAnnotation extends PDFAnnotation {

    /**
     * Create a pop-up for the annotation <code>parent</code>.
     */
    PopupAnnotation(PDFAnnotation parent) {
        super("Popup");
        put("Parent", parent);
    }
}
