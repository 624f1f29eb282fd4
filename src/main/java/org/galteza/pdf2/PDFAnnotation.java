package org.galteza.pdf2;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.galteza.util.Matrix;

/**
 * A superclass for annotations (a.k.a "comments"). Annotations are
 * objects which are embedded on a particular {@link #getPage page}, but can be interacted
 * with by the user (the exact way being dependent on the subclass).
 * <p>
 * Annotation properties (flags, modification date, subject, reply status etc) are all
 * manageable via this interface.
 */
public class PDFAnnotation extends PDFDictionary {

    private static String[] strings;

    static {
        strings = new String[] {
            decode(toChars("")),     /*[0]*/
            decode(toChars("")),     /*[1]*/
            decode(toChars("")),     /*[2]*/
            decode(toChars("")),     /*[3]*/
            decode(toChars("")),     /*[4]*/
            decode(toChars("")),     /*[5]*/
            decode(toChars("")),     /*[6]*/
            decode(toChars("")),     /*[7]*/
            decode(toChars("")),     /*[8]*/
            decode(toChars("")),     /*[9]*/
            decode(toChars("")),     /*[10]*/
            decode(toChars("")),     /*[11]*/
            decode(toChars("")),     /*[12]*/
            decode(toChars("")),     /*[13]*/
            decode(toChars("")),     /*[14]*/
            decode(toChars("")),     /*[15]*/
            decode(toChars("")),     /*[16]*/
            decode(toChars("")),     /*[17]*/
            decode(toChars("")),     /*[18]*/
            decode(toChars("")),     /*[19]*/
            decode(toChars("")),     /*[20]*/
            decode(toChars("")),     /*[21]*/
            decode(toChars("")),     /*[22]*/
            decode(toChars("")),     /*[23]*/
            decode(toChars("")),     /*[24]*/
            decode(toChars("")),     /*[25]*/
            decode(toChars("")),     /*[26]*/
            decode(toChars("")),     /*[27]*/
            decode(toChars("")),     /*[28]*/
            decode(toChars("")),     /*[29]*/
            decode(toChars("")),     /*[30]*/
            decode(toChars("")),     /*[31]*/
            decode(toChars("")),     /*[32]*/
            decode(toChars("")),     /*[33]*/
            decode(toChars("")),     /*[34]*/
            decode(toChars("")),     /*[35]*/
            decode(toChars("")),     /*[36]*/
            decode(toChars("")),     /*[37]*/
            decode(toChars("")),     /*[38]*/
            decode(toChars("")),     /*[39]*/
        };
    }
    

    /**
     * Create a new empty PDFAnnotation subclass of the specified type.
     */
    protected PDFAnnotation(String type) {
        super(strings[4]);
        type = type.intern();
        put(strings[11], new PDFName(type));
        initialize();
        setVisibilityFlags(true, true);
        char[] s = new char[23];
        for (int i=0;i<s.length;i++) {
            int f = (int)(Math.random()*52);
            s[i] = (char)(f < 26 ? f + 'A' : f + 'a' - 26);
        }
        setUniqueID(new String(s));
        if (type == strings[7] || type == strings[0] || type == strings[9] || type == strings[10] || type == strings[13] || type == strings[8] || type == strings[5] || type == strings[14] || type == strings[6]) { // interned strings, compared by identity
            // nothing
        }  else {
            put(strings[12], new PDFString(Calendar.getInstance()));
        }
    }

    /**
     * Return the annotation type.
     */
    public String getType() {
        return getName(strings[11]).getValue();
    }

    /**
     * Return <code>true</code> if this annotation type can have its properties modified.
     */
    private boolean isEditable() {
        String type = getType();
        return type != strings[7] && type != strings[0] && type != strings[9] && type != strings[10] && type != strings[13] && type != strings[8] && type != strings[5] && type != strings[14] && type != strings[6];
    }

