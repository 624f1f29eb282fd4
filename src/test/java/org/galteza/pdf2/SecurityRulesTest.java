package org.galteza.pdf2;

import static org.galteza.pdf2.SecurityJobsTest.ALIAS;
import static org.galteza.pdf2.SecurityJobsTest.PASSWORD;
import static org.galteza.pdf2.SecurityJobsTest.certificate;
import static org.galteza.pdf2.SecurityJobsTest.keyStore;
import static org.galteza.pdf2.StandardEncryptionHandler.CHANGE_ALL;
import static org.galteza.pdf2.StandardEncryptionHandler.CHANGE_ANNOTATIONS;
import static org.galteza.pdf2.StandardEncryptionHandler.CHANGE_FORMS;
import static org.galteza.pdf2.StandardEncryptionHandler.CHANGE_LAYOUT;
import static org.galteza.pdf2.StandardEncryptionHandler.EXTRACT_ACCESSIBILITY;
import static org.galteza.pdf2.StandardEncryptionHandler.EXTRACT_ALL;
import static org.galteza.pdf2.StandardEncryptionHandler.PRINT_HIGHRES;
import static org.galteza.pdf2.StandardEncryptionHandler.PRINT_LOWRES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DEROctetString;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the encryption and signature jobs rest on: the password handler's
 * keys (Algorithms 1 to 5 of the PDF specification) against files qpdf
 * encrypts, the permission bits, the AES streams, PKCS#7 signing and
 * verifying, and the byte ranges a signature covers.
 */
public class SecurityRulesTest {

    @BeforeClass
    public static void makeKeyStore() throws Exception {
        SecurityJobsTest.makeKeyStore();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    static Object field(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(o, value);
        }
        return f.get(o);
    }

    // The file ID qpdf writes with --static-id, and the owner entry of "o" over "u" at 128 bits
    static final byte[] ID = hex("31415926535897932384626433832795");
    static final String O128 = "2a2f0a1990192c60114730bdcd39f37828a53c89a340dd473c85299dc5258e1c";

    // The handler with user password "u" and owner password "o", prepared to encrypt the file ID:
    // it computes /O, /U and the file key, then stops at the dictionary's first (hidden) key
    static StandardEncryptionHandler prepared(StandardEncryptionHandler h) throws IOException {
        h.setUserPassword("u");
        h.setOwnerPassword("o");
        h.setFileId(ID);
        try {
            h.prepareToEncrypt();
            fail("the dictionary keys are hidden");
        } catch (IllegalArgumentException e) {
            // expected
        }
        return h;
    }

