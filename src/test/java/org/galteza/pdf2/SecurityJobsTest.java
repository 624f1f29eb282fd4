package org.galteza.pdf2;

import static org.galteza.pdf2.PDFReaderTest.assertStops;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.MissingResourceException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The encryption and signature jobs, each run from the first commit's own
 * entry point as far as it goes. The string tables are empty, so every key of
 * the encryption dictionary is the empty string, which the handlers refuse:
 * each test checks that the job gets that far and stops there.
 */
public class SecurityJobsTest {

    static final char[] PASSWORD = "secret".toCharArray();
    static final String ALIAS = "signer";
    static KeyStore keyStore;

    /**
     * A key store with one RSA key and its self-signed certificate, made with
     * the JDK's keytool in a temporary file.
     */
    @BeforeClass
    public static void makeKeyStore() throws Exception {
        if (keyStore != null) {
            return;
        }
        File file = File.createTempFile("keys", ".p12");
        file.delete();
        try {
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=Test Signer, O=Galteza Test", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            assertTrue("keytool failed", p.waitFor() == 0);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(file);
            ks.load(in, PASSWORD);
            in.close();
            keyStore = ks;
        } finally {
            file.delete();
        }
    }

    static X509Certificate certificate() throws Exception {
        return (X509Certificate)keyStore.getCertificate(ALIAS);
    }

    // FormSignature's static initialiser builds the handlers, whose canvases come from hidden bundles
    public static void assertFormSignatureCannotLoad(PDFReaderTest.Job job) throws Exception {
        try {
            job.run();
            fail("FormSignature loaded");
        } catch (ExceptionInInitializerError e) {
            assertTrue(e.getCause() instanceof MissingResourceException);
        } catch (NoClassDefFoundError e) {
            assertTrue(e.getMessage().contains("FormSignature"));
        }
    }

    @Test
    public void encryptWithPasswordsAndPermissions() {
        final StandardEncryptionHandler h = new StandardEncryptionHandler();
        h.setUserPassword("u");
        h.setOwnerPassword("o");
        h.setAcrobat5Level(StandardEncryptionHandler.CHANGE_FORMS, StandardEncryptionHandler.EXTRACT_ACCESSIBILITY,
            StandardEncryptionHandler.PRINT_LOWRES);
        assertTrue(h.isRequired());
        h.setFileId(new byte[16]);
        // The keys are computed, then the first entry of the dictionary has a hidden name
        assertStops(h::prepareToEncrypt, IllegalArgumentException.class, "EncryptionHandler.setValue");
        // AES: the handler first asks for its cipher, whose name is hidden
        assertStops(() -> h.setAcrobat7Level(0, 0, 0, true), NoSuchAlgorithmException.class,
            "StandardEncryptionHandler.setAcrobat7Level");
    }

    @Test
    public void readEncryptedFileWithPassword() {
        // PDFReaderTest.encryptedDocumentGoesToItsHandler runs this from the reader. The handler reads
        // its first entry under a hidden key, so neither password is checked and no PasswordException is reached
        assertStops(() -> new StandardEncryptionHandler("u").prepareToDecrypt(), IllegalArgumentException.class,
            "StandardEncryptionHandler.prepareToDecrypt");
    }

    @Test
    public void encryptForCertificateHolders() throws Exception {
        final PublicKeyEncryptionHandler h = new PublicKeyEncryptionHandler(5);
        assertNotNull(Security.getProvider("BC"));
        assertFalse(h.isRequired());
        h.addRecipient(certificate(), StandardEncryptionHandler.CHANGE_ALL, StandardEncryptionHandler.EXTRACT_ALL,
            StandardEncryptionHandler.PRINT_HIGHRES);
        assertTrue(h.isRequired());
        assertStops(h::prepareToEncrypt, IllegalArgumentException.class, "PublicKeyEncryptionHandler.prepareToEncrypt");
        // Opening a file encrypted for the certificate with the key store: the reader hands the
        // encryption dictionary to the handler, which stops the same way at its first hidden key
        PDFReaderTest.Doc doc = PDFReaderTest.simple();
        doc.obj(7, "<< /Filter /Adobe.PubSec /SubFilter /adbe.pkcs7.s4 /V 2 /Length 128 /Recipients [<3000>] >>");
        doc.xref("/Size 8 /Root 1 0 R /Encrypt 7 0 R /ID [<0102> <0102>]");
        final PublicKeyEncryptionHandler d = new PublicKeyEncryptionHandler(keyStore, ALIAS, PASSWORD);
        assertStops(() -> new PDFReader(new ByteArrayInputStream(doc.bytes()), d), IllegalArgumentException.class,
            "PublicKeyEncryptionHandler.prepareToDecrypt", "PDFReader.setUpDecryption");
    }

    @Test
    public void signDocument() throws Exception {
        assertFormSignatureCannotLoad(() -> new FormSignature(keyStore, ALIAS, PASSWORD, FormSignature.HANDLER_SELFSIGN));
        // Each of the three handler kinds loads its appearance from a hidden bundle
        for (SignatureHandlerFactory f : new SignatureHandlerFactory[] {
                PKCS7SignatureHandler.IssuerCheckSignatureHandler::new, PKCS7SignatureHandler.KeyStoreSignatureHandler::new,
                PKCS7SignatureHandler.DetachedSignatureHandler::new }) {
            try {
                f.getHandler();
                fail("handler made");
            } catch (MissingResourceException e) {
                // expected
            }
        }
    }

    @Test
    public void verifySignaturesAndPlugInHandlers() throws Exception {
        final X509Certificate[] chain = { certificate() };
        assertFormSignatureCannotLoad(() -> FormSignature.registerHandlerForVerification(() -> null));
        assertFormSignatureCannotLoad(() -> FormSignature.verifyCertificates(chain, keyStore, null, Calendar.getInstance()));
    }
}
