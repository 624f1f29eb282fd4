package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteBuffer;

/**
 * Reads an existing PDF document, so it can be loaded into a {@link PDF}
 * with {@link PDF#PDF(PDFReader)} or {@link PDF#PDF(PDFReader,int)}.
 * <p>
 * The reader parses the file's objects, its cross-reference tables and
 * streams (including object streams), each incremental revision, and,
 * for an encrypted document, sets up decryption with the password given.
 * </p>
 */
public class PDFReader {

    private ContentStream input;
    private FormContext objects;
    private EncryptionHandler encryptionHandler;
    private Object signatureInfo;
    private PDFDictionary trailer;
    private int revisions, version, originalVersion;

    /**
     * Read a PDF document from an InputStream.
     * @throws PasswordException if the document needs a password to open
     * @throws IOException if the document cannot be read
     */
    public PDFReader(InputStream in) throws IOException {
        this(in, null);
    }

    /**
     * Read a PDF document from an InputStream, opening it with the given password.
     * @throws PasswordException if the password does not open the document
     * @throws IOException if the document cannot be read
     */
    public PDFReader(InputStream in, String password) throws IOException {
        this(new ContentStream(in), password, "%PDF-", false);
    }

    /**
     * Read a PDF document from a file.
     * @throws PasswordException if the document needs a password to open
     * @throws IOException if the document cannot be read
     */
    public PDFReader(File file) throws IOException {
        this(file, null);
    }

    /**
     * Read a PDF document from a file, opening it with the given password.
     * @throws PasswordException if the password does not open the document
     * @throws IOException if the document cannot be read
     */
    public PDFReader(File file, String password) throws IOException {
        this(load(file), password);
    }

    /**
     * Read a document in PDF syntax - a PDF file, or a file of another kind
     * in the same syntax, such as FDF - from a ContentStream.
     * @param in the data
     * @param password the password to open the document with, or null
     * @param header the keyword the file starts with
     * @param repair whether to rebuild the cross-reference table from the objects in the file
     */
    PDFReader(ContentStream in, String password, String header, boolean repair) throws IOException {
        this.input = in;
        read(password, header, repair);
    }

    private static InputStream load(File file) throws IOException {
        return new ByteArrayInputStream(ContentStream.loadStream(new FileInputStream(file)));
    }

    /*
     * Parse the file: header, cross-reference sections, trailers and revisions,
     * then the encryption dictionary, and build the object table.
     */
    private void read(String password, String header, boolean repair) throws IOException {
        throw new UnsupportedOperationException("reading PDF files: cross-reference tables and streams, object streams, revisions, repair and decryption (issue 9)");
    }

    /**
     * Return the number of revisions (incremental updates, plus the original) in the document.
     */
    public int getNumberOfRevisions() {
        return revisions;
    }

    /**
     * Return the PDF version of the document, as the minor version number
     * (for example 4 for PDF 1.4), taking the catalog's Version entry into account.
     */
    int getVersion() {
        return version;
    }

    /**
     * Return the PDF version given in the file header.
     */
    int getOriginalVersion() {
        return originalVersion;
    }

    /**
     * Return the objects of the latest revision.
     */
    FormContext getObjects() {
        return objects;
    }

    /**
     * Return the data the document was read from.
     */
    ContentStream getInput() {
        return input;
    }

    /**
     * Return the encryption handler of an encrypted document, or null.
     */
    EncryptionHandler getEncryptionHandler() {
        return encryptionHandler;
    }

    /**
     * Return what the reader collected about the signed byte ranges of
     * each revision, for {@link FormContext#verifyRevisions}.
     */
    Object getSignatureInfo() {
        return signatureInfo;
    }

    /**
     * Return the trailer dictionary of the latest revision.
     */
    PDFObject getTrailer() {
        return trailer;
    }

