package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;

/**
 * A value that stands in for an annotation held elsewhere: wherever it is
 * stored, the annotation it wraps is written (as a reference if the
 * annotation is indirect). Code that needs the annotation itself asks for
 * it with {@link #getAnnotation}.
 */
class AnnotationWrapper extends PDFObject {

    private final PDFObject annotation;

    /**
     * Create a wrapper for <code>annotation</code>.
     */
    AnnotationWrapper(PDFObject annotation) {
        if (annotation == null) {
            throw new NullPointerException("Annotation is null");
        }
        this.annotation = annotation;
    }

    /**
     * Return the annotation this wrapper stands for.
     */
    PDFObject getAnnotation() {
        return annotation;
    }

    Iterator getChildIterator() {
        return Collections.singletonList(annotation).iterator();
    }

    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        PDFDictionary.writeValue(annotation, context, out, encryptor);
    }
}
