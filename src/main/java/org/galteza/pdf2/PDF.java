/*
 * Holds a whole document as a dictionary of top-level entries. A root dictionary sits under
 * stringTable[12] and an Info dictionary under stringTable[17], and an OutputProfile records which
 * features the document uses, requires or denies. A document is built empty, copied from another
 * PDF through an identity map of originals to copies, or rebuilt from one revision held by a
 * PDFReader. The reader path moves the loaded entries into this object, flattens the page tree,
 * repairs annotations and derives profile features from what it finds. Setters for Info values,
 * actions, JavaScript, metadata and encryption keep the profile and the parsed XMP in step with
 * the dictionaries they change. render fills in IDs, dates, metadata, encryption and the form,
 * checks required features, then numbers, marks and writes objects through the FormContext; static
 * state holds the license level that gates forms, the full profile and the page sample.
 */
package org.galteza.pdf2;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.IdentityMap;
import org.galteza.util.IdentitySet;
import org.galteza.util.MetaString;
import org.galteza.util.UUID;

/**
 * <p>A class for creating, reading, editing and writing PDFs.</p>
 */
public final class PDF extends PDFDictionary {

    /**
     * Indentation depth for logDebug output. It is decremented before printing a message that
     * starts with stringTable[198] and incremented after one that starts with stringTable[202].
     * The static block sets it to 1 when any system property key starts with stringTable[204].
     */
    static int traceDepth;

    /**
     * The version of the library, taken from the implementation version
     * of the library's package.
     */
    public final static String VERSION;

    /**
     * True only when Class.forName succeeded in the static block for the class named there; any
     * Throwable during the lookup leaves it false.
     */
    static final boolean libraryAvailable;
    /**
     * True only when a system property read in the static block equals a fixed constant; a missing
     * property throws inside the try there and leaves this false.
     */
    static final boolean devMode;
    /**
     * Numeric value of the character at index 2 of a version property, so "1.6.0" gives 6. It
     * stays 4 when the property is missing or shorter than three characters.
     */
    static final int javaMinorVersion;
    /**
     * Holds the character at index 4 of the same property as its char code, not its digit value:
     * "1.6.0" gives 48, the code of '0'. It stays 0 when index 3 is not a dot or the string is too
     * short.
     */
    static final int javaPatchVersion;

    /**
     * Ids that checkLicense rejects even after a key decodes correctly. The static block sets this
     * to an empty array before setLicenseKey can run, so the loop in checkLicense never meets
     * null.
     */
    private static int[] revokedLicenseIds;
    /**
     * Set by checkLicense as soon as a key's check bits match, before the revocation and expiry
     * tests, so a rejected key can still leave its id here. render copies its low 16 bits into
     * bytes 4 and 5 of each new document ID.
     */
    private static int licenseId;
    /**
     * allowsForms and allowsFullOutputProfile both admit level 0, so a document with no key keeps
     * every feature; only levels 1 and 2 are restricted.
     */
    private static int licenseLevel;    // 0 = none, 1 = open source, 2 = hires, 3 = std
    private final static int LICENSE_NONE = 0;
    private final static int LICENSE_OPENSOURCE = 1;
    private final static int LICENSE_HIRES = 2;
    private final static int LICENSE_STANDARD = 3;

    /**
     * Parsed XMP metadata, or null. While null, updateXmpInfo does nothing and render leaves the
     * metadata stored on the root unchanged.
     */
    private XMPMetadata metadata;
    /**
     * Store of numbered objects. For a loaded document it is the reader's store stepped back to
     * the chosen revision; render numbers, marks and writes every object through it.
     */
    private FormContext objects;
    /**
     * Null means no language is set: getLocale then returns the JVM default, but render removes
     * the language entry from the root and clears LanguageSpecified.
     */
    private Locale locale;
    /**
     * The selected revision index plus one for documents built from a reader; the other
     * constructors leave it 0.
     */
    private int revisionCount;
    /**
     * Version reported by the reader, 0 otherwise. getMetaData serves the parsed XMP only while it
     * is 0, and render writes a stringTable[164] entry to the root when it differs from
     * getPDFVersion on a signed or reader-extended document.
     */
    private int originalVersion;
    /**
     * Handler bound to this document through setOwner. render sets it to null when isRequired()
     * returns false, so that removal outlasts the render call.
     */
    private EncryptionHandler encryption;
    /**
     * Kept in step by the setters and read by render, which adds features to it and fails when a
     * required one cannot be set.
     */
    OutputProfile outputProfile;
    /**
     * Set by the reader constructor and carried over by the copy constructor. While true,
     * setOutputProfile throws for any profile that denies a feature other than RegularCompression;
     * getFullOutputProfile clears it.
     */
    private boolean profileFrozen;

    /**
     * Cached list view over the page array. getPages rebuilds it whenever the array it wraps is no
     * longer the object stored in the page-tree dictionary.
     */
    private AnnotationList pageList;
    /**
     * Cached map views over two name trees; each is rebuilt when getNameTree returns a different
     * tree object from the one the view wraps.
     */
    private NameTreeMap namedActions, embeddedFiles;

    /**
     * Page-size constants assigned at the top of the static block, before stringTable exists;
     * newPage(String) passes such a value straight to the PDFPage constructor.
     */
    public static final String PAGESIZE_A4;
    public static final String PAGESIZE_A4_LANDSCAPE;
    public static final String PAGESIZE_LETTER;
    public static final String PAGESIZE_LETTER_LANDSCAPE;
    public static final String PAGESIZE_A5;
    public static final String PAGESIZE_A5_LANDSCAPE;

    // Classes whose names are checked against the license key, loaded on first use
    static Class openSourceLicenseClass;
    /**
     * Filled on first use by setLicenseKey through loadClass; checkLicense uses only the class
     * name, as the text whose CRC32 is mixed with the key.
     */
    static Class hiresLicenseClass;
    static Class standardLicenseClass;

    /**
     * Every key name and message the methods use, looked up by position. Built once in the static
     * block, so each stringTable[n] reference depends on the order of entries there.
     */
    private static String[] stringTable;

    /**
     * Create a new PDF object.
     */
    public PDF() {
        // The new document gets its own object store, a default output profile, a root dictionary
        // typed stringTable[97] under stringTable[12] and an Info dictionary under
        // stringTable[17], both marked indirect.
        setIndirect();
        objects = new FormContext();
        outputProfile = new OutputProfile(OutputProfile.Default, null);
        setPDF(this);
        PDFDictionary root = new PDFDictionary(stringTable[97]);
        PDFDictionary info = new PDFDictionary();
        root.setIndirect();
        info.setIndirect();
        put(stringTable[12], root);
        put(stringTable[17], info);

        // Any Throwable while creating XMP is swallowed, leaving metadata null; later XMP updates
        // are then skipped until setMetaData supplies new metadata.
        try {
            this.metadata = new XMPMetadata();
            metadata.setUuid(UUID.getUUID());
        } catch (Throwable er) {
        }
        // Goes through setInfoValue rather than setInfo, because setInfo ignores the key
        // stringTable[2] and drops a stringTable[3] value lacking stringTable[5]. setInfoValue
        // also sets HasProducer and HasCreationDate in the profile.
        setInfoValue(stringTable[3], stringTable[96]+VERSION);
        setInfoValue(stringTable[2], Calendar.getInstance());
        setLocale(null);

        // Gives the root a page-tree dictionary under stringTable[14] whose stringTable[13] array
        // is the one getPages wraps; the tree is marked indirect after it is stored.
        root.put(stringTable[14], new PDFDictionary(stringTable[14]));
        root.getDictionary(stringTable[14]).put(stringTable[13], new PDFArray(10));
        root.getDictionary(stringTable[14]).setIndirect();
    }

    // Whether the full output profile is available with the current license
    static boolean allowsFullOutputProfile() {
        // Levels 0 and 3 pass; levels 1 and 2 fail, and getFullOutputProfile then throws an Error.
        return licenseLevel == 0 || licenseLevel >= LICENSE_STANDARD;
    }
    // Whether forms are available with the current license
    static boolean allowsForms() {
        // Levels 0, 2 and 3 pass; only level 1 fails. getForm then throws an Error, which is why
        // the copy constructor and render test this before calling it.
        return licenseLevel == 0 || licenseLevel >= LICENSE_HIRES;
    }
    // Whether a license key has been set
    static boolean isLicensed() {
        // A key that matched nothing leaves level 0, so an unkeyed document passes both checks
        // above but render still draws the font sample on every page.
        return licenseLevel > 0;
    }

    /**
     * Copy a PDF object. <code>this</code> will have the same
     * value as the supplied PDF - ie it will have the same output
     * profile, pages, embedded objects, metadata and so on, but the
     * objects will be copied so the original object and the copy can
     * be manipulated independently
     */
    public PDF(PDF pdf) {
        // Starts from a fresh empty document, then replaces its profile, freeze flag, locale,
        // metadata, top-level entries, object store and encryption with ones taken from pdf.
        this();
        this.outputProfile = new OutputProfile(pdf.outputProfile, null);
        this.profileFrozen = pdf.profileFrozen;
        this.locale = pdf.locale;
        if (pdf.metadata != null) {
            try {
                // Metadata is carried over by writing it out as text and parsing that text again.
                // A failure logs a warning and keeps the fresh metadata that this() created.
                StringWriter writer = new StringWriter();
                pdf.metadata.writeTo(writer);
                writer.flush();
                this.metadata = new XMPMetadata(new StringReader(writer.toString()));
            } catch (Exception e) {
                logWarning(stringTable[66], stringTable[122]+e);
            }
        } else {
            this.metadata = null;
        }

        // copies maps each original object to its copy by identity. Seeding it with pdf mapped to
        // this means a lookup of the source document during copying yields this document; the same
        // map later lets styles find their copied fonts and patterns.
        IdentityMap copies = new IdentityMap();
        copies.put(pdf, this);

        /*
         * Copy all root-level objects into this.
         */
        for (String key: (Set<String>)pdf.keySet()) {
            // Entries with the same keys as those made by this(), such as the root and Info
            // dictionaries, replace them with copies made through the shared map.
            PDFObject result = pdf.get(key);
            put(key, result.copy(copies));
        }
        this.objects = new FormContext(pdf.objects, copies);

        /*
         * Assign a copy of any security to the copied PDF
         */
        if (pdf.encryption != null) {
            // The handler is cloned and the clone is rebound to this document, leaving the
            // source's handler attached to the source.
            this.encryption = (EncryptionHandler)pdf.encryption.clone();
            this.encryption.setOwner(this);
        }

        /*
         * Point the fonts and pattern colors of any styles at the copied objects.
         */
        Set<PDFStyle> styles = new HashSet<PDFStyle>();
        // Styles come from the form's text style and from every copied canvas, form element and
        // widget annotation; the HashSet visits a style once even when several objects share it.
        // The form is only consulted when forms are allowed, because getForm throws otherwise.
        if (allowsForms()) {
            styles.add(getForm().getTextStyle2());
        }
        // valueIterator walks the copies, so only objects reached during copying are examined.
        for (Iterator i = copies.valueIterator();i.hasNext();) {
            PDFObject o = (PDFObject)i.next();
            if (o instanceof PDFCanvas) {
                styles.add(((PDFCanvas)o).getStyle());
            } else if (o instanceof FormElement) {
                styles.add(((FormElement)o).getStyle());
            } else if (o instanceof WidgetAnnotation) {
                styles.add(((WidgetAnnotation)o).getTextStyle());
            }
        }
        for (PDFStyle style: styles) {
            // Objects without a style add null to the set; it is skipped here.
            if (style == null) {
                continue;
            }
            // A style's font, backup fonts and pattern fill are replaced only when the identity
            // map holds a copy of that exact object; anything else gets null back and is left as
            // it is.
            PDFFont font = (PDFFont)copies.get(style.getFont());
            if (font != null) {
                style.setFont(font, style.getFontSize());
            }
            // Backup fonts are visited from index 0 until getBackupFont returns null; the font
            // variable is reused as the loop variable after the primary font is handled.
            for (int j=0;(font = style.getBackupFont(j)) != null;j++) {
                PDFFont backup = (PDFFont)copies.get(font);
                if (backup != null) {
                    style.setBackupFont(j, backup);
                }
            }
            PDFPattern pattern = (PDFPattern)copies.get(style.getFillColor());
            if (pattern != null) {
                style.setFillColor(pattern);
            }
        }
    }

    /**
     * Create a PDF from the latest revision of the document loaded by a PDFReader.
     */
    public PDF(PDFReader reader) {
        // Revisions are numbered from 0, so the latest is the revision count minus one.
        this(reader, reader.getNumberOfRevisions()-1);
    }

