package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.galteza.util.CCITTInputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.LZWInputStream;

/**
 * A PDF stream: a dictionary together with a sequence of bytes. The bytes are held
 * as they are stored in the file, that is encoded with the filters named in the
 * dictionary's <code>/Filter</code> entry; {@link #getInputStream} returns them decoded.
 * <p>
 * The data is written through {@link #write(byte[],int,int)} or {@link #readStream},
 * and made stable with {@link #flush}, which moves it into the {@link Cache} set with
 * {@link PDF#setCache(Cache)}. Writing to a stable stream starts writing again after
 * its existing data. A stream is always an indirect object.
 */
public class FormXObject extends PDFObject implements Cloneable {

    /**
     * The cache holding the data of every stable stream.
     */
    static Cache streamCache = new Cache();

    // Filter codes, four bits each, as returned by parseFilters
    private static final int FILTER_FLATE = 1, FILTER_CCITT = 2, FILTER_ASCII85 = 3, FILTER_ASCIIHEX = 4,
        FILTER_RLE = 5, FILTER_LZW = 6, FILTER_DCT = 7, FILTER_CRYPT = 8, FILTER_JPX = 9, FILTER_JBIG2 = 10,
        FILTER_UNKNOWN = 15;

    private PDFDictionary dictionary;
    private Cache.Entry stored;         // the data once stable, encoded as the dictionary says
    private Buffer buffer;              // the data while being written, null when stable
    private int initialCapacity = 256;  // the expected size of the data

    /**
     * Create a new, empty stream with an empty dictionary.
     */
    public FormXObject() {
        dictionary = new PDFDictionary();
        setIndirect();
    }

    /*
     * Create a stream from its dictionary and the data as stored, encoded with
     * the filters named in the dictionary.
     */
    FormXObject(PDFDictionary dictionary, byte[] data) {
        this.dictionary = dictionary;
        setIndirect();
        setData(data);
    }

    /*
     * Set the number of bytes expected to be written to this stream.
     */
    final void setInitialCapacity(int capacity) {
        initialCapacity = Math.max(capacity, 1);
    }

    /**
     * Return the stream dictionary.
     */
    PDFDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Write raw (stored) bytes to the end of the stream.
     */
    public void write(byte[] b, int off, int len) {
        open().write(b, off, len);
    }

    /**
     * Read everything from <code>in</code> and write it to the end of the stream.
     * The stream <code>in</code> is not closed.
     */
    public void readStream(InputStream in) throws IOException {
        copyStream(in, open(), new byte[4096]);
    }

