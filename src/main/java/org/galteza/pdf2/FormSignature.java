package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.galteza.util.ByteBuffer;
import org.galteza.util.CountingOutputStream;
import org.galteza.util.OrderedMap;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * <p>A form field representing a Digital Signature.
 * <p>A blank signature is prepared for signing with the {@link #sign} method; the
 * signature itself is calculated when the document is written.
 */
public final class FormSignature extends FormElement {

    /**
     * Factory for the self-sign signature handler.
     */
    public static final SignatureHandlerFactory HANDLER_SELFSIGN = new SelfSignHandlerFactory();

    /**
     * Factory for the Verisign signature handler.
     */
    public static final SignatureHandlerFactory HANDLER_VERISIGN = new VerisignHandlerFactory();

    /**
     * Factory for the Acrobat 6 signature handler.
     */
    public static final SignatureHandlerFactory HANDLER_ACROBATSIX = new AcrobatSixHandlerFactory();
    
    /**
     * The signature is signed
     * @see #getState getState
     */
    public static final int STATE_SIGNED = 0;

    /**
     * The signature is prepared and will be signed when the document is written
     * @see #getState getState
     */
    public static final int STATE_PENDING = 1;

    /**
     * The signature is unset
     * @see #getState getState
     */
    public static final int STATE_BLANK = 2;

    private static final class AcrobatSixHandlerFactory implements SignatureHandlerFactory {
        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.DetachedSignatureHandler();
        }
    }
    private static final class VerisignHandlerFactory implements SignatureHandlerFactory {
        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.KeyStoreSignatureHandler();
        }
    }
    private static final class SelfSignHandlerFactory implements SignatureHandlerFactory {
        public SignatureHandler getHandler() {
            return new PKCS7SignatureHandler.IssuerCheckSignatureHandler();
        }
    }
    
    private static final class UnsupportedSignatureHandler extends SignatureHandler {
        private final String filter;

        private static String[] _STRINGS = {
            decodeChars(decode("")),
            decodeChars(decode("")),
            decodeChars(decode("")),
        };
        
        UnsupportedSignatureHandler(String filter) {
            this.filter = filter;
        }
         
        public String[] getLayerNames() {
            return null;
        }
        
        public PDFCanvas getLayerAppearance(String layer, PDFStyle style) {
            return null;
        }
        
        public String getFilter() {
            return filter;
        }

        public boolean isVariableEncrypted(String var) {
            return true;
        }

        public byte[] sign(InputStream is) throws GeneralSecurityException {
            throw new GeneralSecurityException(_STRINGS[0]);
        }

        public boolean verify(InputStream is) throws GeneralSecurityException {
            throw new GeneralSecurityException(_STRINGS[1] + filter + _STRINGS[2]);
        }

        private static int[] re = {
            81,102,105,121,102,
        };
        private static char[] decode(String p) {
            char[] q = p.toCharArray();
            if (q.length == 1) {
                q[0] ^= re[4];
            }
            return q;
        }
        private static String decodeChars(char[] r) {
            for (int i=0,n=r.length;i<n;i++) {
                r[i] ^= re[i%5];
            }
            return new String(r).intern();
        }
    }
    
    private SignatureHandler handler;
    private ContentStream source;
    private int[] byteRanges;
    private int state;
    private boolean verified;
    
    private static final HashMap handlers = new HashMap();
    static {
        registerHandlerForVerification(HANDLER_VERISIGN);
        registerHandlerForVerification(HANDLER_SELFSIGN);
        registerHandlerForVerification(HANDLER_ACROBATSIX);
    }

    /**
     * Register a signature handler factory for verification, keyed on the Filter
     * of its handler. A factory registered later replaces one with the same Filter.
     */
    public static void registerHandlerForVerification(SignatureHandlerFactory factory) {
        handlers.put(factory.getHandler().getFilter(), factory);
    }
    
    /**
     * Create an unset Signature in the {@link #STATE_BLANK} state.
     */
    public FormSignature() {
        put(_STRINGS[33], new PDFName(_STRINGS[34]));
        state = STATE_BLANK;
    }

    /**
     * Convenience constructor to create a FormSignature and sign it. This
     * is equivalent to calling <code>new FormSignature()</code> followed by
     * {@link #sign sign}.
     */
    public FormSignature(KeyStore ks, String alias, char[] password, SignatureHandlerFactory handlerFactory) throws GeneralSecurityException, IllegalArgumentException {
        this();
        sign(ks, alias, password, handlerFactory);
    }

    /**
     * Add an annotation for this field to the specified page with the specified
     * rectangle, and return it.
     */
    public WidgetAnnotation addAnnotation(PDFPage page, float x, float y, float width, float height) {
        WidgetAnnotation wa = new WidgetAnnotation();
        wa.attachField(this);
        wa.setRectangle(x, y, width, height);
        wa.setPage(page);
        getAnnotations().add(wa);
        return wa;
    }

    /**
     * <p>Prepare the signature for signing with the key from the specified KeyStore.
     * The actual signing itself won't happen until the PDF document is written, but any
     * exceptions while preparing the handler will be thrown here.</p>
     * @throws IllegalStateException if the signature is not in {@link #STATE_BLANK} state
     */
    public void sign(KeyStore ks, String alias, char[] password, SignatureHandlerFactory handlerFactory) throws GeneralSecurityException, IllegalArgumentException {
        if (state != STATE_BLANK)
            throw new IllegalStateException(_STRINGS[1]);
        state = STATE_PENDING;
        SignatureDictionary root = new SignatureDictionary(this);
        root.setIndirect();
        put("", root);
        root.put(_STRINGS[2], this);
        try {
            handler = handlerFactory.getHandler();
            handler.setRoot(root);
            handler.setSignatureDate(Calendar.getInstance());
            handler.prepareToSign(ks, alias, password);
        } catch (GeneralSecurityException | RuntimeException e) {
            state = STATE_BLANK;
            handler = null;
            remove("");
            throw e;
        }

        Map variables = handler.getVariables();
        variables.put(_STRINGS[3], new byte[80]);
        root.setContents(variables);
        for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            byte[] va = (byte[])entry.getValue();
            root.put((String)entry.getKey(), PDFObject.fromString(va));
        }
    }

    /**
     * Return one of {@link #STATE_SIGNED}, {@link #STATE_PENDING} or
     * {@link #STATE_BLANK} depending on the state of the signature.
     */
    public int getState() {
        return state;
    }

    /**
     * Sets the Name of the user signing the document
     * @throws IllegalStateException if the signature is in {@link #STATE_BLANK} state
     */
    public void setName(String name) {
        if (state == STATE_BLANK) throw new IllegalStateException(_STRINGS[0]);
        getSignatureHandler().setReason2(name);
    }

    /**
     * Returns the Name of the user who signed the document
     * @throws IllegalStateException if the signature is in {@link #STATE_BLANK} state
     */
    public String getName() {
        if (state == STATE_BLANK) throw new IllegalStateException(_STRINGS[0]);
        return getSignatureHandler().getReason2();
    }

    /**
     * Sets the Reason for signing the document
     * @throws IllegalStateException if the signature is in {@link #STATE_BLANK} state
     */
    public void setReason(String reason) {
        if (state == STATE_BLANK) throw new IllegalStateException(_STRINGS[0]);
        getSignatureHandler().setSigner(reason);
    }

    /**
     * Returns the Reason for signing the document
     * @throws IllegalStateException if the signature is in {@link #STATE_BLANK} state
     */
    public String getReason() {
        if (state == STATE_BLANK) throw new IllegalStateException(_STRINGS[0]);
        return getSignatureHandler().getSigner();
    }

    /**
     * Sets the Location the document is signed, informative only
     * @throws IllegalStateException if the signature is in {@link #STATE_BLANK} state
     */
    public void setLocation(String location) {
        if (state == STATE_BLANK) throw new IllegalStateException(_STRINGS[0]);
        getSignatureHandler().setLocation2(location);
    }

    /**
     * Returns the Location the document is signed, informative only
     * @throws IllegalStateException if the signature is in {@link #STATE_BLANK} state
     */
    public String getLocation() {
        if (state == STATE_BLANK) throw new IllegalStateException(_STRINGS[0]);
        return getSignatureHandler().getLocation2();
    }

    /**
     * Returns the date that the document was signed
     * @throws IllegalStateException if the signature is not in {@link #STATE_SIGNED} state
     */
    public Calendar getSignDate() {
        if (state != STATE_SIGNED)
            throw new IllegalStateException(_STRINGS[35]);
        return getSignatureHandler().getSignatureDate();
    }
    
    /**
     * Get the value of the Filter attribute of the signature.
     * @throws IllegalStateException if the signature is in {@link #STATE_BLANK} state
     */
    public String getFilter() {
        if (state == STATE_BLANK)
            throw new IllegalStateException(_STRINGS[0]);
        return getSignatureHandler().getFilter();
    }

    /**
     * Return the handler used to sign and verify this signature, or null if
     * there is none.
     */
    public SignatureHandler getSignatureHandler() {
        if (handler == null) {
            PDFDictionary root = getDictionary("");
            if (root != null) {
                if (root.containsKey(_STRINGS[11])) {
                    String filter = root.getName(_STRINGS[11]).getValue();
                    if (handlers.containsKey(filter))
                        handler = ((SignatureHandlerFactory)handlers.get(filter)).getHandler();
                    else
                        handler = new UnsupportedSignatureHandler(filter);
                } else {
                    handler = new UnsupportedSignatureHandler(_STRINGS[10]);
                }
                handler.setRoot(root);
            }
        }
        return handler;
    }

    /**
     * Return <code>true</code> if the signature validates, <code>false</code> otherwise.
     * @throws GeneralSecurityException if the verification fails due to a technical error.
     * @throws IllegalStateException if the field is not in {@link #STATE_SIGNED}
     */
    public boolean verify() throws GeneralSecurityException {
        if (state != STATE_SIGNED)
            throw new IllegalStateException(_STRINGS[22] +
                (state == STATE_PENDING ? _STRINGS[19] : _STRINGS[17]));

        if (source != null) {
            try {
                InputStream is = source.getBuffer();
                PDFArray range = getDictionary("").getArray(_STRINGS[3]);
                Vector cargs = new Vector();
                int ranged[] = new int[range.size()];
                for (int i=0;i<range.size();i++)
                    ranged[i] = range.getNumber(i).intValue();
                is = new RangeInputStream(is, ranged);
                verified = getSignatureHandler().verify(is);
                source.close();
            } catch (IOException e) {
                throw new GeneralSecurityException(_STRINGS[21]+e);
            }
            source = null;
        }
        return verified;
    }

    private void loadSignedFields(SignatureHandler handler) throws IOException {
        ContentStream cs = new ContentStream(source.getBuffer());
        Map map = new HashMap();
        collectFieldPaths(map, getDictionary(""), null);
        for (Iterator it = map.keySet().iterator(); it.hasNext();) {
            String fieldpath = (String)it.next();
            if (!handler.isVariableEncrypted(fieldpath)) {
                PDFObject object = handler.lookup(fieldpath);
                if (object != null && object instanceof PDFString) {
                    cs.seek(((PDFString)object).getOffset());
                    handler.setValue(fieldpath, PDFReader.parseObject(cs.nextToken(), null));
                }
            }
        }
        source.reset();
        getDictionary("").setModified(false);
    }

    private static void collectFieldPaths(Map map, PDFObject object, String path) {
        if (object instanceof PDFString) {
            map.put(path, object);
        } else if (object instanceof PDFArray) {
            for (int i=0;i<((PDFArray)object).size();i++) {
                PDFObject obj2 = ((PDFArray)object).get(i);
                if (!obj2.isIndirect())
                    collectFieldPaths(map, obj2, path + "" + i);
            }
        } else if (object instanceof PDFDictionary) {
            for (Iterator it=((PDFDictionary)object).entries().iterator();it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                if (!((PDFObject)entry.getValue()).isIndirect()) {
                    collectFieldPaths(map, (PDFObject)entry.getValue(),
                        path==null ? (String)entry.getKey() : path + "" + entry.getKey());
                }
            }
        }
    }

    /**
     * <p>Return the number of revisions in the document which are covered by
     * this signature, or 0 if the signed range ends at none of them.
     * @throws IllegalStateException if the field is not in STATE_SIGNED
     */
    public int getNumberOfRevisionsCovered() {
        if (state != STATE_SIGNED)
            throw new IllegalStateException(_STRINGS[18] +
                (state == STATE_PENDING ? _STRINGS[19] : _STRINGS[17]));
        
        int max = 0;
        int i;
        PDFArray range = getDictionary("").getArray(_STRINGS[3]);
        for (i=0;i<range.size();i++) {
            int offset = range.getNumber(i++).intValue();
            int length = range.getNumber(i).intValue();
            if (max < (offset+length)) max = offset + length;
        }
        for (i=0;i<byteRanges.length;i++) {
            if (max == byteRanges[i]) {
                return i+1;
            }
        }
        return 0;
    }
    
    void attachSignedData(ContentStream cs, int[] byteRanges, boolean demo) throws IOException {
        this.source = cs;
        this.byteRanges = byteRanges;
        if (demo) {
            loadSignedFields(getSignatureHandler());
        }
    }
    
    void writeSignedDocument(Cache.Entry entry, OutputStream os, EncryptionHandler encrypt) throws IOException {
        if (state != STATE_PENDING)
            throw new Error(_STRINGS[9]);
        Vector v = new Vector();
        InputStream is = entry.getInputStream();
        Map map = ((SignatureDictionary)getDictionary("")).getRanges();
        int start = 0;
        String byterange = "";
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry filter = (Map.Entry)it.next();
            if (!((String)filter.getKey()).equals(_STRINGS[3])) {
                int[] range = (int[])filter.getValue();
                byterange = byterange + start + " " + (range[0]-start) + " ";
                start = range[0] + range[1];
            }
        }
        byterange = byterange + start + " " + (entry.size()-start) + "";
        while(byterange.length()<80) byterange = byterange + " ";

        // Sign the document with the byte range filled in and the other placeholders left out
        start = 0;
        int afterContents = 0;
        for (Iterator it = map.entrySet().iterator();it.hasNext();) {
            Map.Entry filter = (Map.Entry)it.next();
            String key = (String)filter.getKey();
            int[] range = (int[])filter.getValue();
            v.add(new RangeInputStream(is, new int[] { start, range[0]-afterContents }));
            if (key.equals(_STRINGS[3]))
                v.add(new ByteArrayInputStream(PDFObject.toBytes(byterange)));
            start = range[1];
            afterContents = range[0] + range[1];
        }
        v.add(new RangeInputStream(is, new int[] { start, entry.size() }));
        is = new SequenceInputStream(v.elements());
        
        final byte[] contents;
        try {
            contents = getSignatureHandler().sign(is);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.toString());
        }
        entry.getInputStream().close();
        is.close();
        is = entry.getInputStream();
        v.clear();

        // Write the document with the placeholders replaced by their values
        start = afterContents = 0;
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry filter = (Map.Entry)it.next();
            String key = (String)filter.getKey();
            int[] range = (int[])filter.getValue();
            v.add(new RangeInputStream(is, new int[] { start, range[0]-afterContents }));
            byte[] val;
            if (key.equals(_STRINGS[8])) {
                val = new byte[range[1]];
                for (int i=0;i<val.length;i++)
                    val[i] = (byte)' ';
                val[0] = (byte)'<';
                for (int i=0;i<contents.length;i++) {
                    val[i*2+1] = PDFObject.HEX_DIGITS[(contents[i] & 0xf0) >> 4];
                    val[i*2+2] = PDFObject.HEX_DIGITS[contents[i] & 0x0f];
                }
                val[contents.length*2+1] = (byte)'>';
            } else if (key.equals(_STRINGS[3])) {
                val = PDFObject.toBytes(byterange);
            } else {
                try {
                    val = handler.getVariable(key);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    throw new IOException(_STRINGS[6] + key + "");
                }
            }
            if (val.length < range[1]) {
                byte[] tmp = new byte[range[1]];
                for (int i=0;i<tmp.length;i++) tmp[i] = (byte)' ';
                System.arraycopy(val, 0, tmp, 0, val.length);
                val = tmp;
            } else if (val.length > range[1]) {
                throw new IllegalStateException(_STRINGS[5] + key + _STRINGS[7] + val.length + _STRINGS[4] + range[1]);
            }
            if (handler.isVariableEncrypted(key) && encrypt != null) {
                encryptStringFields(val, encrypt);
            }
            v.add(new ByteArrayInputStream(val));
            start = range[1];
            afterContents = range[0] + range[1];
        }
        v.add(new RangeInputStream(is, new int[] { start, entry.size()-afterContents }));
        is = new SequenceInputStream(v.elements());
        
        PDFObject.copyStream(is, os, new byte[8192]);
        entry.getInputStream().close();
        is.close();
        state = STATE_SIGNED;
    }

    /**
     * Check a certificate chain against the certificates in the KeyStore.
     * It will return null if a certificate in the chain is verified by a certificate
     * from the KeyStore, otherwise it will return the certificate where the chain
     * could not be followed any further.
     */
    public static X509Certificate verifyCertificates(X509Certificate[] certs, KeyStore kstore, CRL crl, Calendar signdate) throws GeneralSecurityException {
        Date when = signdate.getTime();
        X509Certificate cert = certs[0];
        while (isValidCertificate(cert, crl, when)) {
                for (Enumeration e = kstore.aliases();e.hasMoreElements();) {
                    String alias = (String)e.nextElement();
                    if (kstore.isCertificateEntry(alias)) {
                            Certificate c2 = kstore.getCertificate(alias);
                            if (c2 instanceof X509Certificate && isValidCertificate((X509Certificate)c2, crl, when)) {
                                    try {
                                        cert.verify(c2.getPublicKey());
                                        return null; // Issued by a KeyStore certificate
                                    } catch (Exception ex) {
                                        // Continue
                                    }
                            }
                    }
            }
            int i;
            // Not found, OK try the next certificate in the same bundle
            for (i=0;i<certs.length;i++) {
                if (certs[i] != cert && isValidCertificate(certs[i], crl, when)) {
                        try {
                            cert.verify(certs[i].getPublicKey());
                            cert = certs[i]; // Found next certificate in signer chain
                            i = certs.length+2;
                        } catch (SignatureException ex) {
                            // Continue
                        }
                }
            }
            if (i == certs.length) break;
        }
        return cert;
    }
    
    // True if the certificate is valid at the given date, has no unsupported critical extension and isn't revoked
    public static boolean isValidCertificate(X509Certificate cert, CRL crl, Date when) {
        try {
                cert.checkValidity(when);
        } catch (Exception e) {
            return false;
        }
        if (cert.hasUnsupportedCriticalExtension())
                return false;
        return crl == null || !crl.isRevoked(cert);
    }

    /**
     * <p>Attempt to load the default certificate store of the current JRE,
     * trying each installed security provider in turn.
     * @throws GeneralSecurityException if the file doesn't exist or cannot be loaded
     */
    public static KeyStore loadDefaultKeyStore() throws GeneralSecurityException {
        String sep = File.separator;
        File file = new File(System.getProperty(_STRINGS[27]) + sep + _STRINGS[26] + sep + _STRINGS[29] + sep + _STRINGS[25]);
        if (!file.exists())
            throw new GeneralSecurityException(_STRINGS[31] + file + _STRINGS[28]);

        Provider[] prov = Security.getProviders();
        IOException ex_io = null;
        for (int i=0;i<prov.length;i++) {
            Provider p = prov[i];
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                KeyStore ks = KeyStore.getInstance(_STRINGS[30], p.getName());
                ks.load(in, null);
                in.close();
                return ks;
            } catch (IOException ex) {
                if (ex_io==null) ex_io=ex;
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
        throw new GeneralSecurityException(_STRINGS[32] + ex_io);
    }

    /**
     * Load an Acrobat Key File (AKF). This reads in all
     * the certificates and returns them in a KeyStore
     * @throws IOException if the file could not be loaded
     * @throws GeneralSecurityException if a valid KeyStore cannot be created
     */
    public static KeyStore loadAKFKeyStore(InputStream is) throws IOException, GeneralSecurityException {

        PDFReader reader = new PDFReader(new ContentStream(is), null, _STRINGS[12], false);
        PDFDictionary directory = reader.getObjects().getRoot().getDictionary(_STRINGS[16]);
        reader.close();

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);

        byte[] asn1 = directory.getDictionary(_STRINGS[14]).getString(_STRINGS[13]).getBytes();
        CertificateFactory cf = CertificateFactory.getInstance(_STRINGS[15]);
        Collection certs = cf.generateCertificates(new ByteArrayInputStream(asn1));
        for (Iterator it = certs.iterator(); it.hasNext();) {
            X509Certificate cert = (X509Certificate)it.next();
            String alias = cert.getSerialNumber().toString(16);
            ks.setCertificateEntry(alias, cert);
        }
        return ks;
    }

    /**
     * Load the certificates embedded in an Acrobat Form Data File (FDF)
     * and return them in a KeyStore.
     * @throws IOException if the file could not be loaded
     * @throws GeneralSecurityException if a valid KeyStore cannot be created
     */
    public static KeyStore loadFDFKeyStore(InputStream is) throws IOException, GeneralSecurityException {

        PDFReader reader = new PDFReader(new ContentStream(is), null, _STRINGS[40], false);
        PDFDictionary directory = reader.getObjects().getRoot().getDictionary(_STRINGS[16]);
        reader.close();

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);

        PDFArray p7 = directory.getDictionary(_STRINGS[38]).getDictionary(_STRINGS[37]).getArray(_STRINGS[39]);

        for (int j=0;j<p7.size();j++) {
        	byte[] asn1 = p7.getDictionary(j).getString(_STRINGS[36]).getBytes();
	        CertificateFactory cf = CertificateFactory.getInstance(_STRINGS[15]);
	        Collection certs = cf.generateCertificates(new ByteArrayInputStream(asn1));
	        for (Iterator it = certs.iterator(); it.hasNext();) {
	            X509Certificate cert = (X509Certificate)it.next();
	            String alias = cert.getSerialNumber().toString(16);
	            ks.setCertificateEntry(alias, cert);
	        }
        }
        return ks;
    }
    /**
     * Load the certificates from a PKCS#7 file and return them in a KeyStore.
     * @throws IOException if the file could not be loaded
     * @throws GeneralSecurityException if a valid KeyStore cannot be created
     */
    public static KeyStore loadPKCS7KeyStore(InputStream is) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PDFObject.copyStream(is, os, new byte[1024]);

        PKCS7Signer p7 = new PKCS7Signer(os.toByteArray());

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        X509Certificate[] certs = p7.getCertificates();
        for (int i=0;i<certs.length;i++) {
             ks.setCertificateEntry(certs[i].getSerialNumber().toString(16), certs[i]);
        }
        return ks;
    }

    /**
     * Return information about the certificate's Issuer.
     */
    public static String getIssuerField(X509Certificate cert, String key) throws CertificateException {
        return PKCS7Signer.getIssuerField(cert,key);
    }
    
    /**
     * Return information about the certificate's Subject.
     */
    public static String getSubjectField(X509Certificate cert, String key) throws CertificateException {
        return PKCS7Signer.getSubjectField(cert,key);
    }

    void updateAppearance(FormContext context) {
        if (state==STATE_SIGNED) 
            return;
        super.updateAppearance(context);
        if (getAnnotations().isEmpty()) {
            WidgetAnnotation ann = new WidgetAnnotation();
            ann.attachField(this);
            ann.setRectangle(0f,0f,0f,0f);
            ann.setPage(getPDF().getPage(0));
            getAnnotations().add(ann);
        } else {
            SignatureHandler handler = getSignatureHandler();
            List list = getAnnotations();
            for (int i=0;i<list.size();i++) {
                WidgetAnnotation ann = getAnnotation(i);
                float[] rect = ann.getContentBounds();
                float width = rect[2]-rect[0];
                float height = rect[3]-rect[1];
                PDFCanvas canvas = ann.createAppearance("", null);
                new PDFStyle(ann.getTextStyle());
                if (state == STATE_PENDING) {
                    String[] layers = handler.getLayerNames();
                    for (int j=0;j<layers.length;j++) {
                        PDFCanvas layercanvas = handler.getLayerAppearance(layers[j],new PDFStyle(ann.getTextStyle()));
                        canvas.getResources().getDictionary(_STRINGS[24]).getOrCreateDictionary(_STRINGS[23]).put(layers[j], layercanvas);
                        // Scale the layer to fit the annotation, keeping its aspect ratio, and center it
                        float w = layercanvas.getWidth();
                        float h = layercanvas.getHeight();
                        float sc = Math.min(width / w, height / h);
                        w = sc * w;
                        h = sc * h;
                        canvas.drawCanvas(layercanvas, rect[0] + (width-w)/2f, rect[1] + (height-h)/2f, rect[2]-(width-w)/2f, rect[3]-(height-h)/2f);
                    }
                }
                if (canvas!=null)
                    canvas.flush();
            }
        }
    }
    
    void updateStyle() {
        super.updateStyle();
        if (this.containsKey("")) {
            state = STATE_SIGNED;
        }
    }

    /**
     * Returns null. FormSignature fields cannot be filled in
     * directly, but must be signed. See {@link #FormSignature(KeyStore ks, String alias, char[] password, SignatureHandlerFactory handlerFactory)}.
     */
    public String getValue() {
        return null;
    }
    
    private static class SignatureDictionary extends PDFDictionary {
        private Map contents; // byte[] placeholders by key
        private Map ranges;
        private final FormSignature signature;

        private static String[] _STRINGS = {
            decodeChars(decode("")),
            decodeChars(decode("")),
        };
        
        SignatureDictionary(FormSignature signature) {
            super(_STRINGS[1]);
            this.signature = signature;
            put(_STRINGS[0], PdfBoolean.TRUE);
            ranges = new OrderedMap();
        }

        void setContents(Map contents) {
            this.contents = contents;
        }

        Map getRanges() {
            return ranges;
        }

        // Writes the dictionary, recording the offset and length of each placeholder value
        void writeTo(FormContext context, OutputStream os, EncryptionHandler encryptor) throws IOException {
            byte sep = (byte) (size() < 3 ? ' ' : '\n');
            os.write('<');
            os.write('<');
            if (!isEmpty()) {
            for (Iterator it = entries().iterator();it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                String key = (String)entry.getKey();
                PDFObject object = (PDFObject)entry.getValue();
                if (object instanceof AnnotationWrapper)
                    object = ((AnnotationWrapper)object).getAnnotation();
                if ((object instanceof PDFDictionary && ((PDFDictionary)object).isEmpty()) ||
                        (object instanceof PDFSimpleValue && ((PDFSimpleValue)object).getValue() == NULL_VALUE)) {
                    continue;
                }
                if (key.charAt(0) == '_')
                     continue;
                PDFName.writeName(key, os);
                if (object.isIndirect()) {
                    os.write(' ');
                    context.writeReference(object, os);
                } else {
                    byte[] val = (byte[])contents.get(key);
                    if (val != null) {
                        int offset = ((CountingOutputStream) os).tell();
                        int size = val.length;
                        if (val[0]!=0) {
                           offset += 1;
                           size -= 1;
                        }
                        ranges.put(key, new int[] { offset, size });
                    }
                    object.writeTo(context, os, encryptor);
                }
            }
            }
            os.write('>');
            os.write('>');
        }

        private static int[] re = {
            87,22,51,112,48,
        };
        private static char[] decode(String p) {
            char[] q = p.toCharArray();
            if (q.length == 1) {
                q[0] ^= re[4];
            }
            return q;
        }
        private static String decodeChars(char[] r) {
            for (int i=0,n=r.length;i<n;i++) {
                r[i] ^= re[i%5];
            }
            return new String(r).intern();
        }
    }

    // Encrypts the hex and literal strings in buf in place
    private void encryptStringFields(byte[] buf, EncryptionHandler handler) {
        try {
            ContentStream cs = new ContentStream(new ByteArrayInputStream(buf));
            int pos = 0;
            for (ByteBuffer token; (token = cs.nextToken()) != null; pos = cs.tell()) {
                if (token.charAt(0) == '<' && token.charAt(1)!='<') {
                    SeekableByteArrayOutputStream s = new SeekableByteArrayOutputStream(token.length());
                    OutputStream os = handler.getEncryptionStream(PDFString.hexOutputStream(s));
                    for (int i=1;i<token.length()-1;) {
                        os.write((PDFReader.hexValue(token.charAt(i++)) << 4) + PDFReader.hexValue(token.charAt(i++)));
                    }
                    os.close();
                    byte[] p2 = s.getUnderlyingByteArray();
                    System.arraycopy(p2, 0, buf, pos+1, p2.length);
                } else if (token.charAt(0) == '(') {
                    int l = token.length();
                    SeekableByteArrayOutputStream s = new SeekableByteArrayOutputStream(token.length());
                    OutputStream os = handler.getEncryptionStream(PDFString.escapingStream(s));
                    for (int i=1;i<token.length()-1;i++) {
                        os.write(token.charAt(i));
                    }
                    os.close();
                    byte[] p2 = s.getUnderlyingByteArray();
                    System.arraycopy(p2, 0, buf, pos+1, p2.length);
                    buf[pos + p2.length + 1] = (byte)')';
                    for (int i=pos + p2.length + 3;i<l;i++) {
                        buf[i] = (byte)' ';
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new Error(_STRINGS[20] + e);
        }
    }

    private static String[] _STRINGS = {
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
        decodeChars(decode("")),
    };

    private static class SecureStringDecoder {
        private static int[] re = {
            7,79,44,17,19,
        };
        private static char[] decode(String p) {
            char[] q = p.toCharArray();
            if (q.length == 1) {
                q[0] ^= re[4];
            }
            return q;
        }
        private static String decodeChars(char[] r) {
            for (int i=0,n=r.length;i<n;i++) {
                r[i] ^= re[i%5];
            }
            return new String(r).intern();
        }
    }

    private static char[] decode(String p) {
        return SecureStringDecoder.decode(p);
    }

    private static String decodeChars(char[] r) {
        return SecureStringDecoder.decodeChars(r);
    }
}
