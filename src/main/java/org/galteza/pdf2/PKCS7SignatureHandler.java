/*
 * Creates and checks document signatures through a PKCS7Signer and draws the visible appearance of
 * a signature field. prepareToSign records the sub-filter, builds the signer from a key store,
 * fills in a default reason and the subject name from the first certificate, and for one
 * sub-filter stores the encoded chain. sign then feeds the covered bytes to the signer and encodes
 * the result in a form chosen by the sub-filter. verify and getCertificates rebuild the signer
 * from stored dictionary values through initSigner when none exists yet. Three nested subclasses
 * supply the filter, sub-filter and hash names and add checks of their own.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Locale;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;

/**
 * Internal class that holds the useful things common to signing a file with a PKCS7 signature
 * handler. This class contains methods for generating the signature contents and verifying
 * signatures in PDFs that use them.
 * There are three concrete classes that extend this class, {@link DetachedSignatureHandler},
 * {@link KeyStoreSignatureHandler} and {@link IssuerCheckSignatureHandler}, which control what the
 * appearance of the signature looks like and how much validation is done of the certificate to be
 * used for signing.
 */
public abstract class PKCS7SignatureHandler extends SignatureHandler {

    /**
     * Null until prepareToSign or initSigner assigns it; sign does not create it, so prepareToSign
     * must run before sign.
     */
    private PKCS7Signer signer;
    /**
     * Taken from the first certificate in prepareToSign and written into the caption by
     * drawCaption.
     */
    private String subjectName;
    private PDFCanvas appearance;
    /**
     * Holds x1, y1, x2, y2 of the caption rectangle, or null when no caption is drawn.
     */
    private float[] appearanceRect;

    protected PKCS7SignatureHandler() {
        // Default caption rectangle spans (0,35) to (100,65). A subclass constructor runs after
        // this one and can replace it.
        setCustomAppearance(new PDFCanvas(s[12], 1f), 0, 35f, 100f, 65f);
    }

    /**
     * Gives package code the current signer, which is still null if neither prepareToSign nor
     * initSigner has run.
     */
    PKCS7Signer getSigner2() {
     return signer;   
    }
    
    protected abstract String getHashAlgorithm();

    /**
     * The returned value selects the branches in prepareToSign and sign, and initSigner compares
     * the stored copy against the same constants.
     */
    protected abstract String getSubFilter();

    /**
     * Reads back the sub-filter that prepareToSign stored under the same key. Two sub-filter
     * values build the signer from one stored byte value alone. A third parses a certificate list
     * from another value and passes the chain as well, and any other value is rejected.
     */
    final void initSigner() throws CertificateException {
        String subfilter = getNameValue(s[7]);
        if (s[14].equals(subfilter) || s[8].equals(subfilter)) {
            try {
                byte[] privatekey = getStringValue(s[20]);
                signer = new PKCS7Signer(privatekey);
            } catch (CertificateException e) {
                // A CertificateException is rethrown unchanged. Only other exception types are
                // wrapped with a prefixed message.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new CertificateException(s[17] + e);
            }
        } else if (s[6].equals(subfilter)) {
            try {
                CertificateFactory factory = CertificateFactory.getInstance(s[19]);
                byte[] certsdata = getStringValue(s[10]);
                Collection certs = factory.generateCertificates(new ByteArrayInputStream(certsdata));
                byte[] privatekey = getStringValue(s[20]);
                // A zero-length array argument makes toArray allocate one of the collection's
                // size. A non-X509 element would raise ArrayStoreException, which the catch below
                // wraps.
                X509Certificate[] certchain = (X509Certificate[])certs.toArray(new X509Certificate[0]);
                signer = new PKCS7Signer(certchain, privatekey);
            } catch (CertificateException e) {
                throw e;
            } catch (Exception e) {
                throw new CertificateException(s[18] + e);
            }
        } else {
            throw new CertificateException(s[16]+subfilter+"");
        }
    }