    /**
     * Replace the data of this stream with the supplied bytes, as stored.
     */
    void setData(byte[] data) {
        buffer = null;
        stored = streamCache.newEntry(data.length);
        try {
            stored.getOutputStream().write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        stored.close();
        dictionary.put("Length", new PDFNumber(data.length));
    }

    /**
     * Finish writing. The data written so far is moved into the cache and the
     * stream becomes stable; writing to it again appends to that data.
     */
    public void flush() {
        if (buffer != null) {
            Buffer b = buffer;
            setData(b.toByteArray());
        }
    }

    /**
     * Release the memory this stream holds on the heap: data still being written is
     * moved into the cache, so the stream no longer depends on anything but the cache.
     */
    public void release() {
        flush();
    }

    /**
     * Return true if the stream is not being written to.
     */
    boolean isStable() {
        return buffer == null;
    }

    /**
     * Return the number of bytes stored in this stream.
     */
    int getLength() {
        if (buffer != null)
            return buffer.size();
        return stored == null ? 0 : stored.size();
    }

    /**
     * Return the stream the raw (stored) bytes are written to. If the stream is stable
     * writing starts again after its existing data; if that data is encoded with filters
     * it is decoded first and the filters are removed from the dictionary.
     */
    Buffer open() {
        if (buffer == null) {
            Buffer b = new Buffer(Math.max(getLength(), initialCapacity));
            if (stored != null && stored.size() > 0) {
                try {
                    InputStream in = dictionary.containsKey("Filter") ? decode(stored.getInputStream(), false) : stored.getInputStream();
                    try {
                        copyStream(in, b, new byte[4096]);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot decode stream data to append to it: " + e);
                }
                dictionary.remove("Filter");
                dictionary.remove("DecodeParms");
            }
            buffer = b;
            stored = null;
        }
        return buffer;
    }

    /**
     * Return the data of this stream as stored, without decoding it.
     */
    InputStream getRawInputStream() {
        if (buffer != null)
            return new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.size());
        if (stored == null)
            return new ByteArrayInputStream(new byte[0]);
        return stored.getInputStream();
    }

    /**
     * Return a new stream reading the data of this stream, decoded. The general
     * filters (Flate, LZW, RunLength, ASCIIHex, ASCII85 and CCITTFax) are undone;
     * decoding stops at an image filter (DCT, JPX, JBIG2), whose data is
     * returned still encoded.
     * @throws IllegalStateException if the data names a filter that is not known
     */
    public InputStream getInputStream() {
        return decode(getRawInputStream(), true);
    }

    /*
     * Undo the filters named in the dictionary. If stopAtImage is false every filter
     * must be undone, else decoding stops at an image filter.
     */
    private InputStream decode(InputStream in, boolean stopAtImage) {
        PDFObject filters = dictionary.get("Filter");
        PDFObject params = dictionary.get("DecodeParms");
        int count = filters instanceof PDFArray ? ((PDFArray)filters).size() : filters == null ? 0 : 1;
        for (int i = 0; i < count; i++) {
            PDFObject f = filters instanceof PDFArray ? ((PDFArray)filters).get(i) : filters;
            PDFObject p = params instanceof PDFArray ? ((PDFArray)params).get(i) : params;
            PDFDictionary parms = p instanceof PDFDictionary ? (PDFDictionary)p : null;
            int code = filterCode(((PDFName)f).getValue());
            switch (code) {
            case FILTER_FLATE:
                in = predict(new InflaterInputStream(in), parms);
                break;
            case FILTER_LZW:
                int early = parms != null && parms.containsKey("EarlyChange") ? parms.getNumber("EarlyChange").intValue() : 1;
                in = predict(new LZWInputStream(in, 9, early == 1 ? LZWInputStream.VARIATION_TIFF : LZWInputStream.VARIATION_NORMAL), parms);
                break;
            case FILTER_RLE:
                in = new RunLengthInputStream(in);
                break;
            case FILTER_ASCIIHEX:
                in = new ASCIIHexInputStream(in);
                break;
            case FILTER_ASCII85:
                in = new ASCII85InputStream(in);
                break;
            case FILTER_CCITT:
                int k = intParam(parms, "K", 0);
                in = new CCITTInputStream(in, intParam(parms, "Columns", 1728), k != 0,
                    boolParam(parms, "EncodedByteAlign"), boolParam(parms, "EndOfLine"), false, boolParam(parms, "BlackIs1"));
                break;
            case FILTER_DCT: case FILTER_JPX: case FILTER_JBIG2:
                if (stopAtImage)
                    return in;
                // fall through
            default:
                throw new IllegalStateException("Cannot decode stream filter " + f);
            }
        }
        return in;
    }

    private static int intParam(PDFDictionary parms, String key, int def) {
        return parms != null && parms.containsKey(key) ? parms.getNumber(key).intValue() : def;
    }

    private static boolean boolParam(PDFDictionary parms, String key) {
        return parms != null && parms.containsKey(key) && Boolean.TRUE.equals(parms.getBoolean(key).getValue());
    }

    /*
     * Apply the PNG or TIFF predictor named in the decode parameters, if any.
     */
    private static InputStream predict(InputStream in, PDFDictionary parms) {
        int predictor = intParam(parms, "Predictor", 1);
        if (predictor <= 1)
            return in;
        int colors = intParam(parms, "Colors", 1);
        int bpc = intParam(parms, "BitsPerComponent", 8);
        int columns = intParam(parms, "Columns", 1);
        return new PredictorInputStream(in, predictor, colors, bpc, columns);
    }

    private static int filterCode(String name) {
        if (name.equals("FlateDecode") || name.equals("Fl")) return FILTER_FLATE;
        if (name.equals("CCITTFaxDecode") || name.equals("CCF")) return FILTER_CCITT;
        if (name.equals("ASCII85Decode") || name.equals("A85")) return FILTER_ASCII85;
        if (name.equals("ASCIIHexDecode") || name.equals("AHx")) return FILTER_ASCIIHEX;
        if (name.equals("RunLengthDecode") || name.equals("RL")) return FILTER_RLE;
        if (name.equals("LZWDecode") || name.equals("LZW")) return FILTER_LZW;
        if (name.equals("DCTDecode") || name.equals("DCT")) return FILTER_DCT;
        if (name.equals("Crypt")) return FILTER_CRYPT;
        if (name.equals("JPXDecode")) return FILTER_JPX;
        if (name.equals("JBIG2Decode")) return FILTER_JBIG2;
        return FILTER_UNKNOWN;
    }

    /**
     * Return the filters named by a <code>/Filter</code> entry (a name, an array of
     * names, or null) as an int holding four bits per filter, the first filter in the
     * lowest bits: 1 Flate, 2 CCITTFax, 3 ASCII85, 4 ASCIIHex, 5 RunLength, 6 LZW,
     * 7 DCT, 8 Crypt, 9 JPX, 10 JBIG2 and 15 for any other.
     */
    static int parseFilters(PDFObject filter) {
        int result = 0;
        if (filter instanceof PDFName) {
            result = filterCode(((PDFName)filter).getValue());
        } else if (filter instanceof PDFArray) {
            PDFArray a = (PDFArray)filter;
            for (int i = Math.min(a.size(), 8) - 1; i >= 0; i--) {
                PDFObject f = a.get(i);
                result = (result << 4) | (f instanceof PDFName ? filterCode(((PDFName)f).getValue()) : FILTER_UNKNOWN);
            }
        }
        return result;
    }

    /**
     * Return a copy of this stream, with a copy of its dictionary. The data is shared
     * until either stream is written to.
     */
    PDFObject copy(IdentityMap copies) {
        FormXObject copy = (FormXObject)copies.get(this);
        if (copy == null) {
            try {
                copy = (FormXObject)clone();
            } catch (CloneNotSupportedException e) {
                throw new Error(e.toString());
            }
            copies.put(this, copy);
            copyStateTo(copy);
            copy.dictionary = (PDFDictionary)dictionary.copy(copies);
            if (buffer != null) {
                copy.buffer = new Buffer(buffer.size());
                copy.buffer.write(buffer.getBuffer(), 0, buffer.size());
            }
        }
        return copy;
    }

    /**
     * Write this stream: its dictionary with the <code>/Length</code> of the data,
     * then the data. If the context asks for compression and the data has no filter,
     * it is compressed with the Flate filter. If <code>encryptor</code> is not null
     * the data is encrypted with it.
     */
    void writeTo(FormContext context, OutputStream out, EncryptionHandler encryptor) throws IOException {
        PDFDictionary dict = dictionary;
        byte[] data;
        InputStream in = getRawInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream(Math.max(getLength(), 64));
        if (context != null && context.isCompressing() && !dictionary.containsKey("Filter") && getLength() > 0) {
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            DeflaterOutputStream dout = new DeflaterOutputStream(bo, deflater);
            copyStream(in, dout, new byte[4096]);
            dout.close();
            deflater.end();
            dict = new PDFDictionary();
            dict.putAll(dictionary);
            dict.put("Filter", new PDFName("FlateDecode"));
        } else {
            copyStream(in, bo, new byte[4096]);
        }
        in.close();
        data = bo.toByteArray();
        int length = encryptor == null ? data.length : encryptor.getEncryptedStreamLength(data.length);
        if (dict == dictionary) {
            dict = new PDFDictionary();
            dict.putAll(dictionary);
        }
        dict.put("Length", new PDFNumber(length));
        dict.writeTo(context, out, encryptor);
        writeString("\nstream\n", out);
        if (encryptor == null) {
            out.write(data);
        } else {
            OutputStream eout = encryptor.getEncryptionStream(new FilterOutputStream(out) {
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }
                public void close() throws IOException {
                    flush();
                }
            });
            eout.write(data);
            eout.close();
        }
        writeString("\nendstream", out);
    }

