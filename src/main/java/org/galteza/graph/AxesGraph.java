package org.galteza.graph;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;

import org.galteza.graph.formatter.FloatingPointFormatter;
import org.galteza.graph.formatter.Formatter;
import org.galteza.graph.formatter.IntegerFormatter;
import org.galteza.util.PaintMixer;

/**
 * Abstract representation of a Graph with one or more axes.
 */
public abstract class AxesGraph extends Graph {

    private Polygon topFace, bottomFace;

    protected Double axesminx,axesmaxx,axesminy,axesmaxy,axesminz,axesmaxz;
    protected double absolutemaxy,absoluteminy;

    protected ValueGrid data = new ValueGrid();
    protected Style axesstyle;
    protected Style zwallstyle, ywallstyle, xwallstyle;
    protected Style yaxestextstyle,xaxestextstyle,zaxestextstyle;
    protected Style xaxeslabelstyle,yaxeslabelstyle;
    protected Style boxstyle;
    protected boolean zfloat,yfloat,xfloat;
    protected Formatter xformatter,yformatter,zformatter;

    private boolean yAxisAtZero;
    private boolean xAxisAtZero;
    private boolean xStretchToZero,yStretchToZero,zStretchToZero;
    private String xAxisLabel,yAxisLabel;
    
    protected AxesGraph() {
        axesminx = axesminy = axesminz = axesmaxx = axesmaxy = axesmaxz = null;
        xformatter = yformatter = zformatter = null;
        xfloat = yfloat = zfloat = false;
        Style s = new Style(Style.unsetBorderColor);
        s.setLineThickness(1d);
        optionAxisStyle(s);
        optionBoxColor(null);
        optionXAxisLabelStyle(new Style(Color.black, texts[16], 1, 10.0F));
        optionYAxisLabelStyle(new Style(Color.black, texts[16], 1, 10.0F));
        optionXAxisStyle(new Style(Color.black, texts[16], 0, 8.0F));
        optionYAxisStyle(new Style(Color.black, texts[16], 0, 8.0F));
        optionZAxisStyle(new Style(Color.black, texts[16], 0, 8.0F));
        optionFloorStyle(null);
        optionYWallStyle(null);
        optionZWallStyle(null);
        optionXAxisLabel("");
        optionYAxisLabel("");
        optionXAxisAtZero(false);
        optionYAxisAtZero(false);
        optionMinY(Double.NEGATIVE_INFINITY);
        optionMaxY(Double.POSITIVE_INFINITY);
        xStretchToZero = yStretchToZero = zStretchToZero = false;
    }

    /**
     * Define the label that sits next to the X axis
     */
    public void optionXAxisLabel(String label) {
        xAxisLabel = label;
    }

    /**
     * Define the label that sits next to the Y axis
     */
    public void optionYAxisLabel(String label) {
        yAxisLabel = label;
    }

    /**
     * Set the style to display the X axis label.
     */
    public void optionXAxisLabelStyle(Style s) {
        xaxeslabelstyle = (s==null) ? null : s.withGraph(this);
    }

    /**
     * Set the style to display the Y axis label.
     */
    public void optionYAxisLabelStyle(Style s) {
        yaxeslabelstyle = (s==null) ? null : s.withGraph(this);
    }
    
    /**
     * Set to have the Y axis placed where X is 0 (kept within the X range).
     * Defaults to false.
     */
    public void optionXAxisAtZero(boolean b) {
        xAxisAtZero = b;
    }

    /**
     * Set to have the X axis placed where Y is 0 (kept within the Y range).
     * Defaults to false.
     */
    public void optionYAxisAtZero(boolean b) {
        yAxisAtZero = b;
    }

    /**
     * Set whether the range of the X axis should always be stretched
     * to include zero. Defaults to false.
     */
    public void optionXStretchToZero(boolean b) {
        xStretchToZero = b;
    }
    
    /**
     * Set whether the range of the Y axis should always be stretched
     * to include zero. Defaults to false.
     */
    public void optionYStretchToZero(boolean b) {
        yStretchToZero = b;
    }
    
    /**
     * Set the style to fill the floor with, or NULL to not fill it at all.
     * Defaults to NULL.
     */
    public void optionFloorStyle(Style s) {
        xwallstyle = null;
    	if (s != null) {
            xwallstyle = s.withGraph(this);
            xwallstyle.setAlign(256);
            if (xwallstyle.getGridBits().allClear()) {
                xwallstyle.getGridBits().setAll();
            }
        }
    }

