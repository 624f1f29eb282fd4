/*
 * Evaluates PDF functions (sampled, exponential, stitching and PostScript calculator types) to map
 * input values to output values. evaluate clips the inputs to Domain, dispatches on FunctionType,
 * clips the result to Range and copies it into the caller's array. Stitching calls back into
 * evaluate for its sub-functions. Calculator programs are tokenized and parsed into nested lists
 * on first use, cached per function object under a lock, then run by a small stack interpreter on
 * a fresh stack each call.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * ColorUtil is an internal class that evaluates PDF functions, as used
 * by shadings and by the tint transforms of Separation and DeviceN
 * color spaces.
 */
final class ColorUtil {

    // The parsed programs of PostScript calculator functions
    private static final Map programs = new WeakHashMap();

    private ColorUtil() {
    }

    /**
     * Evaluate a PDF function.
     * @param in the input values
     * @param out where the output values are stored. If the function
     * gives fewer outputs than <code>out</code> holds, the rest is left alone.
     * @param function a function dictionary or stream, or an array of
     * functions each giving one output value
     * @throws IllegalArgumentException if the function type is not known
     */
    static void evaluate(double[] in, double[] out, PDFObject function) {
        // An array of functions gives one output per element, taken from slot 0 of a scratch
        // buffer; the loop stops at the shorter of the array and out, so with 3 functions and out
        // of length 4, out[3] is left alone.
        if (function instanceof PDFArray) {
            PDFArray a = (PDFArray)function;
            double[] one = new double[1];
            for (int i=0;i<a.size() && i<out.length;i++) {
                evaluate(in, one, (PDFObject)a.get(i));
                out[i] = one[0];
            }
            return;
        }
        PDFDictionary d = function.getDictionary();
        // A missing FunctionType would fail on intValue below, so it is rejected here with a
        // clearer message.
        if (d.getNumber("FunctionType") == null)
            throw new IllegalArgumentException("Not a function: " + function);
        int type = d.getNumber("FunctionType").intValue();
        // Domain holds min/max pairs per input; with Domain [0 1] an input of 1.5 becomes 1. clip
        // works on a copy, so the caller's in array is not changed.
        double[] x = clip(in, floats(d.get("Domain")));
        double[] result;
        switch (type) {
            case 0:
                result = sampled(x, function, d);
                break;
            case 2:
                // Types 2 and 3 take one input, so only x[0] is used.
                result = exponential(x[0], d);
                break;
            case 3:
                result = stitching(x[0], d);
                break;
            case 4:
                result = calculator(x, function, d);
                break;
            default:
                throw new IllegalArgumentException("Unknown function type " + type);
        }
        double[] range = floats(d.get("Range"));
        if (range != null)
            result = clip(result, range);
        // Outputs beyond out.length are dropped, and slots beyond the result length keep their old
        // values.
        System.arraycopy(result, 0, out, 0, Math.min(result.length, out.length));
    }

    /* Type 2: C0 + x^N * (C1 - C0) */
    private static double[] exponential(double x, PDFDictionary d) {
        double[] c0 = floats(d.get("C0"));
        double[] c1 = floats(d.get("C1"));
        if (c0 == null)
            c0 = new double[] { 0 };
        if (c1 == null)
            c1 = new double[] { 1 };
        // N is read without a null check, so the dictionary is expected to carry it.
        double n = d.getNumber("N").floatValue();
        double xn = Math.pow(x, n);
        // The output count is the shorter of C0 and C1; with C0 [0], C1 [1], N 2 and x 0.5 the
        // result is 0.25.
        double[] out = new double[Math.min(c0.length, c1.length)];
        for (int i=0;i<out.length;i++)
            out[i] = c0[i] + xn * (c1[i] - c0[i]);
        return out;
    }

