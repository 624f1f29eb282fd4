package org.galteza.graph.math;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Class that grabs a static method defined in another class and makes a Curve out of it.
 */
public final class SimpleCurve extends FunctionCurve {
    
    Method method;
    String name;
     
    /**
     * Create a curve from the passed in value. The string names a class and
     * a static method of it which accepts a single double and returns a double.
     * 
     * @throws NoSuchMethodException if the method doesn't exist of the right signature
     */  
    public SimpleCurve(String namen) throws NoSuchMethodException {
        this.name=namen;
        try {
            method = Class.forName(namen.substring(0,namen.lastIndexOf(""))).getMethod(namen.substring(namen.lastIndexOf("")+1), new Class[] { double.class });
            if (!Modifier.isStatic(method.getModifiers())) throw new NoSuchMethodException(""+M[3]+""+namen+""+M[0]);
            if (method.getReturnType()!=double.class) throw new NoSuchMethodException(""+M[3]+""+namen+""+M[1]);
        }
        catch (ClassNotFoundException e) {
            NoSuchMethodException nsme = new NoSuchMethodException(""+M[3]+""+namen+""+M[2]);
            throw nsme;
        }
    }

    /**
     * Evaluate the curve at a particular position.
     */
    public double get(double d) {
        try {
            return ((Double) method.invoke(null, new Double[] { new Double(d) }) ).doubleValue();
        }
        catch (Exception e) { e.printStackTrace(); throw new Error(""+M[5]+""+name+""+M[4]+""+d); }
    }
    
    public String toString() {
        return name;
    }

    private static String[] M = {
      decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),decode(toChars("")),
    };
    private static char[] toChars(String s) { char[] c=s.toCharArray(); if (c.length==1) c[0] = (char) (c[0]^0x15); return c; }
    private static String decode(char[] c) { for (int i=0,j=c.length;i<j;i++) { switch(i%5) {case 0:c[i]=(char)(c[i]^0x26);break;case 1:c[i]=(char)(c[i]^0x10);break;case 2:c[i]=(char)(c[i]^0x37);break;case 3:c[i]=(char)(c[i]^0x47);break;default:c[i]=(char)(c[i]^0x15);break; } } return new String(c).intern(); }
}