    /**
     * Set the style to fill the y wall with, or NULL to not fill it at all.
     * Defaults to NULL.
     */
    public void optionYWallStyle(Style s) {
        ywallstyle = null;
    	if (s != null) {
            ywallstyle = s.withGraph(this);
            ywallstyle.setAlign(256);
            if (ywallstyle.getGridBits().allClear()) {
                ywallstyle.getGridBits().setAll();
            }
        }
    }

    /**
     * Set the style to fill the side wall with, or NULL to not fill it at all.
     * Defaults to NULL.
     */
    public void optionZWallStyle(Style s) {
        zwallstyle = null;
    	if (s != null) {
            zwallstyle = s.withGraph(this);
            zwallstyle.setAlign(256);
            if (zwallstyle.getGridBits().allClear()) {
                zwallstyle.getGridBits().setAll();
            }
        }
    }

    /**
     * Set the style to display the X axis values along with their gridlines (if
     * present).
     */
    public void optionXAxisStyle(Style s) {
        xaxestextstyle = (s==null) ? null : s.withGraph(this);
    }

    /**
     * Set the style to display the y axis values along with their gridlines (if
     * present).
     */
    public void optionYAxisStyle(Style s) {
        yaxestextstyle = (s==null) ? null : s.withGraph(this);
    }

    /**
     * Set the style to display the z axis values along with any gridlines.
     */
    public void optionZAxisStyle(Style s) {
        zaxestextstyle = (s==null) ? null : s.withGraph(this);
    }

    /**
     * Set the rotation of the Y axis values, in degrees.
     */
    public void optionYAxisTextRotation(double d) {
        yaxestextstyle.setRotate(d);
    }

    /**
     * Set the rotation of the X axis values, in degrees.
     */
    public void optionXAxisTextRotation(double d) {
        xaxestextstyle.setRotate(d);
    }
    
    /**
     * Set the formatter for the X axis values. If null, a default is chosen.
     */
    public void optionXFormatter(Formatter f) {
        xformatter = f;
    }

    /**
     * Set the formatter for the Y axis values. If null, a default is chosen.
     */
    public void optionYFormatter(Formatter f) {
        yformatter = f;
    }

    /**
     * Set the formatter for the Z axis values. If null, a default is chosen.
     */
    public void optionZFormatter(Formatter f) {
        zformatter = f;
    }

    /**
     * Set the style of the axis lines and tick marks.
     */
    public void optionAxisStyle(Style s) {
        axesstyle = (s==null) ? null : s.withGraph(this);
    }
    
    /**
     * Set the style of the box around the graph, or null to not draw
     * a box at all.
     */
    public void optionBoxColor(Color s) {
        boxstyle = (s==null) ? null : new Style(null, s).withGraph(this);
    }

    /**
     * Set the minimum value that is shown on the Y axis. If not set, the
     * axes start with the minimum value chosen by the ValueGrid.
     */
    public void optionMinY(double val) {
        this.absoluteminy = val;
    }

    /**
     * Set the highest value that is shown on the Y axis. If not set, the
     * axes extend to the maximum value chosen by the ValueGrid.
     */
    public void optionMaxY(double val) {
        this.absolutemaxy = val;
    }