    /* Type 3: one of several functions over sub-domains */
    private static double[] stitching(double x, PDFDictionary d) {
        PDFArray functions = (PDFArray)d.get("Functions");
        double[] domain = floats(d.get("Domain"));
        double[] bounds = floats(d.get("Bounds"));
        double[] encode = floats(d.get("Encode"));
        if (bounds == null)
            bounds = new double[0];
        // i counts the bounds at or below x, choosing the sub-function; with Domain [0 1], Bounds
        // [0.3 0.7] and x 0.5, i is 1 and the sub-domain is 0.3 to 0.7.
        int k = bounds.length;
        int i = 0;
        while (i < k && x >= bounds[i])
            i++;
        double low = i == 0 ? domain[0] : bounds[i-1];
        double high = i == k ? domain[1] : bounds[i];
        // Continuing the example with Encode [0 1 0 1 0 1], e0 is 0 and e1 is 1, so xe = (0.5 -
        // 0.3) / 0.4 = 0.5; a zero-width sub-domain maps straight to e0 and avoids dividing by
        // zero.
        double e0 = encode[2*i], e1 = encode[2*i+1];
        double xe = high == low ? e0 : e0 + (x - low) * (e1 - e0) / (high - low);
        // The sub-function's output count is taken from outputs(), which reads Range, C0 or a
        // nested first function and falls back to 1, and the 32-slot buffer is trimmed to that
        // count.
        double[] out = new double[32];
        int n = outputs((PDFObject)functions.get(i));
        evaluate(new double[] { xe }, out, (PDFObject)functions.get(i));
        double[] r = new double[n];
        System.arraycopy(out, 0, r, 0, n);
        return r;
    }

    /* Type 0: a table of samples, interpolated linearly in each input */
    private static double[] sampled(double[] x, PDFObject function, PDFDictionary d) {
        double[] domain = floats(d.get("Domain"));
        double[] range = floats(d.get("Range"));
        double[] size = floats(d.get("Size"));
        int bps = d.getNumber("BitsPerSample").intValue();
        // There is one input per Size entry and one output per Range pair.
        int m = size.length;
        int n = range.length / 2;
        double[] encode = floats(d.get("Encode"));
        double[] decode = floats(d.get("Decode"));
        // The default Encode maps each input's domain onto sample indices 0 to Size-1.
        if (encode == null) {
            encode = new double[2*m];
            for (int i=0;i<m;i++)
                encode[2*i+1] = size[i] - 1;
        }
        if (decode == null)
            decode = range;
        byte[] data;
        try {
            // The function must be a stream here; its whole sample table is loaded on every call.
            InputStream s = ((FormXObject)function).getInputStream();
            data = ContentStream.loadStream(s);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        // position of the input in the sample table, for each dimension
        double[] e = new double[m];
        // Each input goes through Domain to Encode and is clamped to the table; Domain [0 1],
        // Encode [0 9], Size 10 and x 0.55 give 4.95.
        for (int i=0;i<m;i++) {
            double t = domain[2*i+1] == domain[2*i] ? encode[2*i]
                : encode[2*i] + (x[i] - domain[2*i]) * (encode[2*i+1] - encode[2*i]) / (domain[2*i+1] - domain[2*i]);
            e[i] = Math.max(0, Math.min(t, size[i] - 1));
        }
        double[] out = new double[n];
        // multilinear interpolation over the 2^m corners around the position
        for (int corner=0;corner<(1<<m);corner++) {
            double weight = 1;
            int index = 0, stride = 1;
            for (int i=0;i<m;i++) {
                int lo = (int)Math.floor(e[i]);
                double frac = e[i] - lo;
                int pos = lo;
                if ((corner & (1<<i)) != 0) {
                    // At the top edge, e equals Size-1 and frac is 0, so the upper neighbour is
                    // clamped to the last sample and gets zero weight.
                    pos = Math.min(lo + 1, (int)size[i] - 1);
                    weight *= frac;
                } else {
                    weight *= 1 - frac;
                }
                // The first input varies fastest in the table: stride is the product of the sizes
                // of the earlier dimensions.
                index += pos * stride;
                stride *= (int)size[i];
            }
            // Corners with zero weight add nothing, so they skip the sample reads.
            if (weight == 0)
                continue;
            for (int j=0;j<n;j++)
                out[j] += weight * sample(data, (index * n + j), bps);
        }
        // Raw samples run from 0 to 2^bps-1, for example 255 for 8 bits. Interpolating before
        // decoding gives the same result, because the Decode mapping is linear.
        double max = (1L << bps) - 1;
        for (int j=0;j<n;j++)
            out[j] = decode[2*j] + out[j] * (decode[2*j+1] - decode[2*j]) / max;
        return out;
    }

    /* Type 4: a PostScript calculator program run on the inputs */
    private static double[] calculator(double[] x, PDFObject function, PDFDictionary d) {
        List program;
        // The lookup and the insert share one lock so the map is only touched by one thread at a
        // time.
        synchronized (programs) {
            program = (List)programs.get(function);
            if (program == null) {
                String text;
                try {
                    // ISO-8859-1 turns each byte into exactly one char.
                    text = new String(ContentStream.loadStream(((FormXObject)function).getInputStream()), "ISO-8859-1");
                } catch (IOException e) {
                    throw new IllegalStateException(e.toString());
                }
                List tokens = new ArrayList();
                // Padding braces with spaces makes them separate tokens: "{2 mul}" becomes {, 2,
                // mul, }.
                java.util.StringTokenizer st = new java.util.StringTokenizer(text.replace("{", " { ").replace("}", " } "));
                while (st.hasMoreTokens())
                    tokens.add(st.nextToken());
                int[] pos = new int[1];
                if (tokens.isEmpty() || !tokens.get(0).equals("{"))
                    throw new IllegalArgumentException("A calculator function must start with {");
                // Parsing starts just after the outer brace and stops at its matching close; any
                // tokens after it are ignored.
                pos[0] = 1;
                program = parseProcedure(tokens, pos);
                programs.put(function, program);
            }
        }
        // The inputs are pushed in order, so the last input ends on top.
        List stack = new ArrayList();
        for (int i=0;i<x.length;i++)
            stack.add(Double.valueOf(x[i]));
        run(program, stack);
        double[] range = floats(d.get("Range"));
        // Without Range every value left on the stack is an output; otherwise the top n values are
        // taken, deepest first.
        int n = range == null ? stack.size() : range.length / 2;
        if (stack.size() < n)
            throw new IllegalArgumentException("Calculator function left " + stack.size() + " values, needs " + n);
        double[] out = new double[n];
        for (int i=0;i<n;i++)
            out[i] = number(stack.get(stack.size() - n + i));
        return out;
    }

    /* Parse the tokens up to the closing brace into a list of numbers, operators and procedures */
    private static List parseProcedure(List tokens, int[] pos) {
        // pos is a one-element array so nested calls advance the same token index.
        List proc = new ArrayList();
        while (pos[0] < tokens.size()) {
            String t = (String)tokens.get(pos[0]++);
            if (t.equals("}"))
                return proc;
            if (t.equals("{")) {
                proc.add(parseProcedure(tokens, pos));
            } else if (t.equals("true") || t.equals("false")) {
                proc.add(Boolean.valueOf(t));
            } else if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '-' || t.charAt(0) == '+' || t.charAt(0) == '.') {
                if (t.indexOf('.') >= 0 || t.indexOf('e') >= 0 || t.indexOf('E') >= 0)
                    proc.add(Double.valueOf(t));
                else
                    proc.add(Integer.valueOf(t.charAt(0) == '+' ? t.substring(1) : t));
            } else {
                // Any other token is kept as an operator name and only checked when the program
                // runs.
                proc.add(t);
            }
        }
        // Running out of tokens before a closing brace means the braces do not balance.
        throw new IllegalArgumentException("Unbalanced braces in calculator function");
    }

