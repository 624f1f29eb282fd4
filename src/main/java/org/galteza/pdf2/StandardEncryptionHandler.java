package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

import org.galteza.util.ARC4OutputStream;
import org.galteza.util.MD5;

/**
 * The password based encryption handler, supporting RC4 and AES encryption of
 * the document with an owner and a user password and a set of permissions.
 */
public final class StandardEncryptionHandler extends EncryptionHandler {

    private static final byte[] padding = new byte[] {
        (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75, (byte)0x8A, (byte)0x41,
        (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
        (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
        (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A
    };

    private int permissions;
    private int keyLength;
    private String ownerPassword = null;
    private int version;
    private int revision;
    private String userPassword = "";
    private byte[] encryptionKey;
    private byte[] ownerEntry;

    private byte[] userEntry;

    private byte[] objectKey;

    private ARC4OutputStream rc4Stream;
    private boolean noMetadataEncryption;
    private boolean useAes;

    /**
     * Indicate printing is not allowed
     */

    public static final int PRINT_NONE = 0;

    /**
     * Allow printing at low resolution
     */

    public static final int PRINT_LOWRES = 4;

    /**
     * Allow high-resolution printing.
     */

    public static final int PRINT_HIGHRES = 2052;

    /**
     * Indicate text extraction is not allowed.
     */

    public static final int EXTRACT_NONE = 0;

    /**
     * Indicate text extraction is not allowed but extraction for accessibility
     * reasons is requested.
     */

    public static final int EXTRACT_ACCESSIBILITY = 512;

    /**
     * Indicate that text extraction is allowed.
     */

    public static final int EXTRACT_ALL = 528;

    /**
     * Indicate that the document's layout may not be changed
     */

    public static final int CHANGE_NONE = 0;

    /**
     * Indicate that the document's layout may be changed
     */

    public static final int CHANGE_LAYOUT = 1024;

    /**
     * Indicate that only form fields may be changed.
     */

    public static final int CHANGE_FORMS = 256;

    /**
     * Indicate that annotations and form fields may be changed.
     */

    public static final int CHANGE_ANNOTATIONS = 288;

    /**
     * Indicate that all changes are allowed.
     */

    public static final int CHANGE_ALL = 296;

    private static final byte[] aesSalt = new byte[] { 0x73, 0x41, 0x6C, 0x54 };

    private static String[] strings = new String[] {
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars(""))
    };

    /**
     * Create a new StandardEncryptionHandler that uses no password, denies no
     * permissions, and is Acrobat 3 compatible
     */

    public StandardEncryptionHandler() {
        setAcrobat3Level(true, true, true, true);
    }

    StandardEncryptionHandler(String password) {
        this();
        this.setUserPassword(password);
    }

    /**
     * Set the owner password for the document, preventing it from being changed
     * in ways forbidden by any denied permissions. Set to "" to allow any
     * changes. A null password is treated as "".
     * 
     * @param password
     *            the owner password
     */

    public void setOwnerPassword(String password) {
        markChanged();
        if (password == null) {
            password = "";
        }
        this.ownerPassword = password;
        ownerEntry = null;
    }

    /**
     * Set the user password for the document, preventing it from being opened
     * by people not supplying the password at the prompt. Set to "" to allow
     * anyone to open the document, which is the default.
     * 
     * @param password
     *            the user password
     */

    public void setUserPassword(String password) {
        markChanged();
        if (password == null) {
            password = "";
        }
        this.userPassword = password;
        ownerEntry = null;
    }

    /**
     * Sets the level to Acrobat 3 compatibility level.
     * 
     * @param printHighRes
     *            allow high-res printing, as defined by
     *            {@link #PRINT_HIGHRES}
     * 
     * @param extract
     *            allow text extraction, as defined by
     *            {@link #EXTRACT_ALL}
     * 
     * @param changeAnnotations
     *            allow annotations and forms to be changed, as defined by
     *            {@link #CHANGE_ANNOTATIONS}
     * 
     * @param changeLayout
     *            allow layout to be changed, as defined by
     *            {@link #CHANGE_LAYOUT}
     */

    public void setAcrobat3Level(boolean printHighRes, boolean extract, boolean changeAnnotations,
        boolean changeLayout) {
        markChanged();
        this.version = 1;
        this.revision = 2;
        this.permissions = (printHighRes ? 0x04 : 0) + (changeLayout ? 0x08 : 0)
            + (changeAnnotations ? 0x20 : 0) + (extract ? 0x10 : 0);
    }

    /**
     * Sets the level to Acrobat 5 compatibility level
     * 
     * @param permissions0
     *            one of the values of {@link #CHANGE_NONE},
     *            {@link #CHANGE_LAYOUT},
     *            {@link #CHANGE_ANNOTATIONS} or
     *            {@link #CHANGE_ALL}
     * 
     * @param permissions1
     *            one of the values of {@link #EXTRACT_NONE},
     *            {@link #EXTRACT_ACCESSIBILITY},
     *            {@link #EXTRACT_ALL}
     * 
     * @param permissions2
     *            one of the values of {@link #PRINT_NONE},
     *            {@link #PRINT_LOWRES},
     *            {@link #PRINT_HIGHRES}, or an addition
     *            of two of these three
     */

    public void setAcrobat5Level(int permissions0, int permissions1, int permissions2) {
        markChanged();
        this.version = 2;
        this.revision = 3;
        this.permissions = 0xf3c & permissions0 | 0xf3c & permissions1 | 0xf3c & permissions2;
    }

    /**
     * Sets the level to Acrobat 6 compatibility level.
     * 
     * @param permissions0
     *            one of the values of {@link #CHANGE_NONE},
     *            {@link #CHANGE_LAYOUT},
     *            {@link #CHANGE_ANNOTATIONS} or
     *            {@link #CHANGE_ALL}
     * 
     * @param permissions1
     *            one of the values of {@link #EXTRACT_NONE},
     *            {@link #EXTRACT_ACCESSIBILITY},
     *            {@link #EXTRACT_ALL}
     * 
     * @param permissions2
     *            one of the values of {@link #PRINT_NONE},
     *            {@link #PRINT_LOWRES},
     *            {@link #PRINT_HIGHRES}, or an addition
     *            of two of these three
     * 
     * @param encryptMetadata
     *            true to encrypt document metadata, false to leave it alone
     */

    public void setAcrobat6Level(int permissions0, int permissions1, int permissions2,
        boolean encryptMetadata) {
        setAcrobat5Level(permissions0, permissions1, permissions2);
        if (!encryptMetadata) {
            this.version = 4;
            this.revision = 4;
            noMetadataEncryption = true;
        }
    }

    /**
     * Sets the level to Acrobat 7 compatibility level, which uses AES
     * encryption.
     * 
     * @param permissions0
     *            one of the values of {@link #CHANGE_NONE},
     *            {@link #CHANGE_LAYOUT},
     *            {@link #CHANGE_ANNOTATIONS} or
     *            {@link #CHANGE_ALL}
     * 
     * @param permissions1
     *            one of the values of {@link #EXTRACT_NONE},
     *            {@link #EXTRACT_ACCESSIBILITY},
     *            {@link #EXTRACT_ALL}
     * 
     * @param permissions2
     *            one of the values of {@link #PRINT_NONE},
     *            {@link #PRINT_LOWRES},
     *            {@link #PRINT_HIGHRES}, or an addition
     *            of two of these three
     * 
     * @param encryptMetadata
     *            true to encrypt document metadata, false to leave it alone
     * @throws NoSuchAlgorithmException
     *            if the required cipher is not available
     */

    public void setAcrobat7Level(int permissions0, int permissions1, int permissions2,
        boolean encryptMetadata) throws NoSuchAlgorithmException {
        this.markChanged();
        try {
            Cipher.getInstance(StandardEncryptionHandler.strings[17]);
        } catch (Throwable t) {
            throw new NoSuchAlgorithmException(StandardEncryptionHandler.strings[16]
                + t.toString());
        }
        setAcrobat5Level(permissions0, permissions1, permissions2);
        this.version = 4;
        this.revision = 4;
        this.noMetadataEncryption = !encryptMetadata;
        this.useAes = true;
    }

    /**
     * Return the encryption version used by this handler.
     */

    public int getVersion() {
        return version;
    }

    boolean isUseAes() {
        return useAes;
    }

    /**
     * Get the currently allowed change permissions.
     * 
     * @return either {@link #CHANGE_ALL},
     *         {@link #CHANGE_LAYOUT},
     *         {@link #CHANGE_FORMS},
     *         {@link #CHANGE_ANNOTATIONS} or
     *         {@link #CHANGE_NONE} and possible future bitwise additions
     * @see #setAcrobat3Level
     * @see #setAcrobat5Level
     * @see #setAcrobat6Level
     * @see #setAcrobat7Level
     */

    public int getChange() {
        return permissions & 0x128;
    }

    /**
     * Get the currently allowed text extraction permissions.
     * 
     * @return either {@link #EXTRACT_ACCESSIBILITY},
     *         {@link #EXTRACT_ALL} or
     *         {@link #EXTRACT_NONE} and possible future bitwise additions
     * @see #setAcrobat3Level
     * @see #setAcrobat5Level
     * @see #setAcrobat6Level
     * @see #setAcrobat7Level
     */

    public int getExtract() {
        return permissions & 0x210;
    }

    /**
     * Get the currently allowed high-resolution printing permissions.
     * 
     * @return either {@link #PRINT_HIGHRES},
     *         {@link #PRINT_LOWRES} or
     *         {@link #PRINT_NONE} and possible future bitwise additions
     * @see #setAcrobat3Level
     * @see #setAcrobat5Level
     * @see #setAcrobat6Level
     * @see #setAcrobat7Level
     */

    public int getPrint() {
        return permissions & 0x804;
    }

    boolean isEncryptMetadata() {
        return !noMetadataEncryption;
    }

    /**
     * Return the name of this filter.
     */
    public String getFilterName() {
        return StandardEncryptionHandler.strings[1];
    }

    /**
     * This handler has no sub-filter, so this returns null.
     */
    public String getSubFilterName() {
        return null;
    }

    // Encryption is needed when a password is set or the permissions differ from the defaults
    public boolean isRequired() {
        return ownerPassword != null && ownerPassword.length() != 0 || userPassword != null
            && userPassword.length() != 0 || version == 1 && permissions != 60
            || (version == 2 || version == 4) && permissions != 2876 || version == 4
            && noMetadataEncryption;
    }

    public void setObject(int objnum, int gen) {
        byte[] objgen = new byte[5];
        objgen[0] = (byte) (objnum & 0xff);
        objgen[1] = (byte) (objnum >> 8 & 0xff);
        objgen[2] = (byte) (objnum >> 16 & 0xff);
        objgen[3] = (byte) (gen & 0xff);
        objgen[4] = (byte) (gen >> 8 & 0xff);
        MD5 md5 = new MD5();
        md5.update(encryptionKey);
        md5.update(objgen);
        if (useAes) {
            md5.update(aesSalt);
        }
        byte[] digest = md5.getValue();
        objectKey = new byte[Math.min(16, keyLength + 5)];
        System.arraycopy(digest, 0, objectKey, 0, objectKey.length);
    }

    public int getEncryptedStreamLength(int len) {
        return !useAes ? len : len + 32 - len % 16;
    }

    private OutputStream createAesEncryptionStream(OutputStream out, byte[] k) {
        try {
            return new AesEncryptionStream(out, k);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new Error();
        }
    }

    private OutputStream createAesDecryptionStream(OutputStream out, byte[] k) {
        try {
            PaddingRemovalStream out2 = new PaddingRemovalStream(this, out);
            try {
                return new AesDecryptionStream(this, out2, k);
            } catch (Throwable t) {
                throw new NoClassDefFoundError(StandardEncryptionHandler.strings[0]);
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    public OutputStream getEncryptionStream(OutputStream out) {
        if (useAes) {
            return createAesEncryptionStream(out, objectKey);
        } else {
            if (rc4Stream == null) {
                rc4Stream = new ARC4OutputStream(null, null);
            }
            rc4Stream.reset(out, objectKey);
            return rc4Stream;
        }
    }

    public OutputStream getDecryptionStream(OutputStream out) {
        if (useAes) {
            return createAesDecryptionStream(out, objectKey);
        } else {
            return getEncryptionStream(out);
        }
    }

    public void prepareToDecrypt() throws IOException {
        userEntry = getStringValue("");
        ownerEntry = getStringValue("");
        permissions = (int) getNumericValue("");
        version = (int) getNumericValue("");
        revision = (int) getNumericValue("");
        useAes = revision >= 4
            && StandardEncryptionHandler.strings[6].equals(getNameValue(StandardEncryptionHandler.strings[11]));
        keyLength = (Float.isNaN(getNumericValue(StandardEncryptionHandler.strings[13]))
            ? 40
            : (int) getNumericValue(StandardEncryptionHandler.strings[13]))
            / 8;
        if (revision == 4 && containsKey(StandardEncryptionHandler.strings[7]) && !getBooleanValue(StandardEncryptionHandler.strings[7])) {
            noMetadataEncryption = true;
        }
        byte[] generated;
        if (revision == 2) {
            generated = computeUserEntryRev2(userPassword);
        } else {
            generated = computeUserEntryRev3(userPassword);
        }
        boolean matches = true;
        for (int i = 0; i < (revision == 2 ? 32 : 16); i++) {
            if (userEntry[i] != generated[i]) {
                matches = false;
            }
        }
        if (matches) {
            encryptionKey = computeFileKey(userPassword);
            return;
        }
        ownerPassword = userPassword;
        userPassword = null;
        byte[] basekey = computeBaseKey(ownerPassword);
        byte[] ownerKey;
        if (revision == 2) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ARC4OutputStream arc4 = new ARC4OutputStream(bo, basekey);
            try {
                arc4.write(ownerEntry);
                arc4.close();
            } catch (Exception e) {
            }
            ownerKey = bo.toByteArray();
        } else {
            byte[] input = new byte[basekey.length];
            ownerKey = ownerEntry;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            for (int i = 0; i < 20; i++) {
                bo.reset();
                for (int j = 0; j < input.length; j++) {
                    input[j] = (byte) (basekey[j] ^ (byte) i);
                }
                ARC4OutputStream arc4 = new ARC4OutputStream(bo, input);
                arc4.write(ownerKey);
                arc4.close();
                ownerKey = bo.toByteArray();
            }
        }
        userPassword = PDFObject.bytesToString(ownerKey);
        if (revision == 2) {
            generated = computeUserEntryRev2(userPassword);
        } else {
            generated = computeUserEntryRev3(userPassword);
        }
        matches = true;
        for (int i = 0; i < (revision == 2 ? 32 : 16); i++) {
            if (userEntry[i] != generated[i]) {
                matches = false;
            }
        }
        if (matches) {
            encryptionKey = computeFileKey(userPassword);
            return;
        }
        if (ownerPassword.length() != 0) {
            userPassword = "";
            if (revision == 2) {
                generated = computeUserEntryRev2(userPassword);
            } else {
                generated = computeUserEntryRev3(userPassword);
            }
            matches = true;
            for (int i = 0; i < (revision == 2 ? 32 : 16); i++) {
                if (userEntry[i] != generated[i]) {
                    matches = false;
                }
            }
            if (matches) {
                encryptionKey = computeFileKey(userPassword);
                return;
            }
        }
        throw new PasswordException(StandardEncryptionHandler.strings[18]);
    }

    public void prepareToEncrypt() throws IOException {
        permissions = permissions & (version == 1 ? 60 : 3900) | (version == 1 ? -64 : -3904);
        keyLength = version == 1 ? 5 : 16;
        String password = ownerPassword == null ? userPassword : ownerPassword;
        if (ownerEntry == null) {
            ownerEntry = computeOwnerEntry(password, userPassword);
        }
        if (revision == 2) {
            userEntry = computeUserEntryRev2(userPassword);
        } else {
            userEntry = computeUserEntryRev3(userPassword);
        }
        encryptionKey = computeFileKey(userPassword);
        putNameValue(StandardEncryptionHandler.strings[10], getFilterName());
        putNumericValue(StandardEncryptionHandler.strings[13], keyLength * 8);
        putNumericValue("", version);
        putNumericValue("", revision);
        putStringValue("", userEntry);
        putStringValue("", ownerEntry);
        putNumericValue("", permissions);
        if (revision == 4) {
            putNameValue(StandardEncryptionHandler.strings[2], StandardEncryptionHandler.strings[14]);
            putNameValue(StandardEncryptionHandler.strings[4], StandardEncryptionHandler.strings[14]);
            putDictionaryValue(StandardEncryptionHandler.strings[15]);
            putDictionaryValue(StandardEncryptionHandler.strings[8]);
            putNumericValue(StandardEncryptionHandler.strings[9], 16.0F);
            putNameValue(StandardEncryptionHandler.strings[11], useAes
                ? StandardEncryptionHandler.strings[6]
                : StandardEncryptionHandler.strings[3]);
            putNameValue(StandardEncryptionHandler.strings[12], StandardEncryptionHandler.strings[5]);
            if (noMetadataEncryption) {
                putBooleanValue(StandardEncryptionHandler.strings[7], false);
            }
        }
    }

    public void finishedEncrypt() {
    }

    public void finishedDecrypt() {
    }

    private byte[] computeFileKey(String password) {
        byte[] pad = padPassword(password);
        MD5 md5 = new MD5();
        md5.update(pad);
        md5.update(ownerEntry);
        byte[] permissionsArr = new byte[1];
        for (int i = 0; i < 4; i++) {
            permissionsArr[0] = (byte) (permissions >> i * 8 & 0xff);
            md5.update(permissionsArr);
        }
        md5.update(getFileId());
        if (revision > 3 && noMetadataEncryption) {
            md5.update(255);
            md5.update(255);
            md5.update(255);
            md5.update(255);
        }
        if (revision > 2) {
            for (int i = 0; i < 50; i++) {
                byte[] digest = md5.getValue();
                md5.reset();
                md5.update(digest);
            }
        }
        byte[] digest = md5.getValue();
        byte[] key = new byte[keyLength];
        System.arraycopy(digest, 0, key, 0, key.length);
        return key;
    }

    private byte[] padPassword(String password) {
        byte[] out = new byte[32];
        int i;
        for (i = 0; i < password.length() && i < 32; i++) {
            out[i] = (byte) password.charAt(i);
        }
        for (; i < 32; i++) {
            out[i] = StandardEncryptionHandler.padding[i - password.length()];
        }
        return out;
    }

    private byte[] computeOwnerEntry(String owner, String user) throws IOException {
        byte[] basekey = computeBaseKey(owner);
        return encryptOwnerEntry(basekey, user);
    }

    private byte[] computeBaseKey(String password) throws IOException {
        byte[] pad = padPassword(password);
        MD5 md5 = new MD5();
        md5.update(pad);
        if (revision > 2) {
            for (int i = 0; i < 50; i++) {
                byte[] digest = md5.getValue();
                md5.reset();
                md5.update(digest);
            }
        }
        byte[] digest = md5.getValue();
        byte[] key = new byte[keyLength];
        System.arraycopy(digest, 0, key, 0, key.length);
        return key;
    }

    private byte[] encryptOwnerEntry(byte[] key, String user) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ARC4OutputStream arc4 = new ARC4OutputStream(bo, key);
        arc4.write(padPassword(user));
        arc4.close();
        if (revision > 2) {
            byte[] input = new byte[key.length];
            for (int i = 1; i < 20; i++) {
                byte[] b = bo.toByteArray();
                bo.reset();
                for (int j = 0; j < input.length; j++) {
                    input[j] = (byte) (key[j] ^ (byte) i);
                }
                arc4 = new ARC4OutputStream(bo, input);
                arc4.write(b);
                arc4.close();
            }
        }
        return bo.toByteArray();
    }

    private byte[] computeUserEntryRev2(String password) throws IOException {
        byte[] filekey = computeFileKey(password);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ARC4OutputStream arc4 = new ARC4OutputStream(bo, filekey);
        arc4.write(StandardEncryptionHandler.padding);
        arc4.close();
        return bo.toByteArray();
    }

    private byte[] computeUserEntryRev3(String password) throws IOException {
        byte[] filekey = computeFileKey(password);
        MD5 md5 = new MD5();
        md5.update(StandardEncryptionHandler.padding);
        md5.update(getFileId());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ARC4OutputStream arc4 = new ARC4OutputStream(bo, filekey);
        arc4.write(md5.getValue());
        arc4.close();
        byte[] input = new byte[filekey.length];
        for (int i = 1; i < 20; i++) {
            byte[] b = bo.toByteArray();
            bo.reset();
            for (int j = 0; j < input.length; j++) {
                input[j] = (byte) (filekey[j] ^ (byte) i);
            }
            arc4 = new ARC4OutputStream(bo, input);
            arc4.write(b);
            arc4.close();
        }
        byte[] ret = new byte[32];
        System.arraycopy(bo.toByteArray(), 0, ret, 0, 16);
        return ret;
    }

    void addFeatures(OutputProfile profile) {
        profile.remove(OutputProfile.Feature.NonStandardEncryption);
        profile.addFeature(OutputProfile.Feature.Encryption);
        if (getVersion() == 2) {
            profile.addFeature(OutputProfile.Feature.Acrobat5Encryption);
        } else if (getVersion() == 4) {
            profile.addFeature(OutputProfile.Feature.Acrobat6Encryption);
        }
        if (isUseAes()) {
            profile.addFeature(OutputProfile.Feature.AESEncryption);
        }
    }

    private static char[] toChars(String string) {
        char[] data = string.toCharArray();
        if (data.length == 1)
            data[0] ^= 0x41;
        return data;
    }
    
    private static String decode(char[] lookup) {
        for (int i=0;i<lookup.length;i++)
            lookup[i] ^= "{yw\u0012A".charAt(i%5);
        return new String(lookup).intern();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
