package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galteza.util.LongMap;
import org.galteza.util.SparseArray;

/**
 * A CMap: the mapping from the codes of a composite font to Unicode text (a
 * ToUnicode CMap) and to CIDs (an encoding CMap). One is read from a CMap stream,
 * or built as text is encoded, and written as a ToUnicode CMap stream.
 */
final class CMap {

    private final LongMap unicode = new SparseArray();     // code -> String
    private final LongMap cids = new SparseArray();        // code -> Integer

    /**
     * Create an empty CMap, filled by {@link #put}.
     */
    CMap() {
    }

    /**
     * Read a CMap stream: its code space and its bfchar, bfrange, cidchar and cidrange mappings.
     */
    CMap(PDFStream stream) {
        try {
            InputStream in = stream.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0)
                    out.write(buf, 0, n);
            } finally {
                in.close();
            }
            parse(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't read the CMap: " + e);
        }
    }

    // ------------------------------------------------------------------------------
    // A small tokenizer for the PostScript a CMap is written in. Hex strings are returned
    // as byte[], arrays as List, everything else as String

    private byte[] data;
    private int pos;

    private Object next() {
        while (pos < data.length) {
            int c = data[pos] & 0xff;
            if (c == '%') {
                while (pos < data.length && data[pos] != '\n' && data[pos] != '\r')
                    pos++;
            } else if (c <= ' ') {
                pos++;
            } else {
                break;
            }
        }
        if (pos >= data.length)
            return null;
        int c = data[pos] & 0xff;
        if (c == '<' && pos + 1 < data.length && data[pos + 1] != '<') {
            pos++;
            ByteArrayOutputStream hex = new ByteArrayOutputStream();
            int half = -1;
            while (pos < data.length && data[pos] != '>') {
                int d = Character.digit((char)data[pos++], 16);
                if (d < 0)
                    continue;
                if (half < 0) {
                    half = d;
                } else {
                    hex.write((half << 4) | d);
                    half = -1;
                }
            }
            if (half >= 0)
                hex.write(half << 4);
            pos++;
            return hex.toByteArray();
        } else if (c == '[') {
            pos++;
            List list = new ArrayList();
            Object o;
            while ((o = next()) != null && !"]".equals(o))
                list.add(o);
            return list;
        } else if (c == ']') {
            pos++;
            return "]";
        } else if (c == '(') {
            int depth = 0;
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            pos++;
            while (pos < data.length && (data[pos] != ')' || depth > 0)) {
                if (data[pos] == '\\' && pos + 1 < data.length)
                    pos++;
                else if (data[pos] == '(')
                    depth++;
                else if (data[pos] == ')')
                    depth--;
                s.write(data[pos++]);
            }
            pos++;
            return s.toByteArray();
        }
        int start = pos;
        if (c == '<' || c == '>') {
            pos += 2;
        } else {
            pos++;
            while (pos < data.length) {
                int d = data[pos] & 0xff;
                if (d <= ' ' || d == '/' || d == '<' || d == '>' || d == '[' || d == ']' || d == '(' || d == '%')
                    break;
                pos++;
            }
        }
        return new String(data, start, pos - start, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private void parse(byte[] bytes) {
        data = bytes;
        pos = 0;
        List operands = new ArrayList();
        Object tok;
        while ((tok = next()) != null) {
            if (tok.equals("endbfchar")) {
                for (int i = 0; i + 1 < operands.size(); i += 2) {
                    if (operands.get(i) instanceof byte[] && operands.get(i + 1) instanceof byte[])
                        unicode.put(toInt((byte[])operands.get(i)), toText((byte[])operands.get(i + 1)));
                }
            } else if (tok.equals("endbfrange")) {
                for (int i = 0; i + 2 < operands.size(); i += 3) {
                    if (!(operands.get(i) instanceof byte[]) || !(operands.get(i + 1) instanceof byte[]))
                        continue;
                    long lo = toInt((byte[])operands.get(i)), hi = toInt((byte[])operands.get(i + 1));
                    Object dst = operands.get(i + 2);
                    if (dst instanceof List) {
                        List l = (List)dst;
                        for (long code = lo; code <= hi && code - lo < l.size(); code++) {
                            if (l.get((int)(code - lo)) instanceof byte[])
                                unicode.put(code, toText((byte[])l.get((int)(code - lo))));
                        }
                    } else if (dst instanceof byte[]) {
                        byte[] d = (byte[])((byte[])dst).clone();
                        for (long code = lo; code <= hi && hi - lo < 65536; code++) {
                            unicode.put(code, toText(d));
                            // the last byte counts up from one code to the next
                            for (int k = d.length - 1; k >= 0 && ++d[k] == 0; k--);
                        }
                    }
                }
            } else if (tok.equals("endcidchar")) {
                for (int i = 0; i + 1 < operands.size(); i += 2) {
                    if (operands.get(i) instanceof byte[])
                        cids.put(toInt((byte[])operands.get(i)), new Integer(Integer.parseInt((String)operands.get(i + 1))));
                }
            } else if (tok.equals("endcidrange")) {
                for (int i = 0; i + 2 < operands.size(); i += 3) {
                    if (!(operands.get(i) instanceof byte[]) || !(operands.get(i + 1) instanceof byte[]))
                        continue;
                    long lo = toInt((byte[])operands.get(i)), hi = toInt((byte[])operands.get(i + 1));
                    int cid = Integer.parseInt((String)operands.get(i + 2));
                    for (long code = lo; code <= hi && hi - lo < 65536; code++)
                        cids.put(code, new Integer(cid++));
                }
            }
            if (tok instanceof String && ((String)tok).startsWith("begin") || tok instanceof String && ((String)tok).startsWith("end")) {
                operands.clear();
            } else {
                operands.add(tok);
                if (operands.size() > 30000)
                    operands.clear();
            }
        }
        data = null;
    }

    private static long toInt(byte[] b) {
        long v = 0;
        for (int i = 0; i < b.length; i++)
            v = (v << 8) | (b[i] & 0xff);
        return v;
    }

    private static String toText(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length / 2);
        for (int i = 0; i + 1 < b.length; i += 2)
            sb.append((char)(((b[i] & 0xff) << 8) | (b[i + 1] & 0xff)));
        if ((b.length & 1) == 1)
            sb.append((char)(b[b.length - 1] & 0xff));
        return sb.toString();
    }

    // ------------------------------------------------------------------------------

    /**
     * Return the Unicode text of a code, or null if it has none.
     */
    String getUnicode(int code) {
        return (String)unicode.get(code);
    }

    /**
     * Return the CID of a code: from the CMap's cidchar and cidrange mappings if it has any, or
     * the code itself (the Identity mapping) if it has none; -1 if the code isn't mapped.
     */
    int getCid(int code) {
        if (cids.isEmpty())
            return code;
        Integer cid = (Integer)cids.get(code);
        return cid == null ? -1 : cid.intValue();
    }

    /**
     * Return the code that the CMap maps to the given text, or -1 if there is none.
     */
    int getCode(String text) {
        long[] keys = unicode.keyArray();
        for (int i = 0; i < keys.length; i++) {
            if (text.equals(unicode.get(keys[i])))
                return (int)keys[i];
        }
        return -1;
    }

    /**
     * Record the Unicode text of a code.
     */
    void put(int code, String text) {
        unicode.put(code, text);
    }

    /**
     * Write this CMap as a ToUnicode CMap stream, with two-byte codes.
     * @param owner the document the stream will belong to
     */
    PDFStream toStream(PDF owner) {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
        sb.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
        sb.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
        sb.append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
        long[] keys = unicode.keyArray();
        Arrays.sort(keys);
        for (int i = 0; i < keys.length; i += 100) {
            int n = Math.min(100, keys.length - i);
            sb.append(n).append(" beginbfchar\n");
            for (int j = i; j < i + n; j++) {
                sb.append('<').append(hex((int)keys[j], 4)).append("> <");
                String s = (String)unicode.get(keys[j]);
                for (int k = 0; k < s.length(); k++)
                    sb.append(hex(s.charAt(k), 4));
                sb.append(">\n");
            }
            sb.append("endbfchar\n");
        }
        sb.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
        PDFStream stream = new PDFStream();
        stream.setData(sb.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        return stream;
    }

    private static String hex(int v, int digits) {
        String s = Integer.toHexString(v).toUpperCase();
        while (s.length() < digits)
            s = "0" + s;
        return s;
    }
}