    // Check /O, /U (its first 16 bytes from revision 3 on) and the RC4 key of object 2, which holds the string (Secret)
    static void assertKeys(StandardEncryptionHandler h, String o, String u, String secret) throws Exception {
        assertEquals(o, toHex((byte[])field(h, "ownerEntry", null)));
        assertEquals(u, toHex((byte[])field(h, "userEntry", null)).substring(0, u.length()));
        h.setObject(2, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream d = h.getDecryptionStream(out);
        d.write(hex(secret));
        d.close();
        assertEquals("Secret", out.toString("ISO-8859-1"));
    }

    static String toHex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            s.append(String.format("%02x", b[i] & 0xFF));
        }
        return s.toString();
    }

    /**
     * The entries and keys against `qpdf --static-id --encrypt u o ...` of a file whose
     * object 2 is << /Title (Secret) >>.
     */
    @Test
    public void keysMatchQpdf() throws Exception {
        // 40-bit RC4, revision 2 (--encrypt u o 40), all permissions
        assertKeys(prepared(new StandardEncryptionHandler()),
            "853fee3f6550fc3bc212797eaed99cc9be53347583a738e25fdfb1242bf93366",
            "5c78313a3f3f17efd751ded6e1f69b40e384ea413e49df3af00c031a9f4185c0", "ae850dc00327");
        // 128-bit RC4, revision 3 (--encrypt u o 128 --use-aes=n), all permissions (P -4)
        StandardEncryptionHandler h = new StandardEncryptionHandler();
        h.setAcrobat5Level(CHANGE_ALL | CHANGE_LAYOUT, EXTRACT_ALL, PRINT_HIGHRES);
        assertKeys(prepared(h), O128, "fbe50a471395e24b4e73472e36a4abf0", "970bc633693a");
        // The permissions enter the key: --print=low --modify=form --extract=n (P -2108)
        h = new StandardEncryptionHandler();
        h.setAcrobat5Level(CHANGE_FORMS | CHANGE_LAYOUT, EXTRACT_ACCESSIBILITY, PRINT_LOWRES);
        assertKeys(prepared(h), O128, "bebbdb64a692565be93ffb45714b3e42", "8fe40d8d694e");
        // Revision 4 with the metadata left clear, whose key takes four 0xFF bytes more (--cleartext-metadata)
        h = new StandardEncryptionHandler();
        h.setAcrobat6Level(CHANGE_ALL | CHANGE_LAYOUT, EXTRACT_ALL, PRINT_HIGHRES, false);
        assertKeys(prepared(h), O128, "3fe234549087bf560825b8d9ae399bb2", "b4de8d7243f7");
    }

    /**
     * AES-128 (--use-aes=y --static-aes-iv): the file key is that of revision 3,
     * and each object's key is hashed with the "sAlT" bytes as well.
     */
    @Test
    public void aesObjectKeyMatchesQpdf() throws Exception {
        StandardEncryptionHandler h = new StandardEncryptionHandler();
        h.setAcrobat5Level(CHANGE_ALL | CHANGE_LAYOUT, EXTRACT_ALL, PRINT_HIGHRES);
        // setAcrobat7Level stops at its hidden cipher name (SecurityJobsTest): the flag it then sets is set here
        field(h, "useAes", Boolean.TRUE);
        prepared(h).setObject(2, 0);
        byte[] key = (byte[])field(h, "objectKey", null);
        byte[] title = hex("0e1c2a38465462707e8c9aa8b6c4d2e01d95714d45369b52ae8cd2f88a62fa92");
        assertEquals("Secret", new String(aes(key, title), "ISO-8859-1"));
        // What the handler's own encryption stream writes decrypts with the same key
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStream e = h.getEncryptionStream(out);
        e.write("Secret".getBytes("ISO-8859-1"));
        e.close();
        assertEquals(h.getEncryptedStreamLength(6), out.size());
        assertEquals("Secret", new String(aes(key, out.toByteArray()), "ISO-8859-1"));
    }

    // AES-128-CBC decryption of an IV followed by the data with PKCS#5 padding
    static byte[] aes(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
        return c.doFinal(data, 16, data.length - 16);
    }

    /**
     * AesEncryptionStream writes the IV and n + 16 - n % 16 bytes of cipher text;
     * decrypted without unpadding, PaddingRemovalStream gives back the n bytes.
     */
    @Test
    public void aesStreamsRoundTrip() throws Exception {
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        for (int n : new int[] { 0, 5, 16, 37 }) {
            byte[] data = new byte[n];
            for (int i = 0; i < n; i++) {
                data[i] = (byte)('a' + i % 26);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStream e = new AesEncryptionStream(out, key);
            e.write(data);
            e.close();
            byte[] enc = out.toByteArray();
            assertEquals(n + 32 - n % 16, enc.length);

            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(enc, 0, 16));
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            OutputStream d = new CipherOutputStream(new PaddingRemovalStream(null, plain), c);
            d.write(enc, 16, enc.length - 16);
            d.flush();
            d.close();
            assertArrayEquals("length " + n, data, plain.toByteArray());
        }
    }

    /**
     * The permission bits of the PDF specification: print 0x4, change 0x8,
     * extract 0x10, annotations 0x20, forms 0x100, accessibility 0x200,
     * assemble 0x400, high-resolution print 0x800.
     */
    @Test
    public void permissionBits() {
        StandardEncryptionHandler h = new StandardEncryptionHandler();
        assertFalse(h.isRequired());
        h.setAcrobat3Level(false, true, false, false);
        assertTrue(h.isRequired());
        assertEquals(0x10, h.getExtract());
        assertEquals(0, h.getChange());
        assertEquals(0, h.getPrint());
        h.setAcrobat3Level(true, false, true, false);
        assertEquals(0, h.getExtract());
        assertEquals(0x20, h.getChange());
        assertEquals(PRINT_LOWRES, h.getPrint());
        h.setAcrobat5Level(CHANGE_ANNOTATIONS, EXTRACT_ALL, PRINT_HIGHRES);
        assertEquals(CHANGE_ANNOTATIONS, h.getChange());
        assertEquals(EXTRACT_ALL, h.getExtract());
        assertEquals(PRINT_HIGHRES, h.getPrint());
        h.setAcrobat5Level(CHANGE_FORMS, EXTRACT_ACCESSIBILITY, PRINT_LOWRES);
        assertEquals(CHANGE_FORMS, h.getChange());
        assertEquals(EXTRACT_ACCESSIBILITY, h.getExtract());
        assertEquals(PRINT_LOWRES, h.getPrint());
    }

    static boolean verifies(byte[] pkcs7, byte[] data) throws Exception {
        PKCS7Signer v = new PKCS7Signer(pkcs7);
        v.reset();
        v.update(data, 0, data.length);
        return v.verify();
    }

    /**
     * A detached SignedData (adbe.pkcs7.detached) and one holding the SHA-1
     * digest of the signed bytes (adbe.pkcs7.sha1) verify over the bytes signed,
     * also with the zeros that pad /Contents after them, and fail over a changed byte.
     */
    @Test
    public void pkcs7SignAndVerify() throws Exception {
        byte[] doc = "%PDF-1.4 the signed bytes of a document".getBytes("ISO-8859-1");
        for (boolean detached : new boolean[] { true, false }) {
            PKCS7Signer s = new PKCS7Signer(keyStore, ALIAS, PASSWORD, detached ? "SHA256" : "SHA1", detached);
            s.update(doc, 0, doc.length);
            s.sign();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            s.writeTo(out);
            out.write(new byte[100]);
            byte[] p7 = out.toByteArray();
            assertTrue(verifies(p7, doc));
            assertEquals(certificate(), new PKCS7Signer(p7).getCertificates()[0]);
            byte[] changed = doc.clone();
            changed[9] ^= 1;
            assertFalse(verifies(p7, changed));
            // A changed byte in the signature value fails too
            byte[] sig = s.getSignature();
            int at = indexOf(p7, sig) + 7;
            p7[at] ^= 1;
            assertFalse(verifies(p7, doc));
        }
        // The content is a SHA-1 digest whatever digest the signer names
        PKCS7Signer s = new PKCS7Signer(keyStore, ALIAS, PASSWORD, "SHA256", false);
        s.update(doc, 0, doc.length);
        s.sign();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.writeTo(out);
        assertTrue(verifies(out.toByteArray(), doc));
    }

    static int indexOf(byte[] in, byte[] part) {
        for (int i = 0; i + part.length <= in.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + part.length), part)) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }

    /**
     * adbe.x509.rsa_sha1: a plain RSA signature over the SHA-1 digest, as a DER
     * octet string, checked with the signer's certificate; and the certificate's names.
     */
    @Test
    public void rawSignatureAndCertificateNames() throws Exception {
        byte[] doc = "%PDF-1.4 the signed bytes".getBytes("ISO-8859-1");
        Signature rsa = Signature.getInstance("SHA1withRSA");
        rsa.initSign((PrivateKey)keyStore.getKey(ALIAS, PASSWORD));
        rsa.update(doc);
        byte[] value = new DEROctetString(rsa.sign()).getDEREncoded();
        X509Certificate[] chain = { certificate() };
        PKCS7Signer v = new PKCS7Signer(chain, value);
        v.reset();
        v.update(doc, 0, doc.length);
        assertTrue(v.verify());
        v.reset();
        doc[0] ^= 1;
        v.update(doc, 0, doc.length);
        assertFalse(v.verify());

        assertEquals("Test Signer", PKCS7Signer.getSubjectField(chain[0], "CN"));
        assertEquals("Galteza Test", PKCS7Signer.getIssuerField(chain[0], "O"));
    }

    /**
     * A signature dictionary with no date gives no sign date, as the other
     * entries it lacks give none; a date set reads back.
     */
    @Test
    public void signatureDateMayBeAbsent() {
        SignatureHandler h = new SignatureHandler() {
            public String getFilter() { return null; }
            public byte[] sign(InputStream in) { return null; }
            public boolean verify(InputStream in) { return false; }
            public String[] getLayerNames() { return null; }
            public PDFCanvas getLayerAppearance(String layer, PDFStyle style) { return null; }
        };
        h.setRoot(new PDFDictionary());
        assertNull(h.getSignatureDate());
        Calendar c = Calendar.getInstance();
        c.set(2024, 2, 5, 6, 7, 8);
        h.setSignatureDate(c);
        assertEquals(c.getTimeInMillis() / 1000, h.getSignatureDate().getTimeInMillis() / 1000);
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), "ISO-8859-1");
    }

    /**
     * The ranges of a /ByteRange read from the start of a file, and the
     * relative ranges the signature writer reads one after another from one stream.
     */
    @Test
    public void rangeInputStream() throws Exception {
        byte[] data = "0123456789".getBytes("ISO-8859-1");
        assertEquals("0126789", read(new RangeInputStream(new ByteArrayInputStream(data), new int[] { 0, 3, 6, 4 })));
        InputStream in = new ByteArrayInputStream(data);
        assertEquals("012", read(new RangeInputStream(in, new int[] { 0, 3 })));
        assertEquals("56", read(new RangeInputStream(in, new int[] { 2, 2 })));
        assertEquals("789", read(new RangeInputStream(in, new int[] { 0, 100 })));
        assertThrows(IOException.class, () -> read(new RangeInputStream(new ByteArrayInputStream(data), new int[] { 5, 2, 3, 1 })));
    }
}