    protected void postcomplete() {

        /* Default alignments */
        if (xaxeslabelstyle!=null && xaxeslabelstyle.getAlign()==0) {
            xaxeslabelstyle.setAlign(33);
        }
        if (yaxeslabelstyle!=null && yaxeslabelstyle.getAlign()==0) {
            yaxeslabelstyle.setAlign(33);
        }
        if (xaxestextstyle!=null && xaxestextstyle.getAlign()==0) {
            if (zrotation==90) {
                xaxestextstyle.setAlign(18);
            } else if (xaxestextstyle.getRotate()<20) {
                xaxestextstyle.setAlign(33);
            } else if (xaxestextstyle.getRotate()<70) {
                xaxestextstyle.setAlign(9);
            } else {
                xaxestextstyle.setAlign(24);
            }
        }
        if (yaxestextstyle!=null && yaxestextstyle.getAlign()==0) {
            if (zrotation==90) {
                yaxestextstyle.setAlign(36);
            } else if (yaxestextstyle.getRotate()<20) {
                yaxestextstyle.setAlign(18);
            } else if (yaxestextstyle.getRotate()<70) {
                yaxestextstyle.setAlign(6);
            } else {
                yaxestextstyle.setAlign(36);
            }
        }
        if (zaxestextstyle!=null && zaxestextstyle.getAlign()==0) {
            zaxestextstyle.setAlign(24);
        }

        /* Work out the bounds of the chart */
        if (axesminx==null) {
            axesminx = new Double(data.getMinX());
        }
        if (axesmaxx==null) {
            axesmaxx = new Double(data.getMaxX());
        }
        if (axesminy==null) {
            axesminy = new Double(data.getMinY());
        }
        if (axesmaxy==null) {
            axesmaxy = new Double(data.getMaxY());
        }
        if (axesminz==null) {
            axesminz = new Double(data.getMinZ());
        }
        if (axesmaxz==null) {
            axesmaxz = new Double(data.getMaxZ());
        }

        double minx = xStretchToZero ? Math.min(0,axesminx.doubleValue()) : axesminx.doubleValue();
        double maxx = xStretchToZero ? Math.max(0,axesmaxx.doubleValue()) : axesmaxx.doubleValue();
        double miny = yStretchToZero ? Math.min(0,axesminy.doubleValue()) : axesminy.doubleValue();
        double maxy = yStretchToZero ? Math.max(0,axesmaxy.doubleValue()) : axesmaxy.doubleValue();
        double minz = zStretchToZero ? Math.min(0,axesminz.doubleValue()) : axesminz.doubleValue();
        double maxz = zStretchToZero ? Math.max(0,axesmaxz.doubleValue()) : axesmaxz.doubleValue();

        if (!Double.isInfinite(absolutemaxy)) {
            maxy = absolutemaxy;
        }
        if (miny==maxy) {
            maxy++;
        }
        if (minx==maxx) {
            maxx++;
        }

        if (miny>maxy) {
            throw new Error(texts[7]+miny+texts[4]+maxy);
        }
        if(minx>maxx){
            throw new Error(texts[6]+minx+texts[15]+maxx);
        }

        /* Fill the formatters with default values, if necessary */
        IntegerFormatter intformatter = new IntegerFormatter();
        FloatingPointFormatter floatformatter = new FloatingPointFormatter();
        
        if (xformatter==null) {
            if (this instanceof AxesGraph) {
                xformatter = xfloat ? (Formatter)(new FloatingPointFormatter()) : (Formatter)(new IntegerFormatter());
                xformatter.setFixedEnds(true);
            } else {
                xformatter = xfloat ? (Formatter)floatformatter : intformatter;
            }
        }
        if (yformatter==null) {
            yformatter = yfloat ? (Formatter)floatformatter : intformatter;
        }
        if (zformatter==null) {
            zformatter = zfloat ? (Formatter)floatformatter : intformatter;
        }

        /* Calculate the points on each axis */
        double xvalues[] = xformatter.steps(minx,maxx);
        double yvalues[] = yformatter.steps(miny,maxy);
        double zvalues[] = zformatter.steps(minz,maxz);

        /* Trim Y values outside of the minimum and maximum Y */
        if (yvalues.length>0 && !Double.isInfinite(absoluteminy) && yvalues[0] < absoluteminy) {
            double yv2[] = new double[yvalues.length-1];
            System.arraycopy(yvalues,1,yv2,0,yv2.length);
            yvalues = yv2;
        }
        if (yvalues.length>0 && !Double.isInfinite(absolutemaxy) && yvalues[yvalues.length-1] > absolutemaxy) {
            double yv2[] = new double[yvalues.length-1];
            System.arraycopy(yvalues,0,yv2,0,yv2.length);
            yvalues = yv2;
        }

        // Ensure we have hits at each end of every axis
        if (xvalues.length > 0) {
            minx = xvalues[0];
            maxx = xvalues[xvalues.length-1];
        } else {
            xvalues = new double[] { minx, maxx };
        }
        if (yvalues.length > 0) {
            if (Double.isInfinite(absoluteminy)) {
                miny = yvalues[0];
            }
            if (Double.isInfinite(absolutemaxy)) {
                maxy = yvalues[yvalues.length-1];
            }
        } else {
            yvalues = new double[] { miny, maxy };
        }
        if (zvalues.length > 0) {
            minz = zvalues[0];
            maxz = zvalues[zvalues.length-1];
        } else {
            zvalues = new double[] { minz, maxz };
        }

        double yat = xAxisAtZero ? Math.min(Math.max(minx,0),maxx):minx;
        double xat = yAxisAtZero ? Math.min(Math.max(miny,0),maxy):miny;

        topFace = new Polygon(texts[8], new Point(minx,maxy,minz), new Point(minx,maxy,maxz), new Point(maxx,maxy,maxz), new Point(maxx,maxy,minz),new Style(Color.black));
        bottomFace = new Polygon(texts[13], new Point(minx,miny,minz), new Point(minx,miny,maxz), new Point(maxx,miny,maxz), new Point(maxx,miny,minz),new Style(Color.black));
        topFace.setInvisible();
        bottomFace.setInvisible();
        addElement(topFace);
        addElement(bottomFace);

        if (xaxestextstyle!=null && xvalues.length>0) {
            drawXAxis(xvalues,xat,maxz, (maxy-miny)/100, xformatter);
        }
        if (yaxestextstyle!=null && yvalues.length>0) {
            drawYAxis(yvalues,yat,maxz, (maxx-minx)/100, yformatter);
        }
        if (zaxestextstyle!=null && zvalues.length>0) {
            drawZAxis(zvalues,maxx,xat, (maxx-minx)/100, zformatter);
        }

        if(boxstyle!=null){
            boxstyle.getGridBits().setAll();
            addElement(new BoxGroup(texts[10], new Point(maxx,maxy,maxz), new Point(minx,miny,minz), boxstyle));
        }

        /* Add the axis lines to the picture */
        addElement(new Polygon(texts[5], new Point(minx,xat,maxz), new Point(maxx,xat,maxz), axesstyle));
        addElement(new Polygon(texts[14], new Point(yat,miny,maxz), new Point(yat,maxy,maxz), axesstyle));
        addElement(new Polygon(texts[9], new Point(maxx,xat,maxz), new Point(maxx,xat,minz), axesstyle));

        axesminx = new Double(minx);
        axesmaxx = new Double(maxx);
        axesminy = new Double(miny);
        axesmaxy = new Double(maxy);
        axesminz = new Double(minz);
        axesmaxz = new Double(maxz);

        double zlev = minz - (maxz-minz)*0.001;     // 0.1% beyond the minimum Z
        double ylev = yat - (maxx-minx)*0.001;
        if (yvalues[0]!=miny) {
            double yv[] = new double[yvalues.length+1];
            System.arraycopy(yvalues,0,yv,1,yvalues.length);
            yv[0] = miny;
            yvalues = yv;
        }
        if (yvalues[yvalues.length-1]!=maxy) {
            double yv[] = new double[yvalues.length+1];
            System.arraycopy(yvalues,0,yv,0,yvalues.length);
            yv[yv.length-1] = maxy;
            yvalues = yv;
        }
        if (zwallstyle!=null) {
            for(int x=0;x<xvalues.length-1;x++){
                for(int z=0;z<yvalues.length-1;z++){
                    Style sa = zwallstyle;
                    // Cells on the outer edge get the matching grid bit set on a copy of the style
                    if (x==0 && !sa.getGridBits().get(3)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(3);
                    } else if (z==0 && !sa.getGridBits().get(2)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(2);
                    } else if (x==xvalues.length-2 && !sa.getGridBits().get(1)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(1);
                    } else if (z==yvalues.length-2 && !sa.getGridBits().get(0)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(0);
                    }
                    addElement(new Polygon(texts[3]+x+""+z, new Point(xvalues[x],yvalues[z+1],zlev), new Point(xvalues[x+1],yvalues[z+1],zlev), new Point(xvalues[x+1],yvalues[z],zlev), new Point(xvalues[x],yvalues[z],zlev), sa));
                }
            }
        }
        if (ywallstyle!=null) {
            for(int z=0;z<zvalues.length-1;z++){
                for(int x=0;x<yvalues.length-1;x++){
                    Style sa = ywallstyle;
                    // Cells on the outer edge get the matching grid bit set on a copy of the style
                    if (x==0 && !sa.getGridBits().get(2)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(2);
                    } else if (z==0 && !sa.getGridBits().get(3)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(3);
                    } else if (x==yvalues.length-2 && !sa.getGridBits().get(0)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(0);
                    } else if (z==zvalues.length-2 && !sa.getGridBits().get(1)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(1);
                    }
                    addElement(new Polygon(texts[12]+z+""+x, new Point(ylev,yvalues[x],zvalues[z+1]), new Point(ylev,yvalues[x+1],zvalues[z+1]), new Point(ylev,yvalues[x+1],zvalues[z]), new Point(ylev,yvalues[x],zvalues[z]), sa));
                }
            }
        }
        if (xwallstyle!=null) {
            for(int z=0;z<xvalues.length-1;z++){
                for(int x=0;x<zvalues.length-1;x++){
                    Style sa = xwallstyle;
                    // Cells on the outer edge get the matching grid bit set on a copy of the style
                    if (z==0 && !sa.getGridBits().get(3)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(3);
                    } else if (x==0 && !sa.getGridBits().get(2)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(2);
                    } else if (z==xvalues.length-2 && !sa.getGridBits().get(1)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(1);
                    } else if (x==zvalues.length-2 && !sa.getGridBits().get(0)) {
                        sa = (Style)sa.clone();
                        sa.getGridBits().set(0);
                    }
                    addElement(new Polygon(texts[11]+x+""+z, new Point(xvalues[z+1],xat,zvalues[x]), new Point(xvalues[z+1],xat,zvalues[x+1]), new Point(xvalues[z],xat,zvalues[x+1]), new Point(xvalues[z],xat,zvalues[x]), sa));
                }
            }
        }

        prescalecomplete();
        // Scale the data, then fit the canvas into a 1000x1000 box keeping its aspect ratio
        Transform t = new Transform(0,0,0,100.0,100*(maxx-minx)/(maxy-miny),100.0,0,0,0);
        canvas.transform(t);
        boolean oldfixed = canvas.getFixedAspect();
        canvas.setFixedAspect(true);
        canvas.scaleTo(new BoundingBox(new Point(0,0),new Point(1000,1000)));
        canvas.setFixedAspect(oldfixed);

        super.postcomplete();
    }
    
