/*
 * Interprets a tokenized PDF content stream. It reads tokens one at a time, keeps every
 * non-operator token on an operand stack, and when an operator arrives it pops that operator's
 * operands and then updates the shared GraphicsState, extends a GeneralPath or paints into a
 * Graphics2D. The Graphics2D may be null: the stream is still parsed, operands are still consumed
 * and features are still recorded, but the path and paint helpers return early. Form XObjects and
 * pattern streams are painted by a fresh painter that shares this painter's GraphicsState object
 * and resource cache, through a recursive call to paintStream. Decoded images and fonts are cached
 * behind soft references, text and image extents can be recorded into a caller's collection, and
 * an optional OutputProfile gathers feature flags.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.color.ColorSpace;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import org.galteza.pdf2.OutputProfile.Feature;
import org.galteza.util.ByteBuffer;
import org.galteza.util.IdentityMap;

/**
 * ContentStreamPainter is an internal class responsible for painting
 * pages.
 */

class ContentStreamPainter {
    /**
     * patternRef is set by setColorSpace just before createPatternPaint reads it. shadingRef is
     * set by fillWithShading or by createPatternPaint just before createStrokePaint reads it.
     * Because these fields carry data between methods in place of parameters, each must be
     * assigned right before the paint is built.
     */
    private PDFObject patternRef, shadingRef;
    private PDFDictionary resources;
    private Graphics2D graphics;
    private ContentStream tokenReader;
    /**
     * Holds raw operand tokens. Operators pop their operands in reverse order of appearance, so
     * the operand written last in the stream comes off first.
     */
    private Stack operands;
    /**
     * Holds saved copies of the graphics state. pushState stores a clone, so later changes to the
     * live state leave the saved copy untouched.
     */
    private Stack stateStack;
    /**
     * Maps image objects and font dictionaries, by identity, to SoftReferences. The referent can
     * be cleared under memory pressure, so every lookup has to handle a null result and rebuild
     * the entry.
     */
    private IdentityMap resourceCache;
    /**
     * colorConvertRGB and shapeText come from rendering hints at the start of paintStream.
     * inTransparencyGroup is true when the transparency collection holds the group marker, and it
     * makes the device-colour operators throw.
     */
    private boolean colorConvertRGB, inTransparencyGroup, shapeText;
	private Collection sourceCollection;
	private ResourceMap fontMapper;
	/**
	 * interrupt is checked once for each token in the paint loop, so setting it stops painting
	 * after the current operator completes. painting is exposed through the synchronized
	 * isPainting.
	 */
	protected boolean interrupt, painting;
    /**
     * The path under construction. It becomes null after a fill, stroke or discard, and moveTo or
     * appendRectangle creates it again. It is only built while a Graphics2D is present.
     */
    private GeneralPath currentPath;
    /**
     * The live state, supplied by the caller and shared with nested painters for forms and
     * patterns. Their changes land in this same object, and pushState and popState bracket them.
     */
    private GraphicsState graphicsState;
    /**
     * Horizontal offset in text space from the origin of the text matrix. Glyph widths, spacing
     * and numeric adjustments advance it, and it returns to zero whenever the text matrix is
     * replaced or translated.
     */
    private float textX = 0;
    /**
     * A new painter starts with empty stacks and its own cache. Nested painters swap in the
     * parent's cache through setResources, so decoded images and fonts are reused across forms.
     */
    protected ContentStreamPainter() {
        operands = new Stack();
        stateStack = new Stack();
        resourceCache = new IdentityMap();
    }
    /**
     * Returns the cache object held in the field, so a caller that stores it shares its entries
     * with this painter.
     */
    protected IdentityMap getResources() {
        return resourceCache;
    }
    protected void setResources(IdentityMap resources) {
        this.resourceCache = resources;
    }
    /**
     * Returns null at the end of the stream, and that ends the loop in paintStream.
     */
    protected ByteBuffer getNextToken() throws IOException {
        return tokenReader.nextToken();
    }
    protected void push(ByteBuffer s) {
        operands.push(s);
    }
    protected ByteBuffer pop() {
        return (ByteBuffer)operands.pop();
    }
    /**
     * Every push needs a matching popState. Any saved state left unmatched is discarded when
     * paintStream clears the stack on exit.
     */
    protected void pushState() {
        this.stateStack.push(graphicsState.clone());
    }
    /**
     * Replaces the live state with the saved copy. When painting, it reapplies the saved transform
     * and clip to the Graphics2D so drawing matches the restored state. A null saved clip leaves
     * the Graphics2D clip as it is. Popping an empty stack throws EmptyStackException.
     */
    protected void popState() {
        graphicsState = (GraphicsState)stateStack.pop();
        if (graphics==null)
            return;
        graphics.setTransform(graphicsState.getCTM());
        if (graphicsState.getClip()!=null)
            graphics.setClip(graphicsState.getClip());
    }
    /**
     * Parses the top token as a float. An empty stack throws EmptyStackException, which ends
     * paintStream.
     */
    protected float popFloat() {
        return ((ByteBuffer)operands.pop()).parseFloat();
    }
    protected int popInt() {
        return ((ByteBuffer)operands.pop()).parseInt();
    }
    /**
     * Asks the paintStream loop to stop before it reads the next token.
     */
    void interrupt() {
        this.interrupt = true;
    }
    synchronized boolean isPainting() {
        return painting;
    }
    /**
     * Paint a PDF stream on a page. 
     * @param pagecs a PDF stream to paint
     * @param resources a Resources dictionary
     * @param graphics where the page should be painted, or null to only process the stream
     * @param gs storage for the page's current graphics state - allows it to be preserved across forms
     * @param cr possibly a collection to record existing text and images to
     * @param trans a collection of markers for the transparency groups the stream is part of. May be null.
     * @param fontMapper an optional ResourceMap mapping each PDFFont to an AWT Font
     * @param features an optional OutputProfile to record the features used by the stream
     */
    protected void paintStream(ContentStream pagecs, PDFDictionary resources, Graphics2D graphics, GraphicsState gs, Collection cr, Collection trans, ResourceMap fontMapper, OutputProfile features) throws IOException {
        // The per-call inputs are stored in fields because the operator helpers read them from
        // there instead of taking them as parameters.
        this.interrupt = false;
        this.resources = resources;
        this.tokenReader = pagecs;
        this.graphicsState = gs;
        this.graphics = graphics;
        this.sourceCollection = trans;
        if (graphics!=null) {
            // The hints are compared by reference with the painter's constants. Without a
            // Graphics2D they are not read, and both flags keep whatever values an earlier call
            // left.
            colorConvertRGB = graphics.getRenderingHint(PagePainter.KEY_COLORCONVERTRGB)==PagePainter.VALUE_COLORCONVERTRGB_ON;
            shapeText = graphics.getRenderingHint(PagePainter.KEY_SHAPETEXT)==PagePainter.VALUE_SHAPETEXT_ON;
        }
        // When the marker is present, every branch that sets a device colour throws
        // IllegalStateException before it pops its operands.
        inTransparencyGroup = trans!=null && trans.contains(s[28]);
        this.fontMapper = fontMapper;
        // Saves the entry state at the bottom of the stack, so one extra restore in the stream
        // finds a state instead of an empty stack. On exit the stack is cleared rather than
        // popped, so the caller's GraphicsState keeps whatever the stream changed.
        pushState();
        ByteBuffer token;
        // Each token is either an operator handled by one of the branches below or an operand that
        // the final branch pushes. The interrupt flag is checked after each token is read.
        while ((token = getNextToken())!=null && !interrupt) {
            // The comparisons with == work because the table entries are interned in decodeString
            // and string literals are interned by the language.
            String op = token.toString().intern(); // Interned so operators can be compared by reference
            // Pops four numbers and appends them as a closed rectangle subpath.
            if (op==s[37])
                appendRectangle();
            else if (op=="") {
                // Starts a new subpath and creates the path first if none exists.
                moveTo();
                if (features!=null)
                    features.addFeature(Feature.StreamContainsPathOperators);
            }
            else if (op=="")
                appendLineTo();
            else if (op=="")
                appendCurveTo();
            else if (op=="")
                appendCurveToV();
            else if (op=="")
                appendCurveToY();
            else if (op=="" || op=="")
                fillPath(GeneralPath.WIND_NON_ZERO);
            else if (op==s[36]) {
                // Fills with the even-odd rule. The other fill branch uses the non-zero rule.
                fillPath(GeneralPath.WIND_EVEN_ODD);
            }
            else if (op=="") {
                // Sets the fill colour space to device gray and pops one component through
                // toColor. The current fill alpha becomes the alpha of the new Color.
                if (inTransparencyGroup)
                    throw new IllegalStateException(s[49]);
                DeviceGrayColorSpace cs = DeviceGrayColorSpace.getInstance();
                graphicsState.setFillColorSpace(cs);
                graphicsState.setFillPaint(toColor(cs, graphicsState.getFillAlpha()));
                if (features!=null)
                    features.addFeature(Feature.ColorSpaceDeviceGray);
            }
            else if (op=="") {
                // Works like the gray fill branch but sets the stroke space and paint, using the
                // stroke alpha.
                if (inTransparencyGroup)
                    throw new IllegalStateException(s[49]);
                DeviceGrayColorSpace cs = DeviceGrayColorSpace.getInstance();
                graphicsState.setStrokeColorSpace(cs);
                graphicsState.setStrokePaint(toColor(cs, graphicsState.getStrokeAlpha()));
                if (features!=null)
                    features.addFeature(Feature.ColorSpaceDeviceGray);
            }
            else if (op=="") {
                // Sets the stroke space to CMYK. toColor pops four components for it.
                if (inTransparencyGroup)
                    throw new IllegalStateException(s[49]);
                CMYKColorSpace cs = CMYKColorSpace.getInstance();
                graphicsState.setStrokeColorSpace(cs);
                graphicsState.setStrokePaint(toColor(cs, graphicsState.getStrokeAlpha()));
                if (features!=null)
                    features.addFeature(Feature.ColorSpaceDeviceCMYK);
            }
            else if (op=="") {
                // Sets the fill space to CMYK, popping four components and applying the fill
                // alpha.
                if (inTransparencyGroup)
                    throw new IllegalStateException(s[49]);
                CMYKColorSpace cs = CMYKColorSpace.getInstance();
                graphicsState.setFillColorSpace(cs);
                graphicsState.setFillPaint(toColor(cs, graphicsState.getFillAlpha()));
                if (features!=null)
                    features.addFeature(Feature.ColorSpaceDeviceCMYK);
            }
            else if (op==s[44] || op==s[67]) {
                // Pops as many components as the current fill or stroke colour space has. The
                // boolean selects fill when the first operator matched.
                if (inTransparencyGroup)
                    throw new IllegalStateException(s[49]);
                applyColorSpace(op==s[44]);
            }
            else if (op==s[50] || op==s[30]) {
                // Handles a colour that may be a pattern: a null colour space leads to a pattern
                // name, anything else to components. The pattern feature is recorded whichever
                // case runs.
                setColorSpace(op==s[50], features);
                if (features!=null)
                    features.addFeature(Feature.ColorSpacePattern);
            }
            else if (op==s[41]) {
                // Pops the shading name even when only processing, then fills the current clip
                // with the shading.
                fillWithShading();
                if (features!=null) 
                    features.addFeature(Feature.ShadingPattern);
            }
            else if (op==s[66] || op==s[70]) {
                // Pops a colour space name and resets the fill or stroke colour to that space's
                // initial value.
                if (inTransparencyGroup)
                    throw new IllegalStateException(s[49]);
                setColorSpaceByName(op==s[66], features);
            }
            else if (op=="")
                fillAndStrokePath(GeneralPath.WIND_NON_ZERO);
            else if (op==s[63])
                fillAndStrokePath(GeneralPath.WIND_EVEN_ODD);
            else if (op=="") {
                // When painting, this relies on a path having been started before the path is
                // closed, filled and stroked.
                if (graphics!=null) 
                    currentPath.closePath();
                fillAndStrokePath(GeneralPath.WIND_NON_ZERO);
            }
            else if (op==s[54]) {
                if (graphics!=null) 
                    currentPath.closePath();
                fillAndStrokePath(GeneralPath.WIND_EVEN_ODD);
            }
            else if (op=="")
                strokePath();
            else if (op=="") {
                if (graphics!=null) 
                    currentPath.closePath();
                strokePath();
            }
            else if (op==s[38]) {
                if (inTransparencyGroup)
                    throw new IllegalStateException(s[49]);
                // The colour space of Color.red is the standard sRGB space, so toColor pops three
                // components.
                ColorSpace cs = Color.red.getColorSpace();// sRGB
                graphicsState.setFillColorSpace(cs);
                graphicsState.setFillPaint(toColor(cs, graphicsState.getFillAlpha()));
                if (features!=null)
                    features.addFeature(Feature.ColorSpaceDeviceRGB);
            }
            else if (op==s[48]) {
                if (inTransparencyGroup)
                    throw new IllegalStateException(s[49]);
                ColorSpace cs = Color.red.getColorSpace();// sRGB
                graphicsState.setStrokeColorSpace(cs);
                graphicsState.setStrokePaint(toColor(cs, graphicsState.getStrokeAlpha()));
                if (features!=null)
                    features.addFeature(Feature.ColorSpaceDeviceRGB);
            }
            else if (op=="") {
                // A width of exactly 0 is flagged as zero-width. Any value at or below 0.2,
                // negatives included, is flagged as a hairline; for example 0.1 is flagged and 0.5
                // is not.
                float f = popFloat();
                if (features!=null) {
                    if (f==0f)
                        features.addFeature(Feature.ZeroWidthLine);
                    else if (f<=0.2)
                        features.addFeature(Feature.Hairline);
                }
                graphicsState.setLineWidth(f);
            }
            else if (op=="")
                clipPath(GeneralPath.WIND_NON_ZERO);
            else if (op==s[73])
                clipPath(GeneralPath.WIND_EVEN_ODD);
            else if (op=="")
                setDashPattern();
            else if (op=="") {
                // Closes the subpath only when a path exists, so a stray close operator is
                // harmless.
                if (graphics!=null && currentPath!=null)
                    currentPath.closePath();
            }
            else if (op=="")
                currentPath = null;
            else if (op=="")
                pushState();
            else if (op=="")
                popState();
            else if (op=="")
                graphicsState.setLineCap(popInt());
            else if (op=="")
                graphicsState.setLineJoin(popInt());
            else if (op=="")
                graphicsState.setMiterLimit(popFloat());
            else if (op==s[56])
                concatMatrix(true);
            else if (op==s[72]) {
                // Only records that text is present. Text state is handled by the other text
                // operators.
                if (features!=null)
                    features.addFeature(Feature.StreamContainsText);
            }
            else if (op==s[61])
                resetTransform();
            else if (op==s[47]) {
                // Replaces the text matrix with six popped numbers instead of concatenating them.
                // textX resets because the new matrix now gives the position.
                concatMatrix(false);
                textX = 0;
            }
            else if (op==s[34]) {
                // Pops the size and then the font name, and installs the font in the state.
                applyFont(features);
            }
            else if (op==s[42] || op==s[65])
                showText(cr);
            else if (op==s[29])
                drawXObject(resources.getDictionary(s[74]).getStream(PDFName.decodeName(pop())), cr, features);
            else if (op==s[43])
                applyExtGState(PDFName.decodeName(pop()), features);
            else if (op==s[68])
                graphicsState.setCharSpacing(popFloat());
            else if (op==s[59])
                graphicsState.setWordSpacing(popFloat());
            else if (op==s[55])
                graphicsState.setHorizontalScaling(popFloat());
            else if (op==s[45])
                graphicsState.setLeading(popFloat());
            else if (op==s[69])
                graphicsState.setRenderMode(popInt());
            else if (op==s[32])
                graphicsState.setRise(popFloat());
            else if (op==s[31]) {
                // Pops ty before tx because of the stack order. translate concatenates in text
                // space, so the existing matrix scales the offset: with a matrix that scales by 2,
                // operands 10 and 5 move 20 and 10 in user space.
                float ty = popFloat();
                float tx = popFloat();
                graphicsState.getTextMatrix().translate(tx, ty);
                textX = 0;
            }
            else if (op==s[39]) {
                float ty = popFloat();
                float tx = popFloat();
                // Moves like the previous branch and also sets leading to minus ty. For example,
                // ty of -14 gives a leading of 14, which the next-line operators use.
                graphicsState.setLeading(-ty);
                graphicsState.getTextMatrix().translate(tx, ty);
                textX = 0;
            }
            else if (op==s[58]) {
                // Moves to the next line by translating the text matrix down by the current
                // leading.
                graphicsState.getTextMatrix().translate(0, -graphicsState.getLeading());
                textX = 0;
            }
            else if (op=="") {
                // Moves down one leading and then shows the string waiting on the operand stack.
                graphicsState.getTextMatrix().translate(0, -graphicsState.getLeading());
                textX = 0;
                showText(cr);
            }
            else if (op=="") {
                // The string is on top, so it is popped first. The number beneath it becomes
                // character spacing and the one below that word spacing. The string is then pushed
                // back so showText finds it on top.
                ByteBuffer str = pop();
                float ac = popFloat();
                float aw = popFloat();
                graphicsState.setCharSpacing(ac);
                graphicsState.setWordSpacing(aw);
                push(str);
                showText(cr);
            }
            else if (op==s[71])
                pop();
            else if (op==s[62])
                pop();
            else if (op==s[40] || op==s[35]) {
                // Pops a property operand, which may be a delimited group, and then one more
                // operand.
                if (features!=null)
                    features.addFeature(Feature.MarkedContent);
                // depth starts at 1 once the first popped token matches the opening entry. Each
                // further match adds a level and each token equal to the other entry removes one;
                // popping stops at zero. For example, popping that entry, a word, then the closing
                // entry gives depths 1, 1, 0.
                int depth = 1;
                if (pop().equals(s[57])) { // skip a nested, delimited operand
                    while (depth!=0) {
                        ByteBuffer bb = pop();
                        if (bb.equals(s[57]))
                            depth++;
                        else if (bb.equals(s[75]))
                            depth--;
                    }
                }
                // Removes the operand that remains below the skipped group, or the next operand
                // when there was no group.
                pop();
            }
            else if (op==s[76]) {
                // Ignored
            }
            else if (op==s[64]) {
                if (features!=null)
                    features.addFeature(Feature.BXEXOperator);
            }
            else if (op==s[60]) {
                // Ignored
            }
            else if (op==s[77]) {
                // The inline image is decoded and drawn only when a Graphics2D exists.
                if (features!=null)
                    features.addFeature(Feature.InlineImage);
                if (graphics!=null) {
                    BufferedImage image = readInlineImage();
                    if (image!=null) {
                        AffineTransform t = graphics.getTransform();
                        // Maps the image's pixel grid into a unit square, flipped vertically. A
                        // 200 by 100 image gets x scale 1/200 and y scale -1/100, and the
                        // translation of 1 puts pixel row 0 at y = 1. The CTM then places the unit
                        // square on the page.
                        double scale = 1.0/image.getWidth();
                        double scalex = -1.0/image.getHeight();
                        graphics.transform(new AffineTransform(scale,0,0,scalex,0,1));
                        graphics.drawImage(image,0,0,null);
                        // Restores the transform so that drawing after the image is not scaled.
                        graphics.setTransform(t);
                    }
                }
            }
            else if (op=="") {
                // Pops one operand and draws nothing.
                pop();
            }
            else if (op==s[53]) {
                // Pops the intent name. Any name other than the four accepted entries is flagged
                // as unknown.
                ByteBuffer name = pop();
                if (features!=null) {
                    features.addFeature(Feature.RenderingIntent);
                    if (!name.equals(s[52]) && !name.equals(s[33]) && !name.equals(s[51]) && !name.equals(s[46]))
                        features.addFeature(Feature.RenderingIntentUnknown);
                }
            }
            else if (op==s[12]) {
                if (features!=null)
                    features.addFeature(Feature.PostScriptXObject);
            } 
            else {
                if (features!=null) {
                    // Only tokens that start with an ASCII letter count as unknown operators.
                    // Numbers, strings and other operands are not flagged. The check reads the
                    // first character, so it assumes the token is not empty.
                    char c = token.toString().charAt(0);
                    if (c>='a' && c<='z' || c>='A' && c<='Z')
                        features.addFeature(Feature.UnknownStreamOperator);
                }
                push(token); // Anything else is kept as an operand
            }
        }
        // Both stacks are cleared even after an interrupt, so leftover operands or unmatched saves
        // do not leak into the next call. The references to this stream's objects are also
        // dropped.
        operands.clear();
        stateStack.clear();
        this.resources = null;
        this.graphics = null;
        this.tokenReader = null;
        this.patternRef = null;
        this.graphicsState = null;
        this.currentPath = null;
    }

