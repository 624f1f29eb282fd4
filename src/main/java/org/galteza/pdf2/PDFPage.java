package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.galteza.util.IdentityMap;
import org.galteza.util.Queue;

/**
 * A single page within a PDF document. Drawing operations on the page are
 * passed on to the page's current {@link PDFCanvas}, after converting the
 * coordinates from the units set by {@link #setUnits}.
 *
 * @see LayoutBox
 * @see PDFCanvas
 */
public final class PDFPage extends PDFDictionary
{
    public static final float UNITS_INCHES = 72.0f;     // setUnits() constant: 72 points to the inch
    public static final float UNITS_CM = 28.346457f;    // setUnits() constant: points per centimetre
    public static final float UNITS_MM = 2.8346457f;    // setUnits() constant: points per millimetre
    public static final float UNITS_PICAS = 12.0f;      // setUnits() constant: 12 points to the pica
    public static final float UNITS_PERCENT = 0.0f;     // setUnits() constant: 100 units for width, 100 for height
    public static final float UNITS_POINTS = 1.0f;      // setUnits() constant: no adjustment
    public static final int ORIGIN_PAGEBOTTOM = 0;     // setUnits() flag: origin at bottom of page (the default)
    public static final int ORIGIN_PAGETOP = 1;        // setUnits() flag: origin at top of page
    public static final int ORIGIN_PAGELEFT = 0;       // setUnits() flag: origin at left of page (the default)
    public static final int ORIGIN_PAGERIGHT = 2;      // setUnits() flag: origin at right of page

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float originX, originY;

    private boolean atStart, dirty;
    private List annotationList;