    protected void prescalecomplete() {
        // empty
    }

    protected void postpostcomplete() {
        BoundingBox bb = canvas.getBoundingBox();
        if (zrotation==0) {
            if (yaxeslabelstyle!=null && yAxisLabel!=null && yAxisLabel.length()>0) {
                yaxeslabelstyle.setAlign(33);
                yaxeslabelstyle.setRotate(90);
                canvas.add(new Label(yAxisLabel,new Point(bb.getMinX()-bb.getWidth()*0.04,bb.getMinY()+bb.getHeight()/2), yaxeslabelstyle));
            }
            if (xaxeslabelstyle!=null && xAxisLabel!=null && xAxisLabel.length()>0) {
                xaxeslabelstyle.setAlign(33);
                xaxeslabelstyle.setRotate(0);
                canvas.add(new Label(xAxisLabel,new Point(bb.getMinX()+bb.getWidth()/2,bb.getMinY()-bb.getHeight()*0.0), xaxeslabelstyle));
            }
        } else if (zrotation==90) {
            if (xaxeslabelstyle!=null && xAxisLabel!=null && xAxisLabel.length()>0) {
                xaxeslabelstyle.setAlign(33);
                xaxeslabelstyle.setRotate(90);
                canvas.add(new Label(xAxisLabel,new Point(bb.getMinX()-bb.getWidth()*0.04,bb.getMinY()+bb.getHeight()/2), xaxeslabelstyle));
            }
            if (yaxeslabelstyle!=null && yAxisLabel!=null && yAxisLabel.length()>0) {
                yaxeslabelstyle.setAlign(33);
                yaxeslabelstyle.setRotate(0);
                canvas.add(new Label(yAxisLabel,new Point(bb.getMinX()+bb.getWidth()/2,bb.getMaxY()+bb.getHeight()*0.04), yaxeslabelstyle));
            }
        }
        super.postpostcomplete();
    }

