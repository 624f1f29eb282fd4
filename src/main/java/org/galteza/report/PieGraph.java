/*
 * Lays out and draws a pie chart block on a report page, and supplies static helpers that copy a
 * node's attributes onto graph objects. The block is sized by setWidth, which stores both w and h,
 * so setHeight is only meaningful after it. draw then builds a PDF2Output over the content
 * rectangle, applies applyCommonOptions and the pie-only options, adds one slice per GraphData
 * child and renders. applyAxesOptions, applyBarOptions and applyLineOptions take axes, bar and
 * line graphs and share makeTextStyle, makeWallStyle and makeFormatter with the pie path. Keyword
 * and message text is looked up by index in the static strings table, which is built once when the
 * class loads.
 */
package org.galteza.report;

import java.awt.Paint;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.graph.AbstractBarGraph;
import org.galteza.graph.AbstractLineGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.Graph;
import org.galteza.graph.Style;
import org.galteza.graph.formatter.CurrencyFormatter;
import org.galteza.graph.formatter.DateFormatter;
import org.galteza.graph.formatter.FloatingPointFormatter;
import org.galteza.graph.formatter.Formatter;
import org.galteza.graph.formatter.IntegerFormatter;
import org.galteza.graph.formatter.NullFormatter;
import org.galteza.graph.formatter.PercentageFormatter;
import org.galteza.graph.formatter.SimpleFormatter;
import org.galteza.graph.output.PDF2Output;
import org.galteza.pdf2.PDFFont;
import org.galteza.util.MethodString;
import org.xml.sax.SAXException;

/**
 * A pie graph block, plus static helpers that apply shared options to other graph types.
 */
class PieGraph extends AbstractBlock {

    /**
     * The chart that draw configures and renders. Because it is created with the block and reused,
     * each call to draw applies its options and slices to this same instance.
     */
    org.galteza.graph.PieGraph graph = new org.galteza.graph.PieGraph();

    // Static initialization --------------------------------------------------------------------

    private static String[] strings = new String[] {
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
        unscramble(scrambleChars("")), 
    };

    /**
     * Fixes the pie edge step at 3.0 degrees. It reports an error when either WIDTH or HEIGHT is
     * missing, because the pie has no natural size to fall back on.
     */
    public PieGraph(Map attributes) throws SAXException {
        super(attributes);
        graph.setPieEdgeDegrees(3.0);
        if (getAttribute(Atts.WIDTH)==null || getAttribute(Atts.HEIGHT)==null)
            document.error(strings[47] + getTag() + "");
    }