    /**
     * Set the rectangular area (in PDF space) that
     * defines whatever's shown for this annotation on the page.
     */
    public void setRectangle(float x1, float y1, float x2, float y2) {
        if (y2 < y1) {
            float t = y2;
            y2 = y1;
            y1 = t;
        }
        if (x2 < x1) {
            float t = x2;
            x2 = x1;
            x1 = t;
        }
        put(strings[2], new PDFArray(x1, y1, x2, y2));
        if (getPage() != null) {
            addFeatures(getPage().getOutputProfile());
        }
    }
    
    protected void touch() {
        put("", new PDFString(Calendar.getInstance()));
    }

    void addFeatures(OutputProfile s) {
        String type = getType();
        PDFPage page = getPage();
        s.addFeature(OutputProfile.Feature.Annotations);
        if (!type.equals(strings[5]) && !type.equals(strings[8])) {
            float[] bbox = page.getBox(strings[22]);
            if (bbox == null) bbox = page.getBox(strings[20]);
            if (bbox == null) bbox = page.getBox(strings[24]);
            if (bbox == null) bbox = page.getBox(strings[19]);
            if (bbox == null) bbox = page.getBox(strings[23]);
            if (bbox != null) {
                float[] rect = getRectangle();
                if (rect != null && rect[2] > bbox[0] && rect[0] < bbox[2] && rect[3] > bbox[1] && rect[1] < bbox[3]) {
                    s.addFeature(OutputProfile.Feature.AnnotationsInPage);
                }
            }
        }
        if (getOpacity() != 100) {
            s.addFeature(OutputProfile.Feature.AnnotationTransparency);
        }
        if (this instanceof AnnotationFile) {
            s.addFeature(OutputProfile.Feature.EmbeddedFiles);
        } else if (this instanceof WidgetAnnotation) {
            s.addFeature(OutputProfile.Feature.Form);
            for (int i=0;i<Event.ALL.length;i++) {
                PDFAction a = ((WidgetAnnotation)this).getAction(Event.ALL[i]);
                if (a != null) {
                    a.addFeatures(s);
                    s.addFeature(OutputProfile.Feature.Actions);
                    s.addFeature(OutputProfile.Feature.Form);
                    if (Event.ALL[i] != Event.CLICK) {
                        s.addFeature(OutputProfile.Feature.AdditionalActions);
                    }
                }
            }
        } else if (this instanceof AnnotationLink) {
            PDFAction a = ((AnnotationLink)this).getAction();
            if (a != null) {
                s.addFeature(OutputProfile.Feature.Actions);
                a.addFeatures(s);
            }
        } else if (type.equals(strings[9])) {
            s.addFeature(OutputProfile.Feature.AnnotationMovie);
        } else if (type.equals(strings[26])) {
            s.addFeature(OutputProfile.Feature.AnnotationSound);
        } else if (type.equals(strings[5])) {
            PDFArray x = getArray(strings[25]);
            if (x != null && x.size() > 0) {
                s.addFeature(OutputProfile.Feature.BadTrapNetAnnotation);
            } else {
                PDFStream normal = getDictionary(strings[17]).getStream("");
                if (normal != null && normal.getDictionary().getName(strings[21]) != null && !normal.getDictionary().getName(strings[21]).equals(strings[18])) {
                    s.addFeature(OutputProfile.Feature.BadTrapNetAnnotation);
                }
            }
        }
    }
  
    /**
      * Return the rectangular area (in PDF space) that
      * defines whatever's shown for this annotation on the page, or <code>null</code>
      * if none is set.
      */
    public float[] getRectangle() {
        if (getPage() != null) getPage().getWidth();
        PDFArray rect = getArray(strings[2]);
        if (rect == null) { 
            return null;
        }
        float[] ret = new float[4];
        ret[0] = rect.getNumber(0).floatValue();
        ret[1] = rect.getNumber(1).floatValue();
        ret[2] = rect.getNumber(2).floatValue();
        ret[3] = rect.getNumber(3).floatValue();
        return ret;
    }