    /**
     * Release the data the document was read from.
     */
    public void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                // nothing is left to release
            }
            input = null;
        }
    }

    /**
     * Release the data the document was read from.
     */
    public void finalize() {
        close();
    }

    /**
     * Return the value of a hexadecimal digit, or -1 if the character is not one.
     */
    static int hexValue(char c) {
        return Character.digit(c, 16);
    }

    /**
     * Return the object a single token stands for: a string, a name, a number,
     * a boolean or null.
     * @param token the token
     * @param decryptor the encryption handler strings are decrypted with, or null if they are not encrypted
     * @throws IllegalArgumentException if the token is not a complete object
     */
    static PDFObject parseObject(ByteBuffer token, EncryptionHandler decryptor) {
        char c = token.charAt(0);
        if (c == '(' || (c == '<' && (token.length() < 2 || token.charAt(1) != '<'))) {
            if (decryptor != null)
                throw new UnsupportedOperationException("decrypting strings read from a file (issue 9)");
            return PDFString.parse(token);
        }
        if (c == '/')
            return new PDFName(PDFName.decodeName(token));
        if (token.equals("true"))
            return PdfBoolean.TRUE;
        if (token.equals("false"))
            return PdfBoolean.FALSE;
        if (token.equals("null"))
            return PDFObject.NULL;
        if (c == '+' || c == '-' || c == '.' || (c >= '0' && c <= '9')) {
            String s = token.toString();
            try {
                if (s.indexOf('.') < 0)
                    return new PDFNumber(Integer.parseInt(s.charAt(0) == '+' ? s.substring(1) : s));
            } catch (NumberFormatException e) {
                // too large for an int: read it as a real number
            }
            return new PDFNumber(Float.parseFloat(s));
        }
        throw new IllegalArgumentException("Not an object: " + token);
    }

    /**
     * Read an object, or a run of dictionary entries, from a stream of tokens.
     * Arrays and dictionaries are read whole. References to indirect objects
     * ("n g R") are resolved through <code>context</code>.
     * @param context the objects references are resolved against, or null if the data holds none
     * @param decryptor the encryption handler strings are decrypted with, or null
     * @param in the tokens
     * @param first the first token of the object if it has been read already, or null
     * @param stop if not null, read dictionary entries (key, value) until this
     * keyword and return them as a dictionary: for example the entries of an
     * inline image, which end with <code>ID</code>
     * @return the object, or null at the end of the data
     */
    static PDFObject readObject(FormContext context, EncryptionHandler decryptor, ContentStream in, ByteBuffer first, String stop) throws IOException {
        if (stop != null) {
            PDFDictionary d = new PDFDictionary();
            for (;;) {
                ByteBuffer key = first != null ? first : in.nextToken();
                first = null;
                if (key == null)
                    throw new IOException("Missing " + stop);
                if (key.equals(stop))
                    return d;
                if (key.charAt(0) != '/')
                    throw new IOException("Not a name: " + key);
                d.put(PDFName.decodeName(key), readObject(context, decryptor, in, null, null));
            }
        }
        ByteBuffer token = first != null ? first : in.nextToken();
        if (token == null)
            return null;
        if (token.equals("[")) {
            PDFArray a = new PDFArray(8);
            for (;;) {
                ByteBuffer t = in.nextToken();
                if (t == null)
                    throw new IOException("Unterminated array");
                if (t.equals("]"))
                    return a;
                a.add(readValue(context, decryptor, in, t));
            }
        }
        if (token.equals("<<")) {
            PDFDictionary d = new PDFDictionary();
            for (;;) {
                ByteBuffer t = in.nextToken();
                if (t == null)
                    throw new IOException("Unterminated dictionary");
                if (t.equals(">>"))
                    return d;
                if (t.charAt(0) != '/')
                    throw new IOException("Not a name: " + t);
                d.put(PDFName.decodeName(t), readObject(context, decryptor, in, null, null));
            }
        }
        return readValue(context, decryptor, in, token);
    }

    /*
     * Read the value starting with the given token, which may be a reference "n g R".
     */
    private static PDFObject readValue(FormContext context, EncryptionHandler decryptor, ContentStream in, ByteBuffer token) throws IOException {
        if (token.equals("[") || token.equals("<<"))
            return readObject(context, decryptor, in, token, null);
        char c = token.charAt(0);
        if (c >= '0' && c <= '9' && token.indexOf('.') < 0) {
            // possibly the start of a reference: look at the next two tokens
            int mark = in.tell();
            ByteBuffer gen = in.nextToken();
            ByteBuffer r = gen == null ? null : in.nextToken();
            if (r != null && r.equals("R") && gen.length() > 0 && gen.charAt(0) >= '0' && gen.charAt(0) <= '9') {
                if (context == null)
                    throw new IOException("Reference " + token + " " + gen + " R with no document");
                throw new UnsupportedOperationException("resolving references to indirect objects (issue 9)");
            }
            in.seek(mark);
        }
        return parseObject(token, decryptor);
    }
}
