package org.galteza.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream which decodes LZW-encoded data, the format used by the TIFF and GIF file formats.
 *
 */
public final class LZWInputStream extends ByteQueueInputStream implements ResettableFilterInputStream {

    /**
     * The normal variation. This is the default mode
     */
    public static final byte VARIATION_NORMAL = 0;
    /**
     * A variation where the code size is increased one code earlier, and a dictionary
     * entry is added after each clear code
     */
    public static final byte VARIATION_TIFF = 1;
    /**
     * A variation where the bit fields are read by the BitStreamInputStream in its alternate mode
     */
    public static final byte VARIATION_GIF = 2;
    
    private final int clearCode, endCode, firstCode, codeAdjust, initialCodeSize;
    private final boolean gifBits;
    private final SparseArray dictionary;

    private int nextCode, prevCode, lastByte, codeSize;
    private BitStreamInputStream bitStream;
    private byte[] entry, previous;
    
    private boolean firstRead;
    private static String strings = xorString(xorChars(""));
    
    /**
     * Create a new LZWInputStream, which will read data from <tt>in</tt> and
     * provide decoded data to any reading streams. Reading throws an <tt>IOException</tt>
     * if the data is bad
     * @param in the stream to read from
     * @param bitsPerItem the number of bits per item
     * @param byteUsage the variation of the data, one of the VARIATION_* constants
     */
    public LZWInputStream(InputStream in, int bitsPerItem, byte byteUsage) {
        this(in, bitsPerItem, byteUsage, 4096);
    }
    
    public LZWInputStream(InputStream in, int bitsPerItem, byte byteUsage, int bufferSize) {
        super(in, bufferSize);
    	initialCodeSize = bitsPerItem;
        codeAdjust = byteUsage == VARIATION_TIFF ? 2 : 1;
        clearCode = 1 << bitsPerItem - 1;
        endCode = clearCode + 1;
        firstCode = clearCode + 1;
        gifBits = byteUsage == VARIATION_GIF;
        bitStream = new BitStreamInputStream(in, gifBits);
        dictionary = new SparseArray();
        bitStream.setBitFieldSize(bitsPerItem);
        codeSize = bitsPerItem;
        nextCode = resetDictionary();
        firstRead = true;
    }
        
    /**
     * Reset this stream
     */
    public void reset(InputStream in) {
        super.reset(in);
    	dictionary.clear();
        bitStream = new BitStreamInputStream(in, gifBits);
        bitStream.setBitFieldSize(initialCodeSize);
        codeSize = initialCodeSize;
        nextCode = resetDictionary();
        firstRead = true;
    }
    
    protected void fillQueue(int minCapacity) throws IOException {
        if (firstRead) {
            prevCode = bitStream.readBitField();
            lastByte = prevCode;
            firstRead = false;
        }
        
        int code;
        while (minCapacity > 0 && ((code = bitStream.readBitField()) >= 0)) {

            if (code == endCode) {
                code = 0;
                break;

            } else if (code == clearCode) {
                codeSize = initialCodeSize;
                bitStream.setBitFieldSize(codeSize);
                nextCode = resetDictionary();
                if (codeAdjust == 2) {
                    dictionary.set(nextCode++, entry);
                    code = bitStream.readBitField();
                    if (code == endCode || code < 0)
                        break;
                    byte[] next = (byte[]) dictionary.get(code);
                    if (next != null) {
                        push(next, 0, next.length);
                        minCapacity -= next.length;
                        prevCode = code;
                        lastByte = next[0];
                    } else {
                        break;
                    }
                }
                continue;
            }

            entry = (byte[]) dictionary.get(code);
            if (dictionary.get(prevCode) != null)
                previous = (byte[]) dictionary.get(prevCode);

            if (entry == null && previous == null)
                throw new IOException(strings);
            if (entry == null) {
                entry = new byte[previous.length + 1];
                System.arraycopy(previous, 0, entry, 0, previous.length);
                entry[entry.length - 1] = (byte) lastByte;
            }
            push(entry, 0, entry.length);
            minCapacity -= entry.length;
            lastByte = entry[0];
            if (previous != null) {
                entry = new byte[previous.length + 1];
                System.arraycopy(previous, 0, entry, 0, previous.length);
                entry[entry.length - 1] = (byte) lastByte;
            }
            dictionary.set(nextCode++, entry);
            if (codeSize < 12 && dictionary.size() == (1 << codeSize) - codeAdjust) {
                codeSize++;
                bitStream.setBitFieldSize(codeSize);
            }
            prevCode = code;
        }
    }

    private int resetDictionary() {
        dictionary.clear();
        for (int i = 0; i < clearCode; i++)
            dictionary.set(i, new byte[] { (byte)i });
        return firstCode;
    }
    
    // =================================================================
    // Obfuscated strings
    // 
    
    private static char[] xorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x2b;
        return chars;
    }

	private static String xorString(char[] buffer) {
	    for (int len = buffer.length, i = 0; len > i; i++) {
			buffer[i] ^= i % 5 == 0 ? 0x55
				: i % 5 == 1 ? 0x26
				: i % 5 == 2 ? 0x46
				: i % 5 == 3 ? 0x36
				: 0x2b;
	    }
	    return new String(buffer).intern();
	}    
}
