package org.galteza.pdf2;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.galteza.util.IteratorWrapper;

/**
 * The form fields of a PDF file. The {@link #getElements} method returns the
 * {@link FormElement FormElements} that represent the form fields.
 */
public final class Form extends PDFDictionary {
    private PDFStyle textStyle;
    private PDFStyle backgroundStyle;

    /**
     * Cache of the delegate fonts used in forms, keyed on the non-standard font
     * they were created from.
     */
    private static WeakHashMap fontCache = new WeakHashMap();
    private static final PDFFont[] standardFonts = new PDFFont[14]; // Indexed by standard font index

    /** Signature profile read from the form, cached by getSigner **/
    private SignatureProfile signer;

    /**
     * Construct an empty form
     */
    Form() {
        setIndirect();
        
        put(strings[0], new PDFDictionary());
        
        // Setup default form background attributes
        PDFStyle def = new PDFStyle();
        def.setLineColor(CMYKColorSpace.BLACK);
        def.setFillColor(CMYKColorSpace.WHITE);
        def.setFormRadioButtonStyle('\u25CF');
        def.setFormCheckboxStyle('\u2714');
        setBackgroundStyle(def);

        // Setup default font characteristics
        def = new PDFStyle();
        def.setFont(new StandardFont(4), 0f);
        def.getFont().setEncoding(TextEncodings.FONT);
        def.setFillColor(CMYKColorSpace.BLACK);
        setTextStyle(def);
        
        put(strings[1], new PDFDictionary());
    }
    
    /**
     * Create an iterator over the values of this dictionary, skipping the
     * internal entries whose keys begin with a zero character.
     */
    Iterator valueIterator() {
        return new IteratorWrapper(entries().iterator()) {
            private static final String skipKey = decode(toChars(""));
            public Object next() { return ((Map.Entry)super.next()).getValue(); }
            public void remove() { throw new UnsupportedOperationException(); }
            protected boolean skip(Object o) {
                String key = (String)((Map.Entry)o).getKey(); 
                return key.charAt(0)==0 && !key.equals(skipKey); 
            }
        };
    }

    /**
     * Returns a Map of the {@link FormElement FormElements} in the Form. 
     * <p>
     * The keys of the Map are <code>Strings</code>, the value of each key is a 
     * <code>FormElement</code>. The key is the name of the FormElement, which should
     * be a dot-delimited hierarchical name, eg "subform1.address.street", which
     * would be the fullname of a field called "street" in a subform named "address". 
     * <p>
     * Adding an element to the map overwrites the existing element with the same 
     * name (if any).
     */
    public Map getElements() {
        return new NameTreeMap(this, getDictionary(strings[0])) {
            private static final String[] mapStrings = {
                decodeMap(toMapChars("")),
                decodeMap(toMapChars("")),
                decodeMap(toMapChars("")),
                decodeMap(toMapChars("")),
                decodeMap(toMapChars("")),
                decodeMap(toMapChars("")),
                decodeMap(toMapChars("")),
                decodeMap(toMapChars("")),
                decodeMap(toMapChars(""))
            };

            public Object put(Object key, Object value) {
                if (key == null)
                    throw new NullPointerException(mapStrings[3]);
                if (value == null)
                    throw new NullPointerException(mapStrings[2]);
                if (!(key instanceof String))
                    throw new ClassCastException(mapStrings[8]+key.getClass());
                if (!(value instanceof FormElement))
                    throw new ClassCastException(mapStrings[7]+value.getClass());
                String name = (String)key;
                FormElement element = (FormElement)value;
                if (name.charAt(0)=='.' || name.charAt(name.length()-1)=='.' || name.indexOf(mapStrings[6])>=0)
                    throw new IllegalArgumentException(mapStrings[1] + name + "");

                // Check each leading part of the name in turn
                String partialName = "";
                StringTokenizer st = new StringTokenizer(name, "");
                while (st.hasMoreTokens()) {
                    partialName += st.nextToken();
                    if (FieldNameValidator.isInvalid(partialName))
                        throw new IllegalArgumentException(mapStrings[4] + partialName + "");
                    partialName +="";
                }
                
                element.setIndirect();
                if (element instanceof FormSignature && getSignedSignature()!=null) {
                    throw new IllegalStateException(mapStrings[5]);
                }
                
                Object rval = super.put(name, element);
                element.setForm((Form)owner);
                owner.getPDF().getBasicOutputProfile().addFeature(OutputProfile.Feature.Form);
                return rval;
            }

            protected void postRemove(Object o) {
                FormElement element = (FormElement)((Map.Entry)o).getValue();
                List annots = element.getAnnotations();
                for (int i=0;i<annots.size();i++) {
                    ((WidgetAnnotation)annots.get(i)).setPage(null);
                }
                if (element instanceof FormSignature && ((FormSignature)element).getState()==0 && !hasUnsignedSignature())
                    owner.getPDF().getBasicOutputProfile().remove(OutputProfile.Feature.DigitallySigned);
                if (((Form)owner).getDictionary(mapStrings[0]).size()==0)
                    owner.getPDF().getBasicOutputProfile().remove(OutputProfile.Feature.Form);
            }
        };
    }
    
