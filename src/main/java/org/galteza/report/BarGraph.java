/*
 * Builds a report block that draws one bar graph. The constructor picks one of five graph
 * implementations from the element's tag and requires width and height attributes. setWidth, which
 * getMCW and getOCW also use, resolves w against the available width and h against the parent
 * block's height. draw renders into the content box through a PDF2Output: it first applies shared
 * options through PieGraph helpers, then feeds each child GraphData's names, colour and values
 * into the graph according to its concrete type. A locale set on the block is put on the PDF for
 * the draw and restored afterwards.
 */
package org.galteza.report;

import java.awt.Paint;
import java.util.Locale;
import java.util.Map;

import org.galteza.graph.AbstractBarGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.DepthBarGraph;
import org.galteza.graph.FloatingBarGraph;
import org.galteza.graph.Graph;
import org.galteza.graph.MultiBarGraph;
import org.galteza.graph.TowerBarGraph;
import org.galteza.graph.output.PDF2Output;
import org.xml.sax.SAXException;

/**
 * A graph composed of Bars. Can be flat or depth-rendered
 */

class BarGraph extends AbstractBlock {

    /**
     * Stays null when the tag matches none of the five names checked in the constructor.
     */
    AbstractBarGraph graph;

    // Strings are stored XOR-masked and unmasked on class load
    private static String[] text = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    public BarGraph(Map hash) throws SAXException {
        super(hash);
        if(getTag().equals(text[0]))
            graph = new org.galteza.graph.BarGraph();
        else if(getTag().equals(text[4]))
            graph = new TowerBarGraph();
        else if(getTag().equals(text[3]))
            graph = new DepthBarGraph();
        else if(getTag().equals(text[1]))
            graph = new MultiBarGraph();
        else if(getTag().equals(text[2]))
            graph = new FloatingBarGraph();
        // Width and height attributes are both required; a missing one is reported with the tag.
        if(getAttribute(Atts.WIDTH)==null || getAttribute(Atts.HEIGHT)==null)
            document.error(text[5]+getTag()+"");
    }

    public float setWidth(float fullwidth) throws SAXException {
        // The width returned by setEdges is ignored here; the width is measured against
        // fullwidth-edgew() instead.
        setEdges(fullwidth);
        w = getNumAttribute(Atts.WIDTH, fullwidth-edgew());
        if(hasAttribute(Atts.MIN_WIDTH))
            w = Math.max(w, getNumAttribute(Atts.MIN_WIDTH, fullwidth-edgew()));
        // The available height is the parent's height attribute less the parent's edges, clamped
        // at 0, or 0 when the parent is not an AbstractBlock. For example, a parent height of 200
        // with edges of 20 gives 180.
        float fullheight = (getParent() instanceof AbstractBlock)
                ? Math.max(0, getParent().getNumAttribute(Atts.HEIGHT, 0)-((AbstractBlock)getParent()).edgeh())
                : 0;
        h = getNumAttribute(Atts.HEIGHT, fullheight);
        // A size that resolves to zero is reported before the edges are added.
        if(w==0 || h==0)
            document.error(text[5]+getTag()+"");
        w += edgew();
        h += edgeh();
        // min-height is compared after the edges are included.
        h = Math.max(h, getNumAttribute(Atts.MIN_HEIGHT, 0));
        return w;
    }
    
    public float setHeight() {
        return h;
    }
    
    /**
     * Both width queries recompute and return the same value as setWidth.
     */
    public float getMCW(float fullwidth) throws SAXException {
        return setWidth(fullwidth);
    }

    public float getOCW(float fullwidth) throws SAXException {
        return setWidth(fullwidth);
    }

    /**
     * The graph is never split.
     */
    public AbstractBlock split(float y) {
        return this;
    }

