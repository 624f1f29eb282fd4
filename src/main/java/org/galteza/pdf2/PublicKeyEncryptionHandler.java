/*
 * Implements the public-key PDF security handler: encrypting writes one CMS enveloped-data entry
 * per recipient into the encryption dictionary, and decrypting opens the first entry that a
 * KeyStore key matches. Both directions build the file key the same way. They take SHA-1 over a
 * 20-byte random seed followed by every recipient entry, keep the first keylength bytes in key2,
 * and then setObject mixes in the object and generation numbers with MD5 to make key3 for the
 * shared ARC4 stream. Callers must run prepareToEncrypt or prepareToDecrypt first, then setObject
 * before each request for a stream. The constructor fixes which direction an instance serves, and
 * each stream method rejects the other direction.
 */
package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.galteza.util.ARC4OutputStream;
import org.galteza.util.MD5;
import org.galteza.util.SHA1;

/**
 * A public-key EncryptionHandler
 */
public final class PublicKeyEncryptionHandler extends EncryptionHandler {
    // Decryption
    private KeyStore key;
    /**
     * When null, findRecipient searches every key-entry alias in the KeyStore instead of this one.
     */
    private String alias;
    /**
     * Password for the private key entry; it is held until finishedDecrypt drops the reference.
     */
    private transient char[] pw;
    // Encryption
    private List recipients;
    // Both
    private int permissions, keylength, version;
    /**
     * Written as a numeric dictionary entry when encrypting and read back when decrypting; the
     * encrypting constructor starts it at 0x20017.
     */
    private int pdf2perms;
    /**
     * key2 is the file key, keylength bytes cut from a SHA-1 digest; key3 is the per-object key
     * that setObject derives from it, at most 16 bytes.
     */
    private byte[] key2, key3;
    /**
     * Both stream methods return this one ARC4 stream and re-key it on each call, so a stream from
     * an earlier call changes once another is requested.
     */
    private ARC4OutputStream cipher;
    // true when created from a KeyStore to decrypt
    private final boolean decrypting;