    protected void prepareToSign(KeyStore store, String alias, char[] password) throws GeneralSecurityException {
        // The parent preparation runs first, and the subclass overrides add their own values and
        // checks after this whole method returns.
        super.prepareToSign(store, alias, password);
        // Save the sub-filter in the signature dictionary
        putNameValue(s[7], getSubFilter());
        // Select the signing certificate
        signer = new PKCS7Signer(store, alias, password, getHashAlgorithm(), s[8].equals(getSubFilter()));
            
        // Encode the certificate chain, and store it in the signature dictionary if the sub-filter needs it
        X509Certificate[] certchain = signer.getCertificates();
        try {
            ByteArrayOutputStream certsout = new ByteArrayOutputStream();
            // Each certificate's DER bytes are appended in chain order, and these are the bytes
            // initSigner later parses with generateCertificates. An empty chain skips the loop and
            // stores zero bytes.
            for (int i=0;i<certchain.length;i++) {
                if (i == 0) {
                    // A reason already set by the caller is kept. Only a missing one is filled
                    // from the first certificate.
                    if (getReason2() == null) {
                        setReason2(PKCS7Signer.getSubjectField(certchain[0], s[11]));
                    }
                    subjectName = certchain[0].getSubjectDN().getName();
                }
                // getEncoded throws CertificateEncodingException, a GeneralSecurityException,
                // which passes out of this method rather than into the IOException handler.
                certsout.write(certchain[i].getEncoded());
            }
            certsout.close();
            // Only this sub-filter stores the chain in the dictionary. The other two rely on the
            // signer's own output to carry it.
            if (s[6].equals(getSubFilter())) {
                putStringValue(s[10], certsout.toByteArray());
            }
        } catch (IOException e) {
            throw new Error(s[9]);
        }
    }

    public byte[] sign(InputStream in) throws GeneralSecurityException, IOException {
        // reset clears state from any earlier sign or verify, so one handler can process several
        // streams in turn.
        signer.reset();
        byte[] buf = new byte[8192];
        int i;
        // Reading stops only at -1. A read of zero bytes passes an empty slice to update and loops
        // again.
        while ((i=in.read(buf)) >= 0) {
            signer.update(buf, 0, i);
        }
        signer.sign();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This branch writes the raw signature as a DER octet string and appends three zero bytes.
        // A 256-byte signature becomes 04 82 01 00, then 256 bytes, then three zeros, for 263
        // bytes in all.
        if (s[6].equals(getSubFilter())) {
            DEROutputStream derout = new DEROutputStream(out);
            derout.writeObject(new DEROctetString(signer.getSignature()));
            derout.close();
            out.write((int)0);
            out.write((int)0);
            out.write((int)0);
        } else if (s[14].equals(getSubFilter()) || s[8].equals(getSubFilter())) {
            signer.writeTo(out);
        } else {
            throw new GeneralSecurityException(s[13]+getSubFilter()+"");
        }
        out.close();
        return out.toByteArray();
    }

    /**
     * When this handler signed the stream, the existing signer is reused. Otherwise the signer is
     * rebuilt from the stored dictionary values first.
     */
    public final boolean verify(InputStream in) throws GeneralSecurityException, IOException {
        if (signer == null) {
            initSigner();
        }
        signer.reset();
        byte[] buf = new byte[8192];
        int i;
        while ((i=in.read(buf)) >= 0) {
            signer.update(buf, 0, i);
        }
        return signer.verify();
    }

    /**
     * Uses the same lazy setup as verify, so it also works on a signature read from a file.
     */
    public final X509Certificate[] getCertificates() throws CertificateException {
        if (signer == null) {
            initSigner();
        }
        return signer.getCertificates();
    }

    // --------------------------------------------------------------------
    // Support for displaying the SignatureHandler in a user interface
    // --------------------------------------------------------------------

    /**
     * Return a String array with the names of the four appearance layers
     */
    public String[] getLayerNames() {
        // The order of these names is the layer order, and getLayerAppearance recognises exactly
        // these four.
        return new String[] { s[4], s[2], s[3], s[1] };
    }