    /**
     * Parses the inline image dictionary with the shared token reader, then gathers raw bytes
     * until it sees the end marker followed by whitespace. At that point it tries to decode the
     * bytes. If the decode fails, the marker is kept as data and reading continues. It returns the
     * first image that decodes, and end of stream throws IOException.
     */
    private BufferedImage readInlineImage() throws IOException {
        PDFDictionary d = (PDFDictionary)PDFReader.readObject(null, null, tokenReader, null, s[79]);
        // Consumes the single byte that separates the operator from the image data, so it is not
        // buffered as pixel data.
        tokenReader.read(); // Skip the byte following the operator
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        int c0 = 0, c1 = 0, c = 0;
        BufferedImage bi = null;
        while (true) {
            c = tokenReader.read();
            if (c==69) {
                c0 = tokenReader.read();
                if (c0==73) {
                    c1 = tokenReader.read();
                    if (c1==32 || c1==13 || c1==10) {  // End of data - 'E', 'I' and one of " \r\n" 
                        // -2 marks a possible end of data. A real end of stream shows up as -1
                        // from read.
                        c = -2;
                    } else {
                        bb.write(c);
                        bb.write(c0);
                        bb.write(c1);
                    }
                } else {
                    // When the second marker byte does not follow, both bytes read so far are kept
                    // as data.
                    bb.write(c);
                    bb.write(c0);
                }
            } else {
                bb.write(c);
            }
            // Both sentinels are negative. -2 attempts a decode, and -1 throws with the count of
            // bytes buffered so far.
            if (c<0) {
                if (c==-2) {
                    try {
                        PDFImage image = new PDFImage(d, resources, bb.toByteArray());
                        Paint paint = graphicsState.getFillPaint();
                        // Masks and stencils are painted in the current fill colour when it is a
                        // plain Color, and in black otherwise.
                        bi = image.createImage((paint instanceof Color) ? ((Color)paint) : Color.black);
                    } catch (Exception e) {
                        // Data doesn't match, the bytes only resembled the end-code: keep them and read on.
                        bb.write(69); bb.write(c0); bb.write(c1);
                    }
                    // If the decode failed, bi is still null, c is -2 and the loop reads the next
                    // byte.
                    if (bi!=null)
                        return bi;
                } else {
                    throw new IOException(s[80]+bb.size()+s[78]);
                }
            }
        }
    }
    /**
     * Pops the phase, discards the next token, then examines the token below it. If that token
     * equals the fixed entry, the dash is cleared. Otherwise its value fills both pattern slots,
     * and a further non-matching token replaces the first slot, after which one more token is
     * popped. For example, values popped as 4 and then 2 give the pattern {2, 4}.
     */
    private void setDashPattern() {
        float phase = popFloat();
        pop();
        ByteBuffer by = pop();
        if (by.equals("")) {
            graphicsState.setDash(new float[0], 0);
        } else {
            float[] pattern = new float[2];
            pattern[0] = pattern[1] = by.parseFloat();
            ByteBuffer bb = pop();
            if (!bb.equals("")) {
                pattern[0] = bb.parseFloat();
                pop();
            }
            graphicsState.setDash(pattern, phase);
        }
    }
    /**
     * Pops one component for each dimension of the current fill or stroke space through toColor,
     * and uses that side's current alpha as the Color's alpha.
     */
    private void applyColorSpace(boolean setalternate) {
    	if (setalternate) {
            ColorSpace cs = graphicsState.getFillColorSpace();
            graphicsState.setFillPaint(toColor(cs, graphicsState.getFillAlpha()));
        } else {
            ColorSpace cs = graphicsState.getStrokeColorSpace();
            graphicsState.setStrokePaint(toColor(cs, graphicsState.getStrokeAlpha()));
        }
    }
    /**
     * A null colour space on the chosen side means setColorSpaceByName selected a pattern space.
     * The top operand then names a pattern resource, which is stored in patternRef and turned into
     * a Paint. Otherwise components are popped as in applyColorSpace.
     */
    private void setColorSpace(boolean setalternate, OutputProfile features) throws IOException {
    	ColorSpace cs = setalternate ? graphicsState.getFillColorSpace() : graphicsState.getStrokeColorSpace();
        if (cs==null) {
            String name = PDFName.decodeName(pop());
            patternRef = resources.getDictionary(s[15]).get(name);
        	Paint p = createPatternPaint(features);
        	if (setalternate)
        		graphicsState.setFillPaint(p);	
        	else
        		graphicsState.setStrokePaint(p);	
        } else 
        	if (setalternate)
        		graphicsState.setFillPaint(toColor(cs, graphicsState.getFillAlpha()));	
        	else
        		graphicsState.setStrokePaint(toColor(cs, graphicsState.getStrokeAlpha()));
    }
    private void fillWithShading() throws IOException {
        String name = PDFName.decodeName(pop());
        if (graphics==null)
            return;
        // Saves the Graphics2D paint and restores it after filling the whole current clip with the
        // shading paint.
        Paint p = graphics.getPaint();
        shadingRef = resources.getDictionary(s[25]).get(name);
        Paint shading = createStrokePaint();
        graphics.setPaint(shading);
        graphics.fill(graphics.getClip());
        graphics.setPaint(p);
    }
    /**
     * Pops a name and maps it to an AWT ColorSpace: the three device names map to fixed spaces,
     * the pattern name maps to null, and any other name is looked up in the resources' colour
     * space dictionary. A null result marks a pattern space for setColorSpace. For any other
     * result the paint is reset to that space with all components zero and full opacity.
     */
    private void setColorSpaceByName(boolean setalternate, OutputProfile features) {
        ByteBuffer name = pop();
        ColorSpace icc = null;
        if (name.equals(s[18])) {
            if (features!=null)
                features.addFeature(Feature.ColorSpaceDeviceGray);
            icc = DeviceGrayColorSpace.getInstance();
        } else if (name.equals(s[17])) {
            if (features!=null)
                features.addFeature(Feature.ColorSpaceDeviceRGB);
            icc = Color.red.getColorSpace(); // sRGB
        } else if (name.equals(s[21])) {
            if (features!=null)
                features.addFeature(Feature.ColorSpaceDeviceCMYK);
            icc = CMYKColorSpace.getInstance();
        } else if (name.equals(s[16])) {
            icc = null;
            if (features!=null)
                features.addFeature(Feature.ColorSpacePattern);
        } else {
            PDFObject cspdf = null;
            PDFColorSpace cs = null;
            try {
                cspdf = resources.getDictionary(s[20]).get(PDFName.decodeName(name));
                // An array whose first item equals the pattern name is a pattern space. It leaves
                // cs null and only records the feature.
                boolean ispattern = (cspdf instanceof PDFArray && ((PDFArray)cspdf).get(0).equals(s[15]));
                if (!ispattern) {
                    cs = PDFColorSpace.fromObject(cspdf);
                    if (features!=null)
                        cs.reportFeatures(features);
                } else if (features!=null) {
                    features.addFeature(Feature.ColorSpacePattern);
                }
            } catch (Exception e) { // fall back to the color space stored in the second array entry
                if (features!=null)
                    features.addFeature(Feature.ColorSpaceICC);
                cs = (PDFColorSpace)((PDFArray)PDFColorSpace.fromObject(cspdf).getObject()).getItem(1).getDictionary().get(s[19]);
            }
            if (cs!=null) {
                // Profiled spaces are wrapped together with their profile. toColor later scales
                // the first component of such a space by 1/256.
                if (cs.isProfiled())
                    icc = new ProfiledColorSpace(cs.getColorSpace(), cs.getProfile());
                else
                    icc = cs.getColorSpace();
            }
        }
        if (setalternate) {
            graphicsState.setFillColorSpace(icc);
            if (icc!=null)
                graphicsState.setFillPaint(toColor(icc, -1f)); // -1: no components popped, full opacity
        } else {
            graphicsState.setStrokeColorSpace(icc);
            if (icc!=null)
                graphicsState.setStrokePaint(toColor(icc, -1f));
        }
    }
    /**
     * Pops the six numbers in reverse: the last pair is the end point and the first pair the first
     * control point. They are popped even when only processing, so the stack stays balanced.
     */
    private void appendCurveTo() {
        float by = popFloat();
        float bx = popFloat();
        float cy = popFloat();
        float cx = popFloat();
        float ay = popFloat();
        float ax = popFloat();
        if (graphics==null)
            return;
        currentPath.curveTo(ax, ay, cx, cy, bx, by);
    }
    /**
     * Pops y and then x, and adds a straight segment when painting.
     */
    private void appendLineTo() {
        float y = popFloat();
        float x = popFloat();
        if (graphics==null)
            return;
        currentPath.lineTo(x, y);
    }
    /**
     * Adds the rectangle as its own closed subpath starting at x, y. For example, operands 10 20
     * 30 40 give the corners (10,20), (40,20), (40,60) and (10,60). A negative width or height
     * just runs the edges the other way.
     */
    private void appendRectangle() {
        float h = popFloat();
        float w = popFloat();
        float y = popFloat();
        float x = popFloat();
        if (graphics==null)
            return;
        if (currentPath==null)
            currentPath = new GeneralPath();
        currentPath.moveTo(x, y);
        currentPath.lineTo(x+w, y);
        currentPath.lineTo(x+w, y+h);
        currentPath.lineTo(x, y+h);
        currentPath.closePath();
    }
    /**
     * Fills the array from the end because the last operand is popped first, so f ends up in
     * stream order, as AffineTransform's six-value constructor expects. When g is true the matrix
     * is concatenated onto the CTM, so it applies before the existing transform. Otherwise it
     * replaces the text matrix.
     */
    private void concatMatrix(boolean g) {
        float[] f = new float[6];
        for (int i=5;i>=0;i--)
            f[i] = popFloat();
        if (g) {
            graphicsState.getCTM().concatenate(new AffineTransform(f));
            if (graphics==null)
                return; // The rest is all graphics-related
            graphics.setTransform(graphicsState.getCTM());
            // Graphics2D.getClip returns the clip in the current user space, so the clip is read
            // again after the transform changes to keep the state's copy in matching coordinates.
            graphicsState.setClip(graphics.getClip());
        } else {
            AffineTransform t = new AffineTransform(f);
            graphicsState.setTextMatrix(t);
        }
    }
    /**
     * Puts the text matrix back to identity.
     */
    private void resetTransform() {
        graphicsState.setTextMatrix(new AffineTransform());
    }
    /**
     * When a profile is given, the image's features are recorded first. The image is then taken
     * from the cache or decoded. Masks are decoded in the current fill colour. A decode failure
     * prints the stack trace and returns null, and drawXObject then paints a grey box instead.
     */
    private BufferedImage renderImage(PDFImage img, OutputProfile feature) {
        BufferedImage bi = null;
        boolean isstenciling = img.isMask();
        if (feature!=null) {
            PDFDictionary dict = img.getDictionary();
            try {
                int bpc = dict.getNumber(s[84]).intValue();
                if (bpc==1)
                    feature.addFeature(Feature.ImageDepth1);
                else if (bpc==2)
                    feature.addFeature(Feature.ImageDepth2);
                else if (bpc==4)
                    feature.addFeature(Feature.ImageDepth4);
                else if (bpc==8)
                    feature.addFeature(Feature.ImageDepth8);
                else if (bpc==16)
                    feature.addFeature(Feature.ImageDepth16);
            } catch (Exception e) {}
            if (dict.containsKey(s[83]))
                feature.addFeature(Feature.ImageTransparency);
            if (dict.containsKey(s[82])) {
                PDFArray alt = dict.getArray(s[82]);
                for (int i=0;i<alt.size();i++) {
                    feature.addFeature(Feature.AlternateImage);
                    PDFDictionary d = alt.getDictionary(i);
                    if (d.containsKey(s[81]) && d.getBoolean(s[81]).getValue())
                        feature.addFeature(Feature.AlternateImagePrints);
                }
            }
            if (dict.containsKey(s[85]) && dict.getBoolean(s[85]).getValue())
                feature.addFeature(Feature.InterpolatedImage); 
            if (img.getImageColorSpace()!=null) {
                img.getImageColorSpace().reportFeatures(feature);
                // For four-component images, check each four-bit filter code for a CMYK JPEG
                if (img.getImageColorSpace().getNumComponents()==4) {
                    // For example, a packed value of 0x27 checks nibble 7 first and flags it, then
                    // nibble 2, and then stops at zero.
                    int a = FormXObject.parseFilters(dict.get(s[86]));
                    while (a>0) {
                        if ((a&15)==7)
                            feature.addFeature(Feature.CMYKJPEG);
                        a/=16;
                    }
                }
            }
        }
        // A cached reference whose referent has been cleared yields null, which falls through to
        // decoding again.
        if (resourceCache.containsKey(img)) {
            bi = (BufferedImage)((SoftReference)resourceCache.get(img)).get();
        }
        if (bi==null) {
            try {
                bi = img.createImage(isstenciling ? ((graphicsState.getFillPaint() instanceof Color) ? (Color)graphicsState.getFillPaint() : Color.black) : null);
                SoftReference record = new SoftReference(bi);
                // Only successful decodes are cached, so an image that fails is attempted again
                // each time it is drawn.
                resourceCache.put(img, record);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return bi;
    }
    /**
     * Pops the size and then the name, and looks up the font dictionary. A cache keyed by that
     * dictionary holds pairs of AWT font and PDFFont. When loading fails, the error is logged and
     * a pair of nulls is cached, so the font is not retried and showText skips text in it, because
     * the PDFFont is null.
     */
    private void applyFont(OutputProfile features) {
        Font font = null;
        PDFFont pdffont = null;
        Object[] cached = null;
        float fontSize = popFloat();
        String fontName = PDFName.decodeName(pop());
        PDFDictionary dict = resources.getDictionary(s[22]).getDictionary(fontName);
        if (resourceCache.containsKey(dict))
            cached = (Object[])((SoftReference)resourceCache.get(dict)).get();
        if (cached==null) {
            try {
                pdffont = FontFactory.createFont(dict, null, false);
                if (fontMapper!=null) {
                	// Without a mapper the AWT font stays null, and showText then only records
                	// text blocks instead of drawing glyphs.
                	font = fontMapper.getFont(pdffont);
                }
                if (features!=null)
                    pdffont.reportFeatures(features);
            } catch (Exception e) { // invalid font
                PDF.logMessage(s[23], s[24]+fontName+"", e);
            }
            // Cached even if the font could not be loaded
            cached = new Object[] { font, pdffont };
            SoftReference record = new SoftReference(cached);
            resourceCache.put(dict, record);
        }
        graphicsState.setFont((Font)cached[0], fontSize);
        graphicsState.setPDFFont((PDFFont)cached[1]);
    }
    /**
     * Collects the string and number operands in stream order and decodes each string through the
     * font's encoding. It then draws each glyph, or records one text block per string when there
     * is no AWT font. textX advances across the whole operation.
     */
    private void showText(Collection records) {
        float emSize = 0f;
        float fontSize = graphicsState.getFontSize();
        Vector tj = new Vector(operands.size()); // Need to reverse order as it's a stack
        PDFFont pdffont = graphicsState.getPDFFont();
        java.awt.Font font = graphicsState.getFont();
        // An identity transform keeps the glyph metrics in font units, independent of the device
        // transform.
        FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);    // antialiased, fractional metrics
        AffineTransform t = (AffineTransform)graphicsState.getCTM().clone();
        t.concatenate(graphicsState.getTextMatrix());
        // With a single operand, that token is the whole list. Otherwise the stack is drained,
        // tokens equal to the fixed entry are skipped, and each remaining token is inserted at the
        // front: a stack holding A, 5, B with B on top yields [A, 5, B].
        if (operands.size()==1)
            tj.add(pop());
        else {
            ByteBuffer bb;
            if (!(bb = pop()).equals(""))
                tj.add(0, bb);
            while (!operands.isEmpty()) {
                if (!(bb = pop()).equals(""))
                    tj.add(0, bb);
            }
        }
        if (pdffont!=null) for (Iterator i = tj.iterator();i.hasNext();) {
            ByteBuffer bb = (ByteBuffer)i.next();
            // Numbers are in thousandths of a text-space unit and are negated, so a positive value
            // moves left. For example, -250 at size 12 adds 3 to textX.
            if (bb.charAt(0)!='(' && bb.charAt(0)!='<') { // Numeric entries move the text position
                float val = bb.parseFloat()*-1f;
                textX += val * fontSize / 1000;
                continue;
            }
            String st = PDFString.parse(bb).getText(pdffont.getEncoding());
            // For CID encodings the word-spacing check below is skipped, so only character spacing
            // is added.
            boolean encodingIsCID = pdffont.getEncoding() instanceof CIDFont;
            if (font!=null) for (int j=0;j<st.length();j++) {
                // A glyph is drawn directly only when shaping is off and none of the conditions
                // below forces outline drawing.
                boolean drawDirectly = !shapeText;
                GlyphVector gv = font.createGlyphVector(frc, st.substring(j,j+1));
                GlyphMetrics gm = gv.getGlyphMetrics(0);
                float rendermod = 1;
                if (pdffont instanceof WidthTableFont && ((WidthTableFont)pdffont).hasWidths()) {
                    if (gm.getAdvance()>0) { // avoid dividing by a zero advance
                        // rendermod is the PDF width over the AWT advance. For example, width 500
                        // at size 12 gives 6, and an advance of 5 gives a ratio of 1.2. That is
                        // outside the tolerance, so the glyph is drawn as an outline stretched by
                        // 1.2.
                        rendermod = pdffont.getCharWidth(st.charAt(j)) * fontSize / 1000 / (float)gm.getAdvance();
                        if (rendermod>1.01 || rendermod<0.99)   // allow for rounding errors
                            drawDirectly = false;
                    }
                    // The advance uses the PDF width whenever the font has a width table, and the
                    // AWT advance otherwise.
                    emSize = pdffont.getCharWidth(st.charAt(j)) * fontSize / 1000;
                } else {
                    emSize = gm.getAdvance();
                }
                // CFF or OpenType AWT fonts, horizontal scaling other than 100, or any render mode
                // other than fill all force outline drawing.
                if (font instanceof CffFont || font instanceof OpenTypeAwtFont || graphicsState.getHorizontalScaling()!=100f || graphicsState.getRenderMode()!=0)
                    drawDirectly = false;
                if (drawDirectly) {
                    graphics.setFont(graphicsState.getFont());
                    graphics.setColor((Color)graphicsState.getFillPaint());
                    AffineTransform ot = graphics.getTransform();
                    AffineTransform a = new AffineTransform(ot);
                    a.concatenate(graphicsState.getTextMatrix());
                    AffineTransform at;
                    // Combines the device transform with the text matrix. When the version field
                    // is not 3, the second column is negated, which mirrors the glyph vertically;
                    // when it is 3, the matrix is used as is.
                    if (PDF.javaMinorVersion!=3)
                        at = new AffineTransform(a.getScaleX(), a.getShearY(),-a.getShearX(), -a.getScaleY(), a.getTranslateX(), a.getTranslateY());
                    else
                        at = new AffineTransform(a.getScaleX(), a.getShearY(), a.getShearX(),  a.getScaleY(), a.getTranslateX(), a.getTranslateY());
                    graphics.setTransform(at);
                    // The glyph is drawn at textX along the baseline, raised by the current rise.
                    graphics.drawString(st.substring(j,j+1), textX, graphicsState.getRise());
                    graphics.setTransform(ot);
                } else {
                    // Scales the outline horizontally by rendermod and flips it vertically,
                    // because AWT glyph outlines grow downward while PDF text space grows upward.
                    gv.setGlyphTransform(0, new AffineTransform(rendermod,0,0,-1,0,0));
                    Shape sh = gv.getGlyphOutline(0);
                    AffineTransform xlate = AffineTransform.getTranslateInstance(textX, graphicsState.getRise());
                    sh = xlate.createTransformedShape(sh);
                    // Each glyph replaces currentPath and discards any open path. Its outline is
                    // mapped through the text matrix, then painted according to the render mode.
                    currentPath = new GeneralPath();
                    currentPath.moveTo(0, 0);
                    currentPath.append(sh.getPathIterator(graphicsState.getTextMatrix()), false);
                    currentPath.closePath();
                    
                    // Mode 3 and any unlisted mode paint nothing, but the glyph still advances
                    // textX.
                    switch(graphicsState.getRenderMode()) {
                        case 0: fillPath(GeneralPath.WIND_NON_ZERO); break;
                        case 1: strokePath(); break;
                        case 2: fillAndStrokePath(GeneralPath.WIND_NON_ZERO); break;
                        case 4: fillClip(GeneralPath.WIND_NON_ZERO); break;
                        case 5: strokeClip(GeneralPath.WIND_NON_ZERO); break;
                        case 6: fillStrokeClip(GeneralPath.WIND_NON_ZERO); break;
                        case 7: clipPath(GeneralPath.WIND_NON_ZERO); break;
                    }
                }
                // Adds the glyph width, then character spacing, plus word spacing when the byte at
                // the same index in the raw token is a space.
                textX += emSize;
                if (!encodingIsCID && bb.charAt(j)==' ') {
                    textX += graphicsState.getCharSpacing(); // Apply character-spacing always
                    textX += graphicsState.getWordSpacing(); // Apply word-spacing if it's a single-byte space
                } else
                    textX += graphicsState.getCharSpacing(); // Apply character-spacing always
            } else if (records!=null) { // We have no font, just leave a textblock
                // Without an AWT font, the widths of the whole string plus spacing are summed into
                // one block. For example, two non-space characters of width 500 at size 10, with
                // no spacing, give 10.
                float hWidth = 0;
                for (int i2 = 0; i2<st.length(); i2++) {
                    float charWidth = pdffont.getCharWidth(st.charAt(i2)) * fontSize / 1000;
                    hWidth += charWidth;
                    if (st.charAt(i2)==' ') {
                        hWidth += graphicsState.getCharSpacing(); // Apply character-spacing always
                        hWidth += graphicsState.getWordSpacing(); // Apply word-spacing for a space
                    } else {
                        hWidth += graphicsState.getCharSpacing(); // Apply character-spacing always
                    }
                }
                // t is the CTM combined with the text matrix as they were when the call began, and
                // textX is the block's starting offset.
                recordText(textX, st, hWidth, fontSize, pdffont.getBaseName(), graphicsState.getFillPaint(), t, records);
                textX += hWidth;
            }
        }           
    }
    /**
     * maxVal of -1 means pop nothing: the components stay zero and the alpha is 1. Any other value
     * is used as the alpha after n components are popped in reverse. Profiled spaces divide the
     * first component by 256, and convertible spaces convert in place. Each component is then
     * clamped to the range 0 to 1, so a gray of 1.4 becomes 1. With RGB conversion on, the result
     * is rebuilt from its sRGB components with the same alpha.
     */
    private Color toColor(ColorSpace cs, float maxVal) {
        int n = cs.getNumComponents();
        float[] components = new float[n];
        if (maxVal==-1)
            maxVal = 1f;
        else for (int j=n-1;j>=0;j--)
            components[j] = popFloat();
        if (cs instanceof ProfiledColorSpace) 
            components[0] /= 256;
        else if (cs instanceof ColorConvertible)
            ((ColorConvertible)cs).convert(components);
        for (int i=0;i<n;i++)
            components[i] = Math.max(Math.min(components[i], 1), 0);
        Color color = new Color(cs, components, maxVal);
        if (colorConvertRGB) {
            float[] aa = color.getRGBComponents(null);
            color = new Color(aa[0], aa[1], aa[2], aa[3]);
        }
        return color;
    }
    /**
     * Looks up the named graphics state and returns quietly if it is absent. Alpha, line width,
     * join, cap and miter keys update the live state. A stroke or fill alpha other than 1 is
     * flagged as transparency. Halftone, transfer and intent keys only record features, and
     * unrecognised keys are ignored.
     */
    private void applyExtGState(String gstateName, OutputProfile features) {
        PDFDictionary extg = resources.getDictionary(s[96]).getDictionary(gstateName);
        if (extg==null)
            return;
        Set keys = extg.keySet();
        for (Iterator i = keys.iterator();i.hasNext();) {
            String key = (String)i.next();
            if (key.equals(s[91])) {
                float val = extg.getNumber(key).floatValue();
                graphicsState.setStrokeAlpha(val);
                if (features!=null && val!=1f)
                    features.addFeature(Feature.Transparency);
            } else if (key.equals(s[100])) {
                float val = extg.getNumber(key).floatValue();
                graphicsState.setFillAlpha(val);
                if (features!=null && val!=1f)
                    features.addFeature(Feature.Transparency);
            } else if (key.equals(s[95])) {
                float val = extg.getNumber(key).floatValue();
                graphicsState.setLineWidth(val);
            } else if (key.equals(s[104])) {
                int val = extg.getNumber(key).intValue();
                graphicsState.setLineJoin(val);
            } else if (key.equals(s[93])) {
                int val = extg.getNumber(key).intValue();
                graphicsState.setLineCap(val);
            } else if (key.equals(s[99])) {
                float val = extg.getNumber(key).floatValue();
                graphicsState.setMiterLimit(val);
            } else if (key.equals(s[90])) { /* applies a halftone */ 
                if (features!=null) {
                    PDFObject o = extg.get(s[90]);
                    if (o instanceof FormXObject) // use the stream's dictionary
                        o = ((FormXObject)o).getDictionary();
                    // A halftone equal to the fixed name is skipped. Otherwise a dictionary
                    // containing the name entry is flagged as named, and any other dictionary is
                    // flagged when its type number is neither 1 nor 5.
                    if (!o.equals(s[105])) {
                        if (((PDFDictionary)o).containsKey(s[107])) {
                            features.addFeature(Feature.HalftoneName);
                        } else {
                            int halftoneType = ((PDFDictionary)o).getNumber(s[97]).intValue();
                            if (halftoneType!=1 && halftoneType!=5)
                                features.addFeature(Feature.HalftoneNot1or5);
                        }
                    }
                }
            } else if (key.equals(s[98]) || key.equals(s[89]) || key.equals(s[92])) {
                if (features!=null) {
                    features.addFeature(Feature.TransferFunction);
                    // Each of the three transfer keys is classed as default, identity or other by
                    // comparing its value with two fixed names.
                    PDFObject tf = extg.get(key);
                    if (tf.equals(s[105]))
                        features.addFeature(Feature.TransferFunctionIsDefault);
                    else if (tf.equals(s[94]))
                        features.addFeature(Feature.TransferFunctionIsIdentity);
                    else
                        features.addFeature(Feature.TransferFunctionIsOther);
                }
            } else if (key.equals(s[88])) {
                if (features!=null) {
                    String name = extg.getName(s[88]).getValue();
                    features.addFeature(Feature.RenderingIntent);
                    if (!(name.equals(s[102]) || name.equals(s[101]) || name.equals(s[106]) || name.equals(s[103])))
                        features.addFeature(Feature.RenderingIntentUnknown);
                }
            } else if (key.equals("") || key.equals(s[87])) { 
                // ignored 
            }
        }
    }
    /**
     * Pops y and then x even when only processing, so the stack stays balanced.
     */
    private void moveTo() {
        float y = popFloat();
        float x = popFloat();
        if (graphics==null)
            return;
        if (currentPath==null)
            currentPath = new GeneralPath();
        currentPath.moveTo(x, y);
    }
    /**
     * Intersects the Graphics2D clip with the current path under the given winding rule and stores
     * the result so popState can reapply it. The path is kept, so a following paint or discard
     * operator still sees it.
     */
    private void clipPath(int windrule) {
        if (graphics==null)
            return;
        currentPath.setWindingRule(windrule);
        graphics.clip(currentPath);
        graphicsState.setClip(graphics.getClip());
    }
    private void appendCurveToV() {
        float by = popFloat();
        float bx = popFloat();
        float ay = popFloat();
        float ax = popFloat();
        if (graphics==null)
            return;
        // The first control point is the current point, so the curve needs only the second control
        // point and the end point from the stream.
        currentPath.curveTo((float)currentPath.getCurrentPoint().getX(), (float)currentPath.getCurrentPoint().getY(), ax, ay, bx, by);
    }
    private void appendCurveToY() {
        float by = popFloat();
        float bx = popFloat();
        float ay = popFloat();
        float ax = popFloat();
        if (graphics==null)
            return;
        // The second control point equals the end point.
        currentPath.curveTo(ax, ay, bx, by, bx, by);
    }
    /**
     * Fills with the state's fill paint and then consumes the path.
     */
    private void fillPath(int windrule) {
        if (graphics==null)
            return;
        currentPath.setWindingRule(windrule);
        graphics.setPaint(graphicsState.getFillPaint());
        graphics.fill(currentPath);
        currentPath = null;
    }
    /**
     * Strokes with the state's stroke paint and stroke settings. The winding rule does not affect
     * a stroke.
     */
    private void strokePath() {
        if (graphics==null)
            return;
        graphics.setPaint(graphicsState.getStrokePaint());
        graphics.setStroke(graphicsState.getStroke());
        graphics.draw(currentPath);
        currentPath = null;
    }
    private void fillAndStrokePath(int windrule) {
        if (graphics==null)
            return;
        currentPath.setWindingRule(windrule);
        graphics.setPaint(graphicsState.getFillPaint());
        graphics.fill(currentPath);
        graphics.setPaint(graphicsState.getStrokePaint());
        graphics.setStroke(graphicsState.getStroke());
        graphics.draw(currentPath);
        currentPath = null;
    }
    /**
     * The path is filled and stroked before it becomes the clip, so the glyph's own painting is
     * not limited by it.
     */
    private void fillStrokeClip(int windrule) { // Tr 6
        if (graphics==null)
            return;
        currentPath.setWindingRule(windrule);
        graphics.setPaint(graphicsState.getFillPaint());
        graphics.fill(currentPath);
        graphics.setPaint(graphicsState.getStrokePaint());
        graphics.setStroke(graphicsState.getStroke());
        graphics.draw(currentPath);
        clipPath(windrule);
        currentPath = null;
    }
    private void fillClip(int windrule) { // Tr 4
        if (graphics==null)
            return;
        currentPath.setWindingRule(windrule);
        graphics.setPaint(graphicsState.getFillPaint());
        graphics.fill(currentPath);
        clipPath(windrule);
        currentPath = null;
    }
    private void strokeClip(int windrule) { // Tr 5
        if (graphics==null)
            return;
        graphics.setPaint(graphicsState.getStrokePaint());
        graphics.setStroke(graphicsState.getStroke());
        graphics.draw(currentPath);
        clipPath(windrule);
        currentPath = null;
    }
    /**
     * Dispatches on the subtype name. Images are decoded, optionally recorded as four corner
     * points, and drawn into a unit square. Forms are painted by a nested painter inside a save
     * and restore. The remaining subtype is only flagged.
     */
    private void drawXObject(FormXObject form, Collection cr, OutputProfile features) throws IOException {
        PDFName name = form.getDictionary().getName(s[10]);
        if (features!=null && form.getDictionary().containsKey(s[6]))
            features.addFeature(Feature.OPI);
        if (name.equals(s[11])) {
            if (form instanceof PDFImage) {
                BufferedImage img = null;
                img = renderImage((PDFImage)form, features);
                // The CTM serves both to compute the recorded corners and to restore the
                // Graphics2D transform after drawing.
                AffineTransform t = graphicsState.getCTM();
                double scale = 1.0/((PDFImage)form).getWidth();
                double scalex = -1.0/((PDFImage)form).getHeight();
                AffineTransform at = new AffineTransform(scale,0,0,scalex,0,1);
                if (cr!=null && img!=null) {
                    double[] f = new double[6];
                    t.getMatrix(f);
                    // The recorded corners are those of the rectangle from the origin to the pixel
                    // width and height, mapped through the CTM matrix.
                    float bLX = 0;
                    float bRX = bLX + img.getWidth();
                    float bLY = 0;
                    float bRY = img.getHeight(); 
                    float aLX = transformX(bLX, bLY, f);
                    float aLY = transformY(bLX, bLY, f);
                    float aHX = transformX(bLX, bRY, f);
                    float aHY = transformY(bLX, bRY, f);
                    float zHX = transformX(bRX, bRY, f);
                    float zHY = transformY(bRX, bRY, f);
                    float zLX = transformX(bRX, bLY, f);
                    float zLY = transformY(bRX, bLY, f);
                    cr.add(new PageExtractor.Image(img, aLX,aLY, aHX, aHY, zHX, zHY, zLX, zLY));
                }
                // Recording happens even when only processing. Without a Graphics2D nothing is
                // drawn.
                if (graphics==null)
                    return;
                graphics.transform(at);
                if (img!=null)
                    graphics.drawImage(img,0,0,null);
                else { // the image couldn't be rendered, so fill its area with light grey
                    int w = (int)((PDFImage)form).getWidth();
                    int h = (int)((PDFImage)form).getHeight();
                    Color c = graphics.getColor();
                    graphics.setColor(java.awt.Color.lightGray);
                    graphics.fillRect(0, 0, w, h);
                    graphics.setColor(c);
                }
                graphics.setTransform(t);
            }
        } else if (name.equals(s[7])) {
            // A form whose entry matches the fixed subtype name is only flagged, not painted.
            if (form.getDictionary().containsKey(s[8]) && form.getDictionary().get(s[8]).equals(s[12])) {
                if (features!=null)
                    features.addFeature(Feature.PostScriptXObject);
            } else {
                // Saves the state, clips to the form's box, concatenates the form matrix into the
                // CTM and paints the form with a nested painter. The nested painter shares the
                // state object, the cache, the records, the transparency markers and the feature
                // profile. The state is restored afterwards.
                pushState();
                PDFDictionary res = form.getDictionary().getDictionary(s[14]);
                PDFArray bbox = form.getDictionary().getArray(s[9]);
                // The box numbers are truncated to ints and used as x, y, width and height. For
                // example, [0 0 100.7 50] gives a Rectangle of 0, 0, 100, 50.
                this.graphicsState.setClip(new Rectangle(bbox.getNumber(0).intValue(), bbox.getNumber(1).intValue(), bbox.getNumber(2).intValue(), bbox.getNumber(3).intValue()));
                if (graphics!=null && this.graphicsState.getClip()!=null)
                    graphics.setClip(this.graphicsState.getClip());
                PDFArray matrix = form.getDictionary().getArray(s[13]);
                if (matrix!=null) {
                    float[] f = new float[6];
                    for (int i=0;i<f.length;i++)
                        f[i] = matrix.getNumber(i).floatValue();
                    this.graphicsState.concatenateCTM(new AffineTransform(f));
                }
                ContentStreamPainter csr = new ContentStreamPainter();
                csr.setResources(this.resourceCache);
                InputStream in = form.getInputStream();
                csr.paintStream(new ContentStream(in), res, graphics, this.graphicsState, cr, sourceCollection, fontMapper, features);
                in.close();
                popState();
                if (features!=null)
                    features.addFeature(Feature.StreamContainsFormXObject);
            }
        } else if (name.equals(s[12])) {
            if (features!=null)
                features.addFeature(Feature.PostScriptXObject);
        }
    }
    /**
     * Builds a Paint from shadingRef. Type 2 gives a cyclic GradientPaint between two points, and
     * type 3 gives a RadialShadingPaint over a box enclosing both circles. Any other type logs a
     * warning and returns gray. When shadingRef is a stream or not a dictionary, null is returned.
     */
    Paint createStrokePaint() throws IOException {
        Paint p = null;
        String str;
        StringTokenizer st;
        float coords1, coords2, coords3, coords4, coords5, coords6;
        int type = 0;
        if (!(shadingRef instanceof FormXObject) && shadingRef instanceof PDFDictionary) {//do axial (type2) and radial (type3) shadings here                                           
            PDFObject osr;
            PDFDictionary sr = (PDFDictionary)shadingRef;       //get the shading dictionary                    
            type = sr.getNumber(s[5]).intValue();        //do if 2 for axial or 3 for radial                  
            if (type==2){
                str = sr.get(s[0]).toString();  //get the coordinate array and puts it into a string
                str = str.replace('[',' ');  //rids the string of the '[' characters
                str = str.replace(']',' ');   //rids the string of the ']' characters
                st = new StringTokenizer(str," ");  //splits the string into individual words
                coords1 = Float.parseFloat(st.nextToken());   //gets the first number (x1) in the coordinate array
                coords2 = Float.parseFloat(st.nextToken());   //gets the second number (y1) in the coordinate array
                coords3 = Float.parseFloat(st.nextToken());   //gets the third number (x2) in the coordinate array
                coords4 = Float.parseFloat(st.nextToken());   //gets the fourth number (y2) in the coordinate array
                osr = sr.get(s[3]);
                // The colour function is evaluated at 0 and at 1 into a three-element array, and
                // those values are used directly as RGB.
                double[] color = new double[3];
                //set the starting color
                ColorUtil.evaluate(new double[] {0d},color,osr);
                Color startColor = new Color( (float)color[0], (float)color[1], (float)color[2] );
                
                //set the ending color
                ColorUtil.evaluate(new double[] {1d},color,osr);
                Color endColor = new Color( (float)color[0], (float)color[1], (float)color[2] );
                
                // The last argument makes the gradient cyclic, so it repeats beyond the two end
                // points.
                p = new GradientPaint(coords1,coords2,startColor,coords3,coords4,endColor,true);
                return p;   
            } else if (type==3){
                str = sr.get(s[0]).toString();  //get the coordinate array and puts it into a string
                str = str.replace('[',' ');  //rids the string of the '[' characters
                str = str.replace(']',' ');   //rids the string of the ']' characters
                st = new StringTokenizer(str," ");  //splits the string into individual words
                coords1 = Float.parseFloat(st.nextToken());   //gets the first number (x1) in the coordinate array
                coords2 = Float.parseFloat(st.nextToken());   //gets the second number (y1) in the coordinate array
                coords3 = Float.parseFloat(st.nextToken());   //gets the third number (r1) in the coordinate array
                coords4 = Float.parseFloat(st.nextToken());   //gets the fourth number (x2) in the coordinate array
                coords5 = Float.parseFloat(st.nextToken());   //gets the fifth number (y2) in the coordinate array
                coords6 = Float.parseFloat(st.nextToken());   //gets the sixth number (r2) in the coordinate array
                
                // For example, circles at (0,0) radius 10 and (50,0) radius 20 give x -10 and y
                // -20, then width 70 minus -10, which is 80, and height 20 minus -20, which is 40.
                float xGps, yGps, rGps, hGps;  // bounds of both circles
                if((coords1-coords3) < (coords4-coords6)){
                    xGps = (coords1-coords3);       
                } else {
                    xGps = (coords4-coords6);
                }
                
                if((coords2-coords3) < (coords5-coords6)){
                    yGps = ((coords2-coords3));
                } else {
                    yGps = (coords5-coords6);
                }
                
                if((coords1+coords3) > (coords4+coords6)){
                    rGps = (coords1+coords3-xGps);
                } else {
                    rGps = (coords4+coords6-xGps);
                }
                
                if((coords2+coords3) > (coords5+coords6)){
                    hGps = (coords2+coords3-yGps);
                } else {
                    hGps = (coords5+coords6-yGps);
                }
                
                Rectangle2D.Float cycle = new Rectangle2D.Float(xGps,yGps,rGps,hGps);                                             
                
                osr = sr.get(s[3]);        //set the starting color
                double[] color = new double[3];
                
                ColorUtil.evaluate(new double[] {0d},color,osr);
                Color startColor = new Color( (float)color[0], (float)color[1], (float)color[2] );
                
                //set the ending color
                ColorUtil.evaluate(new double[] {1d},color,osr);
                Color endColor = new Color( (float)color[0], (float)color[1], (float)color[2] );
                
                p = new RadialShadingPaint(cycle, new Color[] {startColor,endColor},new float[] {1f});
                return p;      
            } else {
                // Shading types other than 2 and 3 are logged and painted plain gray.
                PDF.logWarning(s[2], s[1]+type+s[4]);
                return Color.gray;
            }
        }
        return p;   
    }
    // This method should restore the graphics state at the end.
    Paint createPatternPaint(OutputProfile features) throws IOException {
        // Saves the state because painting the pattern changes the shared state's transform.
        // popState restores both the state and the Graphics2D afterwards.
        BufferedImage img = null;
        Graphics2D g2 = null;
        pushState();
        Paint p = null;
        if (patternRef instanceof FormXObject) {
            PDFDictionary fdict = ((FormXObject)patternRef).getDictionary();
            Collection trans = sourceCollection;
            // When this entry equals 2, a copy of the transparency collection with the group
            // marker added is passed on, so device-colour operators inside the pattern throw.
            if (((FormXObject)patternRef).getDictionary().getNumber(s[26]).intValue()==2) {
                trans = new HashSet(sourceCollection);
                trans.add(s[28]);
            }          
            AffineTransform at = graphicsState.getCTM();
            float scaledown = 1f;
            // Renders the tile at the smaller absolute scale of the CTM, or of its shear when the
            // scales are zero, as with a 90-degree rotation. It falls back to 1 and is capped at
            // 9. With a CTM scale of 2, a 100 by 50 box becomes a 200 by 100 image.
            scaledown = (float)Math.min(Math.abs(at.getScaleX()), Math.abs(at.getScaleY()));
            if (scaledown==0)
                scaledown = (float)Math.min(Math.abs(at.getShearX()), Math.abs(at.getShearY()));
            if (scaledown==0) {
                scaledown = 1f;
            }
            if (scaledown>9f)
                scaledown = 9f;
            PDFArray bba = fdict.getArray(s[9]);
            float width = bba.getNumber(2).floatValue();
            float height = bba.getNumber(3).floatValue();
            if (width*scaledown<1)
                scaledown = width;
            if (height*scaledown<1)
                scaledown = height;
            img = new BufferedImage((int)(scaledown*width), (int)(scaledown*height), BufferedImage.TYPE_INT_ARGB);        
            g2 = img.createGraphics();
            at = new AffineTransform(scaledown,0,0,scaledown,0,0);
            g2.setTransform(at);        
            PDFArray matrix = fdict.getArray(s[13]);
            if (matrix!=null) {
                float[] f = new float[6];
                for (int i=0;i<f.length;i++)
                    f[i] = matrix.getNumber(i).floatValue();
                g2.transform(new AffineTransform(f));
            }
            // The state's transform is replaced with the tile's Graphics2D transform, so the
            // nested painter's matrix operators build on the tile scale.
            graphicsState.setTransform(g2.getTransform());
            ContentStreamPainter csr = new ContentStreamPainter();
            PDFDictionary res = fdict.getDictionary(s[14]);
            InputStream in = ((FormXObject)patternRef).getInputStream();
            // Passes null records, so text and images inside a pattern are never recorded.
            csr.paintStream(new ContentStream(in), res, g2, graphicsState, null, trans, fontMapper, features);
            in.close();
            // The anchor rectangle is the image's own pixel size. ScaledTexturePaint then rescales
            // it against the device transform.
            p = new ScaledTexturePaint(img, new Rectangle(0,0,img.getWidth(),img.getHeight())); 
        } else if (patternRef instanceof PDFDictionary) {
            PDFDictionary spdict = (PDFDictionary)patternRef;
            // For a shading pattern, its shading entry is converted through createStrokePaint.
            shadingRef = spdict.get(s[25]);
            p = createStrokePaint();
        } else {
            throw new IllegalStateException(s[27]+patternRef);
        }
        popState();
        return p;
    }
    /**
     * Applies the matrix in getMatrix order {m00, m10, m01, m11, m02, m12}, so x' = m00·x + m01·y
     * + m02. For example, {2,0,0,3,10,20} maps (1,1) to an x of 12.
     */
    private float transformX(float x, float y, double[] f) {
        return (float)((x * f[0]) + (y * f[2]) + f[4]);
    }
    /**
     * y' = m10·x + m11·y + m12, so the same example gives 23.
     */
    private float transformY(float x, float y, double[] f) {
        return (float)((x * f[1]) + (y * f[3]) + f[5]);
    }
    /**
     * Maps a box running from textX to textX + width along the baseline, with a height of
     * fontSize, through ctm. The recorded size is fontSize times the geometric mean of the two
     * column lengths: scales of 2 and 8 give sqrt(sqrt(4·64)) = 4, so size 10 becomes 40.
     */
    private void recordText(float textX, String text, float width, float fontSize, String fontName, Paint paint, AffineTransform ctm, Collection records) {
        double[] f = new double[6];
        ctm.getMatrix(f);
        float bLX = textX;
        float bRX = textX + width;
        float bLY = 0;
        float bRY = fontSize; 
        float aLX = transformX(bLX, bLY, f);
        float aLY = transformY(bLX, bLY, f);
        float aHX = transformX(bLX, bRY, f);
        float aHY = transformY(bLX, bRY, f);
        float zLX = transformX(bRX, bLY, f);
        float zLY = transformY(bRX, bLY, f);
        float zHX = transformX(bRX, bRY, f);
        float zHY = transformY(bRX, bRY, f);
        double m1 = Math.pow(f[0],2)+Math.pow(f[1],2);
        double m2 = Math.pow(f[2],2)+Math.pow(f[3],2);
        float size = fontSize * (float)Math.sqrt(Math.sqrt(m1 * m2));
        PageExtractor.Text rc = new PageExtractor.Text(text, aLX,aLY, aHX, aHY, zHX, zHY, zLX, zLY, size, fontName, paint);
        records.add(rc);
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static char[] toXorChars(String st) {
        // Copies the characters. A one-character string first has that character XORed with 38,
        // and longer strings are returned unchanged.
        char[] cc = st.toCharArray();
        if (cc.length==1)
            cc[0]^=38;
        return cc;
    }
    private static String decodeString(char[] st) {
        // Modifies the array in place, XORing each character with a key chosen by its index modulo
        // 5.
        for (int i=0,l=st.length;i<l;i++) {
            int xor = 0;
            // Index 0 uses 100, 1 uses 69, 2 uses 122, 3 uses 65 and 4 uses 38. For example, index
            // 7 uses 7 % 5 = 2, so 122.
            switch(i%5) {
                case 3: xor = 65;  break;
                case 1: xor = 69;  break;
                case 2: xor = 122; break;
                case 0: xor = 100; break;
                default: xor = 38; break;
            }
            st[i]^=xor;
        }
        // Interning lets paintStream compare operator tokens with these entries by reference.
        return (new String(st)).intern();
    }
    /**
     * Built once when the class loads. Code throughout refers to entries by index, so their order
     * must not change.
     */
    private static String[] s = new String[] {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
    };
    /**
     * A TexturePaint whose createContext divides the device transform's scale by 9, keeps the
     * translation and drops any shear.
     */
    private static class ScaledTexturePaint extends TexturePaint {
        ScaledTexturePaint(BufferedImage img, Rectangle rect) {
            super(img, rect);
        }
        /**
         * The getters delegate to TexturePaint unchanged.
         */
        public Rectangle2D getAnchorRect() {
            return super.getAnchorRect();
        }
        public BufferedImage getImage() {
            return super.getImage();
        }
        public int getTransparency() {
            return super.getTransparency();
        }
        public PaintContext createContext(ColorModel cm, Rectangle r, Rectangle2D r2d, AffineTransform at, RenderingHints hints) {
            double scalewidth = at.getScaleX() / 9f;
            double scaleheight = at.getScaleY() / 9f;
            // Each scale keeps its sign but has a magnitude of at least 1. For example, 18 becomes
            // 2, 4.5 becomes 1 and -27 becomes -3.
            scalewidth = Math.max(Math.abs(scalewidth),1) * (scalewidth<0 ? -1 : 1);
            scaleheight = Math.max(Math.abs(scaleheight),1) * (scaleheight<0 ? -1 : 1);
            at = new AffineTransform(scalewidth,0,0,scaleheight,at.getTranslateX(),at.getTranslateY());
            return super.createContext(cm, r, r2d, at, hints);
        }
    }

}
