/*
 * Builds objects and looks up methods by reflection from text. parseConstructor splits text of the
 * form classname(args) into a class name and an argument string, loads the class and tries its
 * public constructors in turn. For each constructor it converts the argument tokens one by one to
 * that constructor's parameter types, and returns the first instance that is constructed
 * successfully. parseMethod splits text into a class name and a method name, then resolves a
 * public Method for the given parameter types. The wrapper and String Class objects are loaded
 * lazily into static fields, and the names they are loaded by come from a table that is built once
 * when the class initialises.
 */
package org.galteza.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MethodString {

    /**
     * Each of these caches a Class that classForName loads from an entry of strings the first time
     * parseConstructor compares a parameter type against it; null means the class has not been
     * loaded yet.
     */
    static Class stringClass;
    static Class characterClass;
    static Class booleanClass;
    static Class byteClass;
    static Class shortClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;

    /**
     * Filled once at class initialisation through xorDecode(toXorChars(...)). Entries are read
     * only by index, so their order must not change.
     */
    private static String[] strings = {
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars(""))
    };

    /**
     * Create an object from a string of the form <code>classname(args)</code>, trying each
     * public constructor of the class in turn until the arguments can be converted to its
     * parameter types. String, char, boolean and the numeric primitives and their wrapper
     * classes are supported as parameter types.
     * @throws ClassNotFoundException if the class does not exist
     */
    public static Object parseConstructor(String text) throws ClassNotFoundException,InstantiationException,IllegalAccessException {
        // When text starts with strings[6], its first four characters are dropped before parsing.
        if (text.startsWith(strings[6]))
            text = text.substring(4);
        int idx = text.indexOf('(');
        String classname, args;
        // Arguments are split off only when a '(' is present and the text ends in ')'. For example
        // "java.lang.Integer(5)" gives the class name java.lang.Integer and the argument string
        // "5". Otherwise the whole text is the class name and the argument list is empty.
        if (idx >= 0 && text.charAt(text.length()-1) == ')') {
            classname = text.substring(0, idx);
            args = text.substring(idx+1, text.length()-1);
        } else {
            classname = text;
            args = "";
        }
        Class clazz = Class.forName(classname);
        Constructor[] cons = clazz.getConstructors();
        // Holds the most recent RuntimeException from a failed constructor attempt. A
        // NumberFormatException only means the tokens did not fit this constructor, so it moves on
        // to the next one without recording anything.
        RuntimeException nsme = null;
        Object co = null;
        for (int i=0;i<cons.length;i++) {
            Class[] ctc = cons[i].getParameterTypes();
            try {
                List list = new ArrayList();
                StringTokenizer st = new StringTokenizer(args,"");
                int in = 0;
                String w;
                while (st.hasMoreTokens()) {
                    w = st.nextToken().trim();
                    // For a String parameter, a token that starts with a double quote has its
                    // first and last characters removed, and a token equal to strings[7] becomes
                    // null.
                    if (ctc[in] == (stringClass == null ? stringClass = classForName(strings[12]) : stringClass)) {
                        if (w.charAt(0) == '"')
                            w = w.substring(1,w.length()-1);
                        else if (w.equals(strings[7]))
                            w = null;
                        list.add(w);
                    } else if (ctc[in] == char.class || ctc[in] == (characterClass == null ? characterClass = classForName(strings[3]) : characterClass)) {
                        // A char parameter accepts either one bare character or a quoted form of
                        // length 3 such as 'x'. Anything else rejects this constructor.
                        if (w.length() != 1 && !(w.length() == 3 && w.charAt(0) == '\'' && w.charAt(2) == '\''))
                            throw new NumberFormatException();
                        if (w.charAt(0) == '\'')
                            w = w.substring(1, w.length()-1);
                        list.add(new Character(w.charAt(0)));
                    } else if ((ctc[in] == boolean.class || ctc[in] == (booleanClass == null ? booleanClass = classForName(strings[4]) : booleanClass)) && (w.equals(strings[8]) || w.equals(strings[9]))) {
                        list.add(new Boolean(w.equals(strings[8])));
                    } else if (ctc[in] == byte.class || ctc[in] == (byteClass == null ? byteClass = classForName(strings[0]) : byteClass)) {
                        list.add(new Byte(Byte.parseByte(w)));
                    } else if (ctc[in] == short.class || ctc[in] == (shortClass == null ? shortClass = classForName(strings[5]) : shortClass)) {
                        list.add(new Short(Short.parseShort(w)));
                    } else if (ctc[in] == int.class || ctc[in] == (integerClass == null ? integerClass = classForName(strings[2]) : integerClass)) {
                        list.add(new Integer(Integer.parseInt(w)));
                    } else if (ctc[in] == long.class || ctc[in] == (longClass == null ? longClass = classForName(strings[1]) : longClass)) {
                        list.add(new Long(Long.parseLong(w)));
                    } else if (ctc[in] == float.class || ctc[in] == (floatClass == null ? floatClass = classForName(strings[10]) : floatClass)) {
                        list.add(new Float(Float.parseFloat(w)));
                    } else if (ctc[in] == double.class || ctc[in] == (doubleClass == null ? doubleClass = classForName(strings[11]) : doubleClass)) {
                        list.add(new Double(Double.parseDouble(w)));
                    } else
                        throw new NumberFormatException();
                    // Counts the tokens consumed so far; it is also the index of the next
                    // parameter type in ctc.
                    in++;
                }
                if (st.hasMoreTokens())
                    throw new NumberFormatException("");
                try {
                    // The first constructor that builds successfully ends the search. A token
                    // count that does not match the parameter count makes newInstance throw
                    // IllegalArgumentException, which is recorded in nsme.
                    co = cons[i].newInstance(list.toArray(new Object[0]));
                    break;
                } catch (InvocationTargetException ite) {
                    // A RuntimeException thrown here is caught by the outer handler, recorded in
                    // nsme, and the next constructor is tried. An Error leaves the method.
                    Throwable t = ite.getTargetException();
                    if (t instanceof RuntimeException)
                        throw (RuntimeException)t;
                    else if (t instanceof Error)
                        throw (Error)t;
                    else
                        throw new RuntimeException(ite);
                }
            } catch (NumberFormatException nfe) {
            } catch (RuntimeException re) {
                nsme = re;
            }
        }
        // If no constructor succeeded, the last recorded runtime failure is thrown. If every
        // failure was a NumberFormatException, or the class has no public constructors, null is
        // returned.
        if (co == null && nsme != null)
            throw nsme;
        return co;
    }
    /**
     * Parse a String naming a class and a method to make a Method which accepts
     * object arguments types <code>typeArgs</code>
     * @exception NoSuchMethodException thrown if the method does not exist
     */
    public static Method parseMethod(String text, Class[] typeArgs) throws NoSuchMethodException {
        try {
            int idx = text.lastIndexOf("");
            if (idx < 0)
                throw new NoSuchMethodException(strings[15]+text+strings[14]);
            // The part before idx is loaded as the class, and the part after idx is the method
            // name. getMethod searches public methods, including inherited ones.
            Method m = Class.forName(text.substring(0,idx)).getMethod(text.substring(idx+1), typeArgs);
            if (m == null)
                throw new NoSuchMethodException(strings[16]+text+strings[13]);
            return m;                     
        } catch (ClassNotFoundException cmfe) {
            // Converts a missing class into NoSuchMethodException, so callers only need to handle
            // that one checked exception.
            throw new NoSuchMethodException(strings[15]+text+strings[17]);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs at least one argument. It prints the toString of the object built from args[0].
        Object object = MethodString.parseConstructor(args[0]);
        System.out.println(object);
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
     * inline inside the conditional expressions of parseConstructor.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException cfne) {
            throw new NoClassDefFoundError(cfne.getMessage());
        }
    }

    /**
     * Returns the characters of s. A single-character string additionally has that character XORed
     * with 0x32 before xorDecode runs.
     */
    private static char[] toXorChars(String s) {
        char[] out = s.toCharArray();
        if (out.length == 1)
            out[0] ^= (char)0x32;
        return out;
    }

    private static String xorDecode(char[] s) {
        for (int i=0;i<s.length;i++) {
            // XORs each character in place with a five-value key chosen by i%5; for example, i=7
            // uses the third value. The result is interned.
            s[i] ^= (char)(i%5 == 0 ? 0x69 : i%5 == 1 ? 0x40 : i%5 == 2 ? 0x06 : i%5 == 3 ? 0x24 : 0x32);
        }
        return new String(s).intern();
    }
}