    /*
     * The buffer a stream is written to, with access to its bytes.
     */
    static final class Buffer extends ByteArrayOutputStream {
        Buffer(int size) {
            super(size);
        }
        byte[] getBuffer() {
            return buf;
        }
        public void write(byte[] b, int off, int len) {
            super.write(b, off, len);
        }
    }

    /*
     * Decodes the RunLengthDecode filter.
     */
    private static final class RunLengthInputStream extends InputStream {
        private final InputStream in;
        private int run, literal, value;
        private boolean eod;

        RunLengthInputStream(InputStream in) {
            this.in = in;
        }

        public int read() throws IOException {
            while (run == 0 && literal == 0) {
                if (eod)
                    return -1;
                int n = in.read();
                if (n < 0 || n == 128) {
                    eod = true;
                    return -1;
                } else if (n < 128) {
                    literal = n + 1;
                } else {
                    value = in.read();
                    if (value < 0) {
                        eod = true;
                        return -1;
                    }
                    run = 257 - n;
                }
            }
            if (literal > 0) {
                literal--;
                int b = in.read();
                if (b < 0) {
                    eod = true;
                    literal = 0;
                }
                return b;
            }
            run--;
            return value;
        }

        public void close() throws IOException {
            in.close();
        }
    }

    /*
     * Decodes the ASCIIHexDecode filter.
     */
    private static final class ASCIIHexInputStream extends InputStream {
        private final InputStream in;
        private boolean eod;

