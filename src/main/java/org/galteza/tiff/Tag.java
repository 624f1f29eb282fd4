/*
 * Defines TIFF tag descriptors keyed by a numeric tag code. A fixed set of predefined tags is
 * built once in the static initializer and stored in a map keyed by code. Package code resolves a
 * code through lookup, which returns the registered instance, or a new descriptor with a generated
 * name and the caller's data type when the code is not registered. Two helpers turn Compression
 * and PhotometricInterpretation values into display text from a shared string table. Every
 * predefined tag name and every table entry is made at class load by passing a literal through
 * toXorChars and then xorDecode.
 */
package org.galteza.tiff;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances compare, hash and test equal by tag code alone. A descriptor made by lookup for an
 * unregistered code and one made elsewhere with that same code are therefore interchangeable as
 * map keys, and sorting puts them in ascending code order. Comparable is used raw, so compareTo
 * takes Object.
 */
public class Tag implements Comparable {

    /**
     * Numeric tag identifier and the registry key; it is the only field read by equals, hashCode
     * and compareTo.
     */
    private final int tagCode;
    /**
     * Type code stored exactly as given. For registered tags it is the value fixed in the static
     * block; for tags made by lookup it is whatever the caller passed.
     */
    private final int dataType;
    /**
     * Display text returned by toString; it plays no part in equality or ordering.
     */
    private final String tagName;
    
    /**
     * Maps an Integer tag code to its predefined Tag. Only register writes to it, and register is
     * called only from the static block, so after class initialization lookup only reads it.
     */
    private static final Map registry;

    /**
     * Predefined tags, assigned in the static block and each passed to register, so lookup returns
     * these same instances for their codes.
     */
    public static final Tag NewSubFileType;
    public static final Tag SubFileType;
    public static final Tag ImageWidth;
    public static final Tag ImageLength;
    public static final Tag BitsPerSample;
    public static final Tag Compression;
    public static final Tag PhotometricInterpretation;
    public static final Tag Thresholding;
    public static final Tag CellWidth;
    public static final Tag CellLength;
    public static final Tag FillOrder;
    public static final Tag DocumentName;
    public static final Tag ImageDescription;
    public static final Tag Make;
    public static final Tag Model;
    public static final Tag StripOffsets;
    public static final Tag Orientation;
    public static final Tag SamplesPerPixel;
    public static final Tag RowsPerStrip;
    public static final Tag StripByteCounts;
    public static final Tag MinSampleValue;
    public static final Tag MaxSampleValue;
    public static final Tag XResolution;
    public static final Tag YResolution;
    public static final Tag PlanarConfiguration;
    public static final Tag PageName;
    public static final Tag XPosition;
    public static final Tag YPosition;
    public static final Tag FreeOffsets;
    public static final Tag FreeByteCounts;
    public static final Tag GrayResponseUnit;
    public static final Tag GrayResponseCurve;
    public static final Tag T4Options;
    public static final Tag T6Options;
    public static final Tag ResolutionUnit;
    public static final Tag PageNumber;
    public static final Tag ColorResponseUnit;
    public static final Tag TransferFunction;
    public static final Tag Software;
    public static final Tag DateTime;
    public static final Tag Artist;
    public static final Tag HostComputer;
    public static final Tag Predictor;
    public static final Tag WhitePoint;
    public static final Tag PrimaryChromacities;
    public static final Tag ColorMap;
    public static final Tag HalftoneHints;
    public static final Tag TileWidth;
    public static final Tag TileLength;
    public static final Tag TileOffsets;
    public static final Tag TileByteCounts;
    public static final Tag BadFaxLines;
    public static final Tag CleanFaxData;
    public static final Tag ConsecutiveBadFaxLines;
    public static final Tag SubIFD;
    public static final Tag InkSet;
    public static final Tag InkNames;
    public static final Tag NumberOfInks;
    public static final Tag DotRange;
    public static final Tag TargetPrinter;
    public static final Tag ExtraSamples;
    public static final Tag SampleFormat;
    public static final Tag SMinSampleValue;
    public static final Tag SMaxSampleValue;
    public static final Tag TransferRange;
    public static final Tag ClipPath;
    public static final Tag XClipPathUnits;
    public static final Tag YClipPathUnits;
    public static final Tag Indexed;
    public static final Tag JPEGTables;
    public static final Tag OPIProxy;
    public static final Tag JPEGProc;
    public static final Tag JPEGInterchangeFormat;
    public static final Tag JPEGInterchangeFormatLength;
    public static final Tag JPEGRestartInterval;
    public static final Tag JPEGLosslessPredictors;
    public static final Tag JPEGPointTransforms;
    public static final Tag JPEGQTables;
    public static final Tag JPEGDCTables;
    public static final Tag JPEGACTables;
    public static final Tag YCbCrCoefficients;
    public static final Tag YCbCrSubSampling;
    public static final Tag YCbCrPositioning;
    public static final Tag ReferenceBlackWhite;
    public static final Tag XMPMetaData;
    public static final Tag ImageID;
    public static final Tag RefPoints;
    public static final Tag Matteing;
    public static final Tag Datatype;
    public static final Tag ImageDepth;
    public static final Tag TileDepth;
    public static final Tag Copyright;
    public static final Tag Photoshop;
    public static final Tag ICCProfile;
    public static final Tag JBIGOptions;
    public static final Tag FaxRecvParams;
    public static final Tag FaxSubAddress;
    public static final Tag FaxRecvTime;
    public static final Tag ImageSourceData;
    public static final Tag FaxMode;
    public static final Tag JpegQuality;
    public static final Tag JPEGColorMode;
    public static final Tag JPEGTableMode;
    public static final Tag FaxFillFunc;
    public static final Tag ZipQuality;