    /**
     * Create a PDF from the specified revision of the document loaded by a PDFReader.
     */
    public PDF(PDFReader reader, int revision) {
        this();
        // While frozen, setOutputProfile rejects profiles that deny features the loaded content
        // may already use; getFullOutputProfile rescans the document and clears the flag.
        profileFrozen = true;
        outputProfile.setVersion(reader.getVersion());
        originalVersion = reader.getOriginalVersion();

        objects = reader.getObjects();
        // The reader's store holds the newest revision; stepping back count - 1 - revision times
        // reaches the requested one. Example: 3 revisions and revision 0 gives 2 steps back, and
        // revisionCount becomes 1.
        for (int i=0;i<reader.getNumberOfRevisions()-1-revision;i++) {
            objects = objects.previousRevision();
        }
        revisionCount = revision+1;

        /*
         * Move the entries of the loaded root into this
         */
        PDFDictionary root = objects.getRoot();
        // Iterates over a copy of the key set because entries are removed from root inside the
        // loop. Every entry except stringTable[48] moves from the loaded root into this
        // dictionary; that one stays behind.
        for (String key: new HashSet<String>(root.keySet())) {
            PDFObject result = root.get(key);
            if (!key.equals(stringTable[48])) {
                put(key, result);
                root.remove(key);
            }
        }
        FontFactory.attach(this, objects);

        IdentitySet ends = new IdentitySet();
        resolve(ends);

        // Collect all the Pages into a linear order
        PDFArray pages = new PDFArray(getDictionary(stringTable[12]).getDictionary(stringTable[14]).getNumber(stringTable[63]).intValue());
        // The page tree may be nested. collectPages flattens its leaves in order into a new array
        // sized from the tree's stringTable[63] number, and that array replaces the tree's
        // stringTable[13] array so getPages sees a flat list.
        collectPages(pages, getDictionary(stringTable[12]).getDictionary(stringTable[14]));
        getDictionary(stringTable[12]).getDictionary(stringTable[14]).put(stringTable[13], pages);

        // removed first gets all pages, then everything the rebuilt form references, then the
        // pages are taken out again, leaving the non-page objects the form refers to. With no form
        // it stays empty; it is passed to addReferences after annotations are cleaned.
        HashSet removed = new HashSet();
        if (getDictionary(stringTable[12]).containsKey(stringTable[33])) {
            Form form = new Form();
            form.readFrom(getDictionary(stringTable[12]).getDictionary(stringTable[33]));
            // The loaded form dictionary is replaced in the root by a Form read from it, and the
            // store is told the new Form stands in place of the value put returns.
            getObjectStore().register(getDictionary(stringTable[12]).put(stringTable[33], form), form);
            form.rebuildFieldTree();
            removed.addAll(getPages());
            form.addReferences(removed, 0);
            removed.removeAll(getPages());
        }
        // Runs after the pages are flattened and the form rebuilt, because it walks getPages and
        // the form's elements.
        removeInvalidAnnotations();
        addReferences(removed, 0);

        if (getDictionary(stringTable[12]).containsKey(stringTable[33])) {
            Form form = getForm();
            // revisions lists store revision numbers oldest first: the loop walks back from the
            // selected revision and fills the array from its end. For revision 2 it holds three
            // numbers, the selected revision's at index 2.
            int[] revisions = new int[revision+1];
            FormContext viewer = objects;
            for (int i=0;i<revisions.length;i++) {
                revisions[revisions.length-i-1] = viewer.getRevisionNumber();
                viewer = viewer.previousRevision();
            }
            // Any form element adds the Form feature. A FormSignature whose state is 0 also marks
            // the document signed and receives the original input and the revision list; a failure
            // there becomes an Error.
            for (FormElement e: (Collection<FormElement>)form.getElements().values()) {
                outputProfile.addFeature(OutputProfile.Feature.Form);
                if (e instanceof FormSignature && ((FormSignature)e).getState() == 0) {
                    outputProfile.addFeature(OutputProfile.Feature.DigitallySigned);
                    try {
                        ((FormSignature)e).attachSignedData(reader.getInput(), revisions, reader.getEncryptionHandler() != null);
                    } catch (Exception ex) {
                        throw new Error(stringTable[50]);
                    }
                }
            }
        }
        objects.resolve();

        // The reader's handler is adopted, rebound to this document, and reports its own
        // encryption features into the profile.
        encryption = reader.getEncryptionHandler();
        if (encryption != null) {
            encryption.setOwner(this);
            encryption.addFeatures(outputProfile);
        }
        if (getDictionary(stringTable[12]).containsKey(stringTable[40])) {
            if (getDictionary(stringTable[12]).getDictionary(stringTable[40]).containsKey(stringTable[57])) {
                outputProfile.addFeature(OutputProfile.Feature.ReaderExtensions);
            }
        }
        // Signed or reader-extended files have their revisions verified against the original input
        // and the reader's signature information.
        if (outputProfile.isSet(OutputProfile.Feature.DigitallySigned) || outputProfile.isSet(OutputProfile.Feature.ReaderExtensions)) {
            objects.verifyRevisions(reader.getInput(), reader.getSignatureInfo());
        }

        // Each stream in the document is closed or released after loading. An
        // IllegalStateException from one stream is ignored so the rest are still processed;
        // FormXObjects are released only when their dictionary has one of three keys.
        IdentitySet streams = new IdentitySet();
        collectStreams(streams);
        for (Iterator i = streams.iterator();i.hasNext();) {
            try {
                PDFObject stream = (PDFObject)i.next();
                if (stream instanceof PDFImage) {
                    ((PDFImage)stream).close();
                } else if (stream instanceof PDFSound) {
                    ((PDFSound)stream).close();
                } else if (stream instanceof FormXObject && ((((FormXObject)stream).getDictionary().containsKey(stringTable[67]))
                  || ((FormXObject)stream).getDictionary().containsKey(stringTable[55])
                  || ((FormXObject)stream).getDictionary().containsKey(stringTable[65]))) {
                    ((FormXObject)stream).release();
                }
            } catch (IllegalStateException ise) {
            }
        }
        // The reader is closed here, before the metadata is read through the root dictionary.
        reader.close();

        // Loaded XMP that fails isValid is discarded with a warning, leaving metadata null. When
        // no metadata is found or parsing throws, the metadata created by this() stays.
        try {
            Reader r = getDictionary(stringTable[12]).readMetadata();
            if (r != null) {
                this.metadata = new XMPMetadata(r);
                if (!this.metadata.isValid()) {
                    logWarning(stringTable[66], stringTable[58]);
                    this.metadata = null;
                }
            }
        } catch (Throwable t) {
            logWarning(stringTable[66], stringTable[69]+t);
        }
        // Each Info entry present turns on its matching Has feature, so the profile reflects what
        // the loaded file already contains.
        if (getInfo(stringTable[53]) != null) {
            outputProfile.addFeature(OutputProfile.Feature.HasTitle);
        }
        if (getInfo(stringTable[54]) != null) {
            outputProfile.addFeature(OutputProfile.Feature.HasAuthor);
        }
        if (getInfo(stringTable[60]) != null) {
            outputProfile.addFeature(OutputProfile.Feature.HasSubject);
        }
        if (getInfo(stringTable[3]) != null) {
            outputProfile.addFeature(OutputProfile.Feature.HasProducer);
        }
        if (getInfo(stringTable[62]) != null) {
            outputProfile.addFeature(OutputProfile.Feature.HasCreator);
        }
        if (getInfo(stringTable[2]) != null) {
            outputProfile.addFeature(OutputProfile.Feature.HasCreationDate);
        }
        if (getInfo(stringTable[6]) != null) {
            outputProfile.addFeature(OutputProfile.Feature.HasModDate);
        }
        if (getDocumentID(true) != null) {
            outputProfile.addFeature(OutputProfile.Feature.HasDocID);
        }
        if (reader.getNumberOfRevisions() > 1) {
            outputProfile.addFeature(OutputProfile.Feature.MultipleRevisions);
        }
        // A file that already used a compressed xref keeps it required. Otherwise the uncompressed
        // form is added and required, and a top-level stringTable[56] entry also adds the
        // compressed feature while keeping the uncompressed one required.
        if (outputProfile.isSet(OutputProfile.Feature.CompressedXRef)) {
            outputProfile.setRequired(OutputProfile.Feature.CompressedXRef);
        } else {
            outputProfile.addFeature(OutputProfile.Feature.UncompressedXRef);
            outputProfile.setRequired(OutputProfile.Feature.UncompressedXRef);
            if (containsKey(stringTable[56])) {
                outputProfile.addFeature(OutputProfile.Feature.CompressedXRef);
                outputProfile.setRequired(OutputProfile.Feature.UncompressedXRef);
            }
        }
        if (getDictionary(stringTable[12]).containsKey(stringTable[15])) {
            outputProfile.addFeature(OutputProfile.Feature.Bookmarks);
        }
        if (getForm().isAcroFormPresent()) {
            outputProfile.addFeature(OutputProfile.Feature.XFAForm);
        }
        // Re-setting three Info values through setInfo passes them through setInfoValue, which
        // removes blank values, normalises stringTable[52] and sets matching profile features. A
        // stringTable[52] value outside the accepted names throws IllegalArgumentException out of
        // this constructor.
        setInfo(stringTable[52], getInfo(stringTable[52]));
        setInfo(stringTable[64], getInfo(stringTable[64]));
        setInfo(stringTable[49], getInfo(stringTable[49]));
        // The profile keeps the root's output-intent array itself. Each intent whose name equals
        // one of three constants adds the matching HasOutputIntent feature.
        outputProfile.outputIntents = getDictionary(stringTable[12]).getArray(stringTable[68]);
        if (outputProfile.outputIntents != null) {
            if (outputProfile.outputIntents.size() > 0) {
                outputProfile.addFeature(OutputProfile.Feature.HasOutputIntent);
                for (int n=0;n<outputProfile.outputIntents.size();n++) {
                    PDFDictionary intent = outputProfile.outputIntents.getDictionary(n);
                    if (intent.getName("").equals(stringTable[61])) {
                        outputProfile.addFeature(OutputProfile.Feature.HasOutputIntentGTS_PDFX);
                    }
                    if (intent.getName("").equals(stringTable[59])) {
                        outputProfile.addFeature(OutputProfile.Feature.HasOutputIntentPDFA);
                    }
                    if (intent.getName("").equals(stringTable[70])) {
                        outputProfile.addFeature(OutputProfile.Feature.HasOutputIntentISO);
                    }
                }
            }
        }
        if (getDictionary(stringTable[12]).containsKey(stringTable[51])) {
            // The language tag is split at its hyphens: "en" gives Locale("en"), "en-GB" gives
            // language en and country GB, and "en-GB-x" also gives variant x. A tag starting with
            // a hyphen is taken whole as the language, and an empty tag is removed from the root.
            String lang = getDictionary(stringTable[12]).getString(stringTable[51]).getText(TextEncoding.UNICODE);
            if (lang.length() == 0) {
                getDictionary(stringTable[12]).remove(stringTable[51]);
            } else {
                String country = null;
                String variant = null;
                if (lang.indexOf('-') > 0) {
                    String rest = lang.substring(lang.indexOf('-')+1);
                    String language = lang.substring(0,lang.indexOf('-'));
                    if (rest.indexOf('-') > 0) {
                        variant = rest.substring(rest.indexOf('-')+1);
                        country = rest.substring(0,rest.indexOf('-'));
                        setLocale(new Locale(language,country,variant));
                    } else {
                        setLocale(new Locale(language,rest));
                    }
                } else {
                    setLocale(new Locale(lang));
                }
                outputProfile.addFeature(OutputProfile.Feature.LanguageSpecified);
            }
        }
    }

    /**
     * Depth-first walk of the page tree: a kid that is a PDFPage is appended, any other kid is
     * searched recursively, so pages come out in document order. A null node or one without a
     * stringTable[13] array adds nothing.
     */
    private static void collectPages(PDFArray pages, PDFDictionary node) {
        PDFArray kids = node == null ? null : node.getArray(stringTable[13]);
        for (int i=0;kids!=null && i<kids.size();i++) {
            PDFDictionary n = kids.getDictionary(i);
            if (n instanceof PDFPage) {
                pages.add(n);
            } else {
                collectPages(pages, n);
            }
        }
    }

    FormContext getObjectStore() {
        return objects;
    }