    void draw() throws SAXException {
        if(debug)
            log(text[9]+kids.size()+text[11]);
        Locale locale = getLocale();
        // plocale stays null when the block has no locale, so the restore after drawing is
        // skipped.
        Locale plocale = null;
        if(locale!=null) {
            plocale = document.getPDF().getLocale();
            document.getPDF().setLocale(locale);
        }
        if(drawBackground()) {
            // The content-box corners are truncated to ints for the graph output.
            int xs = (int)(x+ml+pl+bl);
            int ys = (int)(y+mt+pt+bt);
            int xe = (int)(x+w-edgew());
            int ye = (int)(y+h-edgeh());
            // The page units are changed only while the graph renders and are set back with
            // setUnits(1f, 1) after out.render.
            page.setUnits(1f, 0);
            // Vertical positions are given to the output as page height minus the top-down y.
            PDF2Output out = new PDF2Output(page, xs, page.getHeight()-ys, xe, page.getHeight()-ye);
            PieGraph.applyCommonOptions((Node)this, (Graph)graph, out);
            PieGraph.applyAxesOptions((Node)this, (AxesGraph)graph, out);
            PieGraph.applyBarOptions(this, graph, out);
            if(graph instanceof DepthBarGraph) {
                if(hasAttribute(Atts.KEY_ON_X))
                    ((DepthBarGraph)graph).optionKeyOnX(getBooleanAttribute(Atts.KEY_ON_X));
            } else if(graph instanceof FloatingBarGraph) {
                // The first default colour is set on the name in text[6]. The second is set on the
                // name in text[10], or the first colour again when only one is given.
                if(hasAttribute(Atts.DEFAULT_COLORS)) {
                    Paint[] paints = (Paint[])getAttribute(Atts.DEFAULT_COLORS);
                    if(paints.length>0) {
                        ((FloatingBarGraph)graph).setColor(text[6], paints[0]);
                        ((FloatingBarGraph)graph).setColor(text[10], paints[paints.length>1?1:0]);
                    }
                }
            }
            // Every child is cast to GraphData, and its attributes are applied in child order.
            for(int c=0;c<kids.size();c++) {
                GraphData value = (GraphData)kids.get(c);
                String name1 = value.getStringAttribute(Atts.NAME);
                String name2 = value.getStringAttribute(Atts.NAME2);
                // A missing second name becomes the empty string.
                if(name2==null)
                    name2 = "";
                // A plain bar graph uses only the first name. The multi-bar graph colours by the
                // second name, while the other types colour by the first.
                if(graph instanceof org.galteza.graph.BarGraph) {
                    if(value.hasAttribute(Atts.COLOR))
                        ((org.galteza.graph.BarGraph)graph).setColor(name1, value.getPaintAttribute(Atts.COLOR));
                    if(value.hasAttribute(Atts.VALUE))
                        ((org.galteza.graph.BarGraph)graph).set(name1, Double.parseDouble(value.getStringAttribute(Atts.VALUE)));
                } else if(graph instanceof DepthBarGraph) {
                    if(value.hasAttribute(Atts.COLOR))
                        ((DepthBarGraph)graph).setColor(name1, value.getPaintAttribute(Atts.COLOR));
                    if(value.hasAttribute(Atts.VALUE))
                        ((DepthBarGraph)graph).set(name1, name2, Double.parseDouble(value.getStringAttribute(Atts.VALUE)));
                } else if(graph instanceof MultiBarGraph) {
                    if(value.hasAttribute(Atts.COLOR))
                        ((MultiBarGraph)graph).setColor(name2, value.getPaintAttribute(Atts.COLOR));
                    if(value.hasAttribute(Atts.VALUE))
                        ((MultiBarGraph)graph).set(name1, name2, Double.parseDouble(value.getStringAttribute(Atts.VALUE)));
                } else if(graph instanceof TowerBarGraph) {
                    if(value.hasAttribute(Atts.COLOR))
                        ((TowerBarGraph)graph).setColor(name1, value.getPaintAttribute(Atts.COLOR));
                    if(value.hasAttribute(Atts.VALUE))
                        ((TowerBarGraph)graph).set(name1, name2, Double.parseDouble(value.getStringAttribute(Atts.VALUE)));
                } else if(graph instanceof FloatingBarGraph) {
                    if(value.hasAttribute(Atts.COLOR))
                        ((FloatingBarGraph)graph).setColor(name1, value.getPaintAttribute(Atts.COLOR));
                    // A floating bar needs all three of min, mid and max. A partial set only
                    // warns, and a child with none of them is skipped without a warning.
                    if(value.hasAttribute(Atts.MIN_VALUE) || value.hasAttribute(Atts.MAX_VALUE) || value.hasAttribute(Atts.MID_VALUE)) {
                        if(value.hasAttribute(Atts.MIN_VALUE) && value.hasAttribute(Atts.MAX_VALUE) && value.hasAttribute(Atts.MID_VALUE))
                            ((FloatingBarGraph)graph).set(name1, Double.parseDouble(value.getStringAttribute(Atts.MIN_VALUE))
                                                          , Double.parseDouble(value.getStringAttribute(Atts.MID_VALUE))
                                                          , Double.parseDouble(value.getStringAttribute(Atts.MAX_VALUE)));
                    else
                        document.warning(""+value.getTag()+text[7]+getTag()+"");
                    }
                }
            }
            out.render(graph);
            page.setUnits(1f, 1);
        }
        // The background post-step and the locale restore run whether or not the graph was drawn.
        postDrawBackground();
        if(plocale!=null) 
            document.getPDF().setLocale(plocale);
        if(debug)
            log(text[8]);
    }

    /**
     * A one-character string gets an extra XOR with a fixed value before decode. Longer strings
     * are passed on unchanged.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if(chars.length==1)
            chars[0] ^= 4;
        return chars;
    }

    /**
     * XORs each char with a key that cycles through five values by position i%5, then interns the
     * result.
     */
    private static String decode(char[] chars) {
        for(int i=0;i<chars.length;i++) {
            int key;
            switch(i%5) {
                case 0: key = 72; break;
                case 1: key = 59; break;
                case 2: key = 105; break;
                case 3: key = 37; break;
                default: key = 4; break;
            }
            chars[i] = (char)(chars[i]^key);
        }
        return new String(chars).intern();
    }

}
