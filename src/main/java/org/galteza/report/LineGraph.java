/*
 * Lays out and draws a fixed-size line or area chart inside a report block. The constructor picks
 * the chart type from the element tag. setWidth then fixes both outer width and outer height, and
 * setHeight and the width queries only return that result. draw maps the block's inner box onto a
 * graph output, applies options from the attributes, feeds each child curve to the chart, and
 * renders it.
 */
package org.galteza.report;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;

import org.galteza.graph.AbstractLineGraph;
import org.galteza.graph.AreaGraph;
import org.galteza.graph.AxesGraph;
import org.galteza.graph.math.Curve;
import org.galteza.graph.output.PDF2Output;
import org.xml.sax.SAXException;

/**
 * A subtype of AbstractBlock that draws a line or area graph.
 *
 */
class LineGraph extends AbstractBlock {

   /**
    * Chart built by the constructor; it stays null when the tag matches neither chart type.
    */
   AbstractLineGraph graph;
   
   public LineGraph(Map attr) throws SAXException {
      super(attr);
      // The tag is compared exactly against two table entries: the first gives a plain line graph
      // and the second an area graph.
      if (getTag().equals(strings[1])) {
         graph = new org.galteza.graph.LineGraph();
      } else if (getTag().equals(strings[2])) {
         graph = new AreaGraph();
      }
    // A chart needs an explicit size, so a missing width or height attribute is reported through
    // the document's error handler.
    if (getAttribute(Atts.WIDTH) == null || getAttribute(Atts.HEIGHT) == null)
      document.error(strings[0] + getTag() + "");
   }
   
   public float setWidth(float w) throws SAXException {
      setEdges(w);
      // Inner width comes from the WIDTH attribute, or else from all the available width less this
      // block's horizontal edges. For example, w 300 with 20 of edges gives 280.
      this.w = getNumAttribute(Atts.WIDTH, w - edgew());
      if (hasAttribute(Atts.MIN_WIDTH)) {
         // MIN_WIDTH only raises the width, never lowers it.
         this.w = Math.max(this.w, getNumAttribute(Atts.MIN_WIDTH, w - edgew()));
      }
      // Without a HEIGHT attribute, the height falls back to the parent block's HEIGHT attribute
      // less the parent's vertical edges, clamped at 0. It is 0 when the parent is not an
      // AbstractBlock.
      this.h = getNumAttribute(Atts.HEIGHT, (getParent() instanceof AbstractBlock) ? Math.max(0, getParent().getNumAttribute(Atts.HEIGHT, 0) - ((AbstractBlock)getParent()).edgeh()) : 0);
    if (this.w == 0 || this.h == 0)
      document.error(strings[0] + getTag() + "");
      // From here on w and h are outer sizes that include edges. MIN_HEIGHT is compared after
      // edges are added, so it bounds the outer height.
      this.w += edgew();
      this.h += edgeh();
      this.h = Math.max(this.h, getNumAttribute(Atts.MIN_HEIGHT, 0));
      return this.w;
   }

   /**
    * Returns the height fixed by setWidth, so setWidth must run first.
    */
   public float setHeight() {
      return h;
   }

   /**
    * Both width queries lay the block out and give the same outer width, because the chart has a
    * fixed size.
    */
   public float getMCW(float w) throws SAXException {
      return setWidth(w);
   }
   
   public float getOCW(float w) throws SAXException{
      return setWidth(w);  
   }

   /**
    * The chart is never divided: it returns itself whole for any available height.
    */
   public AbstractBlock split(float h) {
      return this;
   }
   
   void draw() throws SAXException {
      if (this.debug) log(strings[4] + kids.size() + strings[3]);
      // Switches the PDF locale to the block's own locale for the duration of drawing, keeping the
      // old one so it can be restored at the end.
      Locale oldl = null;
      Locale l = getLocale();
      if (l != null) {
         oldl = document.getPDF().getLocale();
         document.getPDF().setLocale(l);
      }
      if (drawBackground()) {
         // The inner box is inset on the left and top by margin, padding and border, and on the
         // right and bottom by the total edge sizes.
         int ix1 = (int)(x + ml + pl + bl);
         int iy1 = (int)(y + mt + pt + bt);
         int ix2 = (int)(x + w -edgew());
         int iy2 = (int)(y + h -edgeh());
         page.setUnits(1f, 0);
         // y values are subtracted from the page height to turn top-down layout coordinates into
         // bottom-up PDF coordinates. page.setUnits is switched around this drawing and switched
         // back after rendering.
         PDF2Output out = new PDF2Output(page, ix1, page.getHeight() - iy1, ix2, page.getHeight() - iy2);
         PieGraph.applyCommonOptions(this,graph,out);
         // This cast requires every chart built by the constructor to be an AxesGraph.
         PieGraph.applyAxesOptions(this,(AxesGraph)graph,out);
         PieGraph.applyLineOptions(this,graph,out);
         
         if (graph instanceof AreaGraph) {
            if (hasAttribute(Atts.CUMULATIVE)) ((AreaGraph) graph).optionCumulative(getBooleanAttribute(Atts.CUMULATIVE));
            if (hasAttribute(Atts.DRAW_SEGMENTS)) ((AreaGraph) graph).optionSegments(getBooleanAttribute(Atts.DRAW_SEGMENTS));
         }else{
            if (hasAttribute(Atts.LINE_THICKNESS)) ((org.galteza.graph.LineGraph) graph).optionLineThickness(getNumAttribute(Atts.LINE_THICKNESS));
         }
         
         // Each child is cast to GraphCurve. A child whose curve is null is skipped, a curve
         // without a colour is added without one, and markers are set only on line graphs.
         for (int i = 0; i < kids.size(); i++) {
            GraphCurve curve = (GraphCurve)kids.get(i);
            String name = curve.getName();
            Color color = curve.getColor();
            Curve c = curve.getCurve();
            if (c != null) {
               if (color == null) graph.setCurve(name, c);
               else graph.setCurve(name, c, color);
               if (graph instanceof org.galteza.graph.LineGraph) {
                  org.galteza.graph.LineGraph lgraph = (org.galteza.graph.LineGraph) graph;
                  lgraph.setCurveMarker(name, curve.getMarker());
               }
            }
         }
         out.render(graph);
         page.setUnits(1f, 1);
      }
      // Runs whether or not the background step allowed the chart to be drawn. The locale is
      // restored only if it was changed above.
      postDrawBackground();
      if (oldl != null) document.getPDF().setLocale(oldl);
      if (this.debug) log(strings[5]);
   }
   private static String[] strings = {
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
      unscramble(scrambleChars("")),
   };
   /**
    * Applies an XOR with a fixed value only when the input has exactly one character; other inputs
    * pass through unchanged.
    */
   private static char[] scrambleChars(String in) {
      char out[] = in.toCharArray();
      if (out.length == 1) {
         out[0] ^= 20;
      }
      return out;
   }
   /**
    * Overwrites each character in place by XOR with one of five values chosen by its index mod 5,
    * then interns the result.
    */
   private static String unscramble(final char in[]) {
      int l = in.length;
      char out[] = in;
      for (int i=0; i<l; i++) {
         out[i] = (char)(out[i] ^ ((i % 5 == 0) ? 61 : ((i % 5 == 1) ? 66 : ((i % 5 == 2) ? 50 : ((i % 5 == 3) ? 4 : 20)))));
      }
      return new String(out).intern();
   }
}