    // Decoded text used for unknown tag names, compression names and photometric names
    private static String[] names = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars("")),
            xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    static {
        // The map must exist before the register calls below. The names array is already filled at
        // this point because its initializer comes before this block in source order. The
        // constants are all built before registration starts.
        registry = new HashMap();

        // 0xfe - 0xff
        NewSubFileType=new Tag(0xfe, xorDecode(toXorChars("")),4);
        SubFileType=new Tag(0xff, xorDecode(toXorChars("")),3);

        // 0x100 - 0x10f
        ImageWidth=new Tag(0x100, xorDecode(toXorChars("")),4);
        ImageLength=new Tag(0x101, xorDecode(toXorChars("")),4);
        BitsPerSample=new Tag(0x102, xorDecode(toXorChars("")),3);
        Compression=new Tag(0x103, xorDecode(toXorChars("")),3);
        PhotometricInterpretation=new Tag(0x106, xorDecode(toXorChars("")),3);

        Thresholding=new Tag(0x107, xorDecode(toXorChars("")),3);
        CellWidth=new Tag(0x108, xorDecode(toXorChars("")),3);
        CellLength=new Tag(0x109, xorDecode(toXorChars("")),3);
        FillOrder=new Tag(0x10a, xorDecode(toXorChars("")),3);

        DocumentName=new Tag(0x10d, xorDecode(toXorChars("")),2);
        ImageDescription=new Tag(0x10e, xorDecode(toXorChars("")),2);
        Make=new Tag(0x10f, xorDecode(toXorChars("")),2);
        Model=new Tag(0x110, xorDecode(toXorChars("")),2);

        StripOffsets=new Tag(0x111, xorDecode(toXorChars("")),4);
        Orientation=new Tag(0x112, xorDecode(toXorChars("")),3);
        SamplesPerPixel=new Tag(0x115, xorDecode(toXorChars("")),3);
        RowsPerStrip=new Tag(0x116, xorDecode(toXorChars("")),4);
        StripByteCounts=new Tag(0x117, xorDecode(toXorChars("")),4);
        MinSampleValue=new Tag(0x118, xorDecode(toXorChars("")),3);
        MaxSampleValue=new Tag(0x119, xorDecode(toXorChars("")),3);

        // 0x11a - 0x120
        XResolution=new Tag(0x11a, xorDecode(toXorChars("")),5);
        YResolution=new Tag(0x11b, xorDecode(toXorChars("")),5);
        PlanarConfiguration=new Tag(0x11c, xorDecode(toXorChars("")),3);

        PageName=new Tag(0x11d, xorDecode(toXorChars("")),2);
        XPosition=new Tag(0x11e, xorDecode(toXorChars("")),5);
        YPosition=new Tag(0x11f, xorDecode(toXorChars("")),5);

        // 0x120 - 0x130
        FreeOffsets=new Tag(0x120, xorDecode(toXorChars("")),4);
        FreeByteCounts=new Tag(0x121, xorDecode(toXorChars("")),4);
        GrayResponseUnit=new Tag(0x122, xorDecode(toXorChars("")),3);
        GrayResponseCurve=new Tag(0x123, xorDecode(toXorChars("")),3);
        T4Options=new Tag(0x124, xorDecode(toXorChars("")),4);
        T6Options=new Tag(0x125, xorDecode(toXorChars("")),4);
        ResolutionUnit=new Tag(0x128, xorDecode(toXorChars("")),3);
        PageNumber=new Tag(0x129, xorDecode(toXorChars("")),3);

        ColorResponseUnit=new Tag(0x12c, xorDecode(toXorChars("")),0);
        TransferFunction=new Tag(0x12d, xorDecode(toXorChars("")),3);
        Software=new Tag(0x131, xorDecode(toXorChars("")),2);
        DateTime=new Tag(0x132, xorDecode(toXorChars("")),2);

        // 0x13b - 0x140
        Artist=new Tag(0x13b, xorDecode(toXorChars("")),2);
        HostComputer=new Tag(0x13c, xorDecode(toXorChars("")),2);
        Predictor=new Tag(0x13d, xorDecode(toXorChars("")),3);
        WhitePoint=new Tag(0x13e, xorDecode(toXorChars("")),5);
        PrimaryChromacities=new Tag(0x13f, xorDecode(toXorChars("")),5);

        // 0x140 - 0x150
        ColorMap=new Tag(0x140, xorDecode(toXorChars("")),3);
        HalftoneHints=new Tag(0x141, xorDecode(toXorChars("")),3);
        TileWidth=new Tag(0x142, xorDecode(toXorChars("")),4);
        TileLength=new Tag(0x143, xorDecode(toXorChars("")),4);
        TileOffsets=new Tag(0x144, xorDecode(toXorChars("")),4);
        TileByteCounts=new Tag(0x145, xorDecode(toXorChars("")),3);
        BadFaxLines=new Tag(0x146, xorDecode(toXorChars("")),0);
        CleanFaxData=new Tag(0x147, xorDecode(toXorChars("")),0);
        ConsecutiveBadFaxLines=new Tag(0x148, xorDecode(toXorChars("")),0);

        SubIFD=new Tag(0x14a, xorDecode(toXorChars("")),4);

        // 0x14c -
        InkSet=new Tag(0x14c, xorDecode(toXorChars("")),3);
        InkNames=new Tag(0x14d, xorDecode(toXorChars("")),2);
        NumberOfInks=new Tag(0x14e, xorDecode(toXorChars("")),3);
        DotRange=new Tag(0x150, xorDecode(toXorChars("")),3);
        TargetPrinter=new Tag(0x151, xorDecode(toXorChars("")),2);
        ExtraSamples=new Tag(0x152, xorDecode(toXorChars("")),3);
        SampleFormat=new Tag(0x153, xorDecode(toXorChars("")),3);
        SMinSampleValue=new Tag(0x154, xorDecode(toXorChars("")),0);
        SMaxSampleValue=new Tag(0x155, xorDecode(toXorChars("")),0);
        TransferRange=new Tag(0x156, xorDecode(toXorChars("")),3);

        // 0x157 -
        ClipPath=new Tag(0x157, xorDecode(toXorChars("")),1);
        XClipPathUnits=new Tag(0x158, xorDecode(toXorChars("")),12);
        YClipPathUnits=new Tag(0x159, xorDecode(toXorChars("")),12);

        // 0x15a -
        Indexed=new Tag(0x15a, xorDecode(toXorChars("")),0);
        JPEGTables=new Tag(0x15b, xorDecode(toXorChars("")),0);
        OPIProxy=new Tag(0x15f, xorDecode(toXorChars("")),0);
        
        JPEGProc=new Tag(0x200, xorDecode(toXorChars("")),3);
        JPEGInterchangeFormat=new Tag(0x201, xorDecode(toXorChars("")),4);
        JPEGInterchangeFormatLength=new Tag(0x202, xorDecode(toXorChars("")),4);
        JPEGRestartInterval=new Tag(0x203, xorDecode(toXorChars("")),3);
        JPEGLosslessPredictors=new Tag(0x205, xorDecode(toXorChars("")),3);
        JPEGPointTransforms=new Tag(0x206, xorDecode(toXorChars("")),3);
        JPEGQTables=new Tag(0x207, xorDecode(toXorChars("")),4);
        JPEGDCTables=new Tag(0x208, xorDecode(toXorChars("")),4);
        JPEGACTables=new Tag(0x209, xorDecode(toXorChars("")),4);

        YCbCrCoefficients=new Tag(0x211, xorDecode(toXorChars("")),5);
        YCbCrSubSampling=new Tag(0x212, xorDecode(toXorChars("")),3);
        YCbCrPositioning=new Tag(0x213, xorDecode(toXorChars("")),3);
        ReferenceBlackWhite=new Tag(0x214, xorDecode(toXorChars("")),5);

        XMPMetaData=new Tag(0x2bc, xorDecode(toXorChars("")),1);

        ImageID=new Tag(0x800d, xorDecode(toXorChars("")),2);
        RefPoints=new Tag(0x80b9, xorDecode(toXorChars("")),0);
        Matteing=new Tag(0x80e3, xorDecode(toXorChars("")),0);
        Datatype=new Tag(0x80e4, xorDecode(toXorChars("")),0);
        ImageDepth=new Tag(0x80e5, xorDecode(toXorChars("")),0);
        TileDepth=new Tag(0x80e6, xorDecode(toXorChars("")),0);

        Copyright=new Tag(0x8298, xorDecode(toXorChars("")),2);
        Photoshop=new Tag(0x8649, xorDecode(toXorChars("")),1);

        ICCProfile=new Tag(0x8773, xorDecode(toXorChars("")),7);

        JBIGOptions=new Tag(0x87be, xorDecode(toXorChars("")),0);
        FaxRecvParams=new Tag(0x885c, xorDecode(toXorChars("")),0);
        FaxSubAddress=new Tag(0x885d, xorDecode(toXorChars("")),0);
        FaxRecvTime=new Tag(0x885e, xorDecode(toXorChars("")),0);
        ImageSourceData=new Tag(0x935c, xorDecode(toXorChars("")),0);

        // 0x10000 - 0x1000f
        FaxMode=new Tag(0x10000, xorDecode(toXorChars("")),0);
        JpegQuality=new Tag(0x10001, xorDecode(toXorChars("")),0);
        JPEGColorMode=new Tag(0x10002, xorDecode(toXorChars("")),0);
        JPEGTableMode=new Tag(0x10003, xorDecode(toXorChars("")),0);
        FaxFillFunc=new Tag(0x10004, xorDecode(toXorChars("")),0);

        ZipQuality=new Tag(0x10015, xorDecode(toXorChars("")),0);

        // Registration order does not affect lookup, because the map holds one tag per code.
        // Registering a second tag with a code already present would replace the first in the map.
        register(NewSubFileType);
        register(SubFileType);
        register(ImageWidth);
        register(ImageLength);
        register(BitsPerSample);
        register(Compression);
        register(PhotometricInterpretation);
        register(Thresholding);
        register(CellWidth);
        register(CellLength);
        register(FillOrder);
        register(DocumentName);
        register(ImageDescription);
        register(Make);
        register(Model);
        register(StripOffsets);
        register(Orientation);
        register(SamplesPerPixel);
        register(RowsPerStrip);
        register(StripByteCounts);
        register(MinSampleValue);
        register(MaxSampleValue);
        register(XResolution);
        register(YResolution);
        register(PlanarConfiguration);
        register(PageName);
        register(XPosition);
        register(YPosition);
        register(FreeOffsets);
        register(FreeByteCounts);
        register(GrayResponseUnit);
        register(GrayResponseCurve);
        register(T4Options);
        register(T6Options);
        register(ResolutionUnit);
        register(PageNumber);
        register(ColorResponseUnit);
        register(TransferFunction);
        register(Software);
        register(DateTime);
        register(Artist);
        register(HostComputer);
        register(Predictor);
        register(WhitePoint);
        register(PrimaryChromacities);
        register(ColorMap);
        register(HalftoneHints);
        register(TileWidth);
        register(TileLength);
        register(TileOffsets);
        register(TileByteCounts);
        register(BadFaxLines);
        register(CleanFaxData);
        register(ConsecutiveBadFaxLines);
        register(SubIFD);
        register(InkSet);
        register(InkNames);
        register(NumberOfInks);
        register(DotRange);
        register(TargetPrinter);
        register(ExtraSamples);
        register(SampleFormat);
        register(SMinSampleValue);
        register(SMaxSampleValue);
        register(TransferRange);
        register(ClipPath);
        register(XClipPathUnits);
        register(YClipPathUnits);
        register(Indexed);
        register(JPEGTables);
        register(OPIProxy);
        register(JPEGProc);
        register(JPEGInterchangeFormat);
        register(JPEGInterchangeFormatLength);
        register(JPEGRestartInterval);
        register(JPEGLosslessPredictors);
        register(JPEGPointTransforms);
        register(JPEGQTables);
        register(JPEGDCTables);
        register(JPEGACTables);
        register(YCbCrCoefficients);
        register(YCbCrSubSampling);
        register(YCbCrPositioning);
        register(ReferenceBlackWhite);
        register(XMPMetaData);
        register(ImageID);
        register(Copyright);
        register(Photoshop);
        register(ICCProfile);
        register(RefPoints);
        register(Matteing);
        register(Datatype);
        register(ImageDepth);
        register(TileDepth);
        register(JBIGOptions);
        register(FaxRecvParams);
        register(FaxSubAddress);
        register(FaxRecvTime);
        register(ImageSourceData);
        register(FaxMode);
        register(JpegQuality);
        register(JPEGColorMode);
        register(JPEGTableMode);
        register(FaxFillFunc);
        register(ZipQuality);
    }

    /**
     * Public, so code outside this class can build tags that bypass the registry. Such a tag still
     * equals a registered tag with the same code.
     */
    public Tag(int tagCode, String tagName, int dataType) {
        this.tagCode = tagCode;
        this.tagName = tagName;
        this.dataType = dataType;
    }

    private static void register(Tag tag) {
        // Boxes the code as an Integer key. lookup boxes its argument the same way, so get finds
        // the entry by Integer equality.
        registry.put(new Integer(tag.getTagCode()), tag);
    }

    /**
     * Returns the registered instance when the code is known, and in that case ignores the
     * dataType argument. Otherwise it builds a new Tag on every call without storing it, so
     * repeated unknown codes give distinct objects that are still equal.
     */
    static Tag lookup(int tagCode, int dataType) {
        // The cast is needed because the map is raw; an unknown code gives null here, not an
        // exception.
        Tag tag = (Tag)registry.get(new Integer(tagCode));
        if (tag == null) {
            // Builds names[0] followed by the code in lowercase hex without leading zeros. For
            // example, 0x8825 gives names[0] + "8825".
            String hexName=new StringBuffer().append(names[0]).append(Integer.toHexString(tagCode)).toString();
            // Keeps only the last four characters of that string and puts names[1] in front. For
            // codes with four or more hex digits these are the low four digits, so 0x10015 yields
            // names[1] + "0015" and 0x20015 would give the same text.
            tag = new Tag(tagCode, new StringBuffer().append(names[1]).append(hexName.substring(hexName.length()-4)).toString(), dataType);
        }
        return tag;
    }

    /**
     * Maps a Compression field value to display text by exact match on seventeen codes. The names
     * indices do not follow code order (1 maps to names[9], 2 to names[8]), so any edit must keep
     * each pairing intact.
     */
    static String compressionName(int value) {
        if (value==1)
            return names[9];
        if (value==2)
            return names[8];
        if (value==3)
            return names[11];
        if (value==4)
            return names[17];
        if (value==5)
            return names[3];
        if (value==6)
            return names[6];
        if (value==7)
            return names[14];
        if (value==8)
            return names[10];
        if (value==32771)
            return names[4];
        if (value==32773)
            return names[19];
        if (value==32776)
            return names[7];
        if (value==32809)
            return names[5];
        if (value==32946)
            return names[13];
        if (value==32947)
            return names[12];
        if (value==34661)
            return names[16];
        if (value==34676)
            return names[15];
        if (value==34677)
            return names[2];
        // Any other value, including a negative one, falls back to names[18] followed by the
        // decimal number. For example, 99 gives names[18] + "99".
        return new StringBuffer().append(names[18]).append(value).toString();
    }

    /**
     * Same matching scheme for PhotometricInterpretation values. 7 and 9 are not listed, so they
     * reach the fallback, which uses the same names[18] prefix as compressionName.
     */
    static String photometricName(int value) {
        if (value==0)
            return names[21];
        if (value==1)
            return names[25];
        if (value==2)
            return names[28];
        if (value==3)
            return names[22];
        if (value==4)
            return names[20];
        if (value==5)
            return names[29];
        if (value==6)
            return names[24];
        if (value==8)
            return names[26];
        if (value==10)
            return names[30];
        if (value==32844)
            return names[23];
        if (value==32845)
            return names[27];
        // For example, 7 yields names[18] + "7".
        return new StringBuffer().append(names[18]).append(value).toString();
    }

    /**
     * Package-private accessor, used by register and by equals on the other operand.
     */
    int getTagCode() {
        return tagCode;
    }
        
    /**
     * Package-private. For a tag made by lookup on an unknown code, this returns the caller's type
     * rather than a registered one.
     */
    int getDataType() {
        return dataType;
    }

    /**
     * Returns the name decoded in the static block, or the hex-based name built by lookup.
     */
    public String toString() { return tagName; }
    /**
     * Consistent with equals: tags that are equal share a code, and so share a hash.
     */
    public int hashCode() { return tagCode; }
    /**
     * A null or non-Tag argument fails the instanceof test and gives false, without throwing.
     */
    public boolean equals(Object o) { return ((o instanceof Tag) ? (((Tag)o).getTagCode()==tagCode) : false); }
    /**
     * Orders by ascending code: ImageWidth (0x100) against Compression (0x103) gives 0x100 - 0x103
     * = -3. A non-Tag argument returns -1 whatever its value.
     */
    public int compareTo(Object o) { return ((o instanceof Tag) ? (tagCode-((Tag)o).tagCode) : -1); }

    /**
     * Returns a new char array holding the literal's characters. xorDecode then changes that array
     * in place, which leaves the literal itself unchanged.
     */
    private static char[] toXorChars(String s) {
        char ret[]=s.toCharArray();
        // A one-character input is first XORed with 101. xorDecode then XORs position 0 with 30,
        // so the net change to that character is XOR with 101 ^ 30 = 123.
        if (ret.length==1) { // single-character strings get an extra XOR
            ret[0]^=101;
        }
        return ret;
    }

    /**
     * Changes the given array in place and builds the result from it, so callers must pass an
     * array they own, as toXorChars does.
     */
    private static String xorDecode(char s[]) {
        int len=s.length;
        for (int k=0;len>k;++k) {
            // The key cycles every five positions through 30, 80, 115, 106, 101. For example,
            // index 6 uses 80 because 6 % 5 is 1, and index 10 uses 30 again. XOR with the same
            // key twice restores a character, so the same routine both encodes and decodes.
            s[k]^=(k%5)==0?30:(k%5)==1?80:(k%5)==2?115:(k%5)==3?106:101;
        }
        // Interned, so equal results from separate calls share one String instance.
        return new String(s).intern();
    }
}