    /**
     * Three passes over the loaded document, each removal logged. First, page annotation lists
     * keep only PDFAnnotations, each given a reference to its page when it holds another object.
     * Then each form element keeps only widget annotations that have a page, collected in check.
     * Last, widgets on pages that no element owns are dropped.
     */
    private void removeInvalidAnnotations() {
        Map elements = getForm().getElements();

        // Check all the Annots in each page are Annotations and point to the page,
        // else remove them.
        for (int p=0;p<getPages().size();p++) {
            PDFPage page = getPage(p);
            if (page.containsKey(stringTable[133])) {
                List annots = page.getAnnotations();
                for (int a=0;a<annots.size();a++) {
                    if (annots.get(a) instanceof PDFAnnotation) {
                        PDFAnnotation annot = (PDFAnnotation)annots.get(a);
                        if (annot.getDictionary("") != page) {
                            annot.put("", page);
                        }
                    } else {
                        logWarning(stringTable[212], stringTable[213]+a+""+annots.size()+stringTable[215]+p+""+getPages().size());
                        // a-- after the removal keeps the index on the element that moved into the
                        // freed slot: removing index 2 of 5 means the old index 3 is checked next
                        // as index 2.
                        annots.remove(a--);
                    }

                }
            }
        }

        // Check all the Form Elements have WidgetAnnotations on a page
        // and collect them for the page check below
        Set check = new HashSet();
        for (Map.Entry entry: (Set<Map.Entry>)elements.entrySet()) {
            // Element annotations that are not widgets, or are widgets without a page, are removed
            // from the element; the survivors are the only widgets the page pass below will keep.
            List annots = ((FormElement)entry.getValue()).getAnnotations();
            for (int a=0;a<annots.size();a++) {
                PDFObject a2 = (PDFObject)annots.get(a);
                if (a2 instanceof WidgetAnnotation && ((WidgetAnnotation)a2).getPage() != null) {
                    check.add(a2);
                } else {
                    if (a2 instanceof WidgetAnnotation) {
                        logWarning(stringTable[205], stringTable[213]+(a+1)+""+annots.size()+stringTable[211]+entry.getKey()+stringTable[207]);
                    } else {
                        logWarning(stringTable[205], stringTable[213]+(a+1)+""+annots.size()+stringTable[211]+entry.getKey()+stringTable[208]);
                    }
                    annots.remove(a--);
                }
            }
        }
        // Remove any widget annotations on pages that don't belong to a form element
        for (int p=0;p<getPages().size();p++) {
            PDFPage page = getPage(p);
            if (page.containsKey(stringTable[133])) {
                List annots = page.getAnnotations();
                for (int a=0;a<annots.size();a++) {
                    // The unchecked cast relies on the first pass having removed non-PDFAnnotation
                    // entries from these page lists.
                    PDFAnnotation annot = (PDFAnnotation)annots.get(a);
                    if (annot instanceof WidgetAnnotation) {
                        if (!check.contains(annot)) {
                            logWarning(stringTable[206], stringTable[209]+a+""+annots.size()+stringTable[210]+p+""+getPages().size()+stringTable[214]);
                            annots.remove(a--);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the named tree inside the root's stringTable[24] dictionary, creating the dictionary
     * and an empty ActionTree when missing. A plain dictionary found there is wrapped in an
     * ActionTree and registered with the store in its place, so later calls return that same
     * wrapper and the cached Map views stay valid.
     */
    private ActionTree getNameTree(String name) {
        PDFDictionary names = getDictionary(stringTable[12]).getDictionary(stringTable[24]);
        if (names == null) {
            names = new PDFDictionary();
            getDictionary(stringTable[12]).put(stringTable[24], names);
        }
        PDFDictionary nameset = names.getDictionary(name);
        if (nameset != null && !(nameset instanceof ActionTree)) {
            nameset = new ActionTree(nameset);
            getObjectStore().register(names.put(name, nameset), nameset);
        } else if (nameset == null) {
            nameset = new ActionTree();
            names.put(name, nameset);
        }
        return (ActionTree)nameset;
    }

    /**
     * Return the document-wide registry of the resources its parts use.
     */
    DocumentResources getResources() {
        // A new DocumentResources is built on each call; nothing is cached here.
        return new DocumentResources(this);
    }

    /**
     * Get the version of the PDF content.
     */
    public int getPDFVersion() {
        return outputProfile.getVersion();
    }

    /**
     * <p>Set the OutputProfile to use. If this PDF was loaded from a PDFReader and
     * <code>getFullOutputProfile()</code> has not been called since, the profile
     * may not deny any feature other than RegularCompression.</p>
     */
    public void setOutputProfile(OutputProfile profile) {
        // On a frozen profile, any denied feature other than RegularCompression throws
        // IllegalStateException; the empty branch is what lets that one feature through.
        if (profileFrozen) {
            for (int i=0;i<OutputProfile.Feature.ALL.length;i++) {
                OutputProfile.Feature feature = OutputProfile.Feature.ALL[i];
                if (profile.isDenied(feature)) {
                    // RegularCompression may be denied on a frozen profile
                    if (feature == OutputProfile.Feature.RegularCompression) {
                    } else {
                        throw new IllegalStateException(stringTable[94]);
                    }
                }
            }
        }
        // Turning on CompressedXRef when the current profile lacks it throws IllegalStateException
        // if the current profile is DigitallySigned.
        if (profile.isSet(OutputProfile.Feature.CompressedXRef) && !outputProfile.isSet(OutputProfile.Feature.CompressedXRef)) {
            if (outputProfile.isSet(OutputProfile.Feature.DigitallySigned)) {
                throw new IllegalStateException(stringTable[95]);
            }
        }
        // The new profile starts from the argument, then each feature currently set is carried
        // over. A feature the new profile denies is first offered to removeFrom; if it is still
        // set afterwards it is added to the new profile anyway.
        OutputProfile newprofile = new OutputProfile(profile, null);
        for (int i=0;i<OutputProfile.Feature.ALL.length;i++) {
            OutputProfile.Feature feature = OutputProfile.Feature.ALL[i];
            if (outputProfile.isSet(feature)) {
                if (newprofile.isDenied(feature)) {
                    outputProfile.removeFrom(feature, this);
                }
                if (outputProfile.isSet(feature)) {
                    newprofile.addFeature(feature);
                }
            }
        }
        // Non-empty output intents in the new profile are written into the root; a null or empty
        // list leaves the root's entry untouched.
        if (newprofile.outputIntents != null && newprofile.outputIntents.size() != 0) {
            getDictionary(stringTable[12]).put(stringTable[68], newprofile.outputIntents);
        }
        outputProfile = newprofile;
    }

    /**
     * Return the basic OutputProfile as set, without adding any newly used extensions.
     */
    public OutputProfile getBasicOutputProfile() {
        return outputProfile;
    }

    /**
     * <p>Return an OutputProfile with all the features currently used by this PDF,
     * its pages, annotations, form and actions. The internal profile is updated
     * to match.</p>
     */
    public OutputProfile getFullOutputProfile() {

        // Throws an Error at license levels 1 and 2.
        if (!allowsFullOutputProfile()) {
            throw new Error(stringTable[23]);
        }

        // Starts from the basic profile and adds what a scan of the whole document finds: stream
        // filters, name trees, document, bookmark, form and page actions, page boxes, annotations,
        // page content and viewer preferences.
        OutputProfile newprofile = new OutputProfile(getBasicOutputProfile(), stringTable[35]);

        /*
         * Check the filters used by the streams.
         */
        Iterator i = getObjectStore().entryIterator();
        // Every object in the store is visited, but only FormXObjects are examined for filters.
        while (i.hasNext()) {
            PDFObject result = ((FormContext.ObjectEntry)i.next()).getObject();
            boolean hasDefaultDCT = false;
            if (result instanceof FormXObject) {
                // parseFilters packs the filter chain into an int, four bits per filter, and 0
                // means none. An unfiltered stream whose stringTable[38] name is present and not
                // stringTable[25], and whose stringTable[29] number exceeds 200, adds
                // FilterNoneOnLargeStream instead.
                int filter = FormXObject.parseFilters(((FormXObject)result).getDictionary().get(stringTable[32]));
                if (filter == 0 && ((FormXObject)result).getDictionary().getName(stringTable[38]) != null &&
                    !((FormXObject)result).getDictionary().getName(stringTable[38]).equals(stringTable[25]) &&
                    ((FormXObject)result).getDictionary().getNumber(stringTable[29]).intValue() > 200) {
                    newprofile.addFeature(OutputProfile.Feature.FilterNoneOnLargeStream);
                } else {
                    // Each filter is held in four bits
                    while (filter > 0) {
                        // Nibbles are read from the lowest up: for 0x71 the first nibble 1 adds
                        // FilterFlate, then dividing by 16 leaves 7, which adds FilterDCT. Values
                        // 0, 8 and 11 to 15 add nothing.
                        int f = filter & 0xf;
                        if (f == 1) newprofile.addFeature(OutputProfile.Feature.FilterFlate);
                        if (f == 2) newprofile.addFeature(OutputProfile.Feature.FilterCCITT);
                        if (f == 3) newprofile.addFeature(OutputProfile.Feature.FilterASCII85);
                        if (f == 4) newprofile.addFeature(OutputProfile.Feature.FilterASCIIHex);
                        if (f == 5) newprofile.addFeature(OutputProfile.Feature.FilterRLE);
                        if (f == 6) newprofile.addFeature(OutputProfile.Feature.FilterLZW);
                        if (f == 7) newprofile.addFeature(OutputProfile.Feature.FilterDCT);
                        if (f == 7) hasDefaultDCT = true;
                        if (f == 9) newprofile.addFeature(OutputProfile.Feature.FilterJPX);
                        if (f == 10) newprofile.addFeature(OutputProfile.Feature.FilterJBIG2);
                        filter = filter / 16;
                    }
                }
            }
        }

        /*
         * Check the name trees.
         */
        if (getDictionary(stringTable[12]).containsKey(stringTable[24])) {
            // A JavaScript or embedded-files tree counts only when its dictionary has at least one
            // entry.
            if (getDictionary(stringTable[12]).getDictionary(stringTable[24]).containsKey(stringTable[28])) {
                if (getDictionary(stringTable[12]).getDictionary(stringTable[24]).getDictionary(stringTable[28]).size() != 0) {
                    newprofile.addFeature(OutputProfile.Feature.JavaScript);
                }
            }
        }
        if (getDictionary(stringTable[12]).containsKey(stringTable[24])) {
            if (getDictionary(stringTable[12]).getDictionary(stringTable[24]).containsKey(stringTable[34])) {
                if (getDictionary(stringTable[12]).getDictionary(stringTable[24]).getDictionary(stringTable[34]).size() != 0) {
                    newprofile.addFeature(OutputProfile.Feature.EmbeddedFiles);
                }
            }
        }

        /*
         * Check the Document, Bookmark and Form Actions.
         */
        for (int n=0;n<Event.ALL.length;n++) {
            // Any document action adds Actions and DocumentActions, and events other than OPEN
            // also add AdditionalActions, the same features setAction records.
            PDFAction action = getAction(Event.ALL[n]);
            if (action != null) {
                newprofile.addFeature(OutputProfile.Feature.Actions);
                newprofile.addFeature(OutputProfile.Feature.DocumentActions);
                if (Event.ALL[n] != Event.OPEN) {
                    newprofile.addFeature(OutputProfile.Feature.AdditionalActions);
                }
                action.addFeatures(newprofile);
            }
        }
        // getBookmarks creates an empty bookmark root when the root has none, so this scan can add
        // that entry to the document.
        if (hasBookmarkActions(getBookmarks())) {
            newprofile.addFeature(OutputProfile.Feature.ActionsInBookmarks);
        }
        // Tested before getForm so the scan does not create an empty Form on a document that has
        // none.
        if (getDictionary(stringTable[12]).containsKey(stringTable[33])) {
            Iterator<FormElement> j = getForm().getElements().values().iterator();
            while (j.hasNext()) {
                FormElement field = j.next();
                for (int n=0;n<Event.ALL.length;n++) {
                    PDFAction action = field.getAction(Event.ALL[n]);
                    if (action != null) {
                        newprofile.addFeature(OutputProfile.Feature.Actions);
                        newprofile.addFeature(OutputProfile.Feature.AdditionalActions);
                        newprofile.addFeature(OutputProfile.Feature.FormActions);
                        action.addFeatures(newprofile);
                    }
                }
            }
        }

        /*
         * Check each Page's boxes, annotations, actions and content.
         */
        boolean needsViewBoxCheck = false;
        // needsViewBoxCheck records whether any page set its own stringTable[41] box; only then
        // are the viewer preferences checked after the loop.
        for (int n=0;n<getNumberOfPages();n++) {
            PDFPage page = getPage(n);
            // A missing stringTable[39] box adds both MissingBox and BadBoxNesting. Otherwise
            // absent boxes fall back: stringTable[27] to the stringTable[39] box, and
            // stringTable[41], stringTable[22] and stringTable[30] to the stringTable[27] box.
            float[] mediaBox = page.getBox(stringTable[39]);
            float[] trimBox = null;
            if (mediaBox == null) {
                newprofile.addFeature(OutputProfile.Feature.MissingBox);
                newprofile.addFeature(OutputProfile.Feature.BadBoxNesting);
            } else {
                float[] cropBox = page.getBox(stringTable[27]);
                if (cropBox == null) {
                    cropBox = mediaBox;
                }
                float[] viewBox = page.getBox(stringTable[41]);
                if (viewBox == null) {
                    viewBox = cropBox;
                } else {
                    needsViewBoxCheck = true;
                }
                trimBox = page.getBox(stringTable[22]);
                float[] artBox = page.getBox(stringTable[30]);
                // Exactly one of stringTable[22] and stringTable[30] is expected: neither or both
                // adds a feature, tested before the fallbacks fill them in.
                if (trimBox == null && artBox == null) {
                    newprofile.addFeature(OutputProfile.Feature.MissingTrimAndArtBox);
                } else if (trimBox != null && artBox != null) {
                    newprofile.addFeature(OutputProfile.Feature.BothTrimAndArtBox);
                }
                if (trimBox == null) {
                    trimBox = cropBox;
                }
                if (artBox == null) {
                    artBox = cropBox;
                }
                // Each box must lie within the one before it
                float[][] boxes = new float[][] { mediaBox, cropBox, viewBox, trimBox, artBox };
                // Each box is compared with the one before it in the list, index 0 and 1 as the
                // lower corner and 2 and 3 as the upper. Example: [0,0,612,792] followed by
                // [10,10,600,800] adds BadBoxNesting because 800 > 792.
                for (int b=1;b<boxes.length;b++) {
                    if (boxes[b][0] < boxes[b-1][0] ||
                        boxes[b][1] < boxes[b-1][1] ||
                        boxes[b][2] > boxes[b-1][2] ||
                        boxes[b][3] > boxes[b-1][3]) {
                        newprofile.addFeature(OutputProfile.Feature.BadBoxNesting);
                    }
                }
            }
            // A page with any annotation adds Annotations, and each annotation adds its own
            // features.
            List annots = page.getAnnotations();
            if (annots.size() > 0) {
                newprofile.addFeature(OutputProfile.Feature.Annotations);
                for (int a=0;a<annots.size();a++) {
                    PDFAnnotation annot = (PDFAnnotation)annots.get(a);
                    annot.addFeatures(newprofile);
                }
            }
            for (int e=0;e<Event.ALL.length;e++) {
                PDFAction action = page.getAction(Event.ALL[e]);
                if (action != null) {
                    newprofile.addFeature(OutputProfile.Feature.Actions);
                    newprofile.addFeature(OutputProfile.Feature.AdditionalActions);
                    newprofile.addFeature(OutputProfile.Feature.PageActions);
                    action.addFeatures(newprofile);
                }
            }

            /*
             * Check the content stream of every page.
             */
            page.flush();
            // The page is flushed, then its content stream is parsed with the page's
            // stringTable[19] resources and newprofile, so operators met while painting add
            // features. An IOException ends parsing of that page only, and the stream is closed in
            // the finally block.
            ContentStreamPainter parser = new ContentStreamPainter();
            page.getDictionary(stringTable[19]);
            InputStream content = page.getContentStream();
            GraphicsState gstate = new GraphicsState();

            try {
                parser.paintStream(new ContentStream(content), page.getDictionary(stringTable[19]), null, gstate, null, null, null, newprofile);
            } catch (IOException e) {
            } finally {
                try { content.close(); } catch(Exception e) {}
            }
        }

        /*
         * Check the viewer preferences that refer to page boxes.
         */
        if (needsViewBoxCheck) {
            // Each of four viewer-preference names that is present and is neither stringTable[20]
            // nor stringTable[37] adds ViewBoxNotBleedBox.
            PDFDictionary viewer = getDictionary(stringTable[12]).getDictionary(stringTable[40]);
            if (viewer != null) {
                if (viewer.containsKey(stringTable[26]) && !viewer.getName(stringTable[26]).equals(stringTable[20]) && !viewer.getName(stringTable[26]).equals(stringTable[37])) {
                    newprofile.addFeature(OutputProfile.Feature.ViewBoxNotBleedBox);
                }
                if (viewer.containsKey(stringTable[31]) && !viewer.getName(stringTable[31]).equals(stringTable[20]) && !viewer.getName(stringTable[31]).equals(stringTable[37])) {
                    newprofile.addFeature(OutputProfile.Feature.ViewBoxNotBleedBox);
                }
                if (viewer.containsKey(stringTable[36]) && !viewer.getName(stringTable[36]).equals(stringTable[20]) && !viewer.getName(stringTable[36]).equals(stringTable[37])) {
                    newprofile.addFeature(OutputProfile.Feature.ViewBoxNotBleedBox);
                }
                if (viewer.containsKey(stringTable[21]) && !viewer.getName(stringTable[21]).equals(stringTable[20]) && !viewer.getName(stringTable[21]).equals(stringTable[37])) {
                    newprofile.addFeature(OutputProfile.Feature.ViewBoxNotBleedBox);
                }
            }
        }

        /*
         * Resync the internal profile with the results
         */
        for (int n=0;n<OutputProfile.Feature.ALL.length;n++) {
            // The internal profile is made to match the scan: features found are added and all
            // others removed. Clearing the freeze then lets setOutputProfile deny features again.
            if (newprofile.isSet(OutputProfile.Feature.ALL[n])) {
                outputProfile.addFeature(OutputProfile.Feature.ALL[n]);
            } else {
                outputProfile.remove(OutputProfile.Feature.ALL[n]);
            }
        }
        profileFrozen = false;
        return newprofile;

    }

    /*
     * Only used by getFullOutputProfile.
     */
    private boolean hasBookmarkActions(List l) {
        // Depth-first search that stops at the first bookmark having an action itself or among its
        // descendants.
        boolean hasActions = false;
        for (int n=0;!hasActions && n<l.size();n++) {
            PDFBookmark bookmark = (PDFBookmark)l.get(n);
            hasActions |= bookmark.getAction() != null;
            hasActions |= hasBookmarkActions(bookmark.getBookmarks());
        }
        return hasActions;
    }

    /**
     * Return the number of revisions in the PDF.
     */
    public int getNumberOfRevisions() {
        // Stays 0 for documents that were not built from a PDFReader.
        return revisionCount;
    }

    /**
     * Create a new Page. The page will be added to the
     * end of the document.
     */
    public PDFPage newPage(String pagesize) {
        PDFPage page = new PDFPage(pagesize);
        getPages().add(page);
        return page;
    }

    /**
     * Create a new Page of the specified width and height. The page
     * will be added to the end of the document.
     */
    public PDFPage newPage(int width, int height) {
        PDFPage page = new PDFPage(width, height);
        getPages().add(page);
        return page;
    }

    /**
     * Create a new Page that is a copy of the supplied page. The page
     * will be added to the end of the document.
     */
    public PDFPage newPage(PDFPage page) {
        PDFPage newpage = new PDFPage(page);
        getPages().add(newpage);
        return newpage;
    }

    // The list is recreated if the underlying Kids array has been replaced.
    /**
     * Return the PDFPages as a modifiable List.
     */
    public List getPages() {
        // Compared by identity: a different array object, such as the flat array the reader
        // constructor installs, forces a new PDF$0 view.
        if (pageList == null || pageList.array != getDictionary(stringTable[12]).getDictionary(stringTable[14]).getArray(stringTable[13])) {
            pageList = new PDF$0(this, this, getDictionary(stringTable[12]).getDictionary(stringTable[14]).getArray(stringTable[13]));
        }
        return pageList;
    }

    /**
     * Return the number of pages in the document.
     */
    public int getNumberOfPages() {
        return getPages().size();
    }

    /**
     * Return the PDFPage with the given index.
     * Page <code>n</code> has index <code>n-1</code>.
     */
    public PDFPage getPage(int n) {
        return (PDFPage)getPages().get(n);
    }

    /**
     * Return the last page, or null if there are no pages
     */
    public PDFPage getLastPage() {
        return getNumberOfPages() == 0 ? null : getPage(getNumberOfPages()-1);
    }

    //__________________________________________________________________

    /**
     * Set the EncryptionHandler used with this PDF.
     */
    public void setEncryptionHandler(EncryptionHandler encryption) {
        // A signed document refuses any change of handler. The old handler is detached, all five
        // encryption features are cleared, and a non-null new handler is attached and adds its own
        // features; null leaves the document unencrypted.
        if (outputProfile.isSet(OutputProfile.Feature.DigitallySigned)) {
            throw new IllegalStateException(stringTable[7]);
        }
        if (this.encryption != null) {
            this.encryption.setOwner((Object)null);
        }
        this.encryption = encryption;
        outputProfile.remove(OutputProfile.Feature.Encryption);
        outputProfile.remove(OutputProfile.Feature.Acrobat5Encryption);
        outputProfile.remove(OutputProfile.Feature.Acrobat6Encryption);
        outputProfile.remove(OutputProfile.Feature.AESEncryption);
        outputProfile.remove(OutputProfile.Feature.NonStandardEncryption);
        if (encryption != null) {
            encryption.setOwner(this);
            encryption.addFeatures(outputProfile);
        }
    }

    /**
     * Get the EncryptionHandler used with this PDF.
     */
    public EncryptionHandler getEncryptionHandler() {
        return encryption;
    }

    //______________________________________________________________________

    /**
     * Set a value in the document Info dictionary. A null value removes it.
     */
    public void setInfo(String key, Object value) {
        // Null keys throw. The keys stringTable[2] and stringTable[6] are silently ignored, since
        // the constructors and render set them through setInfoValue, and a stringTable[3] value is
        // ignored unless it contains stringTable[5].
        if (key == null) {
            throw new NullPointerException(stringTable[4]);
        }
        if (key.equals(stringTable[2]) || key.equals(stringTable[6])) {
            return;
        }
        if (key == stringTable[3] && (value == null || value.toString().indexOf(stringTable[5]) < 0)) {
            return;
        }
        if (key.startsWith(stringTable[1])) {
            key = "" + key;
        }
        setInfoValue(key, value);
    }

    private void setInfoValue(String key, Object value) {
        // Keys are interned so the == tests below match the interned stringTable entries. A blank
        // string becomes null and removes the entry.
        key = key.intern();
        if (value != null && value instanceof String && ((String)value).trim().length() == 0) {
            value = null;
        }
        // The stringTable[52] value is lower-cased: stringTable[18] and stringTable[16] become two
        // fixed names, stringTable[80] or null removes it, and anything else throws
        // IllegalArgumentException.
        if (key == stringTable[52]) {
            String valueStr = value == null ? null : value.toString().toLowerCase();
            if (valueStr != null && !valueStr.equals(stringTable[80])) {
                if (valueStr.equals(stringTable[18]) || valueStr.equals(stringTable[16])) {
                    value = valueStr.equals(stringTable[18]) ? stringTable[81] : stringTable[71];
                } else {
                    throw new IllegalArgumentException(stringTable[77]);
                }
            } else {
                value = null;
            }
        }
        boolean changed = false;
        PDFDictionary info = getDictionary(stringTable[17]);

        if (value == null) {
            // Removing a value clears its Has feature; removing either stringTable[64] or
            // stringTable[49] clears all four InfoMeets features.
            if (key == stringTable[62]) {
                outputProfile.remove(OutputProfile.Feature.HasCreator);
            } else if (key == stringTable[53]) {
                outputProfile.remove(OutputProfile.Feature.HasTitle);
            } else if (key == stringTable[60]) {
                outputProfile.remove(OutputProfile.Feature.HasSubject);
            } else if (key == stringTable[54]) {
                outputProfile.remove(OutputProfile.Feature.HasAuthor);
            } else if (key == stringTable[52]) {
                outputProfile.remove(OutputProfile.Feature.HasTrapped);
            } else if (key == stringTable[6]) {
                outputProfile.remove(OutputProfile.Feature.HasModDate);
            } else if (key == stringTable[2]) {
                outputProfile.remove(OutputProfile.Feature.HasCreationDate);
            } else if (key == stringTable[64] || key == stringTable[49]) {
                outputProfile.remove(OutputProfile.Feature.InfoMeetsPDFX1a_2001);
                outputProfile.remove(OutputProfile.Feature.InfoMeetsPDFX3_2002);
                outputProfile.remove(OutputProfile.Feature.InfoMeetsPDFX1a_2003);
                outputProfile.remove(OutputProfile.Feature.InfoMeetsPDFX3_2003);
            }
            if (info.containsKey(key)) {
                info.remove(key);
                changed = true;
            }
        } else {
            if (key == stringTable[62]) {
                outputProfile.addFeature(OutputProfile.Feature.HasCreator);
            } else if (key == stringTable[53]) {
                outputProfile.addFeature(OutputProfile.Feature.HasTitle);
            } else if (key == stringTable[60]) {
                outputProfile.addFeature(OutputProfile.Feature.HasSubject);
            } else if (key == stringTable[54]) {
                outputProfile.addFeature(OutputProfile.Feature.HasAuthor);
            } else if (key == stringTable[52]) {
                outputProfile.addFeature(OutputProfile.Feature.HasTrapped);
            } else if (key == stringTable[3]) {
                outputProfile.addFeature(OutputProfile.Feature.HasProducer);
            } else if (key == stringTable[6]) {
                outputProfile.addFeature(OutputProfile.Feature.HasModDate);
            } else if (key == stringTable[2]) {
                outputProfile.addFeature(OutputProfile.Feature.HasCreationDate);
            } else if (key == stringTable[64] && value.equals(stringTable[85]) && stringTable[87].equals(getInfo(stringTable[49]))) {
                outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX1a_2001);
                outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX1a_2003);
                outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX3_2002);
                outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX3_2003);
            } else if (key == stringTable[49]) {
                if (value.equals(stringTable[87]) && stringTable[85].equals(getInfo(stringTable[64]))) {
                    outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX1a_2001);
                    outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX1a_2003);
                    outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX3_2002);
                    outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX3_2003);
                } else if (value.equals(stringTable[73])) {
                    outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX1a_2003);
                    outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX3_2003);
                } else if (value.equals(stringTable[84])) {
                    outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX3_2002);
                    outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX3_2003);
                } else if (value.equals(stringTable[79])) {
                    outputProfile.addFeature(OutputProfile.Feature.InfoMeetsPDFX3_2003);
                }
            }
            PDFObject object;
            // The value becomes a name for stringTable[52], Unicode text for other strings, a date
            // string for Date or Calendar, a boolean, an integer for Integer and a float for any
            // other Number; other types throw IllegalArgumentException.
            if (value instanceof String && key == stringTable[52]) {
                object = new PDFName((String)value);
            } else if (value instanceof String) {
                object = new PDFString((String)value, TextEncoding.UNICODE);
            } else if (value instanceof Date) {
                object = new PDFString((Date)value);
            } else if (value instanceof Calendar) {
                object = new PDFString((Calendar)value);
            } else if (value instanceof Boolean) {
                object = ((Boolean)value).booleanValue() ? PdfBoolean.TRUE : PdfBoolean.FALSE;
            } else if (value instanceof Integer) {
                object = new PDFNumber(((Integer)value).intValue());
            } else if (value instanceof Number) {
                object = new PDFNumber(((Number)value).floatValue());
            } else {
                throw new IllegalArgumentException(stringTable[88]);
            }
            // An equal value is not a change and triggers no XMP update. Keys starting with
            // stringTable[1] are never stored in Info, but still count as changed so they reach
            // the XMP update.
            if (!object.equals(info.get(key))) {
                if (!key.startsWith(stringTable[1])) {
                    info.put(key, object);
                }
                changed = true;
            }
        }

        // Known keys map to fixed XMP names, and stringTable[6] updates two of them. Keys starting
        // with stringTable[1] lose their first four characters; any other key gets stringTable[86]
        // prefixed to the key after MetaString.replace removes its spaces.
        if (changed) {
            if (key == stringTable[54]) {
                updateXmpInfo(stringTable[89], value);
            } else if (key == stringTable[2]) {
                updateXmpInfo(stringTable[76], value);
            } else if (key == stringTable[6]) {
                updateXmpInfo(stringTable[90], value);
                updateXmpInfo(stringTable[75], value);
            } else if (key == stringTable[62]) {
                updateXmpInfo(stringTable[72], value);
            } else if (key == stringTable[82]) {
                updateXmpInfo(stringTable[91], value);
            } else if (key == stringTable[3]) {
                updateXmpInfo(stringTable[83], value);
            } else if (key == stringTable[60]) {
                updateXmpInfo(stringTable[74], value);
            } else if (key == stringTable[53]) {
                updateXmpInfo(stringTable[78], value);
            } else if (key.startsWith(stringTable[1])) {
                updateXmpInfo(key.substring(4), value);
            } else {
                updateXmpInfo(stringTable[86]+MetaString.replace(key, " ", ""), value);
            }
        }
    }

    private void updateXmpInfo(String key, Object value) {
        // Does nothing while metadata is null. Calendars use PDFString's date format, other values
        // their toString, and null clears the value; each update also stamps stringTable[0] with
        // the current time.
        if (this.metadata != null) {
            String string = value == null ? null : value.toString();
            if (value instanceof Calendar) {
                string = PDFString.formatDate((Calendar)value);
            }
            metadata.setValue(key, string);
            metadata.setValue(stringTable[0], PDFString.formatDate(Calendar.getInstance()));
        }
    }

    /**
     * Return a particular Info value, or null if not present.
     */
    public String getInfo(String key) {
        // Keys starting with stringTable[1] are read from XMP after dropping four characters, and
        // give null without metadata. Info booleans read as stringTable[18] or stringTable[16];
        // numbers with no fraction lose the decimal, so 3.0 gives "3" and 2.5 gives "2.5".
        if (key.startsWith(stringTable[1])) {
            return metadata == null ? null : metadata.getValue(key.substring(4));
        }
        PDFObject object = getDictionary(stringTable[17]).get(key);
        if (object == null) {
            return null;
        } else if (object instanceof PDFString) {
            return ((PDFString)object).getText(TextEncoding.UNICODE);
        } else if (object instanceof PDFName) {
            return ((PDFName)object).getValue();
        } else if (object instanceof PdfBoolean) {
            return ((PdfBoolean)object).getValue() ? stringTable[18] : stringTable[16];
        } else if (object instanceof PDFNumber) {
            float f=((PDFNumber)object).floatValue();
            if (f == Math.floor(f)) {
                return Integer.toString((int)f);
            } else {
                return Float.toString(f);
            }
        }
        return object.toString();
    }

    /**
     * Get all the values in the Info dictionary as an unmodifiable Map. Dates
     * are returned as Dates, other strings as Strings, numbers as Float and
     * booleans as Boolean.
     */
    public Map getInfo() {
        // A new map is built on each call. A string starting with stringTable[99] with a digit at
        // index 2 is parsed as a date; an unparsable date is logged and left out. Names and other
        // strings map to String, numbers to Float, booleans to Boolean, and other entry types are
        // skipped.
        Map info = new HashMap();
        PDFDictionary infoD = getDictionary(stringTable[17]);
        if (infoD != null) {
            for (Map.Entry entry: (Set<Map.Entry>)infoD.entries()) {
                String key = (String)entry.getKey();
                if (entry.getValue() instanceof PDFString) {
                    String text = ((PDFString)entry.getValue()).getText(TextEncoding.UNICODE);
                    if (text.startsWith(stringTable[99]) && text.charAt(2) >= '0' && text.charAt(2) <= '9') {
                        try {
                            info.put(key, PDFString.parseDate(text).getTime());
                            info.put(""+key, PDFString.parseDate(text));
                        } catch (IllegalArgumentException d) {
                            logWarning(stringTable[98], key+" "+d.getMessage());
                        }
                    } else {
                        info.put(key, text);
                    }
                } else if (entry.getValue() instanceof PDFName) {
                    info.put(key, ((PDFName)entry.getValue()).getValue());
                } else if (entry.getValue() instanceof PDFNumber) {
                    info.put(key, new Float(((PDFNumber)entry.getValue()).floatValue()));
                } else if (entry.getValue() instanceof PdfBoolean) {
                    info.put(key, new Boolean(((PdfBoolean)entry.getValue()).getValue()));
                }
            }
        }
        return Collections.unmodifiableMap(info);
    }

    /**
     * Set the document language. If not set, <code>getLocale</code>
     * returns the default locale.
     */
    public void setLocale(Locale locale) {
        // Compared by identity, so an equal but distinct Locale still counts as a change; each
        // change is written to XMP under stringTable[105] through its toString.
        if (locale != this.locale) {
            this.locale = locale;
            updateXmpInfo(stringTable[105], locale);
        }
    }

    /**
     * Return the current document language.
     */
    public Locale getLocale() {
        return locale == null ? Locale.getDefault() : locale;
    }

    /**
     * Set one of the Document Actions.
     * @param event a document event
     * @param action the action to perform. A null value indicates
     * that there should be no action.
     * @throws IllegalArgumentException if <code>event</code> is not
     * a document event and <code>action</code> is not null.
     */
    public void setAction(Event event, PDFAction action) {
        // A non-document event is refused only when an action is given. OPEN lives in the root
        // itself, other events in the root's stringTable[43] dictionary, which is created only
        // when an action is being set.
        if (!Event.isDocumentEvent(event) && action != null) {
            throw new IllegalArgumentException(stringTable[47]+event);
        }
        PDFDictionary handler = null;
        if (event == Event.OPEN) {
            handler = getDictionary(stringTable[12]);
        } else {
            handler = getDictionary(stringTable[12]).getDictionary(stringTable[43]);
        }
        if (handler == null) {
            if (action == null) {
                return;
            }
            handler = new PDFDictionary();
            getDictionary(stringTable[12]).put(stringTable[43], handler);
        }
        // Setting an action adds Actions and DocumentActions, plus AdditionalActions for events
        // other than OPEN, and lets the action add its own features; clearing one leaves the
        // profile as it is.
        if (action == null) {
            handler.remove(Event.getDocumentScriptName(event));
        } else {
            handler.put(Event.getDocumentScriptName(event), action);
            outputProfile.addFeature(OutputProfile.Feature.Actions);
            outputProfile.addFeature(OutputProfile.Feature.DocumentActions);
            if (event != Event.OPEN) {
                outputProfile.addFeature(OutputProfile.Feature.AdditionalActions);
            }
            action.addFeatures(outputProfile);
        }
    }

    /**
     * Get the action for a single document event, or null if none is set
     * or <code>event</code> is not a document event.
     */
    public PDFAction getAction(Event event) {
        if (!Event.isDocumentEvent(event)) {
            return null;
        }
        // A missing root or stringTable[43] dictionary raises NullPointerException inside the try,
        // which is returned as null.
        try {
            if (event == Event.OPEN) {
                return (PDFAction)getDictionary(stringTable[12]).getDictionary(stringTable[44]);
            } else {
                return (PDFAction)getDictionary(stringTable[12]).getDictionary(stringTable[43]).getDictionary(Event.getDocumentScriptName(event));
            }
        } catch (NullPointerException e) {
            return null;
        }
    }


    /**
     * Add JavaScript to the document's JavaScript name tree.
     */
    public void setJavaScript(String js) {
        // Null does nothing. Text starting with stringTable[42], the layout getJavaScript
        // produces, is split into named scripts; other text is stored whole under stringTable[45].
        // Either way the JavaScript feature is set.
        if (js != null) {
            ActionTree tree = getNameTree(stringTable[28]);
            if (js.startsWith(stringTable[42])) {
                // Split into separately named scripts
                do {
                    // Each piece ends at the next stringTable[46] found from index 5, or at the
                    // end of the text. The name runs from index 7 to the first newline and the
                    // script from after that newline to the piece's end.
                    int n = js.indexOf(stringTable[46], 5);
                    if (n < 0) {
                        n = js.length();
                    } else {
                        // Moving one past the match keeps that character inside the current piece,
                        // so the next piece starts right after it.
                        n++;
                    }
                    int m = js.indexOf("\n");
                    tree.put(js.substring(7, m), PDFAction.formJavaScript(js.substring(m+1, n)));
                    js = js.substring(n);
                } while (js.length() > 0);
            } else {
                tree.put(stringTable[45], PDFAction.formJavaScript(js));
            }
            outputProfile.addFeature(OutputProfile.Feature.JavaScript);
        }
    }

    /**
     * Return the text of the JavaScript in the document's JavaScript
     * name tree, or null if no JavaScript is present.
     */
    public String getJavaScript() {
        // Joins every script as stringTable[42], its name, a newline, its text and a newline, in
        // key-set order, and returns null when the tree holds no scripts.
        ActionTree tree = getNameTree(stringTable[28]);
        if (tree == null) {
            return null;
        }
        String ret = "";
        for (String key: (Set<String>)tree.keySet()) {
            PDFAction action = tree.getAction(key);
            ret += stringTable[42]+key+"\n"+action.getJavaScript()+"\n";
        }
        return ret.length() == 0 ? null : ret;
    }

    /**
     * Return the set of named Actions. The keys for this Map
     * are the Strings used to identify the Actions, the values
     * are the Actions themselves.
     */
    public Map getNamedActions() {
        // getNameTree is called twice here; after the first call converts or creates the tree, the
        // second returns that same object.
        if (namedActions == null || namedActions.source != getNameTree(stringTable[93])) {
            namedActions = new PDF$1(this, this, getNameTree(stringTable[93]));
        }
        return namedActions;
    }

    /**
     * Return the set of embedded files as a Map.
     */
    public Map getEmbeddedFiles() {
        if (embeddedFiles == null || embeddedFiles.source != getNameTree(stringTable[34])) {
            embeddedFiles = new PDF$2(this, this, getNameTree(stringTable[34]));
        }
        return embeddedFiles;
    }

    /**
     * <p>Set the XMP metadata for this PDF, or remove it if <code>xml</code>
     * is null. If the metadata is valid, the matching Info values are
     * updated from it.</p>
     */
    public void setMetaData(String xml) {
        // Null clears the XMP feature and metadata. Otherwise the feature is set before parsing,
        // so it stays set when the XML is invalid or fails; invalid metadata becomes null, and a
        // parse failure keeps the previous metadata. The raw xml, or null, is stored on the root
        // in every case.
        if (xml == null) {
            outputProfile.remove(OutputProfile.Feature.XMPMetaData);
            metadata = null;
        } else {
            outputProfile.addFeature(OutputProfile.Feature.XMPMetaData);
            try {
                metadata = new XMPMetadata(new StringReader(xml));
                if (!metadata.isValid()) {
                    logWarning(stringTable[66], stringTable[138]);
                    metadata = null;
                } else {
                    // Valid metadata copies five known values into Info through setInfo, trimmed,
                    // which also updates the matching profile features.
                    if (metadata.getValue(stringTable[89]) != null) {
                        setInfo(stringTable[54], metadata.getValue(stringTable[89]).trim());
                    }
                    if (metadata.getValue(stringTable[72]) != null) {
                        setInfo(stringTable[62], metadata.getValue(stringTable[72]).trim());
                    }
                    if (metadata.getValue(stringTable[78]) != null) {
                        setInfo(stringTable[53], metadata.getValue(stringTable[78]).trim());
                    }
                    if (metadata.getValue(stringTable[74]) != null) {
                        setInfo(stringTable[60], metadata.getValue(stringTable[74]).trim());
                    }
                    if (metadata.getValue(stringTable[91]) != null) {
                        setInfo(stringTable[82], metadata.getValue(stringTable[91]).trim());
                    }
                    setInfo(stringTable[3], getInfo(stringTable[3]));
                }
            } catch (Throwable t) {
                logWarning(stringTable[66], stringTable[137]+t);
            }
        }
        getDictionary(stringTable[12]).setMetadata(xml);
    }

    /**
     * Return the XMP metadata for this PDF.
     */
    public Reader getMetaData() throws IOException {
        // The parsed metadata is serialised only while originalVersion is 0; otherwise the
        // metadata stored on the root is returned, which render refreshes from the parsed
        // metadata.
        if (metadata != null && originalVersion == 0) {
            StringWriter out = new StringWriter();
            metadata.writeTo(out);
            out.flush();
            return new StringReader(out.toString());
        } else {
            return getDictionary(stringTable[12]).readMetadata();
        }
    }

    public void setLayout(String layout, String mode) {
        // Null arguments fall back to fixed names; both values are written to the root as names,
        // replacing earlier values.
        if (layout == null) {
            layout = stringTable[124];
        }
        if (mode == null) {
            mode = stringTable[123];
        }
        getDictionary(stringTable[12]).put(stringTable[125], new PDFName(layout));
        getDictionary(stringTable[12]).put(stringTable[101], new PDFName(mode));
    }

    /**
     * Set one of the viewer preferences.
     */
    public void setViewerPreference(String pref, boolean value) {
        if (pref.startsWith("") || pref.equals(stringTable[141]) || pref.equals(stringTable[146]) || pref.equals(stringTable[147]) || pref.equals(stringTable[143]) || pref.equals(stringTable[145]) || pref.equals(stringTable[142])) {
            // Boolean preferences are stored in the root's stringTable[40] dictionary, which is
            // created on demand.
            getDictionary(stringTable[12]).getOrCreateDictionary(stringTable[40]).put(pref, value ? PdfBoolean.TRUE : PdfBoolean.FALSE);
        } else if (pref.equals(stringTable[104])) {
            if (value) {
                PDFName mode = getDictionary(stringTable[12]).getName(stringTable[101]);
                getDictionary(stringTable[12]).put(stringTable[101], new PDFName(stringTable[104]));
                if (mode != null && !mode.equals(stringTable[104])) {
                    // Keep the previous mode so it can be restored
                    getDictionary(stringTable[12]).getOrCreateDictionary(stringTable[40]).put(stringTable[144], mode);
                }
            } else {
                PDFName mode = getDictionary(stringTable[12]).getName(stringTable[101]);
                if (mode != null && mode.equals(stringTable[104])) {
                    mode = (PDFName)(getDictionary(stringTable[12]).containsKey(stringTable[40]) ? getDictionary(stringTable[12]).getDictionary(stringTable[40]).remove(stringTable[144]) : null);
                    if (mode != null) {
                        getDictionary(stringTable[12]).put(stringTable[101], mode);
                    } else {
                        getDictionary(stringTable[12]).remove(stringTable[101]);
                    }
                }
            }
        } else if (pref.equals(stringTable[100])) {
            if (value) {
                getDictionary(stringTable[12]).getOrCreateDictionary(stringTable[40]).put(stringTable[103], new PDFName(stringTable[102]));
            } else {
                getDictionary(stringTable[12]).getOrCreateDictionary(stringTable[40]).remove(stringTable[103]);
            }
        }
    }

    /**
     * Return one of the viewer preferences.
     */
    public boolean getViewerPreference(String pref) {
        // stringTable[104] is read from the root's stringTable[101] name, stringTable[100] from a
        // name in the stringTable[40] dictionary, and any other preference as a boolean there; a
        // missing dictionary or entry throws inside the try and gives false.
        if (pref.equals(stringTable[104])) {
            PDFName mode = getDictionary(stringTable[12]).getName(stringTable[101]);
            return mode != null && mode.equals(stringTable[104]);
        } else if (pref.equals(stringTable[100])) {
            try {
                return getDictionary(stringTable[12]).getDictionary(stringTable[40]).getName(stringTable[103]).equals(stringTable[102]);
            } catch (Exception e) {
                return false;
            }
        } else {
            try {
                return getDictionary(stringTable[12]).getDictionary(stringTable[40]).getBoolean(pref).getValue();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Return the List of bookmarks for this PDF.
     */
    public List getBookmarks() {
        // A document without bookmarks gets an empty root bookmark stored in its root, so calling
        // this changes the document.
        PDFBookmark root = (PDFBookmark)getDictionary(stringTable[12]).getDictionary(stringTable[15]);
        if (root == null) {
            root = new PDFBookmark();
            getDictionary(stringTable[12]).put(stringTable[15], root);
        }
        return root.getBookmarks();
    }

    /**
     * Get the original or the modified Document ID of this PDF as a hex
     * string, or null if there isn't one.
     */
    public String getDocumentID(boolean original) {
        // Hex-encodes the first (original) or second (modified) string of the top-level
        // stringTable[139] array, two lowercase digits per byte, so byte 0x0A gives "0a". A
        // missing array or entry throws inside the try and yields null.
        try {
            String string = "";
            byte[] data = getArray(stringTable[139]).getString(original ? 0 : 1).getBytes();
            for (int n=0;n<data.length;n++) {
                if ((data[n]&255) < 16) {
                    string += '0'+Integer.toHexString(data[n]&255);
                } else {
                    string += Integer.toHexString(data[n]&255);
                }
            }
            return string;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Return the Form object for this document.
     * Every document uses a Form, although if this Form
     * doesn't have any Elements it will not be saved.
     */
    public Form getForm() {
        // Throws an Error at license level 1. Otherwise the root's form is returned, creating and
        // storing an empty one when missing; render leaves a form without elements out of the
        // output.
        if (!allowsForms()) {
            throw new Error(stringTable[148]);
        }
        Form form = (Form)getDictionary(stringTable[12]).getDictionary(stringTable[33]);
        if (form == null) {
            form = new Form();
            getDictionary(stringTable[12]).put(stringTable[33], form);
        }
        return form;
    }

    /**
     * Apply the form field values and annotations from an FDF to this PDF.
     */
    public void importFDF(FDF fdf) {
        PDFDictionary record = fdf.getRoot();

        // Do Form.
        PDFArray fields = record.getArray(stringTable[136]);
        // Field values are applied first, matched by fully qualified name through importFields.
        if (fields != null) {
            importFields(fields, "", getForm(), fdf.isIgnoreErrors());
        }

        // Do Annotations.
        PDFArray pannots = record.getArray(stringTable[133]);
        // Each annotation whose stringTable[132] name is neither stringTable[128] nor
        // stringTable[135] is rebuilt as a typed annotation and appended to its page.
        for (int n=0; pannots != null && n<pannots.size();n++) {
            PDFDictionary annot = pannots.getDictionary(n);

            // Interned so the == tests against stringTable entries compare content.
            String subtype = annot.getName(stringTable[132]).getValue().intern();
            if (subtype != stringTable[128] & subtype != stringTable[135]) {
                PDFAnnotation ann;
                if (subtype == stringTable[127]) {
                    ann = new AnnotationLink();
                    // Any stringTable[134] entry on the new link is removed when the FDF
                    // annotation has none.
                    if (!annot.containsKey(stringTable[134])) {
                        ann.remove(stringTable[134]);
                    }
                } else if (subtype == stringTable[131]) {
                    ann = new AnnotationStamp();
                } else if (subtype == stringTable[126]) {
                    ann = new AnnotationNote();
                } else {
                    ann = new PDFAnnotation(subtype);
                }
                ann.readFrom(annot);
                // Replace the popup dictionary with a popup annotation.
                PDFDictionary pop = ann.getDictionary(stringTable[135]);
                // The popup and its parent refer to each other: the parent's stringTable[135]
                // entry gets the popup and the popup's stringTable[130] entry gets the parent.
                if (pop != null) {
                    PopupAnnotation popup = new PopupAnnotation(ann);
                    popup.readFrom(pop);
                    ann.put(stringTable[135], popup);
                    popup.put(stringTable[130], ann);
                }
                // Add to the Page as appropriate.
                int pageindex = annot.getNumber(stringTable[129]).intValue();
                // The page index comes from the FDF entry and counts from 0 as in getPage; the
                // entry is removed from the annotation before it is added to the page.
                ann.remove(stringTable[129]);
                getPage(pageindex).getAnnotations().add(ann);
            }
        }
    }

    /**
     * Walks the FDF field tree recursively, each name being the prefix plus the field's own text.
     * Nodes with a stringTable[13] array recurse, and leaves are looked up in the form; unknown
     * names are logged and skipped.
     */
    private void importFields(PDFArray fields, String prefix, Form form, boolean catchExceptions) {

        for (int i=0;i<fields.size();i++) {
            PDFDictionary field=fields.getDictionary(i);

            String name=prefix+field.getString("").getText(TextEncoding.PDF_DOC);
            PDFArray kids=field.getArray(stringTable[13]);

            if (kids!=null) {
                importFields(kids, name+"", form, catchExceptions);
            } else {
                FormElement o = form.getElement(name);

                if (o == null) {
                    logWarning(stringTable[118], stringTable[114]+name+stringTable[117]);
                } else {
                    try {
                        if (field.containsKey("")) {
                            if (o instanceof RadioChoiceField) {
                                String value;
                                try {
                                    value = field.getName("").getValue();
                                } catch (ClassCastException e) {
                                    value = field.getString("").getText(TextEncoding.UNICODE);
                                }
                                // stringTable[113] or an empty value clears the radio selection.
                                if (value.equals(stringTable[113]) || value.equals("")) {
                                    value = null;
                                }
                                ((RadioChoiceField)o).setValue(value);
                            } else if (o instanceof FormText) {
                                ((FormText)o).setValue(field.getString("").getText(TextEncoding.UNICODE));
                            } else if (o instanceof FormChoice) {
                                ((FormChoice)o).setValue(field.getString("").getText(TextEncoding.UNICODE));
                            }
                        }
                        // stringTable[116] replaces the element's flags, stringTable[112] bits are
                        // ORed in and stringTable[121] bits cleared. Example: existing 6, set 1,
                        // clear 2 gives (6|1) & ~2 = 5. An element with no flags yet stores the
                        // set or clear number as it is.
                        if (field.containsKey(stringTable[116])) {
                            o.put(stringTable[116], field.getNumber(stringTable[116]));
                        }
                        if (field.containsKey(stringTable[112])) {
                            PDFNumber field_setf = field.getNumber(stringTable[112]);
                            o.put(stringTable[116], o.containsKey(stringTable[116]) ? new PDFNumber(o.getNumber(stringTable[116]).intValue() | field_setf.intValue()) : field_setf);
                        }
                        if (field.containsKey(stringTable[121])) {
                            PDFNumber field_clear = field.getNumber(stringTable[121]);
                            o.put(stringTable[116], o.containsKey(stringTable[116]) ? new PDFNumber(o.getNumber(stringTable[116]).intValue() & ~(field_clear.intValue())) : field_clear);
                        }

                        if (field.containsKey("")) {
                            o.put("", field.getNumber(""));
                        }
                        if (field.containsKey(stringTable[115])) {
                            PDFNumber field_setf = field.getNumber(stringTable[115]);
                            o.put("", o.containsKey("") ? new PDFNumber(o.getNumber("").intValue() | field_setf.intValue()) : field_setf);
                        }
                        if (field.containsKey(stringTable[111])) {
                            PDFNumber field_clear = field.getNumber(stringTable[111]);
                            o.put("", o.containsKey("") ? new PDFNumber(o.getNumber("").intValue() & ~(field_clear.intValue())) : field_clear);
                        }

                        // Options are loaded only into a FormChoice; any other element type throws
                        // ClassCastException, handled by the catch below.
                        if (field.containsKey(stringTable[119])) {
                            ((FormChoice)o).loadOptions(field.getArray(stringTable[119]));
                        }
                        if (field.containsKey("")) {
                            o.getAnnotation(0).setAction(Event.CLICK, field.getAction(""));
                        }
                        // Each entry of the field's stringTable[43] dictionary is copied into the
                        // element's, which is created if needed, replacing actions with the same
                        // keys.
                        if (field.containsKey(stringTable[43])) {
                            PDFDictionary tnew = o.getOrCreateDictionary(stringTable[43]);
                            for (Map.Entry entry: (Set<Map.Entry>)field.getDictionary(stringTable[43]).entries()) {
                                tnew.put((String)entry.getKey(), (PDFAction)entry.getValue());
                            }
                        }
                    } catch (RuntimeException e) {
                        // A RuntimeException is logged and the next field tried when
                        // catchExceptions is true, otherwise rethrown; fields applied before it
                        // stay applied either way.
                        if (catchExceptions) {
                            logWarning(stringTable[118], stringTable[110]+name+stringTable[120]+e);
                        } else {
                            throw e;
                        }
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Write the PDF to the specified OutputStream.
     */
    public synchronized void render(OutputStream out) throws IOException {

        // Prepares the document, checks the profile, then writes. The document is changed along
        // the way: producer, ModDate, document ID, language and metadata are updated, and a
        // non-required encryption handler is dropped.
        PDFDictionary root = getDictionary(stringTable[12]);

        // A document with no pages cannot be written.
        if (getPages().size() == 0) {
            throw new IllegalStateException(stringTable[156]);
        }

        // A page with neither or both of its stringTable[165] and stringTable[153] boxes calls
        // removeFrom for MissingTrimAndArtBox or BothTrimAndArtBox respectively.
        for (int n=0;n<getPages().size();n++) {
            PDFPage page = getPage(n);
            if (page.getBox(stringTable[165]) == null && page.getBox(stringTable[153]) == null) {
                outputProfile.removeFrom(OutputProfile.Feature.MissingTrimAndArtBox, this);
            }
            if (page.getBox(stringTable[165]) != null && page.getBox(stringTable[153]) != null) {
                outputProfile.removeFrom(OutputProfile.Feature.BothTrimAndArtBox, this);
            }
        }
        // Optional-content groups are built only when the profile has OptionalContent.
        if (outputProfile.isSet(OutputProfile.Feature.OptionalContent)) {
            applyOptionalContent();
        }

        // Set the producer
        String producer = getInfo(stringTable[3]);
        // Unless the producer already contains stringTable[168], stringTable[163] and VERSION are
        // appended. setInfoValue is used so setInfo's stringTable[5] test does not apply.
        if (producer == null) {
            producer = "";
        }
        if (producer.indexOf(stringTable[168]) < 0) {
            setInfoValue(stringTable[3], producer+stringTable[163]+VERSION+"");
        }
        // stringTable[166] is appended to the producer when the image-plugin header is required
        // and the content is a full-page image with no text, paths or form XObjects.
        if (outputProfile.isRequired(OutputProfile.Feature.ImagePluginHeader) &&
            outputProfile.isSet(OutputProfile.Feature.FullPageImage) &&
            !outputProfile.isSet(OutputProfile.Feature.StreamContainsText) &&
            !outputProfile.isSet(OutputProfile.Feature.StreamContainsPathOperators) &&
            !outputProfile.isSet(OutputProfile.Feature.StreamContainsFormXObject) ) {
            setInfoValue(stringTable[3], getInfo(stringTable[3])+stringTable[166]);
        }

        // Set the language
        if (locale != null) {
            // A set locale is written to the root as stringTable[51]; six languages also get a
            // stringTable[167] viewer preference.
            String language = getLocale().getLanguage().intern();
            if (language == stringTable[154] || language == stringTable[158] || language == stringTable[159] || language == stringTable[162] || language == stringTable[149] || language == stringTable[161]) {
                root.getOrCreateDictionary(stringTable[40]).put(stringTable[167],
                    new PDFName(stringTable[151]));
            }
            root.put(stringTable[51], new PDFString(locale));
            outputProfile.addFeature(OutputProfile.Feature.LanguageSpecified);
        } else {
            root.remove(stringTable[51]);
            outputProfile.remove(OutputProfile.Feature.LanguageSpecified);
        }

        // Generate a new document ID.
        PDFArray docids = ensureArray(stringTable[139], 2);
        // Each render replaces the second document ID and keeps the first; an empty array gets the
        // new ID in both slots. The ID is 16 bytes from Math.random, each cast into -128..127.
        byte[] data = new byte[16];
        for (int n=0;n<data.length;n++) {
            data[n] = (byte)((Math.random()*256)-128);
        }
        // Embed the license id in the document ID.
        data[4] = (byte)(licenseId>>8);
        // Bytes 4 and 5 take the high and low byte of licenseId: 0x1234 gives 0x12 and 0x34. Byte
        // 7 then keeps its top two bits with the processor count ORed into the rest.
        data[5] = (byte)licenseId;
        // Embed the number of processors in the document ID.
        try {
            data[7] = (byte)((data[7]&0xC0)|Runtime.getRuntime().availableProcessors());
        } catch (Throwable t) {
        }
        PDFString docid = new PDFString(data);
        docid.setHex(true);
        if (docids.size() == 0) {
            docids.add(docid);
            docids.add(docid);
        } else {
            docids.set(1,docid);
        }
        outputProfile.addFeature(OutputProfile.Feature.HasDocID);

        // Set the Mod Date.
        setInfoValue(stringTable[6], Calendar.getInstance());

        // ModDate is set through setInfoValue because setInfo ignores that key.
        setInfoValue(stringTable[160], stringTable[155]);

        // Write the XMP metadata to the catalog.
        if (!outputProfile.isDenied(OutputProfile.Feature.XMPMetaData)) {
            // Unless XMP is denied, the parsed metadata is serialised into the root, logging any
            // failure; when it is denied the root's metadata is cleared. Null metadata leaves the
            // root's metadata unchanged.
            if (metadata != null) {
                try {
                    StringWriter writer = new StringWriter();
                    metadata.writeTo(writer);
                    writer.flush();
                    root.setMetadata(writer.toString());
                } catch (Exception e) {
                    logWarning(stringTable[66], stringTable[171]+e);
                }
            }
        } else {
            root.setMetadata(null);
        }

        // In an unlicensed version, draw some text on each page.
        if (!isLicensed()) {
            // Only license level 0 reaches this, so any accepted key skips the sample drawing.
            StandardFont font = new StandardFont(4);
            for (int n=0;n<getPages().size();n++) {
                ((PDFPage)getPages().get(n)).drawFontSample(font);
            }
        }

        // Forms and Digital Signatures.
        FormSignature signature = null;
        // Without a signature or reader extensions, the store is prepared for a plain write;
        // otherwise a version change is recorded in the root's stringTable[164] entry as
        // stringTable[152] plus the version number.
        if (allowsForms()) {
            if (!outputProfile.isSet(OutputProfile.Feature.DigitallySigned) && !outputProfile.isSet(OutputProfile.Feature.ReaderExtensions)) {
                objects.prepareUnsigned(null,0);
            } else if (originalVersion != getPDFVersion()) {
                root.put(stringTable[164], new PDFName(stringTable[152]+getPDFVersion()));
            }
            signature = getForm().getSignedSignature();
        }

        // Only file streams get a 4096-byte buffer; other streams are used as given.
        if (out instanceof FileOutputStream) {
            out = new BufferedOutputStream(out, 4096);
        }
        OutputStream streamout = null;
        Cache.Entry streamcache = null;
        if (signature != null) {
            outputProfile.addFeature(OutputProfile.Feature.DigitallySigned);
            // Write to a cache first, so the signature can be applied afterwards.
            streamout = out;
            // The real stream is kept in streamout, and all writing below goes to a new cache
            // entry until the signature is applied.
            streamcache = FormXObject.streamCache.newEntry(16384);
            out = streamcache.getOutputStream();
        }

        // A handler whose isRequired returns false is removed from this document, not just from
        // this render.
        if (encryption != null) {
            if (!encryption.isRequired()) {
                encryption = null;
            }
        }

        // The handler gets the first ID entry's bytes, which render keeps once set. Its dictionary
        // sits at the top level under stringTable[169] only for this write and is removed again at
        // the end.
        if (encryption != null) {
            encryption.setFileId(getArray(stringTable[139]).getString(0).getBytes());
            encryption.prepareToEncrypt();
            put(stringTable[169], encryption.getDictionary());
        } else {
            remove(stringTable[169]);
        }

        // A required compressed xref replaces the uncompressed one; otherwise the uncompressed
        // feature is set.
        if (outputProfile.isRequired(OutputProfile.Feature.CompressedXRef)) {
            outputProfile.remove(OutputProfile.Feature.UncompressedXRef);
            outputProfile.addFeature(OutputProfile.Feature.CompressedXRef);
        } else {
            outputProfile.addFeature(OutputProfile.Feature.UncompressedXRef);
        }

        /*
         * Don't write the form if it has no elements
         */
        Form forme = null;
        // The form's font resources are refreshed; a form without elements is taken out of the
        // root for the write and put back afterwards through forme.
        if (allowsForms()) {
            getForm().updateFontResources();
            if (getForm().getElements().isEmpty()) {
                forme = getForm();
                root.remove(stringTable[33]);
            }
        }

        try {
            // Adds the feature whose index in Feature.ALL equals the version number; if that
            // throws, CompressedXRef is dropped and the same addition is tried again.
            outputProfile.addFeature(OutputProfile.Feature.ALL[outputProfile.getVersion()]);
        } catch (Exception e) {
            outputProfile.remove(OutputProfile.Feature.CompressedXRef);
            outputProfile.addFeature(OutputProfile.Feature.ALL[outputProfile.getVersion()]);
        }

        // Ensure all required features are set, else fail.
        for (int i=0;i<OutputProfile.Feature.ALL.length;i++) {
            // Each required but unset feature gets one attempt to add itself through addTo; if it
            // is still unset, render throws IllegalStateException before any object is written.
            OutputProfile.Feature feature = OutputProfile.Feature.ALL[i];
            if (outputProfile.isRequired(feature)) {
                if (!outputProfile.isSet(feature)) {
                    feature.addTo(this, outputProfile);
                    if (!outputProfile.isSet(feature)) {
                        throw new IllegalStateException(stringTable[157]+feature+stringTable[150]+outputProfile.getProfileName()+stringTable[170]);
                    }
                }
            }
        }

        objects.assignNumbers();

        /*
         * Mark the objects reachable from the form and from this dictionary,
         * then prepare them for writing.
         */
        IdentitySet set = new IdentitySet();
        // Two passes start from the same roots, the form and each top-level entry, with the set
        // cleared between them; the set left by the second pass holds the objects that get
        // afterWrite once writing is done.
        objects.markReachable(root.getDictionary(stringTable[33]), set, 0);
        for (Iterator j = getChildIterator();j.hasNext();) {
            objects.markReachable((PDFObject)j.next(), set, 0);
        }
        set.clear();
        objects.markWritable(root.getDictionary(stringTable[33]), set, 0);
        for (Iterator i = getChildIterator();i.hasNext();) {
             objects.markWritable((PDFObject)i.next(), set, 0);
        }

        // xref and xrefStm tell the store which cross-reference forms are required.
        CountingOutputStream cout = new CountingOutputStream(out);
        boolean xrefStm = outputProfile.isRequired(OutputProfile.Feature.CompressedXRef);
        boolean xref = outputProfile.isRequired(OutputProfile.Feature.UncompressedXRef);
        objects.writeTo(this, cout, encryption, xref, xrefStm);

        for (Iterator i = set.iterator();i.hasNext();) {
            PDFObject o = (PDFObject)i.next();
            o.afterWrite();
        }
        cout.flush();
        // With a signature, the cached bytes are closed and handed to the signature, which writes
        // the signed document to the real stream. When encrypted, the handler is first pointed at
        // the signature dictionary's object number and generation.
        if (signature != null) {
            streamcache.close();
            if (encryption != null) {
                FormContext.ObjectEntry entry = objects.findEntry(signature.getDictionary(""));
                encryption.setObject(entry.getObjectNumber(), entry.getGeneration());
            }
            signature.writeSignedDocument(streamcache, streamout, encryption);
            streamout.flush();
        }

        // Restores the element-less form taken out before the write.
        if (forme != null) {
            root.put(stringTable[33], forme);
        }

        // Remove the encryption dictionary again.
        if (encryption != null) {
            // finishedEncrypt runs after the dictionary is taken out, once the document has been
            // written.
            remove(stringTable[169]);
            encryption.finishedEncrypt();
        }
    }


    /**
     * Set the license key.
     */
    public static synchronized void setLicenseKey(String key) {
        // The level is reset to 0, then the key is tried against three class names in order,
        // stopping at the first that checkLicense accepts, so the open-source match is tried
        // first. A key that downgrades a previous license prints a message and a stack trace to
        // standard error.
        int oldLevel = licenseLevel;
        licenseLevel = LICENSE_NONE;
        // Each class is loaded on first use through loadClass; a missing class throws
        // NoClassDefFoundError out of this method.
        if (checkLicense(key, (openSourceLicenseClass == null ? (openSourceLicenseClass = loadClass(stringTable[107])) : openSourceLicenseClass).getName()) != 0) {
            licenseLevel = LICENSE_OPENSOURCE;
        } else if (checkLicense(key, (hiresLicenseClass == null ? (hiresLicenseClass = loadClass(stringTable[108])) : hiresLicenseClass).getName()) != 0) {
            licenseLevel = LICENSE_HIRES;
        } else if (checkLicense(key, (standardLicenseClass == null ? (standardLicenseClass = loadClass(stringTable[106])) : standardLicenseClass).getName()) != 0) {
            licenseLevel = LICENSE_STANDARD;
        }
        if (oldLevel != 0 && licenseLevel == 0) {
            System.err.println(stringTable[109]);
            try { throw new Exception(); } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /*
     * Check the license key against the supplied class name. Returns the
     * expiry time in milliseconds, or 0 if the key is invalid, revoked or expired.
     */
    private static long checkLicense(String key, String className) {
        // The key is parsed as a base-18 long and XORed with the CRC32 of the class name; it
        // passes only when the high 32 bits of the result equal the low 32 bits. The low 16 bits
        // give the id, and the bits above them, plus 10000, are counted in days and converted to
        // milliseconds.
        long licenseval = 0;
        try {
            long secs = 0;
            long value = Long.parseLong(key, 18);
            CRC32 classCRC = new CRC32();
            try {
                // getBytes with an unsupported charset name throws an IOException subclass; that
                // is ignored, leaving the CRC over no bytes.
                classCRC.update(className.getBytes(stringTable[92]));
            } catch (IOException ioe) {
            }
            long mixed = value ^ classCRC.getValue();
            value = mixed & 0xFFFFFFFFl;
            if (value == (mixed >> 32)) {
                // licenseId is set here, before the revocation and expiry tests, so a key rejected
                // below still leaves its id behind.
                licenseId = (int)(value & 0xFFFF);
                secs = (value >> 16) + 10000l;
                licenseval = secs * (1000l * 60l * 60l * 24l);
                for (int n=0;n<revokedLicenseIds.length;n++) {
                    if (revokedLicenseIds[n] == licenseId) {
                        licenseval = 0;
                    }
                }
            }
        } catch (Exception ex) {
        }
        // A parse failure leaves 0, and a time already past also gives 0, so only an unexpired,
        // unrevoked key returns a positive value.
        if (licenseval < System.currentTimeMillis()) {
            licenseval = 0;
        }
        return licenseval;
    }


    /**
     * Write a debug message, if tracing is enabled for the module.
     */
    final static void logDebug(String module, String message) {
        // Prints only when the global property stringTable[203] or stringTable[204] plus the
        // module name is set. Messages starting with stringTable[198] outdent before printing and
        // those starting with stringTable[202] indent after, the indent being the first traceDepth
        // characters of stringTable[199]; any Throwable, such as a depth out of range, is
        // swallowed.
        String tabs=stringTable[199];
        try {
            if (System.getProperty(stringTable[203]) != null || System.getProperty(stringTable[204]+module) != null) {
                if (message.startsWith(stringTable[198])) {
                    traceDepth--;
                }
                System.err.println(stringTable[201]+module+stringTable[200]+tabs.substring(0,traceDepth)+message);
                if (message.startsWith(stringTable[202])) {
                    traceDepth++;
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Write a warning, unless warnings are suppressed.
     */
    final static void logWarning(String module, String message) {
        logMessage(module, message, null);
    }

    /**
     * Write a warning with an optional exception.
     * See {@link #logWarning(String,String)}
     */
    final static void logMessage(String module, String message, Exception e) {
        // Suppressed when the global property stringTable[9] or stringTable[8] plus the module
        // name is set. Otherwise the exception's stack trace, if any, is printed before the
        // message, which is prefixed by stringTable[10], the module and stringTable[11].
        if (System.getProperty(stringTable[9]) == null && System.getProperty(stringTable[8]+module) == null) {
            if (e != null) {
                e.printStackTrace();
            }
            System.err.println(stringTable[10]+module+stringTable[11]+message);
        }
    }
    /**
     * Set the cache to use when storing PDF streams.
     */
    public static void setCache(Cache cache) {
        // The cache is a static on FormXObject, so it is shared by all documents, including the
        // entry render uses for signed output.
        FormXObject.streamCache = cache;
    }

    //////////////////////////////////////////////////////////////////////

    private void applyOptionalContent() {

        final int DISPLAYCONTENTTEXT=0;
        final int PRINTCONTENTTEXT= 1;
        final int DISPLAYBACKGROUNDTEXT=2;
        final int PRINTBACKGROUNDTEXT= 3;

        // Groups the form XObjects of every page into eight sets: the index is the
        // stringTable[189] number, plus 4 when the stringTable[193] flag is true, so number 2 with
        // the flag set goes to set 6. allContent collects every such form once.
        IdentitySet allContent = new IdentitySet();
        IdentitySet[] groupedContent = new IdentitySet[8];
        PDFDictionary[] contentGroups = new PDFDictionary[8];
        for (int j=0;j<groupedContent.length;j++) {
            groupedContent[j] = new IdentitySet();
        }

        // Group the XObjects of each page by their content type
        List pages = getPages();
        for (int n=0;n<pages.size();n++) {
            PDFPage page = (PDFPage)pages.get(n);
            PDFDictionary xobjects = page.getDictionary(stringTable[19]).getDictionary(stringTable[180]);
            if (xobjects != null) {
                for (Map.Entry entry: (Set<Map.Entry>)xobjects.entries()) {
                    FormXObject form = (FormXObject)entry.getValue();
                    if (form.getDictionary().containsKey(stringTable[189])) {
                        int info = form.getDictionary().getNumber(stringTable[189]).intValue();
                        if (form.getDictionary().getBoolean(stringTable[193]).getValue()) {
                            info += 4;
                        }
                        groupedContent[info].add(form);
                        allContent.add(form);
                    }
                }
            }
        }

        // Nothing is added to the root when no XObject carries a stringTable[189] entry.
        if (allContent.size() == 0) {
            return;
        }

        PDFDictionary ocproperties = getDictionary(stringTable[12]).getOrCreateDictionary(stringTable[175]);
        ocproperties.ensureArray(stringTable[182], 2);
        // A new default configuration gets three entries in its stringTable[187] array, one per
        // name. contentGroups is still all null here, so their stringTable[182] arrays stay empty
        // until the loop at the end fills them.
        if (!ocproperties.containsKey("")) {
            ocproperties.put("", new PDFDictionary());
            PDFArray order = new PDFArray(3);
            ocproperties.getDictionary("").put(stringTable[187], order);

            String[] names = new String[] { stringTable[192], stringTable[186], stringTable[197] };
            for (int m=0;m<3;m++) {
                PDFDictionary cd = new PDFDictionary();
                order.add(cd);
                cd.put(stringTable[182],new PDFArray(2));
                for (int j=0;j<8;j++) {
                    if (contentGroups[j] != null) {
                        cd.getArray(stringTable[182]).add(contentGroups[j]);
                    }
                }
                cd.put(stringTable[173], new PDFName(names[m]));
                cd.put(stringTable[185], new PDFArray(1));
                cd.getArray(stringTable[185]).add(new PDFName(names[m]));
            }
        }
        PDFArray displayorder = ocproperties.getDictionary("").ensureArray(stringTable[194], 2);
        PDFArray printorder = ocproperties.getDictionary("").ensureArray(stringTable[174], 2);

        for (int n=0;n<8;n++) {
            // Each non-empty set becomes an indirect group listed in stringTable[182]. Sets 4 to 7
            // get stringTable[196] as name and stringTable[188] as subtype, 0 to 3 the other
            // values; bit value 2 picks stringTable[194] over stringTable[174] for two usages, bit
            // value 1 for the third.
            if (groupedContent[n].size() > 0) {
                // Set up the content group
                contentGroups[n] = new PDFDictionary(stringTable[177]);
                contentGroups[n].setIndirect();
                ocproperties.getArray(stringTable[182]).add(contentGroups[n]);
                contentGroups[n].put(stringTable[184], new PDFString(
                    n>3 ? stringTable[196] : stringTable[178],
                    TextEncoding.UNICODE));

                // Set up the usage
                PDFDictionary ocategory = new PDFDictionary();
                contentGroups[n].put(stringTable[190], ocategory);
                ocategory.getOrCreateDictionary(stringTable[192]).put(stringTable[183],
                    new PDFName((n & 2) == 2 ? stringTable[194] : stringTable[174]));
                ocategory.getOrCreateDictionary(stringTable[197]).put(stringTable[191],
                    new PDFName((n & 2) == 2 ? stringTable[194] : stringTable[174]));
                ocategory.getOrCreateDictionary(stringTable[186]).put(stringTable[181],
                    new PDFName((n & 1) == 1 ? stringTable[194] : stringTable[174]));
                ocategory.getOrCreateDictionary(stringTable[179]).put(stringTable[132],
                    new PDFName(n > 3 ? stringTable[188] : stringTable[172]));

                Iterator i = groupedContent[n].iterator();
                while (i.hasNext()) {
                    PDFCanvas form = (PDFCanvas)i.next();
                    // A form already holding a group under stringTable[195] gets a new
                    // stringTable[176] dictionary whose stringTable[182] array holds the old group
                    // and this one. When the entry is already such a dictionary, the new group is
                    // appended to its array.
                    if (form.getDictionary().containsKey(stringTable[195])) {
                        PDFArray ocgs = null;
                        if (form.getDictionary().getDictionary(stringTable[195]).getName(stringTable[38]).equals(stringTable[177])) {
                            ocgs = new PDFArray(2);
                            PDFDictionary ocmd = new PDFDictionary(stringTable[176]);
                            ocmd.put(stringTable[182], ocgs);
                            ocgs.add(form.getDictionary().getDictionary(stringTable[195]));
                            form.getDictionary().put(stringTable[195], ocmd);
                        } else {
                            ocgs = form.getDictionary().getDictionary(stringTable[195]).getArray(stringTable[182]);
                        }
                        ocgs.add(contentGroups[n]);
                    } else {
                        form.getDictionary().put(stringTable[195], contentGroups[n]);
                    }
                    // Groups with bit value 2 clear go to the print order, others to the display
                    // order; the group is added once per form, so a set of three forms lists its
                    // group three times.
                    if ((n & 2) == 0) {
                        printorder.add(contentGroups[n]);
                    } else {
                        displayorder.add(contentGroups[n]);
                    }
                }
            }
        }

        // Every entry of the stringTable[187] array, including any created before this call, gets
        // each group created now appended.
        PDFArray ordering = ocproperties.getDictionary("").ensureArray(stringTable[187], 3);
        for (int n=0;n<ordering.size();n++) {
            PDFArray array = ordering.getDictionary(n).ensureArray(stringTable[182], 2);
            for (int j=0;j<8;j++) {
                if (contentGroups[j] != null) {
                    array.add(contentGroups[j]);
                }
            }
        }

        // remove the arrays if they are empty
        if (displayorder.size() == 0) {
            // Empty display or print order arrays are removed from the configuration.
            ocproperties.getDictionary("").remove(stringTable[194]);
        }
        if (printorder.size() == 0) {
            ocproperties.getDictionary("").remove(stringTable[174]);
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so it passes out of
     * setLicenseKey without a throws clause.
     */
    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException cnf) {
            throw new NoClassDefFoundError(cnf.getMessage());
        }
    }

    /**
     * A one-character input is first XORed with 0xF; longer inputs are returned as plain character
     * arrays.
     */
    private static char[] toCharBuffer(String source) {
        char[] buf = source.toCharArray();
        if (buf.length == 1) {
            buf[0] = (char)(buf[0]^0xF);
        }
        return buf;
    }

    // Decodes an encoded string constant
    private static String fromCharBuffer(char[] buf) {
        // XORs each character with one of five values picked by its position modulo 5, then
        // interns the result, which is what lets the == comparisons against stringTable entries
        // elsewhere work.
        for (int i=0;i<buf.length;i++) {
            int key;
            switch (i%5) {
                case 0: key = 48; break;
                case 1: key = 35; break;
                case 2: key = 86; break;
                case 3: key = 101; break;
                default: key = 15; break;
            }
            buf[i] = (char)(buf[i]^key);
        }
        return new String(buf).intern();
    }

    static {
        // Order matters in this block: page sizes first, then stringTable, then the statics the
        // license check needs, since revokedLicenseIds must be non-null and licenseLevel reset
        // before setLicenseKey runs below.
        PAGESIZE_A5 = fromCharBuffer(toCharBuffer(""));
        PAGESIZE_A4_LANDSCAPE = fromCharBuffer(toCharBuffer(""));
        PAGESIZE_LETTER = fromCharBuffer(toCharBuffer(""));
        PAGESIZE_LETTER_LANDSCAPE = fromCharBuffer(toCharBuffer(""));
        PAGESIZE_A5_LANDSCAPE = fromCharBuffer(toCharBuffer(""));
        PAGESIZE_A4 = fromCharBuffer(toCharBuffer(""));

        // Entries are reached only by index, so inserting or removing one shifts every later
        // stringTable index used in the class.
        stringTable = new String[] {
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),

            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
            fromCharBuffer(toCharBuffer("")),
        };
        traceDepth = 0;
        revokedLicenseIds = new int[0];
        licenseLevel = 0;
        licenseId = 0;

        Package pkg = Package.getPackage(fromCharBuffer(toCharBuffer("")));
        // VERSION falls back to stringTable[80] when the package is unknown, and is null when the
        // package has no implementation version.
        VERSION = pkg == null ? stringTable[80] : pkg.getImplementationVersion();

        try {
            // The first system property key starting with stringTable[204] turns on tracing at
            // depth 1 and prints one banner with VERSION and three properties to standard error;
            // errors are ignored.
            Iterator i = System.getProperties().keySet().iterator();
            while (i.hasNext()) {
                String key = (String)i.next();
                if (key.startsWith(stringTable[204])) {
                    traceDepth = 1;
                    System.err.println(fromCharBuffer(toCharBuffer(""))+VERSION+fromCharBuffer(toCharBuffer(""))+System.getProperty(fromCharBuffer(toCharBuffer("")))+" "+System.getProperty(fromCharBuffer(toCharBuffer("")))+fromCharBuffer(toCharBuffer(""))+System.getProperty(fromCharBuffer(toCharBuffer(""))));
                    break;
                }
            }
        } catch (Throwable t) {
        }

        try {
            // A key given as a system property is applied and the property then cleared, so it is
            // read once per JVM; any Throwable here is ignored.
            String licensekey = System.getProperty(fromCharBuffer(toCharBuffer("")));
            if (licensekey != null) {
                setLicenseKey(licensekey);
                System.clearProperty(fromCharBuffer(toCharBuffer("")));
            }
        } catch (Throwable t) {
        }

        // gen and sub keep their defaults, 4 and 0, when the version property is absent or too
        // short.
        int gen = 4;
        char sub = 0;
        boolean matches = false;
        try {
            matches = System.getProperty(fromCharBuffer(toCharBuffer(""))).equals(fromCharBuffer(toCharBuffer("")));
        } catch (Throwable t) {
        }
        devMode = matches;
        try {
            String version = System.getProperty(fromCharBuffer(toCharBuffer("")));
            // For "1.5", index 2 gives gen 5, then charAt(3) throws and the catch leaves sub at 0.
            gen = version.charAt(2)-'0';
            if (version.charAt(3) == '.') {
                sub = version.charAt(4);
            }
        } catch (Throwable t) {
        }
        javaMinorVersion = gen;
        javaPatchVersion = sub;

        boolean available = false;
        // Class.forName runs the named class's static initialiser when found; any Throwable leaves
        // available false.
        try {
            Class.forName(fromCharBuffer(toCharBuffer("")));
            available = true;
        } catch (Throwable t) {
        }
        libraryAvailable = available;
    }
}