    private static double number(Object o) {
        if (!(o instanceof Number))
            throw new IllegalArgumentException("Not a number: " + o);
        return ((Number)o).doubleValue();
    }

    private static Object pop(List stack) {
        if (stack.isEmpty())
            throw new IllegalArgumentException("Calculator function stack underflow");
        return stack.remove(stack.size() - 1);
    }

    // An integer result if both operands are integers, else a real one
    private static Object arith(Object a, Object b, double r) {
        // Both operands must be integers and the result whole and within int, so 3 4 mul gives
        // Integer 12, while 3 0.5 mul or a product too large for int gives Double.
        if (a instanceof Integer && b instanceof Integer && r == (int)r)
            return Integer.valueOf((int)r);
        return Double.valueOf(r);
    }

    private static void run(List proc, List stack) {
        for (int p=0;p<proc.size();p++) {
            Object t = proc.get(p);
            // Numbers, booleans and nested procedure lists are pushed as they are; a procedure
            // only runs when if or ifelse takes it.
            if (!(t instanceof String)) {
                stack.add(t);
                continue;
            }
            String op = (String)t;
            Object a, b;
            if (op.equals("add") || op.equals("sub") || op.equals("mul")) {
                // The top of the stack is the right operand, so 5 3 sub gives 2.
                b = pop(stack);
                a = pop(stack);
                double r = op.equals("add") ? number(a) + number(b) : op.equals("sub") ? number(a) - number(b) : number(a) * number(b);
                stack.add(arith(a, b, r));
            } else if (op.equals("div")) {
                b = pop(stack);
                a = pop(stack);
                stack.add(Double.valueOf(number(a) / number(b)));
            } else if (op.equals("idiv") || op.equals("mod")) {
                // Both operands are truncated to int, so idiv rounds toward zero; a zero divisor
                // throws ArithmeticException.
                int ib = (int)number(pop(stack)), ia = (int)number(pop(stack));
                stack.add(Integer.valueOf(op.equals("idiv") ? ia / ib : ia % ib));
            } else if (op.equals("neg") || op.equals("abs")) {
                a = pop(stack);
                double r = op.equals("neg") ? -number(a) : Math.abs(number(a));
                stack.add(arith(a, a, r));
            } else if (op.equals("ceiling") || op.equals("floor") || op.equals("round") || op.equals("truncate")) {
                a = pop(stack);
                double v = number(a);
                // round uses floor(v + 0.5), so -2.5 becomes -2, and truncate rounds toward zero.
                double r = op.equals("ceiling") ? Math.ceil(v) : op.equals("floor") ? Math.floor(v) : op.equals("round") ? Math.floor(v + 0.5) : (v < 0 ? Math.ceil(v) : Math.floor(v));
                // An Integer operand is already whole, so it is pushed back unchanged.
                stack.add(a instanceof Integer ? (Object)a : Double.valueOf(r));
            } else if (op.equals("cvi")) {
                double v = number(pop(stack));
                stack.add(Integer.valueOf((int)v));
            } else if (op.equals("cvr")) {
                stack.add(Double.valueOf(number(pop(stack))));
            } else if (op.equals("sqrt") || op.equals("ln") || op.equals("log") || op.equals("sin") || op.equals("cos")) {
                double v = number(pop(stack));
                // sin and cos take degrees, as in PostScript.
                double r = op.equals("sqrt") ? Math.sqrt(v) : op.equals("ln") ? Math.log(v) : op.equals("log") ? Math.log10(v)
                    : op.equals("sin") ? Math.sin(Math.toRadians(v)) : Math.cos(Math.toRadians(v));
                stack.add(Double.valueOf(r));
            } else if (op.equals("atan")) {
                double den = number(pop(stack)), num = number(pop(stack));
                double r = Math.toDegrees(Math.atan2(num, den));
                // The result is in degrees from 0 up to 360; 0 -1 atan gives 180.
                stack.add(Double.valueOf(r < 0 ? r + 360 : r));
            } else if (op.equals("exp")) {
                double e = number(pop(stack)), base = number(pop(stack));
                stack.add(Double.valueOf(Math.pow(base, e)));
            } else if (op.equals("eq") || op.equals("ne")) {
                b = pop(stack);
                a = pop(stack);
                // Numbers compare by value, so 1 and 1.0 are equal; other objects use equals.
                boolean eq = a instanceof Number && b instanceof Number ? number(a) == number(b) : a.equals(b);
                // Comparing against op.equals("eq") turns the same test into ne.
                stack.add(Boolean.valueOf(op.equals("eq") == eq));
            } else if (op.equals("gt") || op.equals("ge") || op.equals("lt") || op.equals("le")) {
                double vb = number(pop(stack)), va = number(pop(stack));
                boolean r = op.equals("gt") ? va > vb : op.equals("ge") ? va >= vb : op.equals("lt") ? va < vb : va <= vb;
                stack.add(Boolean.valueOf(r));
            } else if (op.equals("and") || op.equals("or") || op.equals("xor")) {
                b = pop(stack);
                a = pop(stack);
                // Booleans give a logical result; anything else is truncated to int for a bitwise
                // result.
                if (a instanceof Boolean && b instanceof Boolean) {
                    boolean x = ((Boolean)a).booleanValue(), y = ((Boolean)b).booleanValue();
                    stack.add(Boolean.valueOf(op.equals("and") ? x & y : op.equals("or") ? x | y : x ^ y));
                } else {
                    int x = (int)number(a), y = (int)number(b);
                    stack.add(Integer.valueOf(op.equals("and") ? x & y : op.equals("or") ? x | y : x ^ y));
                }
            } else if (op.equals("not")) {
                a = pop(stack);
                stack.add(a instanceof Boolean ? (Object)Boolean.valueOf(!((Boolean)a).booleanValue()) : Integer.valueOf(~(int)number(a)));
            } else if (op.equals("bitshift")) {
                int shift = (int)number(pop(stack)), v = (int)number(pop(stack));
                // A positive shift moves left and a negative one right, so 16 -2 bitshift gives 4.
                stack.add(Integer.valueOf(shift >= 0 ? v << shift : v >>> -shift));
            } else if (op.equals("dup")) {
                a = pop(stack);
                stack.add(a);
                stack.add(a);
            } else if (op.equals("pop")) {
                pop(stack);
            } else if (op.equals("exch")) {
                b = pop(stack);
                a = pop(stack);
                stack.add(b);
                stack.add(a);
            } else if (op.equals("copy")) {
                int n = (int)number(pop(stack));
                // copy pushes the top n values again in their order, so a b 2 copy gives a b a b.
                int size = stack.size();
                if (n < 0 || n > size)
                    throw new IllegalArgumentException("Calculator function stack underflow");
                for (int i=size-n;i<size;i++)
                    stack.add(stack.get(i));
            } else if (op.equals("index")) {
                int n = (int)number(pop(stack));
                if (n < 0 || n >= stack.size())
                    throw new IllegalArgumentException("Calculator function stack underflow");
                // Index 0 is the top of the stack, so 0 index works like dup.
                stack.add(stack.get(stack.size() - 1 - n));
            } else if (op.equals("roll")) {
                // The element at offset i in the top n moves to offset (i+j) mod n; a b c 3 1 roll
                // gives c a b. The double modulo keeps negative j in range.
                int j = (int)number(pop(stack)), n = (int)number(pop(stack));
                if (n < 0 || n > stack.size())
                    throw new IllegalArgumentException("Calculator function stack underflow");
                if (n > 0) {
                    List top = new ArrayList(stack.subList(stack.size() - n, stack.size()));
                    for (int i=0;i<n;i++)
                        stack.set(stack.size() - n + (((i + j) % n) + n) % n, top.get(i));
                }
            } else if (op.equals("if")) {
                // The body must be a procedure list and the condition a Boolean, otherwise the
                // casts throw ClassCastException.
                List body = (List)pop(stack);
                if (((Boolean)pop(stack)).booleanValue())
                    run(body, stack);
            } else if (op.equals("ifelse")) {
                // The true branch lies deeper on the stack than the false branch, so it is popped
                // second.
                List no = (List)pop(stack), yes = (List)pop(stack);
                run(((Boolean)pop(stack)).booleanValue() ? yes : no, stack);
            } else {
                throw new IllegalArgumentException("Unknown calculator operator " + op);
            }
        }
    }