    // The ciphers are looked up by their object identifiers, which needs BouncyCastle's provider
    static {
        // The check stops the provider from being registered twice when something else has already
        // added it.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }
    
    /**
     * Create a new PublicKeyEncryptionHandler that decrypts with a key from the specified KeyStore.
     */
    public PublicKeyEncryptionHandler(KeyStore key, String alias, char[] pw) {
        // The stream gets its target and key later, through reset in the stream methods.
        this.cipher = new ARC4OutputStream(null, null);
        this.decrypting = true;
        this.key = key;
        this.alias = alias;
        this.pw = pw;
    }

    /**
     * Create a new PublicKeyEncryptionHandler with the specified Version,
     * which must be 5.
     */
    public PublicKeyEncryptionHandler(int version) {
        if (version != 5) {
            throw new IllegalArgumentException(unsupportedVersionError);
        }
        // Version 5 is stored as 2; addRecipient checks for 2 and reports version+3, and
        // getSubFilterName appends version+2, giving 4.
        this.version = version - 3;
        this.decrypting = false;
        this.pdf2perms = 0x20017;
        // Key length is kept in bytes: 16 bytes is written as 128 bits in the Length entry.
        this.keylength = 16;
        // Each entry is an Object[] holding the certificate and an Integer of its combined
        // permissions.
        this.recipients = new ArrayList(1);
        this.cipher = new ARC4OutputStream(null, null);
    }

    /**
     * Add a Recipient, specifying the <tt>X509Certificate</tt> of the recipient
     * and the permissions to apply to that recipient.
     */
    public void addRecipient(X509Certificate rec, int pdf1perms, int pdf2perms, int pdfaperms) {
        // markChanged runs before the state checks, so a call that is then rejected has still
        // marked the handler changed.
        markChanged();
        if (decrypting) {
            throw new IllegalStateException(recipientStateError);
        }
        if (version != 2) {
            throw new IllegalStateException(recipientVersionError+(version+3));
        }
        // 0xF3C keeps bits 2-5 and 8-11 and clears the rest; the three masked sets are OR-ed, so
        // 0x4 and 0x10 combine to 0x14.
        pdf1perms &= 0xF3C;
        pdf2perms &= 0xF3C;
        pdfaperms &= 0xF3C;
        recipients.add(new Object[] { rec, new Integer(pdf1perms | pdf2perms | pdfaperms)});
    }

    /**
     * True once at least one recipient has been added.
     */
    public boolean isRequired(){
        return recipients.size() > 0;
    }
    
    public String getFilterName() { return filterName; }
    /**
     * A decrypting instance reports no sub filter, and an encrypting one appends version+2 to the
     * prefix.
     */
    public String getSubFilterName() { return decrypting ? null : subFilterPrefix+(version+2); }

    /**
     * The per-object key is an MD5 hash of key2 and then five bytes, low byte first: the low three
     * bytes of the object number and the low two of the generation number. The digest is cut to
     * keylength+5 bytes, never more than 16, so a 5-byte key gives 10 bytes and a 16-byte key
     * gives 16. key2 must already be set by a prepare method.
     */
    public void setObject(final int n, final int r){
        byte[] buf = new byte[5];
        buf[0] = (byte)(n & 0xFF);
        buf[1] = (byte)((n >> 8) & 0xFF);
        buf[2] = (byte)((n >> 16) & 0xFF);
        buf[3] = (byte)(r & 0xFF);
        buf[4] = (byte)((r >> 8) & 0xFF);
        MD5 md = new MD5();
        md.update(key2);
        md.update(buf);
        buf = md.getValue();
        key3 = new byte[Math.min(16, keylength+5)];
        System.arraycopy(buf, 0, key3, 0, key3.length);
    }
    
    public OutputStream getEncryptionStream(OutputStream out){
        if (decrypting) {
            throw new IllegalStateException(encryptStreamError);
        }
        // Keys the stream with key3, so setObject must have been called for the object being
        // written.
        cipher.reset(out, key3);
        return cipher;
    }

    public OutputStream getDecryptionStream(OutputStream out){
        if (!decrypting) {
            throw new IllegalStateException(decryptStreamError);
        }
        // Uses the same stream and key as getEncryptionStream because ARC4 applies one operation
        // in both directions; only the direction check differs.
        cipher.reset(out, key3);
        return cipher;
    }

    public void prepareToDecrypt() throws IOException {
        // Version and permissions are read back from the entries that prepareToEncrypt wrote.
        version = (int)getNumericValue("");
        pdf2perms = (int)getNumericValue("");
        // Length is in bits and defaults to 40 when absent (NaN), so the key is 5 bytes by
        // default, or 16 bytes for 128.
        keylength = (Float.isNaN(getNumericValue(lengthKey)) ? 40 : (int)getNumericValue(lengthKey)) / 8;
        String subfilter = containsKey(subFilterKey) ? getNameValue(subFilterKey) : null;      
        // Versions above 3 are refused; the encrypting side writes 2.
        if (version > 3) {
            throw new IllegalStateException(decryptVersionError);
        }
        
        /*
         ** Each of the "recipients" is a CMS enveloped data item.
         ** We just try each one until we find one we're allowed to
         ** open, read the permission flags from it, and then
         ** move on. We don't need to decrypt more than one.
         */
        PDFArray rridents = getDictionary().getArray(recipientsKey);
        byte[] seed = null;
        // An entry with no matching key returns null and the next entry is tried, but any
        // cryptographic failure ends the whole call with an IOException.
        for (int i=0;i<rridents.size();i++) {
            byte[] data = rridents.get(i).toBytes();

            try {
                seed = decryptEnvelope(key, alias, pw, new ByteArrayInputStream(data));
            } catch (GeneralSecurityException e) {
                throw new IOException(decryptError+e);
            }
            if (seed!=null) {
                // Bytes 20-23 of the opened content hold the permissions, low byte first, as
                // prepareToEncrypt packed them.
                permissions = (seed[20]&0xFF)+((seed[21]&0xFF)<<8)+((seed[22]&0xFF)<<16)+((seed[23]&0xFF)<<24);
                break;
            }
        }
        if (seed==null) {
            throw new IOException(noRecipientError);
        }
        
        /*
         ** Now we take the seed and work out the File Key
         */
        SHA1 fmd = new SHA1();
        // Only the 20 seed bytes are hashed, then every entry in array order, matching what
        // prepareToEncrypt hashed, so both sides reach the same digest.
        fmd.update(seed, 0, 20);
        for(int i=0;i<rridents.size();i++) {
            fmd.update(rridents.get(i).toBytes());
        }
        byte[] f = fmd.getValue();
        
        /*
         ** Copy important keys into place
         */
        key2 = new byte[keylength];
        // The file key is the first keylength bytes of the 20-byte digest, so keylength must not
        // exceed 20.
        System.arraycopy(f, 0, key2, 0, key2.length);
    }

    public void prepareToEncrypt() throws IOException {
        // Set values into the Encryption Dictionary
        putNameValue(filterKey, getFilterName());
        putNameValue(subFilterKey, getSubFilterName());
        // Length is written in bits, so 16 bytes become 128.
        putNumericValue(lengthKey, keylength<<3);
        putNumericValue("", version);
        putNumericValue("", pdf2perms);

        SHA1 fmd = new SHA1();
        
        /*
         ** First we create a random seed value
         */
        byte[] seed = new byte[20];
        // A fresh seed is drawn for each call, so every encryption gets a new file key.
        new SecureRandom().nextBytes(seed);
        fmd.update(seed);
        
        /*
         ** Now wrap that seed, with the permissions of each Recipient,
         ** in an envelope that only that Recipient can open.
         */
        PDFArray rridents = new PDFArray(recipients.size());
        
        for(int i=0;i<recipients.size();i++) {
            Object[] o = (Object[])recipients.get(i);
            X509Certificate rec = (X509Certificate)o[0];
            int perms = ((Integer)o[1]).intValue();

            // Keeps bits 0-5 and 8-11 of the stored permissions and sets bits 6-7 and 12-31, so
            // 0x14 becomes 0xFFFFF0D4.
            perms = (perms&0xF3F) | 0xFFFFF0C0;
            
            // The 24 bytes are the shared seed at 0-19 and this recipient's permissions at 20-23,
            // low byte first; 0xFFFFF0D4 is stored as D4 F0 FF FF.
            byte[] data = new byte[24];
            System.arraycopy(seed, 0, data, 0, seed.length);
            data[20] = (byte)(perms&0xFF);
            data[21] = (byte)((perms>>8)&0xFF);
            data[22] = (byte)((perms>>16)&0xFF);
            data[23] = (byte)((perms>>24)&0xFF);
            
            DERObject envo;
            try {
                envo = createEnvelope(data, rec);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                throw new IOException(encryptError+e);
            }
            
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            // The same DER bytes are stored as the entry and fed to the digest, so the file key
            // depends on every envelope, in this order.
            new ASN1OutputStream(tmp).writeObject(envo);
            byte[] result = tmp.toByteArray();
            rridents.add(new PDFString(result));
            fmd.update(result);
        }
        // The dictionary gets one string entry per recipient, in the order the recipients were
        // added.
        getDictionary().put(recipientsKey, rridents);
        
        /*
         ** Now finally work out the File Key
         */
        byte[] f = fmd.getValue();
        
        /*
         ** Copy important keys into place
         */
        key2 = new byte[keylength];
        System.arraycopy(f, 0, key2, 0, key2.length);
    }
    
    public void finishedEncrypt(){}
    /**
     * Releases the password reference once decryption setup is done.
     */
    public void finishedDecrypt() { pw = null; }

    /*
     ** Open one CMS enveloped data entry. Returns its content - a random
     ** 20 byte seed at 0-20 and 4 bytes of permissions at 20-24 - or null
     ** if none of our keys is one of its recipients.
     */
    private byte[] decryptEnvelope(KeyStore key, String alias, char[] pw, InputStream in) throws GeneralSecurityException, IOException {
        ASN1InputStream cio = new ASN1InputStream(in);
        ContentInfo ci = new ContentInfo((ASN1Sequence)cio.readObject());
        EnvelopedData ed = EnvelopedData.getInstance(ci.getContent());
        
        /*
         ** Find a Recipient whose Issuer and Serial Number match those
         ** of a certificate in the KeyStore
         */
        Object[] o = findRecipient(ed.getRecipientInfos(), key, alias);
        // Null tells prepareToDecrypt to try the next entry.
        if (o==null) {
            return null;
        }
        KeyTransRecipientInfo ri = (KeyTransRecipientInfo)o[0];
        // The alias that matched replaces the argument, so when every alias was searched, the
        // private key comes from the matching entry.
        alias = (String)o[1];
        
        if (ri!=null) {
            Key privatekey = key.getKey(alias, pw);
            return decryptContent(privatekey, ed.getEncryptedContentInfo(), ri);
        }
        return null;
    }

    /**
     * Returns the recipient info and alias for the first recipient info, in set order, whose
     * issuer and serial number equal those of a key entry's certificate. Recipient order wins over
     * alias order; the method returns null when nothing matches.
     */
    private Object[] findRecipient(ASN1Set rcptInfos, KeyStore key, String alias) throws IOException, GeneralSecurityException {
        String[] aliases;
        // With no alias given, only key entries are collected, because a certificate-only entry
        // has no private key to open the envelope.
        if (alias==null) {
            List tmp = new ArrayList();
            Enumeration e = key.aliases();
            while (e.hasMoreElements()) {
                alias = (String)e.nextElement();
                if (key.isKeyEntry(alias)) {
                    tmp.add(alias);
                }
            }
            aliases = (String[])tmp.toArray(new String[0]);
        } else {
            aliases = new String[] { alias };
        }
        
        for(int i=0;i<rcptInfos.size();i++) {
            KeyTransRecipientInfo recipientInfo = KeyTransRecipientInfo.getInstance(rcptInfos.getObjectAt(i));
            RecipientIdentifier ri = recipientInfo.getRecipientIdentifier();
            // Expects the issuer-and-serial form of identifier, which is the form
            // createRecipientInfo writes.
            IssuerAndSerialNumber ias = (IssuerAndSerialNumber)ri.getId();
            X509Name issuer = ias.getName();
            BigInteger serial = ias.getSerialNumber().getValue();

            for(int j=0;j<aliases.length;j++) {
                X509Certificate cert = (X509Certificate)key.getCertificate(aliases[j]);
                if (cert!=null) {
                    // The issuer is parsed out of the TBSCertificate bytes so that it compares as
                    // an X509Name, the same type as the recipient identifier's issuer.
                    X509Name certIssuer = new X509Name(ASN1Sequence.getInstance(readDerObject(cert.getTBSCertificate())));
                    if (cert.getSerialNumber().equals(serial) && certIssuer.equals(issuer)) {
                        return new Object[] { recipientInfo, aliases[j] };
                    }
                }
            }
        }
        return null;
    }
    
    private DERObject readDerObject(byte[] b) {
        try {
            /*
             ** Return the issuer name from the TBSCertificate: it follows the
             ** serial number and signature algorithm, and is one further on
             ** when the optional tagged version is present.
             */
            DERSequence seq = (DERSequence)new ASN1InputStream(new ByteArrayInputStream(b)).readObject();
            return (DERObject)seq.getObjectAt(seq.getObjectAt(0) instanceof DERTaggedObject ? 3 : 2);
        } catch (IOException e) {
            // A parse failure surfaces as an unchecked Error rather than an IOException.
            throw new Error(certificateError+e);
        }
    }
    
    /**
     * Re-encodes the content algorithm's parameters as DER bytes, treating absent or ASN.1 NULL
     * parameters as none. It then hands the content and key-encryption algorithm identifiers to
     * decryptBlock as dotted OID strings.
     */
    private byte[] decryptContent(Key privateKey, EncryptedContentInfo eci, KeyTransRecipientInfo ri) throws IOException, GeneralSecurityException {
        
        AlgorithmIdentifier alg1 = eci.getContentEncryptionAlgorithm();
        byte[] blockCipherParameters;
        if (alg1.getParameters()!=null && !alg1.getParameters().equals(new DERNull())) {
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            new ASN1OutputStream(tmp).writeObject(alg1.getParameters());
            blockCipherParameters = tmp.toByteArray();
        } else {
            blockCipherParameters = null;
        }

        AlgorithmIdentifier algid = AlgorithmIdentifier.getInstance(ri.getKeyEncryptionAlgorithm());
        
        return decryptBlock(privateKey,
                            eci.getEncryptedContent().getOctets(), eci.getContentEncryptionAlgorithm().getObjectId().getId(),
                            blockCipherParameters,
                            ri.getEncryptedKey().getOctets(), algid.getObjectId().getId());
    }

    /**
     * Decrypts in two stages: the private key unwraps the content key, then the content key
     * decrypts the 24-byte content.
     */
    private byte[] decryptBlock(Key privateKey,
                                byte[] encryptedData, String alg, byte[] params,
                                byte[] encryptedKeyData, String algid)
    throws IOException, GeneralSecurityException {
        
        // Decrypt the content key with the private key
        Cipher cipher = Cipher.getInstance(algid);
        // The key-encryption OID serves directly as the cipher name, which depends on the provider
        // registered in the static block.
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        
        byte[] keydata = cipher.doFinal(encryptedKeyData);
        
        // The unwrapped bytes become a secret key for the content algorithm's OID.
        SecretKeySpec keydesc = new SecretKeySpec(keydata, alg);
        cipher = Cipher.getInstance(alg);
        if (params!=null) {
            AlgorithmParameters ap = AlgorithmParameters.getInstance(alg);
            // The parameter bytes are decoded with the same encoding that createEnvelope used to
            // write them.
            ap.init(params, parameterEncoding);
            cipher.init(Cipher.DECRYPT_MODE, keydesc, ap);
        } else if (alg.equals(firstZeroIvAlgorithm)||alg.equals(thirdZeroIvAlgorithm)||alg.equals(secondZeroIvAlgorithm)) {
            // These three algorithms get an 8-byte IV of zeros when the envelope carries no
            // parameters; any other algorithm is started without an IV.
            cipher.init(Cipher.DECRYPT_MODE, keydesc, new IvParameterSpec(new byte[8]));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, keydesc);
        }
        return cipher.doFinal(encryptedData);
    }
    