    /**
     * Return the appearance of the named layer. Two of the layers are blank, and
     * one is the custom appearance, with the signer's name written on it if a
     * caption rectangle was set.
     */
    public PDFCanvas getLayerAppearance(String name, PDFStyle style) {
        PDFCanvas ret = null;
        // Two names get an empty 100 by 100 canvas.
        if (name.equals(s[4]) || name.equals(s[1])) {
            ret = new PDFCanvas(100f, 100f);
        } else if (name.equals(s[2])) {
            ret = new PDFCanvas(s[5], 1f);
        } else if (name.equals(s[3])) {
            // Only this layer uses the custom appearance and receives the caption.
            ret = new PDFCanvas(appearance);
            if (appearanceRect != null) {
                drawCaption(ret, appearanceRect[0], appearanceRect[1], appearanceRect[2], appearanceRect[3], style);
            }
        }
        // A name outside the four leaves ret null, so this call throws NullPointerException.
        ret.flush();
        return ret;
    }

    /** 
     * Set the canvas to use as the signature appearance, and the rectangle on it
     * in which the signer's name is written. If both corners are the same point,
     * no name is written.
     * @param canvas a {@link PDFCanvas} the canvas to use as the signature appearance
     * @param x1 a float the x coordinate of the first corner of the name rectangle
     * @param y1 a float the y coordinate of the first corner of the name rectangle
     * @param x2 a float the x coordinate of the second corner of the name rectangle
     * @param y2 a float the y coordinate of the second corner of the name rectangle
     */
    public void setCustomAppearance(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        if (canvas == null) {
            throw new NullPointerException(s[15]);
        }
        // Flushed before storing, so pending drawing on the caller's canvas is finished before
        // layers are built from it.
        canvas.flush();
        appearance = canvas;
        // Only identical corners turn the caption off. A zero-width rectangle such as (0,0)-(0,50)
        // is still stored and laid out at width 0.
        if (x1 == x2 && y1 == y2) {
            appearanceRect = null;
        } else {
            appearanceRect = new float[4];
            appearanceRect[0] = x1;
            appearanceRect[1] = y1;
            appearanceRect[2] = x2;
            appearanceRect[3] = y2;
        }
    }

    private void drawCaption(PDFCanvas canvas, float x1, float y1, float x2, float y2, PDFStyle style) {
        // The swaps put the corners in order, so (100,65) and (0,35) become x 0 to 100 and y 35 to
        // 65, a width of 100 and a height of 30.
        if (x1 > x2) {
            float tmp = x1; x1=x2; x2=tmp;
        }
        if (y1 > y2) {
            float tmp = y1; y1=y2; y2=tmp;
        }
        float width = x2-x1;
        float height = y2-y1;
        // Changes the caller's style object, and so does each setFont below.
        style.setTextAlign(1);
        // A trial size of one eighth of the height, 3.75 for a height of 30, is only used to
        // measure the wrapped text.
        float orgsize = height/8f;
        style.setFont(style.getFont(), orgsize);
        LayoutBox box = new LayoutBox(width * 0.9f);
        box.addText(s[0]+subjectName, style, Locale.getDefault());
        box.flush();
        // The size scales so the text fills 90% of the height. If the trial box is 7.5 high, the
        // size is 3.75 * 27 / 7.5 = 13.5. Rewrapping at the new size can change the line count, so
        // the fit is approximate.
        float size = orgsize * ((height * 0.9f) / box.getHeight());
        style.setFont(style.getFont(), size);
        box = new LayoutBox(width * 0.9f);
        box.addText(s[0]+subjectName, style, Locale.getDefault());
        box.flush();
        // The box is placed 5% of the width right of x1 and 5% of the height below y2, so (0,
        // 63.5) for the rectangle above.
        canvas.drawLayoutBox(box, x1 + width * 0.05f, y2-(height*0.05f));
    }

    // --------------------------------------------------------------------
    // SignatureHandler subclasses
    // --------------------------------------------------------------------

    static class DetachedSignatureHandler extends PKCS7SignatureHandler {
        /**
         * Hides the outer s inside this class only. Methods inherited from PKCS7SignatureHandler
         * still read the outer array.
         */
        private static String[] s = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
        };

        public String getFilter() {
            return s[0];
        }
        public String getSubFilter() {
            return s[2];
        }
        public String getHashAlgorithm() {
            return s[1];
        }

