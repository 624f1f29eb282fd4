package org.galteza.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.galteza.pdf2.PKCS7SignatureHandler;

/**
 * A class representing a Signature on a PDF form.
 *
 * @see FormElement
 *
 */
public final class FormSignature extends FormElement {

    /**
     * Designate a self-signed handler.
     * @see org.galteza.pdf2.FormSignature
     */
    public final static int HANDLER_SELFSIGN = 0;

    /**
     * Designate a VeriSign signature handler.
     * @see org.galteza.pdf2.FormSignature
     */
    public final static int HANDLER_VERISIGN = 1;

    /** The signature is signed */
    public final static int STATE_SIGNED = 0;

    /** The signature is pending */
    public final static int STATE_PENDING = 1;


    FormSignature(org.galteza.pdf2.FormSignature signature) {
        super(signature);
    }

    /**
     * Create a new FormSignature.
     *
     * @param store The KeyStore containing the private key used for signing.
     * @param alias the alias within store used to locate the private key
     * @param password the password used to access the key
     * @param handlerType the Handler to use, either {@link #HANDLER_SELFSIGN HANDLER_SELFSIGN}
     *        or {@link #HANDLER_VERISIGN HANDLER_VERISIGN}
     */
     public FormSignature(KeyStore store, String alias, char[] password, int handlerType) throws GeneralSecurityException, IllegalArgumentException {
        super(new org.galteza.pdf2.FormSignature(store, alias, password, handlerType==1 ? org.galteza.pdf2.FormSignature.HANDLER_VERISIGN : org.galteza.pdf2.FormSignature.HANDLER_SELFSIGN));
    }

    public int getState() {
       return ((org.galteza.pdf2.FormSignature)element).getState()==0 ? STATE_SIGNED : STATE_PENDING;
    }

    /**
     * Set the name associated with the signature
     */
    public void setName(String name) {
        ((org.galteza.pdf2.FormSignature)element).setName(name);
    }

    /**
     * Get the name associated with the signature
     */
    public String getName() {
        return ((org.galteza.pdf2.FormSignature)element).getName();
    }

    /**
     * Set the reason associated with the signature
     */
    public void setReason(String reason) {
        ((org.galteza.pdf2.FormSignature)element).setReason(reason);
    }

    /**
     * Get the reason associated with the signature
     */
    public String getReason() {
        return ((org.galteza.pdf2.FormSignature)element).getReason();
    }

    /**
     * Set the location associated with the signature
     */
    public void setLocation(String location) {
        ((org.galteza.pdf2.FormSignature)element).setLocation(location);
    }

    /**
     * Get the location associated with the signature
     */
    public String getLocation() {
        return ((org.galteza.pdf2.FormSignature)element).getLocation();
    }

    /**
     * Get the date associated with the signature.
     */
    public Calendar getSignDate() {
        return ((org.galteza.pdf2.FormSignature)element).getSignDate();
    }

    /**
     * Get the type (filter) of the signature.
     */
    public String getType() {
        return ((org.galteza.pdf2.FormSignature)element).getFilter();
    }

    /**
     * Obtain the certificate chain underlying the contents of the signature.
     * @throws CertificateException if an error occurred building the certificate chain
     */
    public X509Certificate[] getCertificates() throws CertificateException {
        return ((PKCS7SignatureHandler)((org.galteza.pdf2.FormSignature)element).getSignatureHandler()).getCertificates();
    }

    /**
     * Verify that the signature is correct.
     * @return true if the signature is valid.
     */
    public boolean verify() throws GeneralSecurityException {
        return ((org.galteza.pdf2.FormSignature)element).verify();
    }

    /**
     * Get the number of document revisions covered by this signature.
     */
    public int getNumberOfRevisionsCovered() {
        return ((org.galteza.pdf2.FormSignature)element).getNumberOfRevisionsCovered();
    }

    /**
     * Verify the certificate chain of the signature against a KeyStore of
     * trusted certificates, optionally checking a Certificate Revocation List.
     * The sign date of the signature is used as the date of the check.
     * @param store a KeyStore of trusted certificates
     * @param crl a Certificate Revocation List, or null
     */
    public X509Certificate verifyCertificates(KeyStore store, CRL crl) throws GeneralSecurityException {
        return org.galteza.pdf2.FormSignature.verifyCertificates(getCertificates(), store, crl, getSignDate());
    }

    public static boolean isValidCertificate(X509Certificate cert, CRL crl, Date date) {
        return org.galteza.pdf2.FormSignature.isValidCertificate(cert, crl, date);
    }

    /**
     * Load the default KeyStore of trusted certificates.
     */
    public static KeyStore loadDefaultKeyStore() throws GeneralSecurityException {
        return org.galteza.pdf2.FormSignature.loadDefaultKeyStore();
    }

    /**
     * Initialise a KeyStore from a stream representing the contents of an AKF file.
     */
    public static KeyStore loadAKFKeyStore(InputStream in) throws IOException, GeneralSecurityException {
        return org.galteza.pdf2.FormSignature.loadAKFKeyStore(in);
    }

    /**
     * Initialise a KeyStore from a stream representing the contents of an FDF file.
     */
    public static KeyStore loadFDFKeyStore(InputStream in) throws IOException, GeneralSecurityException {
        return org.galteza.pdf2.FormSignature.loadFDFKeyStore(in);
    }

    /**
     * Initialise a KeyStore from a stream representing PKCS#7 data.
     */
    public static KeyStore loadPKCS7KeyStore(InputStream in) throws IOException, GeneralSecurityException {
        return org.galteza.pdf2.FormSignature.loadPKCS7KeyStore(in);
    }

    /**
     * Get the value of a field in the issuer section of a certificate.
     */
    public static String getIssuerField(X509Certificate cert, String field) throws CertificateException {
        return org.galteza.pdf2.FormSignature.getIssuerField(cert, field);
    }

    /**
     * Get the value of a field in the subject section of a certificate.
     */
    public static String getSubjectField(X509Certificate cert, String field) throws CertificateException {
        return org.galteza.pdf2.FormSignature.getSubjectField(cert, field);
    }

}