    private void drawXAxis(double xvalues[],double y, double z, double dyl, Formatter xformatter){
        String trackLabel;
        double trackValue;
        double bump = xformatter.isDiscrete() ? 0.5 : 0;
        int iMax = (int)(xvalues.length - bump);
        for(int i = 0;i < iMax;i++){	/* Draw a line for each thing */
            trackLabel = xformatter.format(xvalues[i]);
            trackValue = xvalues[i];
            addElement(new Polygon(texts[1]+i, new Point(trackValue+bump,y,z), new Point(trackValue+bump,y-dyl,z),axesstyle));
            addElement(new Label(trackLabel,new Point(trackValue+bump,y-dyl* (xaxestextstyle.getRotate()>70 ? 2.2 : 1.4) ,z),xaxestextstyle));
        }
    }
    
    private void drawYAxis(double yvalues[],double x, double z, double dxl, Formatter yformatter){
        String trackLabel;
        double trackValue;
        double bump = yformatter.isDiscrete() ? 0.5 : 0;
        int iMax = (int)(yvalues.length - bump);
        for(int i = 0;i < iMax;i++){	/* Draw a line for each thing */
            trackLabel = yformatter.format(yvalues[i]);
            trackValue = yvalues[i];

            addElement(new Polygon(texts[0]+i, new Point(x,trackValue+bump,z), new Point(x-dxl,trackValue+bump,z),axesstyle));
            addElement(new Label(trackLabel,new Point(x-dxl*1.2,trackValue+bump,z),yaxestextstyle));				
        }
    }