        // Strings are stored XOR-masked and unmasked on class load
        private static char[] prepare(String str) {
            char[] chars = str.toCharArray();
            // A one-character string is XORed here and again at position 0 in decode. A longer
            // string is masked once per character.
            if (chars.length == 1) {
                chars[0] ^= 0x3b;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key repeats every five characters, so positions 0 and 5 share a key. XOR
                // with the same key restores the input.
                switch (i % 5) {
                    case 0:
                        key = 94;
                        break;
                    case 1:
                        key = 16;
                        break;
                    case 2:
                        key = 83;
                        break;
                    case 3:
                        key = 90;
                        break;
                    default:
                        key = 59;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // intern makes equal decoded strings share one instance, though the comparisons in
            // this file use equals anyway.
            return new String(chars).intern();
        }
    }
    
    static class KeyStoreSignatureHandler extends PKCS7SignatureHandler {
        private static String[] s = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
        };

        protected KeyStoreSignatureHandler() {
            // Runs after the base constructor and replaces its default. The caption rectangle
            // (0,400)-(1000,700) is 1000 by 300, so drawCaption starts from a trial size of 37.5.
            setCustomAppearance(new PDFCanvas(s[4], 1f), 0, 400f, 1000f, 700f);
        }

        public String getFilter() {
            return s[2];
        }
        
        public String getSubFilter() {
            return s[5];
        }
    
        public String getHashAlgorithm() {
            return s[3];
        }

        protected void prepareToSign(KeyStore store, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(store, alias, password);
            putNumericValue("", 65537.0F);
            // Signer is already set by super, so getCertificates returns its chain without calling
            // initSigner. A non-null result only logs a warning, and signing goes on.
            if (FormSignature.verifyCertificates(getCertificates(), FormSignature.loadDefaultKeyStore(), null, getSignatureDate()) != null) {
                PDF.logWarning(s[1], s[0]);
            }
        }

        // Strings are stored XOR-masked and unmasked on class load
        private static char[] prepare(String str) {
            char[] chars = str.toCharArray();
            if (chars.length == 1) {
                chars[0] ^= 0x47;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            // Same position-based XOR scheme as the other decode methods, with this class's own
            // five keys.
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 43;
                        break;
                    case 2:
                        key = 116;
                        break;
                    case 3:
                        key = 29;
                        break;
                    default:
                        key = 71;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    }

    static class IssuerCheckSignatureHandler extends PKCS7SignatureHandler {
        private static String[] s = {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
        };

        public String getFilter() {
            return s[6];
        }
        
        public String getSubFilter() {
            return s[0];
        }
    
        public String getHashAlgorithm() {
            return s[5];
        }

        protected void prepareToSign(KeyStore store, String alias, char[] password) throws GeneralSecurityException {
            super.prepareToSign(store, alias, password);
            putNumericValue("", 65539.0F);
            // Index 0 is the certificate that prepareToSign used for the subject name and default
            // reason.
            X509Certificate cert = getSigner2().getCertificates()[0];
            // Requires the issuer and subject names to be equal. All dictionary values written by
            // super stay in place if this or a later check throws.
            if (!cert.getIssuerDN().equals(cert.getSubjectDN())) {
                throw new CertificateException(s[1]);
            }

            // Plain case-sensitive string equality, so an algorithm name spelled with different
            // case is rejected.
            if (!cert.getSigAlgName().equals(s[4])) {
                throw new CertificateException(s[2] + cert.getSigAlgName());
            }

            String val = FormSignature.getIssuerField(cert, "");
            // A missing value or one of up to two characters passes. Anything longer is rejected.
            if (val != null && val.length() > 2) {
                throw new CertificateException(s[3]);
            }
        }

        // Strings are stored XOR-masked and unmasked on class load
        private static char[] prepare(String str) {
            char[] chars = str.toCharArray();
            if (chars.length == 1) {
                chars[0] ^= 0x27;
            }
            return chars;
        }

        private static String decode(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 114;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 72;
                        break;
                    case 3:
                        key = 49;
                        break;
                    default:
                        key = 39;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    }

    /**
     * The base class methods index these 21 entries by position, s[0] to s[20], so inserting or
     * reordering entries changes every lookup.
     */
    private static String[] s = {
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
        decode(prepare("")),
    };

    // Strings are stored XOR-masked and unmasked on class load
    private static char[] prepare(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x54;
        }
        return chars;
    }

    /**
     * Decoding runs once, while the static array is initialised, before any constructor can read
     * s[12].
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 113;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
