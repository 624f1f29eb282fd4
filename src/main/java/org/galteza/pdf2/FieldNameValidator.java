package org.galteza.pdf2;

/**
 * Checks the partial names of form fields. A partial name is one part of a
 * field's full name, which joins the partial names of the field and its
 * ancestors with periods; so a partial name must be a non-empty text with
 * no period in it.
 */
final class FieldNameValidator {

    private FieldNameValidator() {
    }

    /**
     * Return true if <code>partialName</code> may not be used as the partial name of a field.
     */
    static boolean isInvalid(String partialName) {
        return partialName == null || partialName.length() == 0 || partialName.indexOf('.') >= 0;
    }
}