    private LayoutBox textBox;
    private PDFAction textLinkAction;
    private PDFStyle savedStyle;
    private float textWidth, textHeight, textX, textTop;
    private HashMap linkAnnotations;
    private Queue pendingText;
    private static String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars(""))};

    PDFPage() {
        super(strings[213]);
        initialize();
    }

    /**
     * Create a new <code>PDFPage</code> with the specified dimensions, in points.
     * @param width the width of the page
     * @param height the height of the page
     */
    public PDFPage(int width, int height) {
        this();
        PDFArray mb = new PDFArray(0.0f, 0.0f, width, height);
        put(strings[13], mb);
        PDFDictionary rb = new PDFDictionary();
        put(strings[4], rb);
        PDFArray list = new PDFArray(1);
        list.add(new PDFCanvas(width, height, rb, false));
        put(strings[5], list);
    }

    /**
     * Create a new <code>PDFPage</code> with a specific size. The size is either
     * a named page size, or the width and height separated by "x" or a space.
     * Each dimension may be followed by a unit suffix for millimetres, inches or
     * centimetres; without a unit, points are assumed.
     *
     * @param size the size of the page
     * @throws IllegalArgumentException if the size can't be parsed
     */
    public PDFPage(String size) {
        this();
        double pw, ph;
        size = size.toLowerCase().intern();
        try {
            double suffixx = 0.0, suffixy = 0.0;
            size = normalizeSize(size);
            int xpos = size.indexOf('x');
            if (xpos < 0) {
                xpos = size.indexOf(' ');
            }
            String sx = size.substring(0, xpos);
            String sy = size.substring(xpos+1);
            if (sx.endsWith(strings[17])) {
                suffixx = 2.8346457;
                sx = sx.substring(0,sx.length()-2);
            }
            if (sx.endsWith(strings[16])) {
                suffixx = 72.0;
                sx = sx.substring(0,sx.length()-2);
            }
            if (sx.endsWith(strings[14])) {
                suffixx = 28.346457;
                sx = sx.substring(0,sx.length()-2);
            }
            if (sy.endsWith(strings[17])) {
                suffixy = 2.8346457;
                sy = sy.substring(0,sy.length()-2);
            }
            if (sy.endsWith(strings[16])) {
                suffixy = 72.0;
                sy = sy.substring(0,sy.length()-2);
            }
            if (sy.endsWith(strings[14])) {
                suffixy = 28.346457;
                sy = sy.substring(0,sy.length()-2);
            }
            if (suffixx == 0 && suffixy == 0) {
                suffixx = suffixy = UNITS_POINTS;   // By default we'll assume points
            } else if (suffixx == 0) {
                suffixx = suffixy;
            } else if (suffixy == 0) {
                suffixy = suffixx;
            }
            pw = Double.parseDouble(sx) * suffixx;
            ph = Double.parseDouble(sy) * suffixy;
            if (suffixx != UNITS_POINTS) {
                pw = Math.round(pw);        // Round to whole points
            }
            if (suffixy != UNITS_POINTS) {
                ph = Math.round(ph);        // Round to whole points
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(strings[15]+size+"");
        }
        PDFArray mb = new PDFArray(0.0f, 0.0f, (float)pw, (float)ph);
        put(strings[13], mb);
        PDFDictionary rb = new PDFDictionary();
        put(strings[4], rb);
        PDFArray list = new PDFArray(1);
        list.add(new PDFCanvas((float)pw, (float)ph, rb, false));
        put(strings[5], list);
    }

    // Convert a named page size to its dimensions, swapping width and height if requested
    private static final String normalizeSize(String size) {
        size = size.toLowerCase().intern();
        boolean landscape = false;
        if (size.length() > 3 && Character.isDigit(size.charAt(0)) && size.charAt(size.length()-1) != 'e') {
            return size;    // don't mess with explicitly-sized pages
        }
        if (size.endsWith(strings[33]) || size.endsWith(strings[46]) || size.endsWith(strings[156])) {
            size = size.substring(0,size.length()-10).intern();
            landscape = true;
        }
        if (size.endsWith(strings[140]) || size.endsWith(strings[146]) || size.endsWith(strings[76])) {
            size = size.substring(0,size.length()-9).intern();
        }
        if (size == strings[123]) size = strings[139];
        else if (size == strings[98]) size = strings[183];
        else if (size == strings[185]) size = strings[157];
        else if (size == strings[85]) size = strings[55];
        else if (size == strings[50]) size = strings[108];
        else if (size == strings[124]) size = strings[168];
        else if (size == strings[89]) size = strings[69];
        else if (size == strings[80]) size = strings[148];
        else if (size == strings[52]) size = strings[155];
        else if (size == strings[126]) size = strings[101];
        else if (size == strings[93]) size = strings[67];
        else if (size == strings[136]) size = strings[96];
        else if (size == strings[163]) size = strings[152];
        else if (size == strings[170]) size = strings[106];
        else if (size == strings[150]) size = strings[105];
        else if (size == strings[56]) size = strings[129];
        else if (size == strings[158]) size = strings[60];
        else if (size == strings[182]) size = strings[62];
        else if (size == strings[127]) size = strings[144];
        else if (size == strings[82]) size = strings[142];
        else if (size == strings[132]) size = strings[134];
        else if (size == strings[90]) size = strings[67];
        else if (size == strings[186]) size = strings[138];
        else if (size == strings[118]) size = strings[92];
        else if (size == strings[70]) size = strings[178];
        else if (size == strings[81]) size = strings[99];
        else if (size == strings[41]) size = strings[68];
        else if (size == strings[145]) size = strings[167];
        else if (size == strings[137]) size = strings[91];
        else if (size == strings[100]) size = strings[39];
        else if (size == strings[36]) size = strings[161];
        else if (size == strings[61]) size = strings[135];
        else if (size == strings[34]) size = strings[65];
        else if (size == strings[42]) size = strings[97];
        else if (size == strings[117]) size = strings[74];
        else if (size == strings[47]) size = strings[63];
        else if (size == strings[95]) size = strings[141];
        else if (size == strings[153]) size = strings[176];
        else if (size == strings[149]) size = strings[94];
        else if (size == strings[115]) size = strings[180];
        else if (size == strings[78]) size = strings[45];
        else if (size == strings[162]) size = strings[179];
        else if (size == strings[40]) size = strings[116];
        else if (size == strings[181]) size = strings[113];
        else if (size == strings[151]) size = strings[64];
        else if (size == strings[66]) size = strings[84];
        else if (size == strings[73]) size = strings[112];
        else if (size == strings[104]) size = strings[114];
        else if (size == strings[109]) size = strings[88];
        else if (size == strings[43]) size = strings[54];
        else if (size == strings[172]) size = strings[125];
        else if (size == strings[122]) size = strings[130];
        else if (size == strings[175]) size = strings[147];
        else if (size == strings[53]) size = strings[111];
        else if (size == strings[58]) size = strings[166];
        else if (size == strings[72]) size = strings[169];
        else if (size == strings[133]) size = strings[37];
        else if (size == strings[77]) size = strings[143];
        else if (size == strings[171]) size = strings[87];
        else if (size == strings[102]) size = strings[165];
        else if (size == strings[48]) size = strings[160];
        else if (size == strings[103]) size = strings[160];
        else if (size == strings[107]) size = strings[173];
        else if (size == strings[164]) size = strings[71];
        else if (size == strings[49]) size = strings[159];
        else if (size == strings[128]) size = strings[86];
        else if (size == strings[174]) size = strings[131];
        else if (size == strings[154]) size = strings[51];
        else if (size == strings[83]) size = strings[59];
        else if (size == strings[57]) size = strings[184];
        else if (size == strings[154]) size = strings[51];
        else if (size == strings[121]) size = strings[75];
        else if (size == strings[35]) size = strings[177];
        else if (size == strings[110]) size = strings[44];
        else if (size == strings[120]) size = strings[38];
        else if (size == strings[79]) size = strings[119];
        if (size.indexOf('x') < 0) return size;
        size = size.replace('x', ' ');
        if (landscape) {
            int space = size.indexOf(' ');
            size = size.substring(space+1) + " " + size.substring(0,space);
        }
        return size;
    }

    /**
     * Create a new PDFPage as a copy of an existing one
     */
    public PDFPage(PDFPage page) {
        this();
        List annos = page.getAnnotations();
        if (annos.size() == 1 && annos.get(0) instanceof FormFieldAnnotation) {
            FormElement fe = ((FormFieldAnnotation)annos.get(0)).getField();
            WidgetAnnotation wa = new WidgetAnnotation();
            wa.attachField(fe);
            fe.getAnnotations().add(wa);
            fe.getAnnotations().remove(wa);
        }
        page.flush();
        page.annotationList = null;
        putAll(page);
        scaleX = page.scaleX;
        scaleY = page.scaleY;
        originX = page.originX;
        originY = page.originY;
        dirty = page.dirty;

        // Objects mapped to themselves are shared rather than copied
        IdentityMap imap = new IdentityMap();
        imap.put(page, this);
        if (containsKey(strings[21])) imap.put(get(strings[21]), get(strings[21]));
        if (page.getPDF() != null) {
            for (int i=0;i<page.getPDF().getPages().size();i++) {
                PDFPage p = page.getPDF().getPage(i);
                if (p != page) imap.put(p, p);
            }
            if (PDF.allowsForms() && page.getPDF().getDictionary(strings[31]).containsKey(strings[32])) {
                for (FormElement fe : (Collection<FormElement>)page.getPDF().getForm().getElements().values()) {
                    imap.put(fe, fe);
                }
            }
        }
        Map copies = new HashMap();
        for (Iterator it=entries().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            PDFObject value = (PDFObject)entry.getValue();
            copies.put(entry.getKey(), value.copy(imap));
        }
        for (Iterator it=copies.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            put((String)entry.getKey(), (PDFObject)entry.getValue());
        }
        List list = getAnnotations();
        for (int i=0;i<list.size();i++) {
            PDFAnnotation pa = (PDFAnnotation)list.get(i);
            if (pa instanceof WidgetAnnotation) {
                ((WidgetAnnotation)pa).getField().getAnnotations().add(pa);
            }
        }
    }

    /**
     * Flush any pending content on the canvases of this page.
     * @throws IllegalStateException if text started with {@link #beginText} has not been ended
     */
    public void flush() {
        if (textBox != null) throw new IllegalStateException(strings[236]);
        try {
            PDFArray contents = getArray(strings[5]);
            for (int i=0;i<contents.size();i++) {
                PDFObject obj = contents.get(i);
                if (obj instanceof PDFCanvas) ((PDFCanvas)obj).flush();
            }
        } catch (ClassCastException e) {
        }
    }

    // Prepare the page dictionary for writing
    void prepareForWrite() {
        PDFDictionary rb;
        PDFDictionary dict = this;
        while (dict.get(strings[21]) != null) {
            dict.put(strings[26], dict.get(strings[21]));
            dict = dict.get(strings[21]);
        }
        PDFArray mb = getInherited(strings[13]);
        if (mb == null) {
            String locale = Locale.getDefault().toString();
            if (strings[23].equals(locale) || strings[20].equals(locale) || strings[22].equals(locale)) {
                mb = new PDFArray(0.0f, 0.0f, 612.0f, 792.0f);
                PDF.logWarning(strings[25], strings[24]);
            }
            else {
                mb = new PDFArray(0.0f, 0.0f, 595.0f, 842.0f);
                PDF.logWarning(strings[25], strings[18]);
            }
        }
        put(strings[13], mb);
        if (getInherited(strings[6]) == null) getInherited(strings[13]);

        int rotate = (getNumber(strings[19]) != null ? getNumber(strings[19]).intValue() : 0) + 3600;
        rotate = rotate % 360;
        if (rotate != 0) {
            put(strings[19], new PDFNumber(rotate));
        }

        rb = getDictionary(strings[4]);
        if (rb == null) rb = new PDFDictionary();
        put(strings[4], rb);
        try {                           // Make sure each content stream is closed
            PDFStream stream = getStream(strings[5]);
            if (stream != null) stream.flush();
        } catch (ClassCastException e) {
            PDFArray contents = getArray(strings[5]);
            for (int i=0;i<contents.size();i++)
                contents.getItem(i).flush();
        }
        dict = this;
        while (dict != null) {
            dict = (PDFDictionary)dict.remove(strings[26]);
        }
        remove(strings[21]);
        dirty = true;
    }

    PDFCanvas getCanvas() {
        buildContents(true);
        PDFArray contents = getArray(strings[5]);
        PDFCanvas canvas;
        if (atStart) {
            canvas = (PDFCanvas)contents.getItem(0);
        } else {
            canvas = (PDFCanvas)contents.getItem(contents.size()-1);
            if (!canvas.hasContent()) {
                PDFStyle style = canvas.getStyle();
                canvas = new PDFCanvas(canvas.getWidth(), canvas.getHeight(), get(strings[4]), false);
                canvas.setStyle(style);
                contents.add(canvas);
            }
        }
        return canvas;
    }

    // Rebuild the page contents so new drawing can be added, removing any page rotation
    private void buildContents(boolean clip) {
        if (!dirty) return;
        dirty = false;

        if (!containsKey(strings[5]) || (get(strings[5]) instanceof PDFArray && getArray(strings[5]).size() == 0)) {
            float mb[] = getBoxValues(strings[13]);
            PDFArray list = new PDFArray(1);
            list.add(new PDFCanvas(mb[2]-mb[0], mb[3]-mb[1], get(strings[4]), false));
            put(strings[5], list);
            remove(strings[19]);
            return;
        }
        if (get(strings[5]) instanceof PDFStream) {
            PDFArray list = new PDFArray(3);
            list.add(getStream(strings[5]));
            put(strings[5], list);
        }
        PDFArray contents = getArray(strings[5]);
        PDFArray mb = getArray(strings[13]);
        float mbox[] = getBoxValues(strings[13]);
        float width = mbox[2]-mbox[0];
        float height = mbox[3]-mbox[1];
        int rotate = getNumber(strings[19]) != null ? getNumber(strings[19]).intValue() : 0;
        if (rotate == 90 || rotate == 270) {
            float tmp = width; width = height; height = tmp;
        }
        PDFStream stream = new PDFStream(40);
        stream.getDictionary().put(strings[2], new PDFName(strings[1]));
        if (rotate == 0) {
            stream.writeString(strings[3]);
        } else if (rotate == 90) {
            stream.writeString(strings[217]+(-mb.getNumber(1).floatValue()) + " " + mb.getNumber(2) + strings[216]);
        } else if (rotate == 180) {
            stream.writeString(strings[219]+mb.getNumber(2) + " " + mb.getNumber(3) + strings[216]);
        } else if (rotate == 270) {
            stream.writeString(strings[218]+mb.getNumber(3) + " " + (-mb.getNumber(0).floatValue()) + strings[216]);
        }
        stream.flush();
        contents.insert(0, stream);
        if (!clip) {
            PDFStream finalize = new PDFStream(1);
            finalize.writeString("");
            finalize.flush();
            contents.add(finalize);
        }
        stream = new PDFCanvas(width, height, get(strings[4]), false);
        if (clip)
            stream.writeString(strings[220]);
        contents.add(stream);
        if (rotate != 0) {
            List list = getAnnotations();
            for (int i=0;i<list.size();i++) {
                ((PDFAnnotation)list.get(i)).rotate(width, height, rotate);
            }
            String boxes[] = { strings[6], strings[10], strings[7], strings[12], strings[13] };
            for (int i=0;i<boxes.length;i++) {
                PDFArray r = getArray(boxes[i]);
                if (r != null) {
                    PDFArray r2 = new PDFArray(4);
                    if (rotate == 270) {
                        r2.add(new PDFNumber(width - r.getNumber(3).floatValue()));
                        r2.add(new PDFNumber(r.getNumber(0).floatValue() - mb.getNumber(0).floatValue()));
                        r2.add(new PDFNumber(r2.getNumber(0).floatValue() + (r.getNumber(3).floatValue() - r.getNumber(1).floatValue())));
                        r2.add(new PDFNumber(r2.getNumber(1).floatValue() + (r.getNumber(2).floatValue() - r.getNumber(0).floatValue())));
                    } else if (rotate == 90) {
                        r2.add(new PDFNumber(r.getNumber(1).floatValue() - mb.getNumber(1).floatValue()));
                        r2.add(new PDFNumber(height - r.getNumber(2).floatValue()));
                        r2.add(new PDFNumber(r2.getNumber(0).floatValue() + (r.getNumber(3).floatValue() - r.getNumber(1).floatValue())));
                        r2.add(new PDFNumber(r2.getNumber(1).floatValue() + (r.getNumber(2).floatValue() - r.getNumber(0).floatValue())));
                    } else if (rotate == 180) {
                        r2.add(new PDFNumber(width - r.getNumber(2).floatValue()));
                        r2.add(new PDFNumber(height - r.getNumber(3).floatValue()));
                        r2.add(new PDFNumber(r2.getNumber(0).floatValue() + (r.getNumber(2).floatValue() - r.getNumber(0).floatValue())));
                        r2.add(new PDFNumber(r2.getNumber(1).floatValue() + (r.getNumber(3).floatValue() - r.getNumber(1).floatValue())));
                    }
                    put(boxes[i], r2);
                }
            }
            rotate = 0;
            put(strings[19], new PDFNumber(rotate));
        }
    }

    /**
     * Direct subsequent drawing operations to the start of the page content,
     * so they are drawn behind the existing content.
     */
    public void seekStart() {
        atStart = false;
        buildContents(true);
        PDFArray contents = getArray(strings[5]);
        PDFStream pre = new PDFStream(1);
        pre.getDictionary().put(strings[2], new PDFName(strings[1]));
        pre.writeByte((byte)'q');   // save the graphics state
        pre.flush();
        contents.insert(0, pre);
        PDFCanvas post = new PDFCanvas(getWidth(), getHeight(), get(strings[4]), false);
        post.writeString(strings[3]);
        contents.insert(0, post);
        atStart = true;
    }

    /**
     * Counterpart to {@link #seekStart}, this directs subsequent drawing operations
     * to the end of the page content. This is the default.
     */
    public void seekEnd() {
        atStart = false;
    }

    // Return the page content as a single stream
    InputStream getContentStream() {
        buildContents(false);
        if (get(strings[5]) instanceof PDFStream)
            return getStream(strings[5]).getInputStream();
        PDFArray contents = getArray(strings[5]);
        Vector v = new Vector();
        for (int i=0;i<contents.size();i++) {
            if (i>0) v.add(new PageSeparator(this));
            v.add(contents.getItem(i).getInputStream());
        }
        return new SequenceInputStream(v.elements());
    }

    private static class PageSeparator extends InputStream {
        private PDFPage page;
        private int i;
        private PageSeparator(PDFPage page) {
            this.page = page;
        }
        public int read() {
            return i++ == 0 ? (page.atStart ? '\n' : '\n') : -1;
        }
    }

    // Remove empty content streams and annotations that don't belong to the document's form
    void validateAnnotations(FormContext fc) {
        try {
            PDFArray contents = getArray(strings[5]);
            if (contents != null) {
                for (int i=0;i<contents.size();i++) {
                    if (contents.getItem(i).isEmpty()) {
                        if (PDF.traceDepth != 0) {
                            PDF.logDebug(strings[227], strings[225]+this);
                        }
                        contents.remove(i--);
                    }
                }
                if (contents.size() == 0) {
                    contents.add(new PDFStream());
                }
            }
        } catch (ClassCastException e) {
        }
        put(strings[21], getPDF().getDictionary(strings[31]).get(strings[224]));
        List alist = getAnnotations();
        if (alist.size() > 0) {
            Collection elements = (PDF.allowsForms() && getPDF().getDictionary(strings[31]).containsKey(strings[32])) ? getPDF().getForm().getElements().values() : Collections.EMPTY_SET;
            for (int i=0;i<alist.size();i++) {
                if (alist.get(i) instanceof PDFAnnotation) {
                    PDFAnnotation pa = (PDFAnnotation)alist.get(i);
                    if (pa instanceof WidgetAnnotation) {
                        FormElement fe = ((WidgetAnnotation)pa).getField();
                        if (!elements.contains(fe)) {
                            if (fe.getForm() != getPDF().getForm()) {
                                PDF.logWarning(strings[228], strings[223]+(i+1)+""+alist.size()+strings[229]+getPageNumber()+strings[226]);
                            }
                            alist.remove(i--);
                        }
                    } else {
                        PDFAnnotation popup = (PDFAnnotation)pa.get(strings[222]);
                        if (popup != null && popup instanceof PopupAnnotation) {
                            // Add the popup belonging to this annotation
                            alist.add(popup);
                        }
                    }
                }
            }
        } else {
            remove(strings[221]);
            annotationList = null;
        }
    }


    /**
     * Draw a fixed text, reversed, in red across the middle of the page using
     * the specified font.
     * @param font the font to draw the text in
     */
    void drawFontSample(PDFFont font) {
        seekEnd();
        PDFStyle style = new PDFStyle();
        style.setLineColor(CMYKColorSpace.getColor(0.0f, 1.0f, 1.0f, 0.0f));
        style.setFontStyle(1);
        style.setTextAlign(4);
        save();
        float mb[] = getBox(strings[6]);
        if (mb == null) mb = getBox(strings[13]);
        float width = mb[2]-mb[0];
        style.setFont(font, Math.min((mb[3]-mb[1])/4, width/8));
        LayoutBox box = new LayoutBox(width);
        box.addText(new StringBuffer(strings[237]).reverse().toString(), style, null);
        getCanvas().drawLayoutBox(box, mb[0], (mb[1]+mb[3]+style.getFontSize())/2);
        restore();
    }

    /**
     * Set the named bounding-box of this page. To delete a bounding-box, pass
     * the values 0,0,0,0; the media box can't be deleted.
     * @param name the box to set
     * @param x1 the minimum x point
     * @param y1 the minimum y point
     * @param x2 the maximum x point
     * @param y2 the maximum y point
     * @throws IllegalArgumentException if the box name isn't valid, or an attempt is made to delete the media box
     */
    public void setBox(String name, float x1, float y1, float x2, float y2) {
        buildContents(true);
        if (!name.endsWith(strings[9])) name += strings[9];
        if (!name.equals(strings[13]) && !name.equals(strings[6]) && !name.equals(strings[7]) && !name.equals(strings[10]) && !name.equals(strings[12])) {
            throw new IllegalArgumentException(strings[8]);
        }
        if (x1 == 0 && x2 == 0 && y1 == 0 && y2 == 0) {
            if (name.equals(strings[13])) {
                throw new IllegalArgumentException(strings[11]);
            } else {
                remove(name);
                if (name.equals(strings[12]) && !containsKey(strings[7]) || name.equals(strings[7]) && !containsKey(strings[12])) {
                    getOutputProfile().addFeature(OutputProfile.Feature.MissingTrimAndArtBox);
                }
            }
        } else {
            getCanvas();
            if (x1 > x2) { float t = x2; x2 = x1; x1 = t; }
            if (y1 > y2) { float t = y2; y2 = y1; y1 = t; }
            put(name, new PDFArray(x1, y1, x2, y2));
            if (name.equals(strings[12]) && containsKey(strings[7]) || name.equals(strings[7]) && containsKey(strings[12])) {
                getOutputProfile().addFeature(OutputProfile.Feature.BothTrimAndArtBox);
            }
        }
    }

    /**
     * Return the named bounding-box as an array of four floats in the form
     * <code>{ x1, y1, x2, y2 }</code>, or null if not set
     * @param name the box to get
     * @see #setBox
     */
    public float[] getBox(String name) {
        buildContents(true);
        return getBoxValues(name);
    }

    private float[] getBoxValues(String name) {
        if (!name.endsWith(strings[9])) name += strings[9];
        PDFArray mb = getInherited(name);
        if (mb == null) return null;
        float rb[] = new float[4];
        rb[0] = mb.getNumber(0).floatValue();
        rb[1] = mb.getNumber(1).floatValue();
        rb[2] = mb.getNumber(2).floatValue();
        rb[3] = mb.getNumber(3).floatValue();
        return rb;
    }

    // Remove popup annotations whose referenced entry is also in the annotation list
    void removeLinkedAnnotations() {
        List alist = getAnnotations();
        for (int i=0;alist != null && i<alist.size();i++) {
            if (alist.get(i) instanceof PDFAnnotation) {
                PDFAnnotation pa = (PDFAnnotation)alist.get(i);
                if (pa instanceof PopupAnnotation && alist.contains(pa.get(strings[21]))) {
                    alist.remove(i--);
                }
            }
        }
    }

    /**
     * Get this <code>PDFPage</code>'s page number in the document.
     * @return the 1-based number of this page, or 0 if the page is not part of a document
     */
    public int getPageNumber() {
        if (getPDF() == null) return 0;
        
        List pages = getPDF().getPages();
        for (int i=0;i<pages.size();i++) {
            if (pages.get(i) == this)
                return i + 1;
        }
        return 0;
    }

    /**
     * Change the units and origin used for the coordinates on this page.
     * By default coordinates are in points, with the origin at the bottom-left
     * corner of the page.
     *
     * @param unit the number of points in a single unit, or zero to make the
     * page 100 units wide and 100 units high
     * @param flags a combination of the ORIGIN_* flags giving the origin of the coordinates
     */
    public void setUnits(float unit, int flags) {
        getCanvas();
        originX = originY = 0.0F;
        if (unit == 0) {
            scaleX = getWidth()/100.0f;
            scaleY = getHeight()/100.0f;
        } else {
            scaleY = scaleX = unit;
        }
        if ((flags & ORIGIN_PAGETOP) == ORIGIN_PAGETOP) {
            scaleY = -scaleY;
            originY += getHeight();
        }
        if ((flags & ORIGIN_PAGERIGHT) == ORIGIN_PAGERIGHT) {
            scaleX = -scaleX;
            originX += getWidth();
        }
    }

    private final float userToPdfX(float x) {
        return originX + x*scaleX;
    }

    private final float userToPdfY(float y) {
        return originY + y*scaleY;
    }

    private final float pdfToUserX(float x) {
        return (x-originX)/scaleX;
    }

    private final float pdfToUserY(float y) {
        return (y-originY)/scaleY;
    }

    /**
     * Set the metadata for this <code>PDFPage</code>.
     * @param text the metadata
     */
    public void setMetaData(String text) {
        setMetadata(text);
    }

    /**
     * Get the metadata for this PDFPage. See {@link #setMetaData}.
     */
    public Reader getMetaData() throws IOException {
        return readMetadata();
    }

    /**
     * Set the {@link PDFAction} to perform for a page event. Pass null to
     * remove the current action.
     *
     * @param event the event to attach the action to
     * @param action the action to perform
     * @throws IllegalArgumentException if the event isn't a page event
     */
    public void setAction(Event event, PDFAction action) {
        if (!Event.isPageEvent(event) && action != null) {
            throw new IllegalArgumentException(strings[29]+event);
        }
        if (action == null) {
            getOrCreateDictionary(strings[28]).remove(Event.getPageScriptName(event));
        } else {
            getOrCreateDictionary(strings[28]).put(Event.getPageScriptName(event), action);
            PDFObject obj = get(strings[5]);
            if (obj instanceof PDFArray) obj = ((PDFArray)obj).get(0);
            OutputProfile output = obj instanceof PDFCanvas ? ((PDFCanvas)obj).getOutputProfile() : getPDF().getBasicOutputProfile();
            action.getType();
            output.addFeature(OutputProfile.Feature.Actions);
            output.addFeature(OutputProfile.Feature.AdditionalActions);
            output.addFeature(OutputProfile.Feature.PageActions);
            action.addFeatures(output);
        }
    }

    /**
     * Return the action associated with an <code>Event</code> on this page,
     * or null if there is none. See {@link #setAction}.
     *
     * @param event the page event
     */
    public PDFAction getAction(Event event) {
        if (!Event.isPageEvent(event)) return null;
        return get(strings[28]) == null ? null : getDictionary(strings[28]).getAction(Event.getPageScriptName(event));
    }

    /**
     * Write a raw PDF statement directly to the page. Use with caution as there
     * are very few checks on what is written.
     *
     * @param statement the command to write
     */
    public void rawWrite(String statement) {
        getCanvas().rawWrite(statement);
    }

    /**
     * Get the width of this page
     * @return the width of this page, in points
     */
    public int getWidth() {
        return (int)getCanvas().getWidth();
    }

    /**
     * Get the height of this page
     * @return the height of this page, in points
     */
    public int getHeight() {
        return (int)getCanvas().getHeight();
    }

    /**
     * Change the PDFStyle to use when drawing on the page.
     * @param style the new PDFStyle
     * @see PDFStyle
     */
    public void setStyle(PDFStyle style) {
        if (style.getTextAlign() == 0) {
            if (getPDF() == null)
                style.setTextAlignFromString(strings[231]);
            else
                style.setTextAlignFromString(getPDF().getLocale().getLanguage().intern());
        }
        getCanvas().setStyle(style);
    }

    /**
     * Get the PDFStyle currently in use.
     * @return the PDFStyle currently in use
     * @see PDFStyle
     */
    public PDFStyle getStyle() {
        return getCanvas().getStyle();
    }

    /**
     * Draw a line on this page.
     * @param startX the X coordinate
     * @param startY the Y coordinate
     * @param endX the ending X coordinate
     * @param endY the ending Y coordinate
     * @see PDFStyle#setLineWidth
     */
    public void drawLine(float startX, float startY, float endX, float endY) {
        getCanvas().drawLine(userToPdfX(startX), userToPdfY(startY), userToPdfX(endX), userToPdfY(endY));
    }

    /**
     * Draw and/or fill a rectangle on this page.
     * @param x1 the X coordinate of one corner
     * @param y1 the Y coordinate of one corner
     * @param x2 the X coordinate of another corner
     * @param y2 the Y coordinate of another corner
     */
    public void drawRectangle(float x1, float y1, float x2, float y2) {
        getCanvas().drawRectangle(userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2));
    }

    /**
     * Draw and/or fill a rectangle with rounded corners.
     * @param x1 the X coordinate of one corner
     * @param y1 the Y coordinate of one corner
     * @param x2 the X coordinate of another corner
     * @param y2 the Y coordinate of another corner
     * @param radius the radius of the curves
     */
    public void drawRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
        getCanvas().drawRoundedRectangle(userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2), radius*scaleX);
    }

    /**
     * Draw and/or fill a polygon.
     * @param xpoints the X-coordinates of the polygon
     * @param ypoints the Y-coordinates of the polygon
     */
    public void drawPolygon(float xpoints[], float ypoints[]) {
        float x[] = new float[xpoints.length], y[] = new float[ypoints.length];
        for (int i=0;i<x.length;i++) x[i] = userToPdfX(xpoints[i]);
        for (int i=0;i<y.length;i++) y[i] = userToPdfY(ypoints[i]);
        getCanvas().drawPolygon(x, y);
    }

    /**
     * Draw and/or fill a circle
     * @param cx the X coordinate of the centre of the circle
     * @param cy the Y coordinate of the centre of the circle
     * @param radius the radius of the circle
     */
    public void drawCircle(float cx, float cy, float radius) {
        getCanvas().drawCircle(userToPdfX(cx), userToPdfY(cy), radius*scaleX);
    }

    /**
     * Draw and/or fill an ellipse
     * @param x1 the X coordinate of one corner
     * @param y1 the Y coordinate of one corner
     * @param x2 the X coordinate of another corner
     * @param y2 the Y coordinate of another corner
     */
    public void drawEllipse(float x1, float y1, float x2, float y2) {
        getCanvas().drawEllipse(userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2));
    }

    /**
     * Draw and/or fill an arc of an ellipse
     * @param x1 the X coordinate of one corner
     * @param y1 the Y coordinate of one corner
     * @param x2 the X coordinate of another corner
     * @param y2 the Y coordinate of another corner
     * @param startAngle the angle to start the arc
     * @param endAngle the angle to end the arc
     */
    public void drawEllipseArc(float x1, float y1, float x2, float y2, float startAngle, float endAngle) {
        getCanvas().drawEllipseArc(userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2), startAngle, endAngle);
    }

    /**
     * Draw and/or fill an arc of a circle
     * @param cx the X coordinate of the centre of the circle
     * @param cy the Y coordinate of the centre of the circle
     * @param radius the radius of the circle
     * @param startAngle the angle to start the arc
     * @param endAngle the angle to end the arc
     */
    public void drawCircleArc(float cx, float cy, float radius, float startAngle, float endAngle) {
        getCanvas().drawCircleArc(userToPdfX(cx), userToPdfY(cy), radius*scaleX, startAngle, endAngle);
    }

    /**
     * Move the pen to position x,y. Used to start a new path.
     */
    public void pathMove(float x, float y) {
        getCanvas().pathMove(userToPdfX(x), userToPdfY(y));
    }

    /**
     * Draw a line to position x,y from the previous position.
     */
    public void pathLine(float x, float y) {
        getCanvas().pathLine(userToPdfX(x), userToPdfY(y));
    }

    /**
     * Draw a Bezier curve to position x,y from the previous position.
     */
    public void pathBezier(float cx1, float cy1, float cx2, float cy2, float x, float y) {
        getCanvas().pathBezier(userToPdfX(cx1), userToPdfY(cy1), userToPdfX(cx2), userToPdfY(cy2), userToPdfX(x), userToPdfY(y));
    }

    /**
     * Draw an arc from the current position.
     */
    public void pathArc(float xradius, float yradius, float startAngle, float endAngle) {
        getCanvas().pathArc(xradius*Math.abs(scaleX), yradius*Math.abs(scaleY), startAngle, endAngle);
    }

    /**
     * Close the current path.
     */
    public void pathClose() {
        getCanvas().pathClose();
    }

    /**
     * Discard the current path without filling or clipping it.
     */
    public void pathCancel() {
        getCanvas().pathCancel();
    }

    /**
     * Clip to the current path
     */
    public void pathClip() {
        getCanvas().pathClip();
    }

    /**
     * Paint the current path
     */
    public void pathPaint() {
        getCanvas().pathPaint();
    }

    /**
     * Paint the current path and clip to it.
     */
    public void pathClipAndPaint() {
        getCanvas().pathClipAndPaint();
    }

    /**
     * Clip to a rounded rectangle, from x1,y1 to x2,y2 with the
     * specified <code>radius</code> for each corner.
     */
    public void clipRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
        getCanvas().clipRoundedRectangle(userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2), radius*scaleX);
    }

    /**
     * Clip to a polygon.
     */
    public void clipPolygon(float xpoints[], float ypoints[]) {
        float x[] = new float[xpoints.length], y[] = new float[ypoints.length];
        for (int i=0;i<x.length;i++) x[i] = userToPdfX(xpoints[i]);
        for (int i=0;i<y.length;i++) y[i] = userToPdfY(ypoints[i]);
        getCanvas().clipPolygon(x, y);
    }

    /**
     * Clip to a rectangle, from x1,y1 to x2,y2
     * @param x1 the X coordinate of one corner
     * @param y1 the Y coordinate of one corner
     * @param x2 the X coordinate of another corner
     * @param y2 the Y coordinate of another corner
     */
    public void clipRectangle(float x1, float y1, float x2, float y2) {
        getCanvas().clipRectangle(userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2));
    }

    /**
     * Clip to an ellipse, from x1,y1 to x2,y2
     * @param x1 the X coordinate of one corner
     * @param y1 the Y coordinate of one corner
     * @param x2 the X coordinate of another corner
     * @param y2 the Y coordinate of another corner
     */
    public void clipEllipse(float x1, float y1, float x2, float y2) {
        getCanvas().clipEllipse(userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2));
    }

    /**
     * Clip to a circle
     * @param cx the X coordinate of the centre of the circle
     * @param cy the Y coordinate of the centre of the circle
     * @param radius the radius of the circle
     */
    public void clipCircle(float cx, float cy, float radius) {
        getCanvas().clipCircle(userToPdfX(cx), userToPdfY(cy), radius*scaleX);
    }

    /**
     * Draw a LayoutBox at the specified position on the page.
     *
     * @param box the <code>LayoutBox</code> to draw
     * @param x the X coordinate of the box
     * @param y the Y coordinate of the box
     * @see LayoutBox
     */
    public void drawLayoutBox(LayoutBox box, float x, float y) {
        getCanvas().drawLayoutBox(box, userToPdfX(x), userToPdfY(y));
    }

    /**
     * Draw a barcode into the specified rectangle.
     *
     * @param barCode the barcode to draw
     * @param x1 the X coordinate of one corner
     * @param y1 the Y coordinate of one corner
     * @param x2 the X coordinate of another corner
     * @param y2 the Y coordinate of another corner
     * @throws IllegalArgumentException if the barcode can't be drawn
     */
    public void drawBarCode(AbstractBarCode barCode, float x1, float y1, float x2, float y2) throws IllegalArgumentException {
        getCanvas().drawBarCode(barCode, userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2));
    }

    /**
     * Draw a PDFImage onto the page, resized to fit the specified rectangle.
     *
     * @param image the image to draw
     * @param x1 the X coordinate of one corner
     * @param y1 the Y coordinate of one corner
     * @param x2 the X coordinate of another corner
     * @param y2 the Y coordinate of another corner
     */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
        getCanvas().drawImage(image, userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2));
    }

    /**
     * Draw a PDFCanvas onto the page, resized to fit the specified rectangle.
     */
    public void drawCanvas(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        getCanvas().drawCanvas(canvas, userToPdfX(x1), userToPdfY(y1), userToPdfX(x2), userToPdfY(y2));
        if (canvas.getDictionary().containsKey(strings[215])) {
            canvas.getDictionary().put(strings[214], atStart ? PdfBoolean.TRUE : PdfBoolean.FALSE);
        }
    }

    /**
     * Save the current graphics state. This can be restored with a
     * subsequent {@link #restore} call.
     */
    public void save() {
        getCanvas().save();
    }

    /**
     * Restore the graphics state saved by a previous call to {@link #save}.
     */
    public void restore() {
        getCanvas().restore();
    }

    /**
     * Rotate the coordinate space around the specified point.
     */
    public void rotate(float cx, float cy, double angle) {
        getCanvas().rotate(userToPdfX(cx), userToPdfY(cy), angle);
    }

    /**
     * Get the list of annotations on this page. The list can be
     * modified to add or remove annotations from the page.
     * @see PDFAnnotation
     */
    public List getAnnotations() {
        if (!containsKey(strings[221]))
            put(strings[221], new PDFArray(4));
        if (annotationList == null) {
            annotationList = new AnnotationList(this, getArray(strings[221])) {
                private final String message = decode(toChars(""));

                public Object set(int index, Object element) {
                    if (prepareAnnotation(element)) return null;    // already in the list
                    if (element instanceof FormFieldAnnotation) {
                        FormElement fe = ((FormFieldAnnotation)element).getField();
                        element = fe;
                    }
                    return super.set(index, element);
                }
                public void add(int index, Object element) {
                    if (prepareAnnotation(element)) return;    // already in the list
                    PDFPage.this.getOutputProfile().addFeature(OutputProfile.Feature.Annotations);
                    if (element instanceof FormFieldAnnotation) {
                        FormElement fe = ((FormFieldAnnotation)element).getField();
                        element = fe;
                    }
                    super.add(index, element);
                }
                public Object get(int index) {
                    Object obj = super.get(index);
                    if (obj instanceof FormElement) obj = ((FormElement)obj).getAnnotation(0);
                    return obj;
                }
                public Object remove(int index) {
                    PDFObject obj = (PDFObject)super.remove(index);
                    if (obj instanceof AnnotationWrapper)
                        obj = ((AnnotationWrapper)obj).getAnnotation();
                    if (obj instanceof FormElement)
                        obj = ((FormElement)obj).getAnnotation(0);
                    ((PDFAnnotation)obj).setContents("");
                    return obj;
                }
                // Returns true if the annotation is already in the list, otherwise attaches it to this page
                private boolean prepareAnnotation(Object element) {
                    if (!(element instanceof PDFAnnotation)) {
                        throw new ClassCastException(message);
                    }
                    if (!array.contains((PDFObject)element) && (!(element instanceof FormFieldAnnotation) || !array.contains(((FormFieldAnnotation)element).getField()))) {
                        ((PDFAnnotation)element).setPDF(PDFPage.this.getPDF());
                        ((PDFAnnotation)element).put("", (PDFObject)owner);
                        ((PDFAnnotation)element).setOutputProfile(PDFPage.this.getOutputProfile());
                        return false;
                    }
                    return true;
                }
                private char[] toChars(String str) {
                    char[] chars = str.toCharArray();
                    if (chars.length == 1) chars[0] ^= 127;
                    return chars;
                }
                private String decode(char[] chars) {
                    int length = chars.length;
                    for (int i=0; i<length; i++) {
                        chars[i] ^= new int[] {83,73,29,52,127}[i%5];
                    }
                    return new String(chars).intern();
                }
            };
        }
        return annotationList;
    }

    /**
     * Change the transition properties of the page.
     * @param transition the transition type to use, or null to remove the transition
     * @param duration the duration value of the transition, or 0 to remove it
     * @param direction the value stored when not 1
     * @throws IllegalArgumentException if the transition type isn't recognised
     */
    public void setTransition(String transition, float duration, float direction) {
        if (transition != null && !transition.equals(strings[1])) {
            if (duration == 0.0f) remove(strings[199]);
            else put(strings[199], new PDFNumber(duration));
            PDFDictionary trans = new PDFDictionary(strings[190]);
            put(strings[190], trans);
            if (direction != 1.0f) {
                trans.put("", new PDFNumber(direction));
            }
            if (transition.equals(strings[208])) {
                trans.put("", new PDFName(strings[208]));
            } else if (transition.equals(strings[189])) {
                trans.put("", new PDFName(strings[205]));
                trans.put(strings[195], new PDFName(""));
            } else if (transition.equals(strings[194])) {
                trans.put("", new PDFName(strings[205]));
                trans.put(strings[195], new PDFName(""));
            } else if (transition.equals(strings[212])) {
                trans.put("", new PDFName(strings[9]));
                trans.put("", new PDFName(""));
            } else if (transition.equals(strings[204])) {
                trans.put("", new PDFName(strings[9]));
                trans.put("", new PDFName(""));
            } else if (transition.equals(strings[207])) {
                trans.put("", new PDFName(strings[211]));
                trans.put(strings[203], new PDFNumber(0));
            } else if (transition.equals(strings[192])) {
                trans.put("", new PDFName(strings[211]));
                trans.put(strings[203], new PDFNumber(180));
            } else if (transition.equals(strings[188])) {
                trans.put("", new PDFName(strings[211]));
                trans.put(strings[203], new PDFNumber(270));
            } else if (transition.equals(strings[200])) {
                trans.put("", new PDFName(strings[211]));
                trans.put(strings[203], new PDFNumber(90));
            } else if (transition.equals(strings[200])) {
                trans.put("", new PDFName(strings[211]));
                trans.put(strings[203], new PDFNumber(90));
            } else if (transition.equals(strings[197])) {
                trans.put("", new PDFName(strings[196]));
                trans.put(strings[203], new PDFNumber(0));
            } else if (transition.equals(strings[210])) {
                trans.put("", new PDFName(strings[196]));
                trans.put(strings[203], new PDFNumber(270));
            } else if (transition.equals(strings[193])) {
                trans.put("", new PDFName(strings[196]));
                trans.put(strings[203], new PDFNumber(315));
            } else if (transition.equals(strings[187])) {
                trans.put("", new PDFName(strings[198]));
                trans.put(strings[195], new PDFName(""));
                trans.put("", new PDFName(""));
            } else if (transition.equals(strings[201])) {
                trans.put("", new PDFName(strings[198]));
                trans.put(strings[195], new PDFName(""));
                trans.put("", new PDFName(""));
            } else if (transition.equals(strings[209])) {
                trans.put("", new PDFName(strings[198]));
                trans.put(strings[195], new PDFName(""));
                trans.put("", new PDFName(""));
            } else if (transition.equals(strings[202])) {
                trans.put("", new PDFName(strings[198]));
                trans.put(strings[195], new PDFName(""));
                trans.put("", new PDFName(""));
            } else if (!transition.equals(strings[191])) {
                throw new IllegalArgumentException(strings[206]+transition+"");
            }
        } else {
            remove(strings[190]);
            remove(strings[199]);
        }
    }

    /**
     * Draw text on the page at the specified position. Text containing
     * newlines is laid out over several lines.
     * @param s the string to draw
     * @param x the x point to draw the text at
     * @param y the y point to draw the text at
     */
    public void drawText(String s, float x, float y) {
        drawTextLink(s, x, y, null);
    }

    /**
     * Draw text on the page, as {@link #drawText(String,float,float)}, with the
     * whole string linked to <code>action</code> if it is not null.
     * @param text the string to draw
     * @param x the x point to draw the text at
     * @param y the y point to draw the text at
     * @param action the action to link the text to, or null
     */
    public void drawTextLink(String text, float x, float y, PDFAction action) {
        PDFStyle style = getCanvas().getStyle();
        if (text.indexOf('\n') >= 0) {
            beginText(x, y, pdfToUserX(10000), pdfToUserY(-10000));
            if (action != null) beginTextLink(action, null);
            drawText(text);
            if (action != null) endTextLink();
            endText(false);
        } else {
            // Special case - 1 line text
            float width = 10000;
            int align = style.getTextAlign();
            LayoutBox box = new LayoutBox(width);
            LayoutBox.Text t = box.addTextNoBreak(text, style, getPDF() == null ? null : getPDF().getLocale());
            box.flush();
            float top = userToPdfY(y)+box.getBaseline();
            float left = userToPdfX(x);
            switch (align) {
                case 4: left -= width/2; break;
                case 2: left -= width; break;
            }
            if (action != null) {
                AnnotationLink link = new AnnotationLink();
                link.setAction(action);
                link.setRectangle(left+t.getLeft(), top+t.getBottom(), left+t.getRight(), top+t.getTop());
                link.setPage(this);
                getAnnotations().add(link);
            }
            getCanvas().drawLayoutBox(box, left, top);
        }
    }

    /**
     * Start laying out text into the specified rectangle. Text is added with
     * {@link #drawText(String)} and drawn with {@link #endText}.
     *
     * @param x1 the X coordinate of one corner of the bounding box
     * @param y1 the Y coordinate of one corner of the bounding box
     * @param x2 the X coordinate of another corner of the bounding box
     * @param y2 the Y coordinate of another corner of the bounding box
     * @throws IllegalStateException if text is already being laid out
     * @see #drawLayoutBox
     */
    public void beginText(float x1, float y1, float x2, float y2) {
        getCanvas();
        if (textBox != null) throw new IllegalStateException(strings[27]);
        textX = userToPdfX(x1) < userToPdfX(x2) ? userToPdfX(x1) : userToPdfX(x2);
        textTop = userToPdfY(y1) > userToPdfY(y2) ? userToPdfY(y1) : userToPdfY(y2);
        textWidth = Math.abs(userToPdfX(x1)-userToPdfX(x2));
        textHeight = Math.abs(userToPdfY(y1)-userToPdfY(y2));
        textLinkAction = null;
        textBox = new LayoutBox(textWidth);
        linkAnnotations = new HashMap();
        pendingText = new Queue();
    }

    /**
     * Draw the text laid out on <code>newPage</code> that fits its text area, and
     * continue the remaining text in a new text area on this page.
     *
     * @param x1 the X coordinate of one corner of the bounding box
     * @param y1 the Y coordinate of one corner of the bounding box
     * @param x2 the X coordinate of another corner of the bounding box
     * @param y2 the Y coordinate of another corner of the bounding box
     * @param newPage the page the text was being laid out on
     * @return the height of the text carried over
     */
    public float continueText(float x1, float y1, float x2, float y2, PDFPage newPage) {
        boolean drawContinue = Math.abs(userToPdfY(textTop)-textHeight - Math.max(userToPdfY(y1), userToPdfY(y2))) > 5;
        return flowText(x1, y1, x2, y2, newPage, drawContinue);
    }

    private float flowText(float x1, float y1, float x2, float y2, PDFPage newpage, boolean drawContinue) {
        if (newpage == null || newpage.textBox == null) {
            // fast path
            beginText(x1, y1, x2, y2);
            return 0;
        }
        newpage.textBox.getHeight();
        Object attributes = null;
        Queue pending = newpage.pendingText;
        float bottomycut = -newpage.textHeight-newpage.textBox.getFirstLineTop();
        if (bottomycut > newpage.textBox.getFirstLineBottom())
            bottomycut = newpage.textBox.getFirstLineBottom()-0.5f;
        LayoutBox linebox = newpage.textBox.splitAt(-bottomycut);
        newpage.getCanvas().drawLayoutBox(newpage.textBox, newpage.textX, newpage.textTop+newpage.textBox.getBaseline());
        for (Iterator it = newpage.linkAnnotations.values().iterator(); it.hasNext();) {
            ArrayList list = (ArrayList)it.next();
            for (int i=0;i<list.size();i++) {
                PDFAnnotation pa = (PDFAnnotation)list.get(i);
                float[] rect = pa.getRectangle();
                pa.setRectangle(rect[0], rect[1]+newpage.textBox.getBaseline(), rect[2], rect[3]+newpage.textBox.getBaseline());
                newpage.getAnnotations().add(pa);
            }
        }
        newpage.textBox = null;
        float prevWidth = newpage.textWidth;
        beginText(x1, y1, x2, y2);
        if (textWidth != prevWidth) {
            // The width changed, so the remaining text has to be wrapped again
            LayoutBox.Box boxes[] = linebox.getBoxes();
            for (int i=0;i<boxes.length;i++) {
                try {
                    LayoutBox.Text t = (LayoutBox.Text)boxes[i];
                    setStyle(t.getStyle());
                    drawText(t.getText());
                } catch (ClassCastException e) {
                }
            }
        } else if (linebox != null) {
            textBox = linebox;
        }
        while (!pending.isEmpty()) {
            PDFStyle style = (PDFStyle)pending.pop();
            String str = (String)pending.pop();
            setStyle(style);
            drawText(str);
        }
        return textBox.getHeight();
    }

    /**
     * Draw the text laid out since {@link #beginText} and end the text area.
     *
     * @param draw the draw flag
     * @return the height the text grew by on flushing, or 0 if not all text fit inside the bounding box
     * @throws IllegalStateException if no text area was started
     */
    public float endText(boolean draw) {
        return finishText(draw, true);
    }

    private float finishText(boolean doDraw, boolean completeArea) {
        if (textBox == null) throw new IllegalStateException(strings[30]);
        float beforeHeight = textBox.getHeight();
        textBox.flush();
        float afterHeight = textBox.getHeight();
        LayoutBox box = null;
        if (afterHeight > textHeight && textHeight != 0.0f) {
            float bottomycut = -textHeight-textBox.getFirstLineTop();
            if (bottomycut > textBox.getFirstLineBottom())
                bottomycut = textBox.getFirstLineBottom()-0.5f;
            box = textBox.splitAt(-bottomycut);
        }
        if (completeArea) {
            getCanvas().drawLayoutBox(textBox, textX, textTop+textBox.getBaseline());
            Iterator it = linkAnnotations.keySet().iterator();
            while (it.hasNext()) {
                Object action = it.next();
                ArrayList list = (ArrayList)linkAnnotations.get(action);
                for (int i=0;i<list.size();i++) {
                    PDFAnnotation pa = (PDFAnnotation)list.get(i);
                    float[] rect = pa.getRectangle();
                    rect[1] += textBox.getBaseline();
                    rect[3] += textBox.getBaseline();
                    pa.setRectangle(rect[0], rect[1], rect[2], rect[3]);
                    getAnnotations().add(pa);
                }
                it.remove();
            }
        }
        linkAnnotations = null;
        textBox = null;
        pendingText = null;
        textLinkAction = null;
        savedStyle = null;
        return box == null || box.getHeight() <= 0 ? afterHeight-beforeHeight : 0;
    }

    /**
     * Abort laying out a text area started with {@link #beginText}.
     */
    public float discardText() {
        return finishText(false, false);
    }

    /**
     * Add text to the text area started with {@link #beginText}, using the
     * current style.
     *
     * @param s the string to add
     * @return the height the text area grew by, or -1 if the text doesn't fit
     * @throws IllegalStateException if no text area was started, or the style has no font or a zero font size
     */
    public float drawText(String s) {
        PDFStyle style = getCanvas().getStyle();
        if (textBox == null) throw new IllegalStateException(strings[232]);
        if (style.getFont() == null) throw new IllegalStateException(strings[235]);
        if (style.getFontSize() == 0) throw new IllegalStateException(strings[233]);
        if (s == null) throw new NullPointerException(strings[234]);
        if (s.length() == 0) return 0;
        if (textBox.getHeight()+ (textBox.isFlushed() && s.charAt(0) != '\n' ? 0 : style.getFontSize()) > textHeight) {
           pendingText.push(style);
           pendingText.push(s);
           return -1;
        }
        if (textBox.isEmpty()) textBox.setStyle(style);
        StringTokenizer tk = new StringTokenizer(s, "\n", true);
        float beforeHeight = textBox.getHeight();
        while (tk.hasMoreTokens()) {
            String tok = tk.nextToken();
            if (tok.equals("\n")) {
                textBox.addLineBreak(style);
            } else {
                LayoutBox.Text t = textBox.addText(tok, style, getPDF() == null ? null : getPDF().getLocale());
                if (textLinkAction != null) {
                    ArrayList list = (ArrayList)linkAnnotations.get(textLinkAction);
                    if (list == null) {
                        list = new ArrayList(5);
                        linkAnnotations.put(textLinkAction, list);
                    }
                    do {
                        AnnotationLink link = new AnnotationLink();
                        link.setAction(textLinkAction);
                        link.setBox(t, textX, textTop);
                        link.setPage(this);
                        list.add(link);
                        t = t.getNextTwin();
                    } while (t != null);
                }
            }
        }
        float afterHeight = textBox.getHeight();
        float bottomycut = style.getFontLeading()-style.getFont().getAscender()*style.getFontSize() - (afterHeight == 0 ? 0 : textBox.getLineHeight());
        if (s.endsWith("\n")) bottomycut -= style.getFontLeading();
        return afterHeight > textHeight+bottomycut && textHeight != 0.0f ? -1 : afterHeight-beforeHeight;
    }

    /**
     * Start a link around the text subsequently added to the current text area.
     * If a style is specified, it is used until {@link #endTextLink} is called.
     *
     * @param action  the action to associate with the link
     * @param style   the style to apply to the text in the link, or null
     * @throws IllegalStateException if a text link has already been started
     */
    public void beginTextLink(PDFAction action, PDFStyle style) {
        if (textLinkAction != null) throw new IllegalStateException(strings[0]);
        textLinkAction = action;
        savedStyle = getCanvas().getStyle();
        if (style != null) setStyle(style);
    }

    /**
     * End the text link started with {@link #beginTextLink}.
     * @return the link annotations created for the linked text
     * @throws IllegalStateException if no text link was started
     */
    public PDFAnnotation[] endTextLink() {
        if (textLinkAction == null) throw new IllegalStateException(strings[230]);
        if (savedStyle != null) {
            setStyle(savedStyle);
            savedStyle = null;
        }
        ArrayList list = (ArrayList)linkAnnotations.get(textLinkAction);
        textLinkAction = null;
        PDFAnnotation objects[] = new PDFAnnotation[0];
        if (list != null) {
            objects = (PDFAnnotation[])list.toArray(objects);
        }
        return objects;
    }

    // Copies get their own annotation list
    PDFObject copy() {
        PDFObject object = super.copy();
        ((PDFPage)object).annotationList = null;
        return object;
    }

    OutputProfile getOutputProfile() {
        return getPDF() != null ? getPDF().getBasicOutputProfile() : getCanvas().getOutputProfile();
    }

    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 1) chars[0] ^= 48;
        return chars;
    }

    private static String decode(char[] chars) {
        int length = chars.length;
        for (int i=0; i<length; i++) {
            chars[i] ^= new int[] {80,64,77,33,48}[i%5];
        }
        return new String(chars).intern();
    }

}