    /**
      * Return the page this annotation is on.
      */
    public PDFPage getPage() {
        return (PDFPage)getDictionary("");
    }

    /**
      * Set the page this annotation appears on.
      */
    public void setPage(PDFPage page) {
        if (getPage() != null) {
            getPage().getAnnotations().remove(this);
        }
        if (page != null) {
            page.getAnnotations().add(this);
            addFeatures(page.getOutputProfile());
        }
    }

    // Update the Hidden / NoView / Print flags based upon the specified booleans
    private void setVisibilityFlags(boolean vis, boolean print) {
        if (vis && print) {
            setFlag(2, false);    // Hidden
            setFlag(3, true);     // Print
            setFlag(6, false);    // NoView
        } else if (!vis && !print) {
            setFlag(2, true);     // Hidden
            setFlag(3, true);     // Print
            setFlag(6, false);    // NoView
        } else if (vis && !print) {
            setFlag(2, false);    // Hidden
            setFlag(3, false);    // Print
            setFlag(6, false);    // NoView
        } else if (!vis && print) {
            setFlag(2, false);    // Hidden
            setFlag(3, true);     // Print
            setFlag(6, true);     // NoView
        }
    }

    /**
      * Set whether this annotation should be visible on screen.
      * @see #setPrintable
      */
    public void setVisible(boolean b) {
        setVisibilityFlags(b, isPrintable());
    }

    /**
      * Set whether this annotation should be printable.
      * @see #setVisible
      */
    public void setPrintable(boolean b) {
        setVisibilityFlags(isVisible(),b);
    }

    /**
      * Set whether this annotation is read only. If <code>true</code> then annotation editing 
      * software should not process mouse events.
      * @see #isReadOnly
      */
    public void setReadOnly(boolean b) {
        setFlag(7, b);
    }

    /**
      * Returns whether this annotation is visible on screen. See {@link #setVisible}.
      */
    public boolean isVisible() {
        return ( !(getFlag(2)) && !(getFlag(6)));
    }

    /**
      * Returns whether this annotation is printable. See {@link #setPrintable}.
      */
    public boolean isPrintable() {
        return (getFlag(3) && !getFlag(2));
    }


    /**
      * Returns whether this annotation is read-only. See {@link #setReadOnly}.
      */
    public boolean isReadOnly() {
        return getFlag(7);
    }

    /**
      * Returns the time this annotation was last modified, or <code>null</code> if it was 
      * never modified.
      */
    public Calendar getModifyDate() {
        PDFString date = getString("");
        return date != null ? PDFString.parseDate(date.getText(Encoding.TEXT)) : null;
    }

    /**
      * Returns the time this annotation was created, falling back to the modification time,
      * or <code>null</code> if neither is known.
      */
    public Calendar getCreationDate() {
        PDFString date = getString(strings[12]);
        if (date == null) date = getString("");
        return date != null ? PDFString.parseDate(date.getText(Encoding.TEXT)) : null;
    }

    /**
      * Set the subject line of this annotation. The subject line is a short text summary
      * of this annotation.
      * @param subj the new subject name, or <code>null</code> to remove the current one
      * @see #isEditable
      */
    public void setSubject(String subj) {
        if ("".equals(subj)) subj = null;

        if (isEditable()) {
            if (subj == null) {
                if (getSubject() != null) touch();
                remove(strings[3]);
            } else {
                if (!(subj.equals(getSubject()))) touch();
                put(strings[3], new PDFString(subj, Encoding.TEXT));
            }
        }
    }
    
    /**
      * Get the subject name of this annotation.
      */
    public String getSubject() {
        PDFString subj = getString(strings[3]);
        return subj != null ? subj.getText(Encoding.TEXT) : null;
    }