    /**
     * Builds a CMS ContentInfo of type envelopedData that carries the data, readable only with the
     * private key for rec.
     */
    private DERObject createEnvelope(byte[] data, X509Certificate rec) throws GeneralSecurityException, IOException {
        String alg = contentAlgorithm;
        AlgorithmParameters params = AlgorithmParameterGenerator.getInstance(alg).generateParameters();
        
        // The generated parameters are encoded and parsed back into ASN.1 so that they can sit in
        // the AlgorithmIdentifier that decryptContent later re-encodes.
        ByteArrayInputStream ext = new ByteArrayInputStream(params.getEncoded(parameterEncoding));
        DERObject paramSeq = new ASN1InputStream(ext).readObject();
        
        KeyGenerator kg = KeyGenerator.getInstance(alg);
        // Each envelope gets its own 128-bit content key.
        kg.init(128);
        SecretKey skey = kg.generateKey();
        
        Cipher c = Cipher.getInstance(alg);
        c.init(Cipher.ENCRYPT_MODE, skey, params);
        byte[] enc = c.doFinal(data);
        
        DEROctetString encryptedContent = new DEROctetString(enc);
        KeyTransRecipientInfo kri = createRecipientInfo(rec,skey.getEncoded());
        
        // There is exactly one RecipientInfo per envelope, so each recipient has a separate entry
        // in the dictionary array.
        DERSet recipientInfos = new DERSet(new RecipientInfo(kri));
        AlgorithmIdentifier contentAlgorithmId = new AlgorithmIdentifier(new DERObjectIdentifier(alg), paramSeq);
        EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(PKCSObjectIdentifiers.data,contentAlgorithmId,encryptedContent);
        
        // The envelope has no originator info and no unprotected attributes.
        return new ContentInfo(PKCSObjectIdentifiers.envelopedData,new EnvelopedData(null, recipientInfos, encryptedContentInfo, null)).getDERObject();
    }

