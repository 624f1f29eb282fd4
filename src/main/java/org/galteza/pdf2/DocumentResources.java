package org.galteza.pdf2;

/**
 * The document-wide side of the resources that the parts of a {@link PDF}
 * use: a font that the form puts in its default resources is registered
 * here, so that the document's output profile learns what the font
 * requires, as it does when a canvas registers a font resource. It also
 * describes the document's objects for messages.
 */
final class DocumentResources {

    private final PDF pdf;

    DocumentResources(PDF pdf) {
        this.pdf = pdf;
    }

    /**
     * Register <code>font</code>, used under the resource name <code>name</code>
     * by the form's fields, with the document: the features the font requires
     * are added to the document's output profile.
     */
    void registerFont(String name, PDFFont font) {
        font.reportFeatures(pdf.getBasicOutputProfile());
    }

    /**
     * Return a short description of an object of the document for a message:
     * its object and generation numbers if it has them, otherwise its content.
     */
    String describe(PDFObject object) {
        if (object instanceof PDFDictionary) {
            FormContext.ObjectEntry entry = pdf.getObjectStore().findEntry((PDFDictionary)object);
            if (entry != null) {
                return "object " + entry.getObjectNumber() + " " + entry.getGeneration();
            }
        }
        return String.valueOf(object);
    }
}
