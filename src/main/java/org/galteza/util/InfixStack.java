package org.galteza.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A mechanism to allow tokens to be re-arranged from infix order into Reverse Polish 
 * Notation ready for processing by a machine. The rearrangement involves pushing and
 * popping onto an intermediate stack based on the operator precedence of the items being pushed.
 * Generally tokens should be pushed when they're encountered, and the output taken periodically,
 * or at the very least when all tokens have been submitted.
 * <p>By default, an InfixStack has an open and a close brace, and a default set of
 * operators with precedence 1 and 2.
 *
 */
public class InfixStack {
    
    private Stack operators;
    private List output;
    private Object openBrace;
    private Object closeBrace;
    private Map precedences;
    
    private static String[] strings = {
	xorString(xorChars("")),
	xorString(xorChars("")),
    };

    /**
     * Create a new InfixStack with the default braces and the default
     * operator definitions of precedence 1 and 2
     */
    public InfixStack() {
        openBrace = "";
        closeBrace = "";
        operators = new Stack();
        output = new ArrayList();
        precedences = new HashMap();
        setOperator("", 1);
        setOperator("", 1);
        setOperator("", 2);
        setOperator("", 2);
    }
    
    /**
     * Set an open and closing brace to the objects presented
     * @param open the new open brace
     * @param close the new close brace
     */
    public void setBraces(Object open, Object close) {
        openBrace = open;
        closeBrace = close;
    }
    
    /**
     * Remove all operator definitions
     */
    public void clearOperators() {
        precedences.clear();
    }
    
    /**
     * Set the precedence of the object presented. If there was already an
     * operator object of the same name, it is replaced.
     * @param o the name of the operator
     * @param precedence the precedence of the operator
     */
    public void setOperator(Object o, int precedence) {
        precedences.put(o, new Integer(precedence));
    }
    
    //
    // Get the precedence of <tt>o</tt>, or -1 if it is not a
    // defined precedence object.
    //
    private int precedenceOf(Object o) {
        Integer i = (Integer)precedences.get(o);
        return i == null ? -1 : i.intValue();
    }
    
    /**
     * Add a new item to the InfixStack. It may be sent to the output
     * stack immediately, or may delay for many more items before 
     * appearing.
     * @param o the item to add. May be any object as long as referenced
     *   braces and operators are equals() to the objects themselves.
     * @exception java.util.EmptyStackException is thrown if "o" is a close brace
     *   object without a matching open brace
     */
    public void add(Object o) {
        if (openBrace.equals(o)) {
            operators.push(o);
            
        } else {
            int p = precedenceOf(o);
            if (p >= 0) {
                
                // This is an operator. Add until the stack contains something
                // with a lower precedence.
                while (!operators.empty()) {
                    int p2 = precedenceOf(operators.peek());
                    if (p2 >= p) {
                        output.add(operators.pop());
                    } else {
                        break;
                    }
                }
                operators.push(o);
            
            // Not an operator: check to see if this is a close brace
            } else {
                if (closeBrace.equals(o)) {                        
                    while (!operators.empty()) {
                    	if (openBrace.equals(operators.peek())) 
                            break;
                        output.add(operators.pop());
                    }
                    operators.pop();
                                        
                } else {
                    output.add(o);
                }
            }
        }
    }
    
    /**
     * Flush all data from the input into the output stack, readying it
     * for the user to process. The internal operator stack is emptied
     * into the output stack by this method.
     * This method may be called before the input is complete, such as if a
     * input buffer has been filled.
     * @return a List object containing the output stack. 
     */
    public List flush() {
        while (!operators.empty())
            output.add(operators.pop());
        Object o = new ArrayList(output);
        output.clear();
        return (List)o;
    }
    
    public String toString() {
        return "" + strings[0] + operators + strings[1] + output + "";
    }

    // =================================================================
    // Obfuscated strings
    // 
    
    private static char[] xorChars(String s) {
        char chars[] = s.toCharArray();
        if (chars.length == 1) chars[0] ^= 2;
        return chars;
    }

	private static String xorString(char[] buffer) {
	    for (int len = buffer.length, i = 0; len > i; i++) {
			buffer[i] ^= i % 5 == 0 ? 0x79
				: i % 5 == 1 ? 0x5f
				: i % 5 == 2 ? 0x18
				: i % 5 == 3 ? 0x70
				: 2;
	    }
	    return new String(buffer).intern();
	}    
    
}