    /**
      * Set the annotation this annotation is a reply to.
      */
    public void setInReplyTo(PDFAnnotation annot) {
        if (isEditable()) {
            if (annot != null) {
                put(strings[15], annot);
                setPage(annot.getPage());
                touch();
            } else {
                if (getInReplyTo() != null) touch();
                remove(strings[15]);
            }
        }
    }

    /**
      * Get the annotation that this annotation is a reply to.
      */
    public PDFAnnotation getInReplyTo() {
        return (PDFAnnotation)getDictionary(strings[15]);
    }

    /**
      * Set a unique ID for this annotation, for use when working with reviews.
      */
    public void setUniqueID(String uid) {
        if ("".equals(uid)) uid = null;
        if (uid == null) {
            if (containsKey(strings[16])) touch();
            remove(strings[16]);
        } else {
            if (!uid.equals(getUniqueID())) touch();
            put(strings[16], new PDFString(uid, Encoding.TEXT));
        }
    }
    
    /**
      * Get the unique ID for this annotation, for use when working with reviews.
      */
    public String getUniqueID() {
        PDFString uid = getString(strings[16]);
        return uid == null ? null : uid.getText(Encoding.TEXT);
    }

    /**
      * Set the name of the author associated with this annotation. The value should be 
      * <code>null</code>, or a recognised "user name" such as a full name or email address.
      * @see #isEditable
      */
    public void setAuthor(String s) {
        if ("".equals(s)) s = null;
        if (isEditable()) {
            if (s == null) {
                if (getAuthor() != null) touch();
                remove("");
            } else {
                if (!(s.equals(getAuthor()))) touch();
                put("", new PDFString(s, Encoding.TEXT));
            }
        } 
    }
    
    /**
      * Return the author associated with this annotation. The value (if not <code>null</code>)
      * should be a recognised user name, such as a full name or perhaps an email address.
      * @see #setAuthor
      */
    public String getAuthor() {
        PDFString s = getString("");
        return s != null ? s.getText(Encoding.TEXT) : null;
    }

    /**
      * Set the textual content of this annotation.
      */
    public void setContents(String s) {
        if ("".equals(s)) s = null;
        if (s == null) {
            if (getContents() != null) touch();
            remove(strings[27]);
        } else {
            if (!(s.equals(getContents()))) touch();
            put(strings[27],new PDFString(s.replace('\n', '\r'), Encoding.TEXT));
        }
    }
    
    /**
      * Return the textual content of this annotation 
      * @see #setContents
      */
    public String getContents() {
        PDFString s = getString(strings[27]);
        return s != null ? s.getText(Encoding.TEXT).replace('\r','\n') : null;
    }

    /**
      * Set the color for this annotation. This may not have any effect for certain annotation types.
      * @param c the Color to use
      */
    public void setColor(Color c) {
        put("", new PDFArray(c));
    }
    
    /**
      * Get the (RGB) color for this annotation. May be <code>null</code> if the annotation type
      * has no color, or this annotation doesn't specify a color.
      */
    public Color getColor() {
        Color color = null;
        if (this.containsKey("")) {
            PDFArray carray = getArray("");
            float r = carray.getNumber(0).floatValue();
            float g = carray.getNumber(1).floatValue();
            float b = carray.getNumber(2).floatValue();
            color = new Color(r,g,b);
        }
        return color;
    }

    /**
      * Set the opacity for this annotation, if the annotation type supports this.
      * Values outside <code>0..100</code> are treated as 100.
      * @param pc the opacity <code>(0..100)</code>
      * @see #isEditable
      */
    public void setOpacity(int pc) {
        if (pc > 100 || pc < 0) pc = 100;
        if (isEditable() && pc != getOpacity()) {
            if (pc == 100) {
                remove(strings[1]);
            } else {
                put(strings[1], new PDFNumber(pc/100f));
                if (getPDF() != null) {
                    getPDF().getBasicOutputProfile().addFeature(OutputProfile.Feature.AnnotationTransparency);
                }
            }
            if (containsKey(strings[17])) {
                getDictionary(strings[17]).remove("");
            }
        }
    }
    