        ASCIIHexInputStream(InputStream in) {
            this.in = in;
        }

        private int nextDigit() throws IOException {
            while (!eod) {
                int c = in.read();
                if (c < 0 || c == '>') {
                    eod = true;
                } else if (c >= '0' && c <= '9') {
                    return c - '0';
                } else if (c >= 'a' && c <= 'f') {
                    return c - 'a' + 10;
                } else if (c >= 'A' && c <= 'F') {
                    return c - 'A' + 10;
                } else if (!Character.isWhitespace((char)c) && c != 0) {
                    throw new IOException("Invalid character in ASCIIHex data: " + c);
                }
            }
            return -1;
        }

        public int read() throws IOException {
            int hi = nextDigit();
            if (hi < 0)
                return -1;
            int lo = nextDigit();
            return (hi << 4) | (lo < 0 ? 0 : lo);
        }

        public void close() throws IOException {
            in.close();
        }
    }

    /*
     * Decodes the ASCII85Decode filter.
     */
    private static final class ASCII85InputStream extends InputStream {
        private final InputStream in;
        private final byte[] out = new byte[4];
        private int pos, len;
        private boolean eod;

        ASCII85InputStream(InputStream in) {
            this.in = in;
        }

        public int read() throws IOException {
            if (pos == len) {
                if (eod || !fill())
                    return -1;
            }
            return out[pos++] & 0xFF;
        }

