package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An output profile: the features of the PDF format a document uses, and the rules
 * a document must meet. Each {@link Feature} may be <i>set</i> (the document uses it),
 * <i>required</i> (the document must use it when written) or <i>denied</i> (the
 * document may not use it). Denying a PDF version denies every feature that needs it.
 * <p>
 * A document starts with a copy of {@link #Default}; another profile is chosen with
 * {@link PDF#setOutputProfile(OutputProfile)}.
 */
public class OutputProfile {

    /**
     * The profile every document starts with: it requires a cross-reference table.
     */
    public static final OutputProfile Default;

    /**
     * As {@link #Default}, but no stream is compressed and no compressed
     * cross-reference stream is written.
     */
    public static final OutputProfile NoCompression;

    /**
     * As {@link #Default}, limited to PDF 1.3, the version read by Acrobat 4.
     */
    public static final OutputProfile Acrobat4Compatible;

    /**
     * As {@link #Default}, limited to PDF 1.4, the version read by Acrobat 5.
     */
    public static final OutputProfile Acrobat5Compatible;

    /**
     * As {@link #Default}, limited to PDF 1.5, the version read by Acrobat 6.
     */
    public static final OutputProfile Acrobat6Compatible;

    /**
     * As {@link #Default}, limited to PDF 1.6, the version read by Acrobat 7.
     */
    public static final OutputProfile Acrobat7Compatible;

    static {
        Default = new OutputProfile("Default", 4);
        Default.required.set(Feature.UncompressedXRef.index);
        Default.frozen = true;

        NoCompression = new OutputProfile(Default, "NoCompression");
        NoCompression.denied.set(Feature.RegularCompression.index);
        NoCompression.denied.set(Feature.CompressedXRef.index);
        NoCompression.frozen = true;

        Acrobat4Compatible = limited("Acrobat4Compatible", 3);
        Acrobat5Compatible = limited("Acrobat5Compatible", 4);
        Acrobat6Compatible = limited("Acrobat6Compatible", 5);
        Acrobat7Compatible = limited("Acrobat7Compatible", 6);
    }

    private static OutputProfile limited(String name, int maxVersion) {
        OutputProfile p = new OutputProfile(Default, name);
        p.version = Math.min(p.version, maxVersion);
        for (int v = maxVersion + 1; v < Feature.VERSIONS.length; v++) {
            p.denied.set(Feature.VERSIONS[v].index);
        }
        p.frozen = true;
        return p;
    }

    /**
     * The output intents of the document, or null.
     */
    PDFArray outputIntents;

    private final String name;
    private final BitSet set, required, denied;
    private int version;
    private boolean frozen;

    private OutputProfile(String name, int version) {
        this.name = name;
        this.version = version;
        set = new BitSet();
        required = new BitSet();
        denied = new BitSet();
    }

    /**
     * Create a new profile with the same features set, required and denied as
     * <code>base</code>, and the same PDF version and output intents.
     * @param base the profile to copy
     * @param name the name of the new profile, or null to keep the name of <code>base</code>
     */
    public OutputProfile(OutputProfile base, String name) {
        this.name = name == null ? base.name : name;
        version = base.version;
        set = (BitSet)base.set.clone();
        required = (BitSet)base.required.clone();
        denied = (BitSet)base.denied.clone();
        outputIntents = base.outputIntents;
    }

    /**
     * Return the name of this profile.
     */
    public String getProfileName() {
        return name;
    }

    /**
     * Return the minor number of the PDF version this profile needs: the version
     * it was set to, or the highest version needed by a feature that is set, if
     * that is higher. 4 means PDF 1.4.
     */
    public int getVersion() {
        int v = version;
        for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
            v = Math.max(v, Feature.ALL[i].version);
        }
        return v;
    }

    /**
     * Set the minor number of the lowest PDF version to write, for example 4 for PDF 1.4.
     */
    public void setVersion(int version) {
        checkChangeable();
        if (version < 0 || version >= Feature.VERSIONS.length) {
            throw new IllegalArgumentException("Unknown PDF version 1." + version);
        }
        this.version = version;
    }

    /**
     * Return true if the feature is set: the document uses it.
     */
    public boolean isSet(Feature feature) {
        return set.get(feature.index);
    }

    /**
     * Return true if the feature is required: the document must use it when written.
     */
    public boolean isRequired(Feature feature) {
        return required.get(feature.index);
    }

    /**
     * Return true if the feature is denied, directly or because the PDF version it
     * needs is denied.
     */
    public boolean isDenied(Feature feature) {
        return denied.get(feature.index) || denied.get(Feature.VERSIONS[feature.version].index);
    }

    /**
     * Set a feature: the document uses it.
     * @throws IllegalStateException if the feature is denied by this profile
     */
    public void addFeature(Feature feature) {
        checkChangeable();
        if (isDenied(feature)) {
            throw new IllegalStateException("The feature " + feature + " is denied by the output profile " + name);
        }
        set.set(feature.index);
    }

    /**
     * Clear a feature: the document no longer uses it.
     */
    public void remove(Feature feature) {
        checkChangeable();
        set.clear(feature.index);
    }

    /**
     * Require a feature: the document must use it when written.
     * @throws IllegalStateException if the feature is denied by this profile
     */
    public void setRequired(Feature feature) {
        checkChangeable();
        if (isDenied(feature)) {
            throw new IllegalStateException("The feature " + feature + " is denied by the output profile " + name);
        }
        required.set(feature.index);
    }

    /**
     * Stop the document using a feature. Features the writer provides by itself (the
     * PDF versions, compression and the kind of cross-reference) are simply cleared;
     * any other feature is part of the document's content and stays set, so the
     * caller can tell it could not be removed.
     */
    public void removeFrom(Feature feature, PDF pdf) {
        if (feature.automatic) {
            remove(feature);
        }
    }

    private void checkChangeable() {
        if (frozen) {
            throw new IllegalStateException("The output profile " + name + " cannot be changed; change a copy of it");
        }
    }

    /**
     * Read a content stream and set the features its operators show it uses: text,
     * path operators, marked content, compatibility sections, inline images,
     * shadings, rendering intents and unknown operators. The stream is read to its
     * end and closed.
     * @throws IllegalStateException if the stream cannot be read
     */
    public void scan(InputStream in) {
        try {
            try {
                ContentScanner scanner = new ContentScanner(in);
                String op;
                while ((op = scanner.nextOperator()) != null) {
                    Feature f = (Feature)OPERATORS.get(op);
                    if (f != null) {
                        addFeature(f);
                    } else if (!KNOWN_OPERATORS.contains(op)) {
                        addFeature(Feature.UnknownStreamOperator);
                    }
                    if (op.equals("BI")) {
                        scanner.skipInlineImage();
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the content stream: " + e);
        }
    }

    private static final Map OPERATORS = new HashMap();
    private static final Set KNOWN_OPERATORS = new HashSet();
    static {
        String[] text = { "BT", "ET", "Tj", "TJ", "'", "\"", "Tf", "Td", "TD", "Tm", "T*", "Tc", "Tw", "Tz", "TL", "Tr", "Ts", "d0", "d1" };
        String[] path = { "m", "l", "c", "v", "y", "h", "re", "S", "s", "f", "F", "f*", "B", "B*", "b", "b*", "n", "W", "W*" };
        String[] marked = { "BMC", "BDC", "EMC", "MP", "DP" };
        String[] other = { "q", "Q", "cm", "w", "J", "j", "M", "d", "i", "gs", "CS", "cs", "SC", "SCN", "sc", "scn",
                           "G", "g", "RG", "rg", "K", "k", "Do", "ID", "EI" };
        for (int i = 0; i < text.length; i++) {
            OPERATORS.put(text[i], Feature.StreamContainsText);
        }
        for (int i = 0; i < path.length; i++) {
            OPERATORS.put(path[i], Feature.StreamContainsPathOperators);
        }
        for (int i = 0; i < marked.length; i++) {
            OPERATORS.put(marked[i], Feature.MarkedContent);
        }
        OPERATORS.put("BX", Feature.BXEXOperator);
        OPERATORS.put("EX", Feature.BXEXOperator);
        OPERATORS.put("BI", Feature.InlineImage);
        OPERATORS.put("sh", Feature.ShadingPattern);
        OPERATORS.put("ri", Feature.RenderingIntent);
        for (int i = 0; i < other.length; i++) {
            KNOWN_OPERATORS.add(other[i]);
        }
    }

    /*
     * Reads the operators of a content stream, skipping their operands.
     */
    private static final class ContentScanner {
        private final InputStream in;
        private int peek = -2;

        ContentScanner(InputStream in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (peek != -2) {
                int c = peek;
                peek = -2;
                return c;
            }
            return in.read();
        }

        private static boolean isWhite(int c) {
            return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
        }

        private static boolean isDelimiter(int c) {
            return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
        }

        // Return the next operator, or null at the end of the stream
        String nextOperator() throws IOException {
            int c;
            while ((c = read()) >= 0) {
                if (isWhite(c) || c == '[' || c == ']' || c == '{' || c == '}' || c == '>') {
                    continue;
                } else if (c == '%') {
                    while ((c = read()) >= 0 && c != '\n' && c != '\r');
                } else if (c == '(') {
                    int depth = 1;
                    while (depth > 0 && (c = read()) >= 0) {
                        if (c == '\\') {
                            read();
                        } else if (c == '(') {
                            depth++;
                        } else if (c == ')') {
                            depth--;
                        }
                    }
                } else if (c == '<') {
                    c = read();
                    if (c != '<') {
                        while (c >= 0 && c != '>') {
                            c = read();
                        }
                    }
                } else if (c == '/') {
                    while ((c = read()) >= 0 && !isWhite(c) && !isDelimiter(c));
                    peek = c;
                } else {
                    StringBuffer sb = new StringBuffer();
                    sb.append((char)c);
                    while ((c = read()) >= 0 && !isWhite(c) && !isDelimiter(c)) {
                        sb.append((char)c);
                    }
                    peek = c;
                    String token = sb.toString();
                    char first = token.charAt(0);
                    if (!(first == '+' || first == '-' || first == '.' || (first >= '0' && first <= '9'))
                        && !token.equals("true") && !token.equals("false") && !token.equals("null")) {
                        return token;
                    }
                }
            }
            return null;
        }

        // Skip the entries and the data of an inline image, up to and including EI
        void skipInlineImage() throws IOException {
            String op;
            while ((op = nextOperator()) != null && !op.equals("ID"));
            int a = -1, b = -1, c;
            read();     // the single white-space character after ID
            while ((c = read()) >= 0) {
                if (b == 'E' && c == 'I' && isWhite(a)) {
                    int next = read();
                    if (next < 0 || isWhite(next)) {
                        return;
                    }
                    peek = next;
                }
                a = b;
                b = c;
            }
        }
    }

    /**
     * A feature of the PDF format that a document may use. The first entries of
     * {@link #ALL} are the PDF versions, indexed by their minor number: <code>ALL[4]</code>
     * is PDF 1.4.
     */
    public static final class Feature {

        private static final ArrayList LIST = new ArrayList();

        private static final Feature[] VERSIONS = {
            new Feature("PDF-1.0", 0, true), new Feature("PDF-1.1", 1, true), new Feature("PDF-1.2", 2, true),
            new Feature("PDF-1.3", 3, true), new Feature("PDF-1.4", 4, true), new Feature("PDF-1.5", 5, true),
            new Feature("PDF-1.6", 6, true), new Feature("PDF-1.7", 7, true)
        };

        /** The feature AESEncryption, from PDF 1.6. */
        public static final Feature AESEncryption = new Feature("AESEncryption", 6, false);
        /** The feature Acrobat5Encryption, from PDF 1.4. */
        public static final Feature Acrobat5Encryption = new Feature("Acrobat5Encryption", 4, false);
        /** The feature Acrobat6Encryption, from PDF 1.5. */
        public static final Feature Acrobat6Encryption = new Feature("Acrobat6Encryption", 5, false);
        /** The feature Actions, from PDF 1.1. */
        public static final Feature Actions = new Feature("Actions", 1, false);
        /** The feature ActionsInBookmarks, from PDF 1.1. */
        public static final Feature ActionsInBookmarks = new Feature("ActionsInBookmarks", 1, false);
        /** The feature AdditionalActions, from PDF 1.2. */
        public static final Feature AdditionalActions = new Feature("AdditionalActions", 2, false);
        /** The feature AlternateImage, from PDF 1.3. */
        public static final Feature AlternateImage = new Feature("AlternateImage", 3, false);
        /** The feature AlternateImagePrints, from PDF 1.3. */
        public static final Feature AlternateImagePrints = new Feature("AlternateImagePrints", 3, false);
        /** The feature AnnotationActions, from PDF 1.2. */
        public static final Feature AnnotationActions = new Feature("AnnotationActions", 2, false);
        /** The feature AnnotationMovie, from PDF 1.2. */
        public static final Feature AnnotationMovie = new Feature("AnnotationMovie", 2, false);
        /** The feature AnnotationSound, from PDF 1.2. */
        public static final Feature AnnotationSound = new Feature("AnnotationSound", 2, false);
        /** The feature AnnotationTransparency, from PDF 1.4. */
        public static final Feature AnnotationTransparency = new Feature("AnnotationTransparency", 4, false);
        /** The feature Annotations, from PDF 1.0. */
        public static final Feature Annotations = new Feature("Annotations", 0, false);
        /** The feature AnnotationsInPage, from PDF 1.0. */
        public static final Feature AnnotationsInPage = new Feature("AnnotationsInPage", 0, false);
        /** The feature BXEXOperator, from PDF 1.1. */
        public static final Feature BXEXOperator = new Feature("BXEXOperator", 1, false);
        /** The feature BadBoxNesting, from PDF 1.0. */
        public static final Feature BadBoxNesting = new Feature("BadBoxNesting", 0, false);
        /** The feature BadTrapNetAnnotation, from PDF 1.3. */
        public static final Feature BadTrapNetAnnotation = new Feature("BadTrapNetAnnotation", 3, false);
        /** The feature Bookmarks, from PDF 1.0. */
        public static final Feature Bookmarks = new Feature("Bookmarks", 0, false);
        /** The feature BothTrimAndArtBox, from PDF 1.3. */
        public static final Feature BothTrimAndArtBox = new Feature("BothTrimAndArtBox", 3, false);
        /** The feature CIDFontCompactEmbedded, from PDF 1.3. */
        public static final Feature CIDFontCompactEmbedded = new Feature("CIDFontCompactEmbedded", 3, false);
        /** The feature CIDFontTrueTypeEmbedded, from PDF 1.3. */
        public static final Feature CIDFontTrueTypeEmbedded = new Feature("CIDFontTrueTypeEmbedded", 3, false);
        /** The feature CIDFontTrueTypeUnembedded, from PDF 1.3. */
        public static final Feature CIDFontTrueTypeUnembedded = new Feature("CIDFontTrueTypeUnembedded", 3, false);
        /** The feature CIDFontType1Embedded, from PDF 1.3. */
        public static final Feature CIDFontType1Embedded = new Feature("CIDFontType1Embedded", 3, false);
        /** The feature CIDFontType1Unembedded, from PDF 1.2. */
        public static final Feature CIDFontType1Unembedded = new Feature("CIDFontType1Unembedded", 2, false);
        /** The feature CMYKJPEG, from PDF 1.0. */
        public static final Feature CMYKJPEG = new Feature("CMYKJPEG", 0, false);
        /** The feature ColorSpaceDeviceCMYK, from PDF 1.0. */
        public static final Feature ColorSpaceDeviceCMYK = new Feature("ColorSpaceDeviceCMYK", 0, false);
        /** The feature ColorSpaceDeviceGray, from PDF 1.0. */
        public static final Feature ColorSpaceDeviceGray = new Feature("ColorSpaceDeviceGray", 0, false);
        /** The feature ColorSpaceDeviceRGB, from PDF 1.0. */
        public static final Feature ColorSpaceDeviceRGB = new Feature("ColorSpaceDeviceRGB", 0, false);
        /** The feature ColorSpaceICC, from PDF 1.3. */
        public static final Feature ColorSpaceICC = new Feature("ColorSpaceICC", 3, false);
        /** The feature ColorSpacePattern, from PDF 1.2. */
        public static final Feature ColorSpacePattern = new Feature("ColorSpacePattern", 2, false);
        /** The feature CompressedXRef, from PDF 1.5. */
        public static final Feature CompressedXRef = new Feature("CompressedXRef", 5, true);
        /** The feature DigitallySigned, from PDF 1.3. */
        public static final Feature DigitallySigned = new Feature("DigitallySigned", 3, false);
        /** The feature DocumentActions, from PDF 1.4. */
        public static final Feature DocumentActions = new Feature("DocumentActions", 4, false);
        /** The feature EmbeddedFiles, from PDF 1.3. */
        public static final Feature EmbeddedFiles = new Feature("EmbeddedFiles", 3, false);
        /** The feature Encryption, from PDF 1.1. */
        public static final Feature Encryption = new Feature("Encryption", 1, false);
        /** The feature FilterASCII85, from PDF 1.0. */
        public static final Feature FilterASCII85 = new Feature("FilterASCII85", 0, false);
        /** The feature FilterASCIIHex, from PDF 1.0. */
        public static final Feature FilterASCIIHex = new Feature("FilterASCIIHex", 0, false);
        /** The feature FilterCCITT, from PDF 1.0. */
        public static final Feature FilterCCITT = new Feature("FilterCCITT", 0, false);
        /** The feature FilterDCT, from PDF 1.0. */
        public static final Feature FilterDCT = new Feature("FilterDCT", 0, false);
        /** The feature FilterFlate, from PDF 1.2. */
        public static final Feature FilterFlate = new Feature("FilterFlate", 2, false);
        /** The feature FilterJBIG2, from PDF 1.4. */
        public static final Feature FilterJBIG2 = new Feature("FilterJBIG2", 4, false);
        /** The feature FilterJPX, from PDF 1.5. */
        public static final Feature FilterJPX = new Feature("FilterJPX", 5, false);
        /** The feature FilterLZW, from PDF 1.0. */
        public static final Feature FilterLZW = new Feature("FilterLZW", 0, false);
        /** The feature FilterNoneOnLargeStream, from PDF 1.0. */
        public static final Feature FilterNoneOnLargeStream = new Feature("FilterNoneOnLargeStream", 0, false);
        /** The feature FilterRLE, from PDF 1.0. */
        public static final Feature FilterRLE = new Feature("FilterRLE", 0, false);
        /** The feature FontCompactEmbedded, from PDF 1.2. */
        public static final Feature FontCompactEmbedded = new Feature("FontCompactEmbedded", 2, false);
        /** The feature FontEmbeddingRestrictions, from PDF 1.0. */
        public static final Feature FontEmbeddingRestrictions = new Feature("FontEmbeddingRestrictions", 0, false);
        /** The feature FontMultipleMaster, from PDF 1.0. */
        public static final Feature FontMultipleMaster = new Feature("FontMultipleMaster", 0, false);
        /** The feature FontStandard14, from PDF 1.0. */
        public static final Feature FontStandard14 = new Feature("FontStandard14", 0, false);
        /** The feature FontTrueTypeEmbedded, from PDF 1.1. */
        public static final Feature FontTrueTypeEmbedded = new Feature("FontTrueTypeEmbedded", 1, false);
        /** The feature FontTrueTypeUnembedded, from PDF 1.1. */
        public static final Feature FontTrueTypeUnembedded = new Feature("FontTrueTypeUnembedded", 1, false);
        /** The feature FontType0, from PDF 1.2. */
        public static final Feature FontType0 = new Feature("FontType0", 2, false);
        /** The feature FontType1Embedded, from PDF 1.0. */
        public static final Feature FontType1Embedded = new Feature("FontType1Embedded", 0, false);
        /** The feature FontType1Incomplete, from PDF 1.0. */
        public static final Feature FontType1Incomplete = new Feature("FontType1Incomplete", 0, false);
        /** The feature FontType1Unembedded, from PDF 1.0. */
        public static final Feature FontType1Unembedded = new Feature("FontType1Unembedded", 0, false);
        /** The feature FontType3, from PDF 1.0. */
        public static final Feature FontType3 = new Feature("FontType3", 0, false);
        /** The feature Form, from PDF 1.2. */
        public static final Feature Form = new Feature("Form", 2, false);
        /** The feature FormActions, from PDF 1.2. */
        public static final Feature FormActions = new Feature("FormActions", 2, false);
        /** The feature FormFieldActions, from PDF 1.2. */
        public static final Feature FormFieldActions = new Feature("FormFieldActions", 2, false);
        /** The feature FullPageImage, from PDF 1.0. */
        public static final Feature FullPageImage = new Feature("FullPageImage", 0, false);
        /** The feature FurtherAction, from PDF 1.2. */
        public static final Feature FurtherAction = new Feature("FurtherAction", 2, false);
        /** The feature Hairline, from PDF 1.0. */
        public static final Feature Hairline = new Feature("Hairline", 0, false);
        /** The feature HalftoneName, from PDF 1.2. */
        public static final Feature HalftoneName = new Feature("HalftoneName", 2, false);
        /** The feature HalftoneNot1or5, from PDF 1.2. */
        public static final Feature HalftoneNot1or5 = new Feature("HalftoneNot1or5", 2, false);
        /** The feature HasAuthor, from PDF 1.0. */
        public static final Feature HasAuthor = new Feature("HasAuthor", 0, false);
        /** The feature HasCreationDate, from PDF 1.0. */
        public static final Feature HasCreationDate = new Feature("HasCreationDate", 0, false);
        /** The feature HasCreator, from PDF 1.0. */
        public static final Feature HasCreator = new Feature("HasCreator", 0, false);
        /** The feature HasDocID, from PDF 1.1. */
        public static final Feature HasDocID = new Feature("HasDocID", 1, false);
        /** The feature HasModDate, from PDF 1.0. */
        public static final Feature HasModDate = new Feature("HasModDate", 0, false);
        /** The feature HasOutputIntent, from PDF 1.4. */
        public static final Feature HasOutputIntent = new Feature("HasOutputIntent", 4, false);
        /** The feature HasOutputIntentGTS_PDFX, from PDF 1.4. */
        public static final Feature HasOutputIntentGTS_PDFX = new Feature("HasOutputIntentGTS_PDFX", 4, false);
        /** The feature HasOutputIntentISO, from PDF 1.4. */
        public static final Feature HasOutputIntentISO = new Feature("HasOutputIntentISO", 4, false);
        /** The feature HasOutputIntentPDFA, from PDF 1.4. */
        public static final Feature HasOutputIntentPDFA = new Feature("HasOutputIntentPDFA", 4, false);
        /** The feature HasProducer, from PDF 1.0. */
        public static final Feature HasProducer = new Feature("HasProducer", 0, false);
        /** The feature HasSubject, from PDF 1.1. */
        public static final Feature HasSubject = new Feature("HasSubject", 1, false);
        /** The feature HasTitle, from PDF 1.0. */
        public static final Feature HasTitle = new Feature("HasTitle", 0, false);
        /** The feature HasTrapped, from PDF 1.3. */
        public static final Feature HasTrapped = new Feature("HasTrapped", 3, false);
        /** The feature ImageDepth1, from PDF 1.0. */
        public static final Feature ImageDepth1 = new Feature("ImageDepth1", 0, false);
        /** The feature ImageDepth16, from PDF 1.5. */
        public static final Feature ImageDepth16 = new Feature("ImageDepth16", 5, false);
        /** The feature ImageDepth2, from PDF 1.0. */
        public static final Feature ImageDepth2 = new Feature("ImageDepth2", 0, false);
        /** The feature ImageDepth4, from PDF 1.0. */
        public static final Feature ImageDepth4 = new Feature("ImageDepth4", 0, false);
        /** The feature ImageDepth8, from PDF 1.0. */
        public static final Feature ImageDepth8 = new Feature("ImageDepth8", 0, false);
        /** The feature ImagePluginHeader, from PDF 1.0. */
        public static final Feature ImagePluginHeader = new Feature("ImagePluginHeader", 0, false);
        /** The feature ImageTransparency, from PDF 1.4. */
        public static final Feature ImageTransparency = new Feature("ImageTransparency", 4, false);
        /** The feature ImportDataAction, from PDF 1.2. */
        public static final Feature ImportDataAction = new Feature("ImportDataAction", 2, false);
        /** The feature InfoMeetsPDFX1a_2001, from PDF 1.0. */
        public static final Feature InfoMeetsPDFX1a_2001 = new Feature("InfoMeetsPDFX1a_2001", 0, false);
        /** The feature InfoMeetsPDFX1a_2003, from PDF 1.0. */
        public static final Feature InfoMeetsPDFX1a_2003 = new Feature("InfoMeetsPDFX1a_2003", 0, false);
        /** The feature InfoMeetsPDFX3_2002, from PDF 1.0. */
        public static final Feature InfoMeetsPDFX3_2002 = new Feature("InfoMeetsPDFX3_2002", 0, false);
        /** The feature InfoMeetsPDFX3_2003, from PDF 1.0. */
        public static final Feature InfoMeetsPDFX3_2003 = new Feature("InfoMeetsPDFX3_2003", 0, false);
        /** The feature InlineImage, from PDF 1.0. */
        public static final Feature InlineImage = new Feature("InlineImage", 0, false);
        /** The feature InterpolatedImage, from PDF 1.0. */
        public static final Feature InterpolatedImage = new Feature("InterpolatedImage", 0, false);
        /** The feature JavaScript, from PDF 1.3. */
        public static final Feature JavaScript = new Feature("JavaScript", 3, false);
        /** The feature LanguageSpecified, from PDF 1.4. */
        public static final Feature LanguageSpecified = new Feature("LanguageSpecified", 4, false);
        /** The feature MarkedContent, from PDF 1.2. */
        public static final Feature MarkedContent = new Feature("MarkedContent", 2, false);
        /** The feature MissingBox, from PDF 1.0. */
        public static final Feature MissingBox = new Feature("MissingBox", 0, false);
        /** The feature MissingTrimAndArtBox, from PDF 1.0. */
        public static final Feature MissingTrimAndArtBox = new Feature("MissingTrimAndArtBox", 0, false);
        /** The feature MultipleRevisions, from PDF 1.0. */
        public static final Feature MultipleRevisions = new Feature("MultipleRevisions", 0, false);
        /** The feature NonStandardEncryption, from PDF 1.1. */
        public static final Feature NonStandardEncryption = new Feature("NonStandardEncryption", 1, false);
        /** The feature NonStandardNamedAction, from PDF 1.2. */
        public static final Feature NonStandardNamedAction = new Feature("NonStandardNamedAction", 2, false);
        /** The feature OPI, from PDF 1.2. */
        public static final Feature OPI = new Feature("OPI", 2, false);
        /** The feature OptionalContent, from PDF 1.5. */
        public static final Feature OptionalContent = new Feature("OptionalContent", 5, false);
        /** The feature OtherAction, from PDF 1.1. */
        public static final Feature OtherAction = new Feature("OtherAction", 1, false);
        /** The feature PageActions, from PDF 1.2. */
        public static final Feature PageActions = new Feature("PageActions", 2, false);
        /** The feature PostScriptXObject, from PDF 1.1. */
        public static final Feature PostScriptXObject = new Feature("PostScriptXObject", 1, false);
        /** The feature ReaderExtensions, from PDF 1.5. */
        public static final Feature ReaderExtensions = new Feature("ReaderExtensions", 5, false);
        /** The feature RegularCompression, from PDF 1.0. */
        public static final Feature RegularCompression = new Feature("RegularCompression", 0, true);
        /** The feature RenderingIntent, from PDF 1.1. */
        public static final Feature RenderingIntent = new Feature("RenderingIntent", 1, false);
        /** The feature RenderingIntentUnknown, from PDF 1.1. */
        public static final Feature RenderingIntentUnknown = new Feature("RenderingIntentUnknown", 1, false);
        /** The feature ResetFormAction, from PDF 1.2. */
        public static final Feature ResetFormAction = new Feature("ResetFormAction", 2, false);
        /** The feature ShadingPattern, from PDF 1.3. */
        public static final Feature ShadingPattern = new Feature("ShadingPattern", 3, false);
        /** The feature SoundAction, from PDF 1.2. */
        public static final Feature SoundAction = new Feature("SoundAction", 2, false);
        /** The feature StreamContainsFormXObject, from PDF 1.0. */
        public static final Feature StreamContainsFormXObject = new Feature("StreamContainsFormXObject", 0, false);
        /** The feature StreamContainsPathOperators, from PDF 1.0. */
        public static final Feature StreamContainsPathOperators = new Feature("StreamContainsPathOperators", 0, false);
        /** The feature StreamContainsText, from PDF 1.0. */
        public static final Feature StreamContainsText = new Feature("StreamContainsText", 0, false);
        /** The feature TransferFunction, from PDF 1.2. */
        public static final Feature TransferFunction = new Feature("TransferFunction", 2, false);
        /** The feature TransferFunctionIsDefault, from PDF 1.2. */
        public static final Feature TransferFunctionIsDefault = new Feature("TransferFunctionIsDefault", 2, false);
        /** The feature TransferFunctionIsIdentity, from PDF 1.2. */
        public static final Feature TransferFunctionIsIdentity = new Feature("TransferFunctionIsIdentity", 2, false);
        /** The feature TransferFunctionIsOther, from PDF 1.2. */
        public static final Feature TransferFunctionIsOther = new Feature("TransferFunctionIsOther", 2, false);
        /** The feature Transparency, from PDF 1.4. */
        public static final Feature Transparency = new Feature("Transparency", 4, false);
        /** The feature UTF16Encoding, from PDF 1.2. */
        public static final Feature UTF16Encoding = new Feature("UTF16Encoding", 2, false);
        /** The feature UncompressedXRef, from PDF 1.0. */
        public static final Feature UncompressedXRef = new Feature("UncompressedXRef", 0, true);
        /** The feature UnknownStreamOperator, from PDF 1.0. */
        public static final Feature UnknownStreamOperator = new Feature("UnknownStreamOperator", 0, false);
        /** The feature ViewBoxNotBleedBox, from PDF 1.3. */
        public static final Feature ViewBoxNotBleedBox = new Feature("ViewBoxNotBleedBox", 3, false);
        /** The feature XFAForm, from PDF 1.5. */
        public static final Feature XFAForm = new Feature("XFAForm", 5, false);
        /** The feature XMPMetaData, from PDF 1.4. */
        public static final Feature XMPMetaData = new Feature("XMPMetaData", 4, false);
        /** The feature ZeroWidthLine, from PDF 1.0. */
        public static final Feature ZeroWidthLine = new Feature("ZeroWidthLine", 0, false);

        /**
         * Every feature: first the PDF versions, then the other features.
         */
        public static final Feature[] ALL = (Feature[])LIST.toArray(new Feature[LIST.size()]);

        private final String name;
        private final int index;
        private final int version;
        private final boolean automatic;

        private Feature(String name, int version, boolean automatic) {
            this.name = name;
            this.version = version;
            this.automatic = automatic;
            index = LIST.size();
            LIST.add(this);
        }

        /**
         * Make the document use this feature, for the features the writer provides by
         * itself (the PDF versions, compression and the kind of cross-reference). Any
         * other feature depends on the document's content and is left as it is, so the
         * caller can tell it could not be added.
         */
        void addTo(PDF pdf, OutputProfile profile) {
            if (automatic) {
                profile.addFeature(this);
            }
        }

        /**
         * Return the name of this feature.
         */
        public String toString() {
            return name;
        }
    }
}