    /**
      * Get the opacity for this annotation, if the annotation type supports this.
      * @see #setOpacity
      */
    public int getOpacity() {
        if (containsKey(strings[1])) {
            return Math.round(getNumber(strings[1]).floatValue() * 100);
        }
        return 100;
	} 

    /*
     * Mark in the profile the features this annotation needs, once it can
     * tell them (its rectangle is set); otherwise setRectangle marks them.
     */
    void setOutputProfile(OutputProfile profile) {
        if (getPage() != null && getRectangle() != null) {
            addFeatures(profile);
        }
    }

    /*
     * Rebuild the state held outside the entries once the annotation has
     * been read. An annotation keeps all its state in its entries; the
     * subclasses that keep styles override this.
     */
    void loadStyles() {
    }

    /*
     * Called by the writer before the annotation is written: bring the
     * entries that hold its styles up to date.
     */
    void prerender(FormContext context) {
        storeStyles(context);
    }

    // Drop a reply link to an annotation on another page, and warn if the rectangle is missing
    void storeStyles(FormContext context) {
        PDFAnnotation irt = getInReplyTo();
        if (irt != null && irt.getPage() != getPage()) {
            setInReplyTo(null);
        }
        float[] rect = getRectangle();
        if (rect == null) {
            PDF.logWarning(strings[38], strings[39] + getPage().getPageNumber() + strings[37]);
        }
    }

    // Protected version of setFlag, for subclasses to use
    protected final void setFlag(int n, boolean b) {
        PDFNumber f = getNumber("");
        int i = f==null ? 0 : f.intValue();
        int mask = 1<<(n-1);
        i = b ? i | mask : i & ~mask;
        f = new PDFNumber(i);
        put("", f);
        if (containsKey(strings[0]))
            getDictionary(strings[0]).put("", f);
    }

    // Protected version of getFlag, for subclasses to use
    protected final boolean getFlag(int n) {
        PDFNumber f = getNumber("");
        int i = f==null ? 0 : f.intValue();
        int mask = 1<<(n-1);
        return ((i & mask) != 0);
    }
    
    /**
      * Add a review to this annotation. The review is a hidden, non-printing note on the same
      * rectangle, in reply to this annotation, with the specified author and state.
      * Returns <code>null</code> if this annotation can't have its properties changed.
      * @param author the author for the reply.
      * @param state the state of the review
      * @exception IllegalArgumentException if the author is <code>null</code>
      */
    public AnnotationNote addReview(String author, String state) {
        if (isEditable()) {
            if (author == null) throw new IllegalArgumentException(strings[31]);
            AnnotationNote copy = new AnnotationNote();
            copy.setType(strings[30], getColor() == null ? Color.yellow : getColor());
            copy.setPrintable(false);
            copy.setVisible(false);
            copy.setSubject(getSubject());
            copy.setContents(state + strings[32] + author);
            copy.setInReplyTo(this);
            copy.setAuthor(author);
            copy.setStatus(state);
            float[] rect = this.getRectangle();
            copy.setRectangle(rect[0], rect[1], rect[2], rect[3]);
            getPage().getAnnotations().add(copy);
            return copy;
        } else {
            return null;
        }
    }

    /**
      * Return all the replies that have been made to this annotation. Only replies
      * without a state are returned.
      */
    public List getReplies() {
        List replies = new ArrayList();
        List lannot = getPage().getAnnotations();
        for (int i=0;i<lannot.size();i++) {
            PDFAnnotation annot = (PDFAnnotation)lannot.get(i);
            if (annot.getInReplyTo() == this && 
                (!(annot instanceof AnnotationNote) || ((AnnotationNote)annot).getStatus() == null)) {  // no state
                replies.add(annot);
            }
        }
        return Collections.unmodifiableList(replies);
    }

