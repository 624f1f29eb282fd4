package org.galteza.report;

/**
 * Holds weighted attribute values. slots maps each attribute to an index
 * into the parallel values and weights arrays, or -1 if the attribute is unset.
 * Removal is not supported except for the "squash" operation when we need to
 * merge two instances.
 * Weights are used to determine whether or not a value may be overwritten:
 * a value is only replaced by one of equal or greater weight.
 */
final class AttHolder implements Cloneable {

    private byte[] slots;
    private Object[] values;
    private int[] weights;
    private int size;
    
    private static String strings = xorDecode(xorKeyChars(""));

    /** Create a holder with no values. */
    public AttHolder() {
        slots = new byte[Atts.TOTAL_ATTS];
        for(int i=0;i<slots.length;i++)
            slots[i]=-1;
        values = new Object[8];
        weights = new int[values.length];
    }
    
    /** Set a value with a given weight. */
    public void set(int att, Object value, int weight) {
        byte idx = slots[att];
        if(idx < 0)
            insert(att,value,weight);
        else {
            if(weights[idx] <= weight) {
                values[idx] = value;
                weights[idx] = weight;
            }
        }
    }
    
    /** Get the value for the given attribute. If there is no value this
     * returns <code>null</code>.
     */
    public Object get(int att) {
        byte idx = slots[att];
        if(idx < 0)
            return null;
        return values[idx];
    }
    
    /** Get the weight for the given attribute. If there is no value this
     * returns 0.
     */
    public int getWeight(int att) {
        byte idx = slots[att];
        if(idx < 0)
            return 0;
        else  
            return weights[idx];
    }
    
    /**
     * Set for an index that doesn't exist in slots[], growing the arrays when full.
     */
    private void insert(int att, Object value, int weight) {
        if(size == values.length) {
            Object[] newval = new Object[values.length + (values.length >> 1)];
            System.arraycopy(values, 0, newval, 0, values.length);
            int[] newweight = new int[weights.length + (values.length >> 1)];
            System.arraycopy(weights, 0, newweight, 0, weights.length);
            weights = newweight;
            values = newval;
        }
        slots[att] = (byte)size;
        values[size] = value;
        weights[size] = weight;
        size++;
    }
    
    public Object clone() {
        Object copy = null;
        try {
            AttHolder holder = (AttHolder)super.clone();
            holder.values = (Object[])values.clone();
            holder.weights = (int[])weights.clone();
            holder.slots = (byte[])slots.clone();
            copy = holder;
        }
        catch(CloneNotSupportedException e) {
            throw new Error(strings);
        }
        
        return copy;
    }
    
    /**
     * Move attributes from one holder to another. Only moves an attribute if
     * its weight is greater than the destination's (0 when unset). After this
     * call the source is empty
     */
    public void squash(AttHolder holder) {
        if(holder != null) {
            for(int i=0;i<slots.length;i++) {
                byte idx = holder.slots[i];
                if(idx >= 0 && holder.weights[idx] > getWeight(i))
                    set(i, holder.values[idx], holder.weights[idx]);
            }
            for(int i=0;i<holder.slots.length;i++)
                holder.slots[i] = -1;
            holder.values = new Object[4];
            holder.weights = new int[4];
            holder.size = 0;
        }
    }

    /*
     * Converts an encoded string to characters, masking the single
     * character of a short string.
     */
    private static char[] xorKeyChars(String keyAsString) {
        char[] keyAsChars = keyAsString.toCharArray();
        if(keyAsChars.length == 1) {
            keyAsChars[0] = (char)(keyAsChars[0] ^ 70);
        }
        return keyAsChars;
    }

    /*
     * Decodes the characters against a repeating five-character mask.
     */
    private static String xorDecode(char[] chars) {
        char[] xor = new char[] { 127,29,49,35,70 };
        for(int i=0, len=chars.length; i<len; i++) {
            chars[i] = (char)(chars[i]^xor[i%xor.length]);
        }
        return new String(chars).intern();
    }
}