    /**
     * Add an element to the Form's elements list. Providing an element with the same name as an
     * existing element will overwrite the existing element.
     * 
     * @throws IllegalArgumentException if the name contains invalid characters
     */
    public void addElement(String name, FormElement element) {
        getElements().put(name, element);
    }
    
    /**
     * Get the {@link FormElement} with the given name, or null if no such element exists. If no element
     * has that name but more than one element has it as its description, this method will also return
     * null.
     */
    public FormElement getElement(String name) {
        FormElement rval = (FormElement)getDictionary(strings[0]).getDictionary(name); 
        boolean duplicate = false;
        if (rval==null) {
            Iterator it = getDictionary(strings[0]).entries().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                FormElement f = (FormElement)entry.getValue();
                if (name.equals(f.getDescription())) {
                    duplicate = rval!=null;
                    rval = f;
                }
            }
        }
        if (duplicate)
            rval = null;
        return rval;
    }
    
    /**
     * Remove the element with the given name, or nothing if there is no such element. 
     */
    public FormElement removeElement(String name) {
        return (FormElement)getElements().remove(name);
    }
    
    /**
     * Modify the name of an element with the name <code>sourceName</code> to be named <code>targetName</code>.
     * 
     * @param sourceName The source name of the FormElement
     * @param targetName The target name of the FormElement
     */
    public void renameElement(String sourceName, String targetName) {
        getDictionary(strings[0]).rename(sourceName, targetName); 
    }
    
    /**
     * Modify the name of all elements in the form - prepend <code>prefix</code>
     * and append <code>suffix</code>. A null prefix or suffix is treated as empty.
     *
     * @param prefix The prefix to prepend to all FormElement objects that exist.
     * @param suffix The suffix to append to all FormElement objects that exist.
     */
    public void renameAllElements(String prefix, String suffix) {
        if (prefix==null)
           prefix="";
        if (suffix==null)
           suffix="";

        PDFDictionary dict = getDictionary(strings[0]);
        Set<String> fullNames = dict.keySet();
        for (String fullName: fullNames) {
            dict.rename(fullName, new StringBuffer().append(prefix).append(fullName).append(suffix).toString());
        }
    }
    
    /**
     * Remove all form fields from the Form
     */
    public void clear() {
        getDictionary(strings[0]).clear();
        getPDF().getBasicOutputProfile().remove(OutputProfile.Feature.Form);
        getPDF().getBasicOutputProfile().remove(OutputProfile.Feature.DigitallySigned);
    }

    /**
     * Return the name of the given FormElement, or null if the element isn't in the form
     */
    public String getName(FormElement element) {
        for (Iterator i=getDictionary(strings[0]).entries().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            if (entry.getValue()==element)
                return (String)entry.getKey();
        }
        return null;
    }

    /*
     * Recursively collect the form fields found in kids into fields, keyed on their
     * full names. Fields whose full name is too short are removed from kids.
     */
    private void collectFields(PDFDictionary fields, PDFArray kids, String name, int recursionLevel) {
        for (int i=0;kids!=null && i<kids.size();i++) {
            if (kids.get(i) instanceof PDFDictionary) {
                PDFDictionary kid = (PDFDictionary)kids.getDictionary(i);
                String kname = name;
                if (kid.containsKey(""))
                    kname+="" + kid.getString("").getText(TextEncodings.PLAIN);
                if (kid instanceof FormElement) {
                    if (kname.length()<2) {
                        PDF.logWarning(strings[8],
                                       strings[7]);
                        kids.set(i, PDFObject.NULL);
                    } else {
                        fields.put(kname.substring(1), kid);
                    }
                } else if (kid instanceof WidgetAnnotation) {
                    if (kid.getDictionary(strings[13]) instanceof FormElement) {
                        if (kname.length()<2) {
                            PDF.logWarning(strings[10],
                                           strings[11]);
                            kids.set(i, PDFObject.NULL);
                        } else {
                            fields.put(kname.substring(1), kid.getDictionary(strings[13]));
                        }
                    } else {
                        PDF.logWarning(strings[9],
                                       new StringBuffer().append(strings[14]).append(kid).append(strings[12]).append(kname).toString());
                    }
                } else if (kid.containsKey(strings[6])) {
                    collectFields(fields, kid.getArray(strings[6]), kname, recursionLevel+2);
                }
            }
        }
    }

    /**
     * Rebuild the map of elements by walking the form's field tree. Top-level entries
     * that are not roots of the tree are logged and removed first.
     */
    void rebuildFieldTree() {
        PDFArray fieldsArray = getArray(strings[22]);
        for (int i=0;fieldsArray!=null && i<fieldsArray.size();i++) {
            if (fieldsArray.get(i) instanceof PDFDictionary) {
                PDFDictionary kid = (PDFDictionary)fieldsArray.getDictionary(i);
                if (kid.containsKey(strings[13])) {
                    PDF.logWarning(strings[28],
                                   new StringBuffer().append(strings[27]).append(getPDF().getResources().describe(kid)).toString());
                    fieldsArray.set(i, PDFObject.NULL);
                }
            }
        } 

        PDFDictionary rval = getDictionary(strings[0]);
        collectFields(rval, getArray(strings[22]), "", 0);
    }
    
    /**
     * Do any preprocessing required just before the object is written.
     */
    void prepareForOutput() {
        PDFDictionary elems = getDictionary(strings[0]);
        
        PDFStyle textStyle = PDFStyle.readFromDictionary(this);
        if (textStyle!=null)
            this.textStyle = textStyle;
        for (Iterator i=elems.entries().iterator();i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            FormElement obj = (FormElement)entry.getValue();
            if (obj!=null) {
                obj.setForm(this);
            } else {
                PDF.logWarning(strings[8],
                               strings[18] + key);
                i.remove();
            }
        }
        super.prepareForOutput();
    }

    /**
     * Set the default Appearance settings for the form background. The style features supported include 
     * {@link PDFStyle#getLineColor LineColor}, {@link PDFStyle#getFillColor FillColor} and 
     * {@link PDFStyle#getFormCheckboxStyle FormCheckboxStyle}
     * @throws IllegalArgumentException if the FillColor is set and is not a Colour.
     */
    public void setBackgroundStyle(PDFStyle background) {
        if (background.getFillColor()!=null && !PDFStyle.isColorPaint(background.getFillColor()))
            throw new IllegalArgumentException(strings[15]);
        this.backgroundStyle = background;
    }

    /**
     * Set the default {@link PDFStyle} for the form. The style features supported include {@link PDFStyle#getFont Font}, 
     * {@link PDFStyle#getFontSize FontSize} and {@link PDFStyle#getFillColor FillColor}
     * @throws IllegalArgumentException if the FillColor is not set, or not a Colour, 
     * or the Font is not set. 
     */
    public void setTextStyle(PDFStyle style) {
        // Immediately copy the PDFStyle object into this form.
        if (style.getFillColor()==null || !PDFStyle.isColorPaint(style.getFillColor()))
            throw new IllegalArgumentException(strings[26]);
        if (style.getFont()==null) {
            throw new IllegalArgumentException(strings[25]);
        }
        this.textStyle = new PDFStyle(style);
        this.textStyle.setFont(cachedFont(style.getFont()), style.getFontSize());
    }
    
    PDFStyle getBackgroundStyle() {
        return backgroundStyle;
    }
    
    PDFStyle getTextStyle2() {
        return textStyle;
    }

    /*
     * Return the cached delegate of the given font, creating it if necessary
     */
    static final synchronized PDFFont cachedFont(PDFFont font) {
        if (font instanceof StandardFont) {
            int index = ((StandardFont)font).getFontIndex();
            PDFFont rval = (PDFFont)standardFonts[index];
            if (rval==null)
                rval = standardFonts[index] = (PDFFont)font.getDelegate();
            return rval;
        } else {
            PDFFont delegate = (PDFFont)fontCache.get(font);
            if (delegate==null) {
                fontCache.put(font, delegate = (PDFFont)font.getDelegate());
            }
            return delegate;
        }
    }
    
    PDFObject copy() {
        Form rval = (Form)super.copy();
        // The copy keeps the current style, this form takes a fresh copy of it
        if (this.textStyle!=null)
            this.textStyle = new PDFStyle(this.textStyle);
        return rval;
    }

    /**
     * Add the fonts used by the form's elements and their annotations to the form's
     * font resources, which are created if necessary.
     */
    void updateFontResources() {
        Iterator it = getElements().values().iterator();
        while (it.hasNext()) {
            PDFDictionary fonts = getOrCreateDictionary(strings[16]).getOrCreateDictionary(strings[19]);
            FormElement f = (FormElement)it.next();
            PDFFont font = f.getStyle().getFont();
            if (font!=null) {
                String name = font.getBaseFontName();
                name = fonts.addFont(name, font);
                getPDF().getResources().registerFont(name, font);
            }
            List annots = f.getAnnotations();
            for (int i=0;i<annots.size();i++) {
                WidgetAnnotation annot = f.getAnnotation(i);
                font = annot.getTextStyle().getFont();
                if (font!=null) {
                    String name = font.getBaseFontName();
                    name = fonts.addFont(name, font);
                    getPDF().getResources().registerFont(name, font);
                }
            }
            PDFDictionary elementDictionary = f.getDictionary(strings[16]);
            if (elementDictionary!=null && elementDictionary!=getDictionary(strings[16])) {
                elementDictionary.remove(strings[20]);
            }
        }
    }
    
    /**
     * Write the form fields out as a tree. Each dot-delimited full name like
     * "contact.address[1].street.number" is split into partial names, reusing
     * intermediate nodes where they already exist. Each field is prepared for
     * writing (its appearances drawn) before the pages are walked.
     */
    void writeAcroForm(FormContext ctx) {
        PDFDictionary elems = getDictionary(strings[0]);
        
        TextEncoding te = isAcroFormPresent() ? TextEncodings.EXTENDED : TextEncodings.PLAIN;
        if (elems.size()==0) {
            remove(strings[22]);
            remove(strings[24]);
            remove(strings[21]);
            remove(strings[16]);
        } else {
            int sigFlags = 0;
            PDFStyle.writeToDictionary(this, textStyle);

            // Output fields as hierarchical field names, if necessary
            put(strings[22], new PDFArray(elems.size()));
            
            for (Iterator i=elems.entries().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                String key = (String)entry.getKey();
                FormElement f = (FormElement)entry.getValue();
                PDFDictionary parent = null;
                PDFArray array = getArray(strings[22]);
                int pos;
                while ((pos=key.indexOf('.'))>0) {
                    PDFDictionary kid = null;
                    String part = key.substring(0, pos);
                    for (int j=0;kid==null && j<array.size();j++) {
                        PDFDictionary obj = array.getDictionary(j);
                        if (!obj.getString("").getText(te).equals(part))
                            obj = null;
                        kid = obj;
                    }
                    if (kid==null) {
                        kid = new PDFDictionary();
                        kid.setIndirect();
                        kid.put("", new PDFString(part, te));
                        kid.put(strings[6], new PDFArray(4));
                        array.add(kid);
                    }
                    if (parent!=null) {
                        kid.put(strings[13], parent);
                    }
                    f.put(strings[13], kid);
                    key = key.substring(pos+1);
                    array = kid.getArray(strings[6]);
                    parent = kid;
                }
                if (!f.containsKey("") || !f.getString("").getText(te).equals(key)) {
                    f.put("", new PDFString(key, te));
                }
                array.add(f);
                f.prepare(ctx);
                
                if (f instanceof FormSignature) {
                    if (sigFlags==0)
                        sigFlags = 1;
                    if (((FormSignature)f).getState()==1) {
                        sigFlags = 3;
                    }
                }
            }
            put(strings[24], new PDFNumber(sigFlags));
            
            PDFArray array = new PDFArray(4);
            for (Iterator i=getElements().values().iterator(); i.hasNext();) {
                FormElement f = (FormElement)i.next();
                if (f.getAction(Event.OTHERCHANGE)!=null) {
                    array.add(f);
                }
            }
            if (array.size()>0) {
                put(strings[23], array);
            } else {
                remove(strings[23]);
            }
        }

        if (signer!=null) {
            PDFArray encs = getArray(strings[4]);
            for (int i=0;i<encs.size();i+=2) {
                if (encs.getString(i).getText(TextEncodings.KEY).equals(strings[3]))
                    encs.set(i+1,signer.toPDFObject());
            }
        }
    }

    /**
     * Return the signed signature in the Form, or null if none have been signed
     */
    FormSignature getSignedSignature() {
        Iterator i = getDictionary(strings[0]).entries().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            FormElement fe = (FormElement)entry.getValue();
            if (fe instanceof FormSignature && ((FormSignature)fe).getState()==1)
                return (FormSignature)fe;
        }
        return null;
    }

    /**
     * Return true iff the Form contains at least one signature
     * which has not been signed
     */
    final boolean hasUnsignedSignature() {
        Iterator i = getDictionary(strings[0]).entries().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            FormElement fe = (FormElement)entry.getValue();
            if (fe instanceof FormSignature && ((FormSignature)fe).getState()==0)
                return true;
        }
        return false;
    }
    
    /**
     * Flatten every element of the form and remove it from the form.
     */
    public void flatten() {
        if (!containsKey(strings[16])) {
            updateFontResources();
        }
        PDFDictionary elements = getDictionary(strings[0]);
        for (Iterator it=elements.entries().iterator();it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            FormElement f = (FormElement)entry.getValue();
            f.put("", new PDFString(strings[17], TextEncodings.PLAIN));
            f.flatten();
            f.remove("");
            it.remove();
        }
        getPDF().getBasicOutputProfile().remove(OutputProfile.Feature.Form);
        getPDF().getBasicOutputProfile().remove(OutputProfile.Feature.DigitallySigned);
    }
    

    boolean isAcroFormPresent() { 
        return containsKey(strings[4]);
    }
    
    /*
     * Return the signature profile from the first matching entry, or null if there is none
     */
    SignatureProfile getSigner() { 
        if (signer==null && isAcroFormPresent()) {
            PDFArray encs = getArray(strings[4]);
            for (int i=0;i<encs.size();i+=2) {
                try {
                    if (encs.getString(i).getText(TextEncodings.KEY).equals(strings[3])) {
                        signer = new SignatureProfile(encs.get(i+1));
                        break;
                    }
                } catch (Throwable t) {
                    PDF.logWarning(strings[2],
                                   strings[5]);
                }
            }
        }
        return signer;
    }

    private static String[] strings = {
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars(""))
    };

    private static char[] toChars(String s) {
        char[] rval = s.toCharArray();
        if (rval.length==1)
            rval[0] ^= 0x54;
        return rval;
    }
    
    private static String decode(char[] c) {
        final int[] pos = {81,122,125,20,84};
        for (int i=0,j=c.length;i<j;i++) {
            c[i] = (char)(c[i] ^ pos[i%5]);
        }
        return new String(c).intern();
    }

    private static String decodeXor(char[] s) {
        final int[] pos = {120,13,98,79,74};
        for (int i=0,j=s.length;i<j;i++) {
            s[i] = (char)(s[i] ^ pos[i%5]);
        }
        return new String(s).intern();
    }

    private static char[] toXorChars(String s) {
        char[] rval = s.toCharArray();
        if (rval.length==1)
            rval[0] ^= 0x4a;
        return rval;
    }

    private static char[] toMapChars(String s) {
        char[] rval = s.toCharArray();
        if (rval.length==1)
            rval[0] ^= 0x45;
        return rval;
    }

    private static String decodeMap(char[] s) {
        final int[] pos = {80,7,38,110,69};
        for (int i=0,j=s.length;i<j;i++) {
            s[i] = (char)(s[i] ^ pos[i%5]);
        }
        return new String(s).intern();
    }
    
}