    /**
      * Return all the reviews (with state) that have been made to this review.
      */
    public List getReviews() {
        List lannot = getPage().getAnnotations();
        List state = new ArrayList();                   
        state.add(this);
        boolean extended;
        do {
            extended = false;
            for (int i=0;i<lannot.size();i++) {
                PDFAnnotation annot = (PDFAnnotation)lannot.get(i);
                PDFAnnotation irt = annot.getInReplyTo();
                if (irt != null && annot instanceof AnnotationNote && ((AnnotationNote)annot).getStatus() != null) {       // has state
                    for (int x=0;x<state.size();x++) {
                        if (state.get(x) == irt && !state.contains(annot)) {
                            state.add(annot);
                            extended = true;
                            break;
                        }
                    }
                }
            }
        } while (extended);
        state.remove(0);
        return Collections.unmodifiableList(state);
    }

    // Rotate this annotation, its point arrays and its appearance streams by the given angle
    // (90, 180 or 270) within a page of the given width and height.
    void rotate(float cx, float cy, int rangle) {
        float[] rect = this.getRectangle();
        float width = rect[2] - rect[0];
        float height = rect[3] - rect[1];
        if (this.getType().equals(strings[0])) {
            if (rangle == 180) {
                this.setRectangle(cx - rect[2], cy - rect[3], cx - rect[0], cy - rect[1]);
            } else if (rangle == 90) {
                this.setRectangle(rect[3]+width, cy - rect[0]-height, rect[3], cy - rect[0]);
            } else if (rangle == 270) {
                this.setRectangle(cx - rect[3], rect[0]+height, cx - rect[3]+width, rect[0]);
            } 
        } else {
            if (rangle == 180) { 
                this.setRectangle(cx-rect[2],cy-rect[3],cx-rect[0],cy-rect[1]);        
            } else if (rangle == 90) {
                this.setRectangle(rect[1],cy-rect[2],rect[3],cy-rect[0]);
            } else if (rangle == 270) { 
                this.setRectangle(cx-rect[1],rect[0],cx-rect[3],rect[2]);
            } 
        }
        rotatePoints(getArray(strings[36]), cx, cy, rangle);
        rotatePoints(getArray(strings[33]), cx, cy, rangle);
        rotatePoints(getArray(""), cx, cy, rangle);
        rotatePoints(getArray(strings[35]), cx, cy, rangle);
        if (this.containsKey(strings[34])) {
            int currentRot = getNumber(strings[34]).intValue();
            currentRot -= rangle;
            if (currentRot == 0) {
                this.remove(strings[34]);
            } else {
                this.put(strings[34], new PDFNumber(currentRot));
            }
        }

        if (this.containsKey(strings[17])) {
            for (PDFObject o : (Collection<PDFObject>)getDictionary(strings[17]).getChildren()) {
                if (o instanceof PDFStream) {
                    rotateAppearance((PDFStream)o,rangle);
                    continue;
                }
                for (PDFStream an : (Collection<PDFStream>)((PDFDictionary)o).getChildren()) {
                    rotateAppearance(an, rangle);
                }
            }
        }
    }