    private KeyTransRecipientInfo createRecipientInfo(X509Certificate rec, byte[] bytes) throws GeneralSecurityException, IOException {        
        TBSCertificateStructure tbs = TBSCertificateStructure.getInstance(new ASN1InputStream(
            new ByteArrayInputStream(rec.getTBSCertificate())).readObject());
        
        // The certificate's public key algorithm is both the cipher that wraps the content key and
        // the recorded key-encryption algorithm that decryptBlock looks up.
        AlgorithmIdentifier keyAlgorithm = tbs.getSubjectPublicKeyInfo().getAlgorithmId();
        // findRecipient compares this issuer and serial number against the KeyStore certificates
        // when decrypting.
        IssuerAndSerialNumber issuerAndSerial = new IssuerAndSerialNumber(tbs.getIssuer(), tbs.getSerialNumber().getValue());
        
        Cipher cipher = Cipher.getInstance(keyAlgorithm.getObjectId().getId());
        cipher.init(Cipher.ENCRYPT_MODE, rec.getPublicKey());
        
        DEROctetString encryptedKey = new DEROctetString(cipher.doFinal(bytes));
        return new KeyTransRecipientInfo(new RecipientIdentifier(issuerAndSerial), keyAlgorithm, encryptedKey);
    }

    /**
     * Message texts, dictionary key names and algorithm names, all assigned in the static block at
     * the end of the class during class initialization.
     */
    private static String decryptStreamError, filterName, unsupportedVersionError, contentAlgorithm,
                          parameterEncoding, lengthKey, recipientsKey, filterKey,
                          encryptError, subFilterKey, decryptVersionError, decryptError, noRecipientError,
                          subFilterPrefix, firstZeroIvAlgorithm, secondZeroIvAlgorithm, thirdZeroIvAlgorithm,
                          encryptStreamError, recipientVersionError, recipientStateError, certificateError;
                          