    private void drawZAxis(double zvalues[], double x,double y,double dxl, Formatter zformatter){
        String trackLabel;
        double trackValue;
        double bump = zformatter.isDiscrete() ? 0.5 : 0;
        int iMax = (int)(zvalues.length - bump);
        for(int i = 0;i < iMax;i++){	/* Draw a line for each thing */
            trackLabel = zformatter.format(zvalues[i]);
            trackValue = zvalues[i];
            addElement(new Polygon(texts[2]+i, new Point(x,y,trackValue+bump), new Point(x+dxl,y,trackValue+bump),axesstyle));
            addElement(new Label(trackLabel,new Point(x+dxl*3,y,trackValue+bump),zaxestextstyle));
        }
    }

    private class PlaneBlend {
        public final Plane plane;
        public final GradientPaint blend;

        public PlaneBlend(Plane plane, GradientPaint blend) {
            this.plane = plane;
            this.blend = blend;
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public boolean equals(Object o) {
            return o instanceof PlaneBlend && o.hashCode()==hashCode();
        }

        public String toString() {
            return plane+""+blend.hashCode();
        }
    }

    /**
     * Return the {@link Paint} that would be used to fill the given {@link Plane}
     * with the specified blend. Results are cached.
     */
    Paint getPlanePaint(Plane plane, String canvasId, GradientPaint blend) {
        PlaneBlend pb = new PlaneBlend(plane, blend);
        Paint c = (Paint)getUserData(pb);
        if (c==null) {
            float maxdistance = (float)(topFace.plane().distance(bottomFace.plane()));
            Vector2 axis2 = Plane.intersectionVector(plane, topFace.plane());
            if (axis2==null) {
                // Plane is parallel to top and bottom - just do a proportional blend from one to the other
                c = PaintMixer.getColorAt(blend, (float)Math.abs((plane.distance(bottomFace.plane())/maxdistance)));
            } else {
                Vector2 axis1 = (Vector2)(axis2.clone());
                axis2 = new Vector2(axis1.y(),-axis1.x(),0);

                if (axis2.x()==0 && axis2.y()==0) {
                    // No direction in the X/Y plane to blend along
                    c = blend.getColor1();
                } else {
                    axis2.normalize();
                    Point middle = Plane.intersectionPoint(plane, bottomFace.plane());

                    // Length of the blend is taken from the top face to a point below it on the bottom face,
                    // scaled by the angle of the direction against the Z rotation
                    Point sidemiddle = new Point(bottomFace.getp(0).x(), bottomFace.getp(0).y(), topFace.getp(0).z());
                    axis2.mul(new Vector2(topFace.getp(0), sidemiddle).len() * Math.sin((Pie.atan(axis2.x(), -axis2.y()) - zrotation) * Math.PI/180));
                    Point p = middle.moveByClone(axis2);
                    
                    c = new GradientPaint((float)middle.x(), (float)middle.y(), blend.getColor1(), (float)p.x(), (float)p.y(), blend.getColor2());
                }
            }
            putUserData(pb, c);
        }
        return c;
    }

    // Decoding for the string table below
    private static char[] decodeChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 78;
        }
        return cs;
    }

    private static String decodeString(char[] cs) {
        int x = cs.length;
    	for (int i = 0; i < (x = x); ++i) {
            switch (i % 5) {
                case 0 : {
                    cs[i] = (char)(cs[i] ^ 105);
                    continue;
                }
                case 1 : {
                    cs[i] = (char)(cs[i] ^ 57);
                    continue;
                }
                case 2: {
                    cs[i] = (char)(cs[i] ^ 62);
                    continue;
                }
                case 3 : {
                    cs[i] = (char)(cs[i] ^ 35);
                    continue;
                }
                default: {
                    cs[i] = (char)(cs[i] ^ 78);
                }
            }
        }
        return new String(cs).intern();
    }

    private static String[] texts = { decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),
                                      decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")) };
}