        private boolean fill() throws IOException {
            long value = 0;
            int n = 0;
            pos = len = 0;
            while (n < 5) {
                int c = in.read();
                if (c < 0 || c == '~') {
                    eod = true;
                    break;
                } else if (c == 'z' && n == 0) {
                    out[0] = out[1] = out[2] = out[3] = 0;
                    len = 4;
                    return true;
                } else if (c >= '!' && c <= 'u') {
                    value = value * 85 + (c - '!');
                    n++;
                } else if (!Character.isWhitespace((char)c) && c != 0) {
                    throw new IOException("Invalid character in ASCII85 data: " + c);
                }
            }
            if (n == 0)
                return false;
            if (n == 1)
                throw new IOException("Invalid ASCII85 data: one character in the final group");
            for (int i = n; i < 5; i++)
                value = value * 85 + 84;
            for (int i = 3; i >= 0; i--) {
                out[i] = (byte)value;
                value >>= 8;
            }
            len = n - 1;
            return true;
        }

        public void close() throws IOException {
            in.close();
        }
    }

    /*
     * Undoes the TIFF (2) and PNG (10-15) predictors.
     */
    private static final class PredictorInputStream extends InputStream {
        private final InputStream in;
        private final int predictor, bpp, rowLength, bitsPerComponent, colors;
        private byte[] row, prev;
        private int pos;

        PredictorInputStream(InputStream in, int predictor, int colors, int bpc, int columns) {
            this.in = in;
            this.predictor = predictor;
            this.colors = colors;
            this.bitsPerComponent = bpc;
            this.bpp = Math.max(1, (colors * bpc + 7) / 8);
            this.rowLength = (colors * bpc * columns + 7) / 8;
            row = new byte[rowLength];
            prev = new byte[rowLength];
            pos = rowLength;
        }

        public int read() throws IOException {
            if (pos == rowLength && !nextRow())
                return -1;
            return row[pos++] & 0xFF;
        }

        private boolean readFully(byte[] b) throws IOException {
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r < 0)
                    return false;
                n += r;
            }
            return true;
        }

        private boolean nextRow() throws IOException {
            byte[] t = prev;
            prev = row;
            row = t;
            if (predictor >= 10) {
                int type = in.read();
                if (type < 0 || !readFully(row))
                    return false;
                for (int i = 0; i < rowLength; i++) {
                    int left = i >= bpp ? row[i - bpp] & 0xFF : 0;
                    int up = prev[i] & 0xFF;
                    int upleft = i >= bpp ? prev[i - bpp] & 0xFF : 0;
                    int v = row[i] & 0xFF;
                    switch (type) {
                    case 1: v += left; break;
                    case 2: v += up; break;
                    case 3: v += (left + up) / 2; break;
                    case 4:
                        int p = left + up - upleft;
                        int pa = Math.abs(p - left), pb = Math.abs(p - up), pc = Math.abs(p - upleft);
                        v += (pa <= pb && pa <= pc) ? left : (pb <= pc ? up : upleft);
                        break;
                    default: break;
                    }
                    row[i] = (byte)v;
                }
            } else {
                if (!readFully(row))
                    return false;
                if (predictor == 2) {
                    if (bitsPerComponent == 8) {
                        for (int i = colors; i < rowLength; i++)
                            row[i] = (byte)(row[i] + row[i - colors]);
                    } else if (bitsPerComponent == 16) {
                        for (int i = colors * 2; i < rowLength - 1; i += 2) {
                            int v = (((row[i] & 0xFF) << 8) | (row[i + 1] & 0xFF)) + (((row[i - colors * 2] & 0xFF) << 8) | (row[i - colors * 2 + 1] & 0xFF));
                            row[i] = (byte)(v >> 8);
                            row[i + 1] = (byte)v;
                        }
                    } else {
                        throw new IOException("TIFF predictor with " + bitsPerComponent + " bits per component is not supported");
                    }
                }
            }
            pos = 0;
            return true;
        }

        public void close() throws IOException {
            in.close();
        }
    }
}
