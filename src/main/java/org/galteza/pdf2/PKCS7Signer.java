package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * Creates and verifies the signatures that {@link PKCS7SignatureHandler} stores
 * in a PDF: a PKCS#7 (CMS) SignedData, either detached (the digest of the
 * signed bytes is a signed attribute) or holding the SHA-1 digest of the signed
 * bytes as its content; or a plain signature value with a certificate chain.
 * <p>
 * Use: {@link #reset}, {@link #update} with the signed bytes, then
 * {@link #sign} (and {@link #writeTo} or {@link #getSignature}) or
 * {@link #verify}.
 */
final class PKCS7Signer {

    // What the instance does
    private static final int SIGN = 0;
    private static final int VERIFY_PKCS7 = 1;
    private static final int VERIFY_RAW = 2;

    private final int mode;
    private final X509Certificate[] certificates;
    private final boolean detached;

    // Signing
    private PrivateKey privateKey;
    private String digestName;

    // Verifying a PKCS#7 SignedData
    private SignerInfo signerInfo;
    private byte[] content;         // the encapsulated content, or null if detached

    // Running state
    private MessageDigest digest;   // digest of the signed bytes
    private Signature rawSignature; // for plain signature values, fed the signed bytes
    private byte[] signature;       // the signature value
    private byte[] encoded;         // the SignedData written by writeTo

    /**
     * Parse a PKCS#7 SignedData: a signature to verify, or a certificate file
     * (a SignedData with certificates and no signer). Bytes after the
     * SignedData (the zeros that pad a signature in a PDF) are ignored.
     */
    PKCS7Signer(byte[] pkcs7) throws GeneralSecurityException, IOException {
        this.mode = VERIFY_PKCS7;
        this.detached = true;
        DERObject object = new ASN1InputStream(pkcs7).readObject();
        if (object == null) {
            throw new CertificateException("No PKCS#7 data");
        }
        ContentInfo info = ContentInfo.getInstance(object);
        if (!CMSObjectIdentifiers.signedData.equals(info.getContentType())) {
            throw new CertificateException("PKCS#7 data is not SignedData but " + info.getContentType().getId());
        }
        SignedData signedData = SignedData.getInstance(info.getContent());
        DEREncodable encap = signedData.getEncapContentInfo().getContent();
        if (encap != null) {
            content = ASN1OctetString.getInstance(encap).getOctets();
        }

        List certs = new ArrayList();
        ASN1Set certSet = signedData.getCertificates();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (int i = 0; certSet != null && i < certSet.size(); i++) {
            DERObject c = certSet.getObjectAt(i).getDERObject();
            if (c instanceof org.bouncycastle.asn1.ASN1Sequence) {
                certs.add(factory.generateCertificate(new ByteArrayInputStream(c.getDEREncoded())));
            }
        }

        ASN1Set signers = signedData.getSignerInfos();
        if (signers != null && signers.size() > 0) {
            signerInfo = SignerInfo.getInstance(signers.getObjectAt(0));
            signature = signerInfo.getEncryptedDigest().getOctets();
            // The signer's own certificate goes first
            DEREncodable id = signerInfo.getSID().getId();
            if (id instanceof IssuerAndSerialNumber || id instanceof org.bouncycastle.asn1.ASN1Sequence) {
                IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(id);
                BigInteger serial = isn.getSerialNumber().getValue();
                for (int i = 0; i < certs.size(); i++) {
                    X509Certificate c = (X509Certificate)certs.get(i);
                    if (c.getSerialNumber().equals(serial)
                        && X509Name.getInstance(ASN1Object.fromByteArray(c.getIssuerX500Principal().getEncoded())).equals(isn.getName())) {
                        certs.add(0, certs.remove(i));
                        break;
                    }
                }
            }
            digestName = digestName(signerInfo.getDigestAlgorithm().getObjectId());
        }
        certificates = (X509Certificate[])certs.toArray(new X509Certificate[certs.size()]);
    }

    /**
     * Prepare to verify a plain signature value (an RSA signature over the
     * SHA-1 digest of the signed bytes) made with the first certificate of
     * <code>chain</code>. The value may be given as a DER octet string.
     */
    PKCS7Signer(X509Certificate[] chain, byte[] value) throws GeneralSecurityException, IOException {
        this.mode = VERIFY_RAW;
        this.detached = true;
        this.certificates = chain;
        if (chain.length == 0) {
            throw new CertificateException("No certificate");
        }
        DERObject object = null;
        try {
            object = new ASN1InputStream(value).readObject();
        } catch (IOException e) {
            // not DER: the signature value itself
        }
        signature = object instanceof ASN1OctetString ? ((ASN1OctetString)object).getOctets() : value;
        digestName = "SHA-1";
    }

    /**
     * Prepare to sign with the private key and certificate chain stored under
     * <code>alias</code> in <code>store</code>.
     *
     * @param hashAlgorithm the name of the digest algorithm, for example "SHA1"
     * @param detached true for a detached SignedData, false for one holding the SHA-1 digest of the signed bytes
     */
    PKCS7Signer(KeyStore store, String alias, char[] password, String hashAlgorithm, boolean detached) throws GeneralSecurityException {
        this.mode = SIGN;
        this.detached = detached;
        Key key = store.getKey(alias, password);
        if (!(key instanceof PrivateKey)) {
            throw new GeneralSecurityException("No private key under the alias \"" + alias + "\"");
        }
        privateKey = (PrivateKey)key;
        Certificate[] chain = store.getCertificateChain(alias);
        if (chain == null || chain.length == 0) {
            throw new CertificateException("No certificate chain under the alias \"" + alias + "\"");
        }
        certificates = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            if (!(chain[i] instanceof X509Certificate)) {
                throw new CertificateException("Not an X.509 certificate: " + chain[i].getType());
            }
            certificates[i] = (X509Certificate)chain[i];
        }
        digestName = hashAlgorithm;
        digestOID(digestName);      // fail now if the algorithm is unknown
        reset();
    }

    /**
     * Return the certificates, the signer's first.
     */
    X509Certificate[] getCertificates() {
        return (X509Certificate[])certificates.clone();
    }

    /**
     * Start again with no bytes signed.
     */
    void reset() throws GeneralSecurityException {
        encoded = null;
        if (mode == SIGN) {
            signature = null;
        }
        if (mode == VERIFY_RAW) {
            rawSignature = Signature.getInstance(signatureName("SHA-1", certificates[0].getPublicKey()));
            rawSignature.initVerify(certificates[0]);
        } else {
            if (digestName == null) {
                throw new GeneralSecurityException("The PKCS#7 data has no signer");
            }
            digest = MessageDigest.getInstance(detached && content == null ? javaDigestName(digestName) : "SHA-1");
        }
    }

    /**
     * Add bytes to those signed.
     */
    void update(byte[] buf, int off, int len) throws GeneralSecurityException {
        if (rawSignature != null) {
            rawSignature.update(buf, off, len);
        } else {
            digest.update(buf, off, len);
        }
    }

    /**
     * Sign the bytes given to {@link #update} since the last {@link #reset}.
     */
    void sign() throws GeneralSecurityException, IOException {
        if (mode != SIGN) {
            throw new IllegalStateException("Not prepared for signing");
        }
        byte[] data = digest.digest();
        if (!detached) {
            content = data;
            data = MessageDigest.getInstance(javaDigestName(digestName)).digest(content);
        }

        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
        attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(data))));
        DERSet signedAttributes = new DERSet(attributes);

        Signature s = Signature.getInstance(signatureName(digestName, certificates[0].getPublicKey()));
        s.initSign(privateKey);
        s.update(signedAttributes.getDEREncoded());
        signature = s.sign();

        AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(digestOID(digestName), new DERNull());
        X509CertificateStructure signerCert = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(certificates[0].getEncoded()));
        SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(signerCert.getIssuer(), signerCert.getSerialNumber().getValue()));
        SignerInfo si = new SignerInfo(sid, digestAlgorithm, signedAttributes,
            new AlgorithmIdentifier(keyOID(privateKey), new DERNull()), new DEROctetString(signature), null);

        ASN1EncodableVector certs = new ASN1EncodableVector();
        for (int i = 0; i < certificates.length; i++) {
            certs.add(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(certificates[i].getEncoded())));
        }
        ContentInfo encap = new ContentInfo(CMSObjectIdentifiers.data, content == null ? null : new DEROctetString(content));
        SignedData sd = new SignedData(new DERSet(digestAlgorithm), encap, new DERSet(certs), null, new DERSet(si));
        encoded = new ContentInfo(CMSObjectIdentifiers.signedData, sd).getDEREncoded();
    }

    /**
     * Return the signature value made by {@link #sign}, or read from the
     * signature being verified.
     */
    byte[] getSignature() {
        if (signature == null) {
            throw new IllegalStateException("Not signed");
        }
        return (byte[])signature.clone();
    }

    /**
     * Write the PKCS#7 SignedData made by {@link #sign}.
     */
    void writeTo(OutputStream out) throws IOException {
        if (encoded == null) {
            throw new IllegalStateException("Not signed");
        }
        out.write(encoded);
    }

    /**
     * Return true if the signature is valid for the bytes given to
     * {@link #update} since the last {@link #reset}.
     */
    boolean verify() throws GeneralSecurityException {
        if (mode == VERIFY_RAW) {
            return rawSignature.verify(signature);
        } else if (mode != VERIFY_PKCS7) {
            throw new IllegalStateException("Not prepared for verifying");
        }
        if (certificates.length == 0) {
            throw new CertificateException("The PKCS#7 data holds no certificate");
        }
        byte[] data = digest.digest();
        byte[] signed = data;
        if (content != null) {
            // The content is the SHA-1 digest of the signed bytes
            if (!Arrays.equals(content, data)) {
                return false;
            }
            signed = content;
        }
        PublicKey key = certificates[0].getPublicKey();
        Signature s = Signature.getInstance(signatureName(digestName, key));
        s.initVerify(key);
        ASN1Set attributes = signerInfo.getAuthenticatedAttributes();
        if (attributes == null) {
            // The signature is over the content itself
            if (content == null) {
                throw new GeneralSecurityException("A detached signature without signed attributes is not supported");
            }
            s.update(content);
        } else {
            byte[] messageDigest = null;
            for (int i = 0; i < attributes.size(); i++) {
                Attribute a = Attribute.getInstance(attributes.getObjectAt(i));
                if (CMSAttributes.messageDigest.equals(a.getAttrType())) {
                    messageDigest = ASN1OctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
                }
            }
            byte[] expected = content == null ? signed : MessageDigest.getInstance(javaDigestName(digestName)).digest(content);
            if (messageDigest == null || !Arrays.equals(messageDigest, expected)) {
                return false;
            }
            s.update(new DERSet(toVector(attributes)).getDEREncoded());
        }
        return s.verify(signature);
    }

    private static ASN1EncodableVector toVector(ASN1Set set) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (int i = 0; i < set.size(); i++) {
            v.add(set.getObjectAt(i));
        }
        return v;
    }

    //----------------------------------------------------------------------------
    // Certificate names

    /**
     * Return the value of the attribute <code>key</code> (for example "CN" or
     * "O") of the certificate's Issuer, or null if it has none.
     */
    static String getIssuerField(X509Certificate cert, String key) throws CertificateException {
        return getField(cert.getIssuerX500Principal().getEncoded(), key);
    }

    /**
     * Return the value of the attribute <code>key</code> (for example "CN" or
     * "O") of the certificate's Subject, or null if it has none.
     */
    static String getSubjectField(X509Certificate cert, String key) throws CertificateException {
        return getField(cert.getSubjectX500Principal().getEncoded(), key);
    }

    private static String getField(byte[] name, String key) throws CertificateException {
        DERObjectIdentifier oid = (DERObjectIdentifier)X509Name.DefaultLookUp.get(key.toLowerCase(Locale.ENGLISH));
        if (oid == null) {
            throw new CertificateException("Unknown name attribute \"" + key + "\"");
        }
        try {
            X509Name x509name = X509Name.getInstance(ASN1Object.fromByteArray(name));
            Vector values = x509name.getValues(oid);
            if (values.isEmpty()) {
                return null;
            }
            Object value = values.get(0);
            return value instanceof DERString ? ((DERString)value).getString() : value.toString();
        } catch (IOException e) {
            throw new CertificateException("Bad certificate name: " + e);
        } catch (IllegalArgumentException e) {
            throw new CertificateException("Bad certificate name: " + e);
        }
    }

    //----------------------------------------------------------------------------
    // Algorithm names and identifiers

    private static String normalize(String name) {
        return name.toUpperCase(Locale.ENGLISH).replace("-", "");
    }

    private static DERObjectIdentifier digestOID(String name) throws GeneralSecurityException {
        String n = normalize(name);
        if (n.equals("SHA1")) return OIWObjectIdentifiers.idSHA1;
        if (n.equals("SHA256")) return NISTObjectIdentifiers.id_sha256;
        if (n.equals("SHA384")) return NISTObjectIdentifiers.id_sha384;
        if (n.equals("SHA512")) return NISTObjectIdentifiers.id_sha512;
        if (n.equals("MD5")) return PKCSObjectIdentifiers.md5;
        throw new GeneralSecurityException("Unsupported digest algorithm \"" + name + "\"");
    }

    private static String digestName(DERObjectIdentifier oid) throws GeneralSecurityException {
        if (OIWObjectIdentifiers.idSHA1.equals(oid)) return "SHA-1";
        if (NISTObjectIdentifiers.id_sha256.equals(oid)) return "SHA-256";
        if (NISTObjectIdentifiers.id_sha384.equals(oid)) return "SHA-384";
        if (NISTObjectIdentifiers.id_sha512.equals(oid)) return "SHA-512";
        if (PKCSObjectIdentifiers.md5.equals(oid)) return "MD5";
        throw new GeneralSecurityException("Unsupported digest algorithm " + oid.getId());
    }

    // The JCA name of a digest: SHA1 becomes SHA-1 and so on
    private static String javaDigestName(String name) {
        String n = normalize(name);
        return n.startsWith("SHA") ? "SHA-" + n.substring(3) : n;
    }

    // The JCA name of a signature with the digest and the key's algorithm
    private static String signatureName(String digestName, Key key) {
        String alg = key.getAlgorithm();
        if (alg.equals("EC")) {
            alg = "ECDSA";
        }
        return normalize(digestName) + "with" + alg;
    }

    private static DERObjectIdentifier keyOID(Key key) throws GeneralSecurityException {
        String alg = key.getAlgorithm();
        if (alg.equals("RSA")) return PKCSObjectIdentifiers.rsaEncryption;
        if (alg.equals("DSA")) return X9ObjectIdentifiers.id_dsa;
        if (alg.equals("EC")) return X9ObjectIdentifiers.id_ecPublicKey;
        throw new GeneralSecurityException("Unsupported key algorithm \"" + alg + "\"");
    }
}