    /**
     * A one-character string gets an extra XOR with '7' before decode; longer strings pass through
     * unchanged.
     */
    private static char[] toChars(String s) {
        char[] c = s.toCharArray();
        if (c.length == 1) { c[0] ^= '7'; } return c;
    }

    /**
     * XORs each character in place with a key character chosen by its position modulo 5, so the
     * pattern repeats every five characters. The result is interned, so equal names share one
     * String.
     */
    private static String decode(char[] c) {
        int len = c.length;
        for(int i=0; i<len; i++) {
            char keyc;

            switch (i % 5) {
                case 0: keyc = 'D'; break;
                case 1: keyc = 'S'; break;
                case 2: keyc = 27; break;
                case 3: keyc = 'd'; break;
                default: keyc = '7'; break;
            }

            c[i] ^= keyc;
        }
        return new String(c).intern();
    }

    static {
        // Each field is assigned once here, after the provider block has run, since static
        // initializers run in textual order.
        decryptStreamError = decode(toChars(""));
        filterName = decode(toChars(""));
        unsupportedVersionError = decode(toChars(""));
        contentAlgorithm = decode(toChars(""));
        parameterEncoding = decode(toChars(""));
        lengthKey = decode(toChars(""));
        recipientsKey = decode(toChars(""));
        filterKey = decode(toChars(""));
        encryptError = decode(toChars(""));
        subFilterKey = decode(toChars(""));
        decryptVersionError = decode(toChars(""));
        decryptError = decode(toChars(""));
        noRecipientError = decode(toChars(""));
        subFilterPrefix = decode(toChars(""));
        firstZeroIvAlgorithm = decode(toChars(""));
        secondZeroIvAlgorithm = decode(toChars(""));
        thirdZeroIvAlgorithm = decode(toChars(""));
        encryptStreamError = decode(toChars(""));
        recipientVersionError = decode(toChars(""));
        recipientStateError = decode(toChars(""));
        certificateError = decode(toChars(""));
    }

}