    /* Read sample number i of the given width in bits */
    private static long sample(byte[] data, int i, int bps) {
        // The bit offset is a long so that i*bps does not overflow. Bits are read most significant
        // first; with bps 4, sample 3 is the low nibble of byte 1.
        long bit = (long)i * bps;
        long v = 0;
        for (int b=0;b<bps;b++, bit++) {
            int by = (int)(bit >> 3);
            // Bytes past the end of the data read as zero.
            int val = by < data.length ? data[by] & 0xFF : 0;
            v = (v << 1) | ((val >> (7 - (int)(bit & 7))) & 1);
        }
        return v;
    }

    /* The number of outputs of a function */
    private static int outputs(PDFObject function) {
        // An array gives one output per element.
        if (function instanceof PDFArray)
            return ((PDFArray)function).size();
        PDFDictionary d = function.getDictionary();
        double[] range = floats(d.get("Range"));
        if (range != null)
            return range.length / 2;
        double[] c0 = floats(d.get("C0"));
        if (c0 != null)
            return c0.length;
        if (d.get("Functions") != null)
            return outputs((PDFObject)((PDFArray)d.get("Functions")).get(0));
        return 1;
    }

    private static double[] clip(double[] values, double[] limits) {
        if (limits == null)
            return values;
        double[] out = (double[])values.clone();
        // Limits are min/max pairs; values that have no pair are copied unchanged.
        for (int i=0;i<out.length && 2*i+1<limits.length;i++)
            out[i] = Math.max(limits[2*i], Math.min(out[i], limits[2*i+1]));
        return out;
    }

    /* Return the numbers of an array, or null */
    private static double[] floats(PDFObject o) {
        // Anything that is not an array gives null; elements go through floatValue, so precision
        // is float.
        if (!(o instanceof PDFArray))
            return null;
        PDFArray a = (PDFArray)o;
        double[] f = new double[a.size()];
        for (int i=0;i<f.length;i++)
            f[i] = ((PDFObject)a.get(i)).floatValue();
        return f;
    }
}