    private void rotateAppearance(PDFStream s, int rangle) {
        PDFDictionary pd = s.getDictionary();
        PDFArray appBBox = pd.getArray(strings[29]);
        PDFArray appMatrix = pd.getArray(strings[28]);
        float bboxw = appBBox.getNumber(2).floatValue();
        float bboxh = appBBox.getNumber(3).floatValue();
        if (appMatrix == null) {
            appMatrix = new PDFArray(1f,0f,0f,1f,0f,0f);
            pd.put(strings[28], appMatrix);
        }
        float mx_a = appMatrix.getNumber(0).floatValue();
        float mx_b = appMatrix.getNumber(1).floatValue();
        float mx_c = appMatrix.getNumber(2).floatValue();
        float mx_d = appMatrix.getNumber(3).floatValue();
        float mx_e = appMatrix.getNumber(4).floatValue();
        float mx_f = appMatrix.getNumber(5).floatValue();
        Matrix mx = new Matrix(mx_a,mx_b,mx_c,mx_d,mx_e,mx_f);

        Matrix rot = null;
        if (rangle == 90) { 
            if (mx_a == 0 && mx_b == 1 && mx_c == -1 && mx_d == 0)
                rot= new Matrix(0.0,-1.0,1.0,0.0,0.0,bboxh);        
            if (mx_a == -1 && mx_b == 0 && mx_c == 0 && mx_d == -1)
                rot= new Matrix(0.0,-1.0,1.0,0.0,bboxw-bboxh,bboxh);        
            if (mx_a == 0 && mx_b == -1 && mx_c == 1 && mx_d == 0)
                rot= new Matrix(0.0,-1.0,1.0,0.0,bboxw-bboxh,bboxw);        
            if (mx_a == 1 && mx_b == 0 && mx_c == 0 && mx_d == 1)
                rot= new Matrix(0.0,-1.0,1.0,0.0,0.0,bboxw);        
        } else if (rangle == 180) { 
            rot = new Matrix(-1.0,0.0,0.0,-1.0,bboxw,bboxh);
        } else {
            if (mx_a == 0 && mx_b == -1 && mx_c == 1 && mx_d == 0)
                rot= new Matrix(0.0,1.0,-1.0,0.0,bboxw,0.0);        
            if (mx_a == 1 && mx_b == 0 && mx_c == 0 && mx_d == 1)
                rot= new Matrix(0.0,1.0,-1.0,0.0,bboxh,0.0);        
            if (mx_a == 0 && mx_b == 1 && mx_c == -1 && mx_d == 0)
                rot= new Matrix(0.0,1.0,-1.0,0.0,bboxh,-(bboxw-bboxh));        
            if (mx_a == -1 && mx_b == 0 && mx_c == 0 && mx_d == -1)
                rot= new Matrix(0.0,1.0,-1.0,0.0,bboxw,-(bboxw-bboxh));        
        }
        mx = mx.mul(rot);
        appMatrix.set(0, PDFNumber.of(mx.get(0,0)));
        appMatrix.set(1, PDFNumber.of(mx.get(1,0)));
        appMatrix.set(2, PDFNumber.of(mx.get(0,1)));
        appMatrix.set(3, PDFNumber.of(mx.get(1,1)));
        appMatrix.set(4, PDFNumber.of(mx.get(0,2)));
        appMatrix.set(5, PDFNumber.of(mx.get(1,2)));
    }

    private boolean rotatePoints(PDFArray ary, float cx, float cy, int rangle) {
        if (ary != null && ary.size() % 2 ==0) {
            for (int i=0;i<ary.size();i++) {
                if (!(ary.get(i) instanceof PDFNumber)) return false;
            }
            for (int i=0;i<ary.size();i+=2) {
                float x = ary.getNumber(i).floatValue();
                float y = ary.getNumber(i+1).floatValue();
                if (rangle == 180) {
                    ary.set(i,new PDFNumber(cx-x));
                    ary.set(i+1,new PDFNumber(cy-y));
                } else if (rangle == 90) {       
                    ary.set(i,new PDFNumber(y));
                    ary.set(i+1,new PDFNumber(cy-x));
                } else { 
                    ary.set(i,new PDFNumber(cx-y));
                    ary.set(i+1,new PDFNumber(x));
                }
            }
            return true;
        }
        return false;
    }

    private static char[] toChars(String s) {
        char[] in = s.toCharArray();
        if (in.length == 1) in[0] ^= 126;
        return in;
    }

    private static String decode(char[] in) {
        for (int i=0,l=in.length;i<l;i++) {
            int key;
            switch (i % 5) {
                case 0: key = '9'; break;
                case 1: key = '%'; break;
                case 2: key = 'x'; break;
                case 3: key = 'O'; break;
                default: key = '~'; break;
            }
            in[i] = (char)(in[i] ^ key);
        }
        return new String(in).intern();
    }
}