   /**
    * @throws SAXException
    */
    public float setWidth(float parentWidth) throws SAXException {
        // Margins, padding and borders must be known first, since edgew and edgeh are used below
        // both as defaults and when turning the content size into the outer size.
        setEdges(parentWidth);
        // w is the content width here. Without WIDTH it falls back to whatever is left of the
        // parent after this block's own edges.
        w = getNumAttribute(Atts.WIDTH, parentWidth - edgew());
        // MIN_WIDTH can only raise the content width, never lower it. For example, WIDTH 120 with
        // MIN_WIDTH 150 gives 150.
        if (hasAttribute(Atts.MIN_WIDTH))
            w = Math.max(w, getNumAttribute(Atts.MIN_WIDTH, parentWidth));
        // Without HEIGHT, the height is taken from the parent's HEIGHT minus the parent's vertical
        // edges, clamped at 0. If the parent is not an AbstractBlock, the fallback is 0.
        h = getNumAttribute(Atts.HEIGHT, (getParent() instanceof AbstractBlock) ? Math.max(0f, getParent().getNumAttribute(Atts.HEIGHT, 0) - ((AbstractBlock)getParent()).edgeh()):0);
        // A zero width or height cannot hold a graph, so it is reported with the same message the
        // constructor uses.
        if (w==0|| h==0) {
            document.error(strings[47] + getTag() + "");
        }
        // This converts content size to outer size. For example, content 200 by 100 with edges of
        // 10 horizontally and 6 vertically gives 210 by 106.
        w += edgew();
        h += edgeh();
        // MIN_HEIGHT is applied after the edges are added, so it bounds the outer height, unlike
        // MIN_WIDTH, which bounds the content width.
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0));
        return w;
    }

    /**
     * This returns the h stored by setWidth and computes nothing itself, so setWidth must run
     * before it.
     */
    public float setHeight() {
        return h;
    }

   /**
    * @throws SAXException
    */
    public float getMCW(float parentWidth) throws SAXException {
        // The minimum and the optimal width are the same, because the graph's size comes only from
        // attributes and the parent.
        return setWidth(parentWidth);
    }

   /**
    * @throws SAXException
    */
    public float getOCW(float parentWidth) throws SAXException {
        return setWidth(parentWidth);
    }

    /**
     * The block is never divided across pages; the whole block is always returned for any
     * remaining space.
     */
    public AbstractBlock split(float remain) {
        return this;
    }    

   /**
    * @throws SAXException
    */
    void draw() throws SAXException {
        // The debug log lines take their text from the strings table.
        if (debug) log(strings[6] + kids.size() + strings[7]);
        // The graph is drawn only when drawBackground returns true, but postDrawBackground runs in
        // both cases.
        if (drawBackground()) {
            // gx and gy are the top-left corner of the content area: position plus left or top
            // margin, padding and border.
            int gx = (int)(x+ml+pl+bl);
            int gy = (int)(y+mt+pt+bt);
            int gw = (int)(x+w-edgew());
            int gh = (int)(y+h-edgeh());            
            // The page units are switched to mode 0 while the graph is rendered, and set back to
            // mode 1 after render. Any new step inside this branch belongs between those two
            // calls.
            page.setUnits(1f, 0);
            // The y values are turned into page-height minus offset before being passed on. For
            // example, on an 842-high page, gy of 100 becomes 742.
            PDF2Output output = new PDF2Output(page, gx, page.getHeight()-gy, gw, page.getHeight()-gh);
            // The shared options go first, and the pie-only attributes are applied after them.
            applyCommonOptions(this, graph, output);
            if (hasAttribute(Atts.DISPLAY_ZEROS))
                graph.optionDisplayZeros(getBooleanAttribute(Atts.DISPLAY_ZEROS));
            if (hasAttribute(Atts.PIE_HEIGHT))
                graph.optionHeight(getNumAttribute(Atts.PIE_HEIGHT));
            if (hasAttribute(Atts.OTHER_PERCENTAGE))
                graph.optionOtherPercentage(getNumAttribute(Atts.OTHER_PERCENTAGE));
            if (hasAttribute(Atts.OTHER_LABEL))
                graph.optionOtherLabel(getStringAttribute(Atts.OTHER_LABEL));
            if (hasAttribute(Atts.OUTER_KEY_PERCENTAGE))
                graph.optionOuterKeyPercentage(getNumAttribute(Atts.OUTER_KEY_PERCENTAGE));
            // The mode keyword picks a base of 16 or 8, and the edge digit is added to it. For
            // example, the strings[3] keyword with "(3)" gives 19, and the same keyword without a
            // suffix gives 17. Any other keyword gives 0.
            if (hasAttribute(Atts.DISPLAY_PERCENTAGE)) {
                String s = getStringAttribute(Atts.DISPLAY_PERCENTAGE);
                int pp = 0;
                int edge = 1;
                // An optional "(n)" suffix gives a single digit added to the mode value
                if (s.charAt(s.length()-1)==')' && s.charAt(s.length()-3)=='(') {
                    // The single character between the brackets becomes an int by subtracting '0'.
                    // For example, '3' gives 3.
                    edge = s.charAt(s.length()-2)-'0';
                    s = s.substring(0, s.length()-3);
                }
                if (s.equals(strings[3])) pp=16+edge;
                if (s.equals(strings[4])) pp=8+edge;
                graph.optionDisplayPercentage(pp);
            }
            
            // Every child must be a GraphData, because each one is cast without a check. The NAME
            // attribute is the slice key that colour, value and extension are all attached to.
            for (int i=0; i<kids.size(); i++) {
                GraphData d = (GraphData)kids.get(i);
                String name = d.getStringAttribute(Atts.NAME);
                if (d.hasAttribute(Atts.COLOR))
                    graph.setColor(name, d.getPaintAttribute(Atts.COLOR));
                if (d.hasAttribute(Atts.VALUE))
                    graph.set(name, Double.parseDouble(d.getStringAttribute(Atts.VALUE)));
                if (d.hasAttribute(Atts.EXTEND))
                    graph.extendSlice(name, d.getNumAttribute(Atts.EXTEND, 100));
            }

            output.render(graph);
            page.setUnits(1f, 1);
        }
        postDrawBackground();
        if (debug) log(strings[5]);
    }

    /**
     * This returns null when neither the colour nor the border attribute is set, and that null is
     * passed straight to the graph's style setter. Only the three wall colour attributes have a
     * matching grid attribute; any other colorAtt, such as the key box, never gets a grid.
     */
    static Style makeWallStyle(Node node, Graph graph, PDF2Output output, int colorAtt, int borderAtt) throws SAXException {
        Style s = null;
        if (node.getAttribute(colorAtt)!=null || node.getAttribute(borderAtt)!=null)
            s = new Style(node.getPaintAttribute(colorAtt), node.getColorAttribute(borderAtt));
        int gridAtt = -1;
        if (colorAtt==Atts.ZWALL_COLOR) {
            gridAtt = Atts.ZWALL_GRID;
        } else if (colorAtt==Atts.YWALL_COLOR) {
            gridAtt = Atts.YWALL_GRID;
        } else if (colorAtt==Atts.FLOOR_COLOR) {
            gridAtt = Atts.FLOOR_GRID;
        }
        if (gridAtt!=-1) {
            String grid = node.getStringAttribute(gridAtt);
            // A grid is applied only when a style was created, so a grid attribute on a wall with
            // no colour and no border is ignored.
            if (grid!=null && s!=null) {
                grid = grid.toLowerCase();
                int flags=0;
                // Each keyword adds its own bit set, and the two sets do not overlap. One keyword
                // gives 5, the other gives 10, and both together give 15.
                if (grid.indexOf(strings[48])>=0)
                    flags+=5;
                if (grid.indexOf(strings[49])>=0)
                    flags+=10;
                s.setGrid(flags);
            }
        }
        return s;
    }

    /**
     * The font attributes are read from consecutive ids starting at fontBaseAtt: +0 family, +1
     * bold, +2 italic, +3 horizontal alignment, +4 vertical alignment. The rotation is at
     * rotateAtt+0 and the size at rotateAtt+1, so every caller must pass ids laid out this way.
     */
    static Style makeTextStyle(Node node, Graph graph, PDF2Output output, int rotateAtt, int fontBaseAtt, int colorAtt) throws SAXException {
        Style s = new Style(node.getPaintAttribute(colorAtt));
        String family = node.getStringAttribute(fontBaseAtt+0);
        String bold = node.getStringAttribute(fontBaseAtt+1);
        boolean isBold =bold.indexOf(strings[43])>=0 || bold.indexOf(strings[46])>=0;
        String italic = node.getStringAttribute(fontBaseAtt+2);
        boolean isItalic = italic.indexOf(strings[39])>=0;
        // Bold contributes 2 and italic 1, so bold italic gives 3. This same value selects the
        // document font and keys the output's font map.
        int flags = (isBold?2:0)+(isItalic?1:0);
        // The size falls back in order: the specific size attribute, then the node's FONT_SIZE,
        // then the page style's font size.
        float size = node.getNumAttribute(rotateAtt+1, node.getNumAttribute(Atts.FONT_SIZE, node.page.getStyle().getFontSize()));
        PDFFont font = node.document.getFont(family, flags);
        if (font==null)
            node.document.error(strings[41] + family + "");
        // The font is registered with the output under the same family and flags that the style
        // names, so the style can be resolved when rendering.
        output.setFontMap(family, flags, font);
        s.setFont(family, flags, size);
        String halign = node.getStringAttribute(fontBaseAtt+3);
        String valign = node.getStringAttribute(fontBaseAtt+4);
        // Alignment is set only if at least one of the two attributes is present. Otherwise the
        // style keeps its own default. An unmatched horizontal value gives 8 and an unmatched
        // vertical value gives 1, and the two are ORed together. For example, the strings[44] and
        // strings[45] keywords give 2 | 16 = 18.
        if (halign!=null || valign!=null) {
            int halignFlags = strings[40].equalsIgnoreCase(halign) ? 32 :
                              strings[44].equalsIgnoreCase(halign) ? 2 : 8;
            int valignFlags = strings[42].equalsIgnoreCase(valign) ? 4 :
                              strings[45].equalsIgnoreCase(valign) ? 16 : 1;
            s.setAlign(halignFlags | valignFlags);
        }
        if (node.getAttribute(rotateAtt + 0)!=null)
                  s.setRotate(node.getNumAttribute(rotateAtt + 0));
        return s;
    }

    /**
     * Every graph type that draw or the other helpers handle gets these options. Each one is
     * applied only when its attribute is present, except the key style and key box style, which
     * are always set.
     */
    static void applyCommonOptions(Node node, Graph graph, PDF2Output output) throws SAXException {
        if (node.hasAttribute(Atts.DEFAULT_COLORS))
            graph.setDefaultColors((Paint[])node.getAttribute(Atts.DEFAULT_COLORS));
        // Pie graphs take the X and Y rotations the other way round
        if (graph instanceof org.galteza.graph.PieGraph) {
            // A pie's YROTATION is passed to optionXRotation and its XROTATION to optionYRotation.
            // All other graphs map each rotation straight across.
            if (node.hasAttribute(Atts.YROTATION))
                graph.optionXRotation(node.getNumAttribute(Atts.YROTATION, 360));
            if (node.hasAttribute(Atts.XROTATION))
                graph.optionYRotation(node.getNumAttribute(Atts.XROTATION, 360));
        } else {
            if (node.hasAttribute(Atts.XROTATION))
                graph.optionXRotation(node.getNumAttribute(Atts.XROTATION, 360));
            if (node.hasAttribute(Atts.YROTATION))
                graph.optionYRotation(node.getNumAttribute(Atts.YROTATION, 360));
        }
        if (node.hasAttribute(Atts.ZROTATION))
            graph.optionZRotation(node.getNumAttribute(Atts.ZROTATION, 360));
        if (node.hasAttribute(Atts.OUTLINE_COLOR))
            graph.setDefaultBorderColor(node.getColorAttribute(Atts.OUTLINE_COLOR));
        if (node.hasAttribute(Atts.OUTLINE_WIDTH))
            graph.setDefaultLineThickness(node.getNumAttribute(Atts.OUTLINE_WIDTH));
        if (node.hasAttribute(Atts.DISPLAY_KEY)) {
            // The value is interned because the keyword tests below use == against entries of the
            // strings table, which unscramble also interns.
            String s = node.getStringAttribute(Atts.DISPLAY_KEY).intern();
            int flags = 128;
            boolean isline = false;
            // When the suffix matches, the last 13 characters are dropped before matching. One is
            // added to the flags only when the graph is a LineGraph.
            if (s.endsWith(strings[36])) {
                s = s.substring(0, s.length()-13).intern();
                isline = graph instanceof org.galteza.graph.LineGraph;
            }
            // The tests run in order and a later match overrides an earlier one. A value that
            // matches nothing keeps the default of 128.
            if (s==strings[9])
                flags = 0;
            if (s==strings[31] || s==strings[28])
                flags = 128;
            if (s==strings[33] || s==strings[37])
                flags = 256;
            if (s==strings[23] || s==strings[25]) 
                flags = 512;
            if (s==strings[29] || s==strings[1])
                flags = 1024;
            // These keywords are recognised only for pie graphs. On other graphs they fall through
            // to whatever the earlier tests set, usually 128.
            if (graph instanceof org.galteza.graph.PieGraph) {
                if (s==strings[38])
                    flags = 8;
                if (s==strings[35])
                    flags = 10;
                if (s==strings[27])
                    flags = 5;
                if (s==strings[34])
                    flags = 7;
                if (s==strings[26])
                    flags = 6;
                if (s==strings[32])
                    flags = 4;
            }
            graph.optionDisplayKey(flags + (isline ? 1 : 0));
        }
        graph.optionKeyStyle(makeTextStyle(node, graph, output, Atts.KEY_ROTATE, Atts.KEY_FONT_FAMILY, Atts.KEY_COLOR));
        graph.optionKeyBoxStyle(makeWallStyle(node, graph, output, Atts.KEYBOX_COLOR, Atts.KEYBOX_BORDER_COLOR));
        if (node.hasAttribute(Atts.LIGHT_LEVEL))
            graph.setLightLevel(node.getIntAttribute(Atts.LIGHT_LEVEL));
        if (node.hasAttribute(Atts.LIGHT_VECTOR))
            try {
                // The vector is three whitespace-separated integers, for example "1 2 3". Fewer
                // tokens or a non-integer throw inside the try.
                StringTokenizer tok = new StringTokenizer(node.getStringAttribute(Atts.LIGHT_VECTOR));
                graph.setLightVector(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()));
            } catch (Exception e) {
                // Any parsing failure becomes a warning, and the light vector is left unset rather
                // than half set.
                node.document.warning(strings[30]+node.getStringAttribute(Atts.LIGHT_VECTOR)+strings[24]);
            }
    }
    
    static void applyAxesOptions(Node node, AxesGraph graph, PDF2Output output) throws SAXException {
        if (node.hasAttribute(Atts.XAXIS_AT_ZERO))
            graph.optionXAxisAtZero(node.getBooleanAttribute(Atts.XAXIS_AT_ZERO));
        if (node.hasAttribute(Atts.YAXIS_AT_ZERO))
            graph.optionYAxisAtZero(node.getBooleanAttribute(Atts.YAXIS_AT_ZERO));
        // The stretch-to-zero options are applied only to graphs that are not bar graphs; on bar
        // graphs they are ignored.
        if (! (graph instanceof AbstractBarGraph)) {
            if (node.hasAttribute(Atts.X_STRETCH_TO_ZERO))
                graph.optionXStretchToZero(node.getBooleanAttribute(Atts.X_STRETCH_TO_ZERO));
            if (node.hasAttribute(Atts.Y_STRETCH_TO_ZERO))
                graph.optionYStretchToZero(node.getBooleanAttribute(Atts.Y_STRETCH_TO_ZERO));
        }
        if (node.hasAttribute(Atts.MIN_Y))
            graph.optionMinY(node.getNumAttribute(Atts.MIN_Y));
        if (node.hasAttribute(Atts.MAX_Y))
            graph.optionMaxY(node.getNumAttribute(Atts.MAX_Y));
        // Each wall style can be null when that wall has neither a colour nor a border attribute.
        graph.optionFloorStyle(makeWallStyle(node, graph, output, Atts.FLOOR_COLOR, Atts.FLOOR_BORDER_COLOR));
        graph.optionYWallStyle(makeWallStyle(node, graph, output, Atts.YWALL_COLOR, Atts.YWALL_BORDER_COLOR));
        graph.optionZWallStyle(makeWallStyle(node, graph, output, Atts.ZWALL_COLOR, Atts.ZWALL_BORDER_COLOR));
        graph.optionAxisStyle(new Style(node.getColorAttribute(Atts.AXES_COLOR)));
        graph.optionBoxColor(node.getColorAttribute(Atts.BOX_COLOR));
        if (node.hasAttribute(Atts.XAXIS_LABEL))
            graph.optionXAxisLabel(node.getStringAttribute(Atts.XAXIS_LABEL));
        if (node.hasAttribute(Atts.YAXIS_LABEL))
            graph.optionYAxisLabel(node.getStringAttribute(Atts.YAXIS_LABEL));
        graph.optionXAxisLabelStyle(makeTextStyle(node, graph, output, Atts.XAXIS_LABEL_ROTATE, Atts.XAXIS_LABEL_FONT_FAMILY, Atts.XAXIS_LABEL_COLOR));
        graph.optionYAxisLabelStyle(makeTextStyle(node, graph, output, Atts.YAXIS_LABEL_ROTATE, Atts.YAXIS_LABEL_FONT_FAMILY, Atts.YAXIS_LABEL_COLOR));
        graph.optionXAxisStyle(makeTextStyle(node, graph, output, Atts.XAXIS_ROTATE, Atts.XAXIS_FONT_FAMILY, Atts.XAXIS_COLOR));
        graph.optionYAxisStyle(makeTextStyle(node, graph, output, Atts.YAXIS_ROTATE, Atts.YAXIS_FONT_FAMILY, Atts.YAXIS_COLOR));
        graph.optionZAxisStyle(makeTextStyle(node, graph, output, Atts.ZAXIS_ROTATE, Atts.ZAXIS_FONT_FAMILY, Atts.ZAXIS_COLOR));
        
        // The Y and X formatters get a density of 2 for the strings[51] keyword, 5 for
        // strings[50], and 10 otherwise, including when the attribute is absent. The Z formatter
        // is never given a density.
        String formatter =node.getStringAttribute(Atts.YAXIS_FORMATTER);
        Formatter yformatter = makeFormatter(formatter, node);
        if (yformatter!=null) {
            graph.optionYFormatter(yformatter);
            yformatter.setDensity(strings[51].equals(node.getStringAttribute(Atts.YAXIS_FORMATTER_DENSITY)) ? 2 :   
                                  strings[50].equals(node.getStringAttribute(Atts.YAXIS_FORMATTER_DENSITY)) ? 5 :10);
        }
        formatter = node.getStringAttribute(Atts.XAXIS_FORMATTER);
        Formatter xformatter = makeFormatter(formatter, node);
        if (xformatter!=null) {
            graph.optionXFormatter(xformatter);
            xformatter.setDensity(strings[51].equals(node.getStringAttribute(Atts.XAXIS_FORMATTER_DENSITY)) ? 2 :   
                                  strings[50].equals(node.getStringAttribute(Atts.XAXIS_FORMATTER_DENSITY)) ? 5 :10);
        }
        formatter = node.getStringAttribute(Atts.ZAXIS_FORMATTER);
        Formatter zformatter = makeFormatter(formatter, node);
        if (zformatter!=null)
            graph.optionZFormatter(zformatter);
    }
    
    /**
     * This returns null for a null or empty spec and for any spec that fails to build; failures
     * are reported as warnings. Parameterised forms read their argument by cutting a fixed-length
     * prefix and dropping the last character of the spec.
     */
    private static Formatter makeFormatter(String formatter, Node node) throws SAXException {
        Formatter f = null;
        if (formatter!=null && formatter.length()>0) {
            Locale locale = node.document.getPDF().getLocale();
            try {
                if (formatter.startsWith(strings[21])) {
                    if (formatter.equals(strings[18]))
                        f = new CurrencyFormatter(locale);
                    else 
                        f = new CurrencyFormatter(Node.parseLocale(formatter.substring(9,formatter.length()-1), node.getLocale()));
                } else if (formatter.equals(strings[16])) {
                    f = new IntegerFormatter();
                } else if (formatter.startsWith(strings[8])) {
                    // The pattern is a DecimalFormat pattern using the PDF locale's symbols, so
                    // the decimal separator follows that locale.
                    f = new SimpleFormatter(new DecimalFormat(formatter.substring(7, formatter.length()-1), new DecimalFormatSymbols(locale)));
                } else if (formatter.startsWith(strings[20])) {
                    if (formatter.equals(strings[17]))
                        f = new PercentageFormatter();
                    else 
                        f = new PercentageFormatter(Integer.parseInt(formatter.substring(11, formatter.length()-1)));
                } else if (formatter.startsWith(strings[22])) {
                    if (formatter.equals(strings[13]))
                        f = new FloatingPointFormatter();
                    else 
                        f = new FloatingPointFormatter(Integer.parseInt(formatter.substring(14, formatter.indexOf(','))), 
                                                       Integer.parseInt(formatter.substring(formatter.indexOf(',')+1, formatter.length()-1)));
                } else if (formatter.startsWith(strings[15])) {
                    if (formatter.equals(strings[10]))
                        formatter = strings[19];
                    f = new DateFormatter(new SimpleDateFormat(formatter.substring(5, formatter.length()-1), locale));
                } else if (formatter.equals(strings[9])) {
                    f = new NullFormatter();
                } else {
                    // Anything else is treated as a constructor expression
                    try {
                        // Any other spec is handed to MethodString.parseConstructor. A null
                        // result, or an object that is not a Formatter, is caught by the inner
                        // handler, which warns and leaves f null.
                        f = (Formatter)MethodString.parseConstructor(formatter);
                        if (f==null)
                            throw new Exception(strings[14]+formatter+"");
                    } catch (Exception e) {
                        node.document.warning(strings[11], e);
                    }
                }
            } catch (SAXException e) {
                // SAXException is rethrown so document errors raised while parsing a locale still
                // stop processing. Every other failure becomes a warning.
                throw e;
            } catch (Exception e) {
                node.document.warning(strings[12]+formatter+"");
            }
        }
        return f;
    }
    
    static void applyBarOptions(Node node, AbstractBarGraph graph, PDF2Output output) throws SAXException {
        if (node.hasAttribute(Atts.ROUND_BARS))
            graph.optionRoundBars(node.getBooleanAttribute(Atts.ROUND_BARS));
        if (node.hasAttribute(Atts.BAR_DEPTH))
            graph.optionBarDepth(node.getNumAttribute(Atts.BAR_DEPTH, 1));
        if (node.hasAttribute(Atts.BAR_WIDTH))
            graph.optionBarWidth(node.getNumAttribute(Atts.BAR_WIDTH, 1));
        if (node.hasAttribute(Atts.DISPLAY_BARVALUES)) {
            // The value is lower-cased before comparison, so matching ignores case. Any
            // unrecognised value turns bar value display off with 0.
            String bar = node.getStringAttribute(Atts.DISPLAY_BARVALUES).toLowerCase();
            if (bar.equals(strings[1]))
                graph.optionDisplayValue(2);
            else if (bar.equals(strings[2]))
                graph.optionDisplayValue(1);
            else if (bar.equals(strings[0]))
                graph.optionDisplayValue(3);
            else 
                graph.optionDisplayValue(0);
        }
    }

    /**
     * Each line option is applied only when its attribute is present. Otherwise the graph keeps
     * its own default.
     */
    static void applyLineOptions(Node node, AbstractLineGraph graph, PDF2Output output) throws SAXException {
        if (node.hasAttribute(Atts.MIN_X))
            graph.optionMinX(node.getNumAttribute(Atts.MIN_X));
        if (node.hasAttribute(Atts.MAX_X))
            graph.optionMaxX(node.getNumAttribute(Atts.MAX_X));
        if (node.hasAttribute(Atts.MAX_DATA_POINTS))
            graph.optionMaxDataPoints(node.getIntAttribute(Atts.MAX_DATA_POINTS));
        if (node.hasAttribute(Atts.FUNCTION_SMOOTHNESS))
            graph.optionFunctionSmoothness(node.getNumAttribute(Atts.FUNCTION_SMOOTHNESS));
        if (node.hasAttribute(Atts.CURVE_DEPTH))
            graph.optionCurveDepth(node.getNumAttribute(Atts.CURVE_DEPTH));
    }

    
    /**
     * Only a one-character input is changed, by XOR with 0x6b. Longer inputs come back as plain
     * char arrays.
     */
    private static char[] scrambleChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length==1)
            chars[0]^=0x6b;
        return chars;
    }

    /**
     * Each character is XORed in place with one of five keys, chosen by the index modulo 5. The
     * result is interned, which the == keyword tests in applyCommonOptions depend on.
     */
    private static String unscramble(final char[] chars) {
        for (int i=0, l=chars.length; l>i; i++)
            chars[i]^=(i%5)==0 ? 104 : (i%5)==1 ? 101 : (i%5)==2 ? 42 : (i%5)==3 ? 18 : 107;
        return new String(chars).intern();
    }

}
