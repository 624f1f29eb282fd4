package org.galteza.pdf2;

/**
 * A factory that creates a new {@link SignatureHandler} for each signature.
 * The factories for the built-in handlers are the <code>HANDLER_</code>
 * constants of {@link FormSignature}; further handlers may be added for
 * verification with {@link FormSignature#registerHandlerForVerification}.
 */
public interface SignatureHandlerFactory {

    /**
     * Return a new SignatureHandler.
     */
    public SignatureHandler getHandler();
}
