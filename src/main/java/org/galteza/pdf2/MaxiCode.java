/*
 * Builds a MaxiCode symbol as 864 bits, which are 144 six-bit codewords held one bit per byte, and
 * paints it on a PDFCanvas as a bullseye of rings surrounded by hexagons. A constructor either
 * fills the primary fields with encodeNumber or encodePostcode, which write through
 * encodeServiceCountry and setBit, or writes the mode into codeword 1. It then passes the
 * remaining text to encodeText, which compresses digit runs, inserts latch, shift and lock
 * symbols, and writes each symbol through encodeSymbol and writeCodeword. Padding continues until
 * encodeSymbol reports that the data area is full. generateChecksums runs last, because its
 * Reed-Solomon checks cover every data codeword and depend on mode. The code-set state
 * (currentSet, savedSet, shiftCount) and mode are shared between these steps, and drawBars later
 * reads only codewordBits.
 */
package org.galteza.pdf2;

import java.util.StringTokenizer;

/**
 * A MaxiCode bar code, drawn as a field of hexagons around a central bullseye.
 * <p>Unless you really have to, you should never need to call {@link #MaxiCode(byte[])}, and should treat it as
 * a method for debugging and/or unit tests.</p>
 */
public class MaxiCode extends AbstractBarCode {

    /** A special character in the MaxiCode character set used to shift to code set A for the next character. */
    public static final char SHIFTA = (char)0xfff0;
    /** A special character in the MaxiCode character set used to shift to code set B for the next character. */
    public static final char SHIFTB = (char)0xfff1;
    /** A special character in the MaxiCode character set used to shift to code set C for the next character. */
    public static final char SHIFTC = (char)0xfff2;
    /** A special character in the MaxiCode character set used to shift to code set D for the next character. */
    public static final char SHIFTD = (char)0xfff3;
    /** A special character in the MaxiCode character set used to shift to code set E for the next character. */
    public static final char SHIFTE = (char)0xfff4;
    /** A special character in the MaxiCode character set used to shift to code set A for the next two characters. */
    public static final char TWOSHIFTA = (char)0xfff5;
    /** A special character in the MaxiCode character set used to shift to code set A for the next three characters. */
    public static final char THREESHIFTA = (char)0xfff6;
    /** A special character in the MaxiCode character set used to latch to code set A. */
    public static final char LATCHA = (char)0xfff7;
    /** A special character in the MaxiCode character set used to latch to code set B. */
    public static final char LATCHB = (char)0xfff8;
    /** A special character in the MaxiCode character set used to keep the code set that was shifted to. */
    public static final char LOCK = (char)0xfff9;

    /** The group separator character. */
    public static final char GS = (char)0x001d;

    /**
     * About 1.1547. drawHexagon multiplies the pitch by this factor to set how far each hexagon's
     * top and bottom points reach from its centre.
     */
    private static final float hexWidthFactor = (float)(2/Math.sqrt(3));
    /**
     * About 0.8660 times the pitch is the vertical distance between hexagon rows. It is used for
     * every row offset and for the height of the bullseye centre, so rows sit closer together than
     * columns.
     */
    private static final float hexHeightFactor = (float)(1.5/Math.sqrt(3));
    /**
     * One entry per symbol bit, in the order of codewordBits. drawBars splits each entry into a
     * row (value >> 5) and a column (value & 31). For example, the first entry 499 is row 15,
     * column 19, because 15*32 + 19 = 499.
     */
    private static final int[] gridPositions = new int[] {
        499, 563, 304, 336, 369, 368, 717, 716, 749, 748, 689, 720, 301, 300, 333, 332,
        394, 650, 658, 403, 402, 435, 434, 467, 751, 750, 595, 627, 626, 659, 488, 552,
        682, 747, 719, 718, 303, 302, 335, 334, 330, 362, 565, 307, 306, 339, 371, 370,
        486, 518, 551, 550, 501, 500, 393, 392, 425, 424, 457, 456, 585, 584, 617, 616,
        649, 648, 691, 690, 723, 722, 755, 754, 681, 680, 713, 712, 745, 744, 297, 296,
        329, 328, 361, 360, 405, 404, 437, 436, 469, 468, 597, 596, 629, 628, 661, 660,
        583, 582, 615, 614, 647, 646, 391, 390, 423, 422, 455, 454, 309, 308, 341, 340,
        373, 372, 693, 692, 725, 724, 757, 756, 1, 0, 33, 32, 65, 64, 3, 2,
        35, 34, 67, 66, 5, 4, 37, 36, 69, 68, 7, 6, 39, 38, 71, 70,
        9, 8, 41, 40, 73, 72, 11, 10, 43, 42, 75, 74, 13, 12, 45, 44,
        77, 76, 15, 14, 47, 46, 79, 78, 17, 16, 49, 48, 81, 80, 19, 18,
        51, 50, 83, 82, 21, 20, 53, 52, 85, 84, 23, 22, 55, 54, 87, 86,
        25, 24, 57, 56, 89, 88, 27, 26, 59, 58, 91, 90, 123, 122, 155, 154,
        187, 186, 121, 120, 153, 152, 185, 184, 119, 118, 151, 150, 183, 182, 117, 116,
        149, 148, 181, 180, 115, 114, 147, 146, 179, 178, 113, 112, 145, 144, 177, 176,
        111, 110, 143, 142, 175, 174, 109, 108, 141, 140, 173, 172, 107, 106, 139, 138,
        171, 170, 105, 104, 137, 136, 169, 168, 103, 102, 135, 134, 167, 166, 101, 100,
        133, 132, 165, 164, 99, 98, 131, 130, 163, 162, 97, 96, 129, 128, 161, 160,
        193, 192, 225, 224, 257, 256, 195, 194, 227, 226, 259, 258, 197, 196, 229, 228,
        261, 260, 199, 198, 231, 230, 263, 262, 201, 200, 233, 232, 265, 264, 203, 202,
        235, 234, 267, 266, 205, 204, 237, 236, 269, 268, 207, 206, 239, 238, 271, 270,
        209, 208, 241, 240, 273, 272, 211, 210, 243, 242, 275, 274, 213, 212, 245, 244,
        277, 276, 215, 214, 247, 246, 279, 278, 217, 216, 249, 248, 281, 280, 219, 218,
        251, 250, 283, 282, 315, 314, 347, 346, 379, 378, 313, 312, 345, 344, 377, 376,
        311, 310, 343, 342, 375, 374, 295, 294, 327, 326, 359, 358, 293, 292, 325, 324,
        357, 356, 291, 290, 323, 322, 355, 354, 289, 288, 321, 320, 353, 352, 385, 384,
        417, 416, 449, 448, 387, 386, 419, 418, 451, 450, 389, 388, 421, 420, 453, 452,
        407, 406, 439, 438, 471, 470, 409, 408, 441, 440, 473, 472, 411, 410, 443, 442,
        475, 474, 507, 506, 539, 538, 571, 570, 505, 504, 537, 536, 569, 568, 503, 502,
        535, 534, 567, 566, 485, 484, 517, 516, 549, 548, 483, 482, 515, 514, 547, 546,
        481, 480, 513, 512, 545, 544, 577, 576, 609, 608, 641, 640, 579, 578, 611, 610,
        643, 642, 581, 580, 613, 612, 645, 644, 599, 598, 631, 630, 663, 662, 601, 600,
        633, 632, 665, 664, 603, 602, 635, 634, 667, 666, 699, 698, 731, 730, 763, 762,
        697, 696, 729, 728, 761, 760, 695, 694, 727, 726, 759, 758, 679, 678, 711, 710,
        743, 742, 677, 676, 709, 708, 741, 740, 675, 674, 707, 706, 739, 738, 673, 672,
        705, 704, 737, 736, 769, 768, 801, 800, 833, 832, 771, 770, 803, 802, 835, 834,
        773, 772, 805, 804, 837, 836, 775, 774, 807, 806, 839, 838, 777, 776, 809, 808,
        841, 840, 779, 778, 811, 810, 843, 842, 781, 780, 813, 812, 845, 844, 783, 782,
        815, 814, 847, 846, 785, 784, 817, 816, 849, 848, 787, 786, 819, 818, 851, 850,
        789, 788, 821, 820, 853, 852, 791, 790, 823, 822, 855, 854, 793, 792, 825, 824,
        857, 856, 795, 794, 827, 826, 859, 858, 891, 890, 923, 922, 955, 954, 889, 888,
        921, 920, 953, 952, 887, 886, 919, 918, 951, 950, 885, 884, 917, 916, 949, 948,
        883, 882, 915, 914, 947, 946, 881, 880, 913, 912, 945, 944, 879, 878, 911, 910,
        943, 942, 877, 876, 909, 908, 941, 940, 875, 874, 907, 906, 939, 938, 873, 872,
        905, 904, 937, 936, 871, 870, 903, 902, 935, 934, 869, 868, 901, 900, 933, 932,
        867, 866, 899, 898, 931, 930, 865, 864, 897, 896, 929, 928, 961, 960, 993, 992,
        1025, 1024, 963, 962, 995, 994, 1027, 1026, 965, 964, 997, 996, 1029, 1028, 967, 966,
        999, 998, 1031, 1030, 969, 968, 1001, 1000, 1033, 1032, 971, 970, 1003, 1002, 1035, 1034,
        973, 972, 1005, 1004, 1037, 1036, 975, 974, 1007, 1006, 1039, 1038, 977, 976, 1009, 1008,
        1041, 1040, 979, 978, 1011, 1010, 1043, 1042, 981, 980, 1013, 1012, 1045, 1044, 983, 982,
        1015, 1014, 1047, 1046, 985, 984, 1017, 1016, 1049, 1048, 987, 986, 1019, 1018, 1051, 1050,
        60, 93, 92, 124, 157, 156, 188, 221, 220, 252, 285, 284, 316, 349, 348, 380,
        413, 412, 444, 477, 476, 508, 541, 540, 572, 605, 604, 636, 669, 668, 700, 733,
        732, 764, 797, 796, 828, 861, 860, 892, 925, 924, 956, 989, 988, 1020, 1053, 1052,
    };

    /**
     * Symbol bits, one per byte. Bit k (0-based, most significant first) of codeword n (1-based)
     * is at index (n-1)*6 + k. writeCodeword stores the masked value, such as 32, rather than 1,
     * so every reader tests only for nonzero, and a nonzero byte becomes a dark hexagon. The
     * byte[] constructor replaces this array with the caller's 864-entry array.
     */
    private byte[] codewordBits = new byte[864+1];

    // Galois field tables used for the Reed-Solomon checksums
    private static final int[] gfExpTable = new int[] {
        1, 2, 4, 8, 16, 32, 3, 6, 12, 24, 48, 35, 5, 10, 20, 40,
        19, 38, 15, 30, 60, 59, 53, 41, 17, 34, 7, 14, 28, 56, 51, 37,
        9, 18, 36, 11, 22, 44, 27, 54, 47, 29, 58, 55, 45, 25, 50, 39,
        13, 26, 52, 43, 21, 42, 23, 46, 31, 62, 63, 61, 57, 49, 33,
    };
    /**
     * Logarithm table for GF(64), paired with gfExpTable. For v from 1 to 63, gfLogTable[v] is the
     * exponent e with gfExpTable[e] == v. Entry 0 is never read, because gfMultiply returns early
     * on zero. The exp table lists the 63 powers of 2, each the previous one doubled and XORed
     * with 67 once it reaches 64 (32*2 = 64 becomes 3, and 48*2 = 96 becomes 35).
     */
    private static final int[] gfLogTable = new int[] {
        0, 0, 1, 6, 2, 12, 7, 26, 3, 32, 13, 35, 8, 48, 27, 18,
        4, 24, 33, 16, 14, 52, 36, 54, 9, 45, 49, 38, 28, 41, 19, 56,
        5, 62, 25, 11, 34, 31, 17, 47, 15, 23, 53, 51, 37, 44, 55, 40,
        10, 61, 46, 30, 50, 22, 39, 43, 29, 60, 42, 21, 20, 59, 57, 58,
    };

    /**
     * Texts for exception messages and internal labels, built once at class load through
     * decodeString(xorChars(...)). Code throughout picks them by index, so their order must not
     * change. countryCodes reads messages[5] while it is being initialised, so this array has to
     * be declared above it.
     */
    private static String[] messages = {
        decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        decodeString(xorChars("")),
    };

    /**
     * Table searched by getCountryCode. The index of a matching entry is the numeric country code
     * it returns, and null marks a number with no name. decodeString interns every entry, which is
     * what lets getCountryCode compare names with ==. One slot reuses messages[5], the same string
     * that getCountryCode substitutes for messages[6].
     */
    private static final String[] countryCodes = new String[] {
        null, null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, decodeString(xorChars("")), decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null,
        null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        decodeString(xorChars("")), null, null, null, null, null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null,
        null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, null, null,
        null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), decodeString(xorChars("")), null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, decodeString(xorChars("")), decodeString(xorChars("")), null, null,
        null, decodeString(xorChars("")), null, null, null, null, null, null, decodeString(xorChars("")), decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null,
        null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, null, null, decodeString(xorChars("")),
        decodeString(xorChars("")), decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, decodeString(xorChars("")), decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        decodeString(xorChars("")), null, null, null, null, null, decodeString(xorChars("")), null, null, null, null, null, null, null, null,
        null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null,
        null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null,
        null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, decodeString(xorChars("")),
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null,
        null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        null, null, decodeString(xorChars("")), null, null, null, null, null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, decodeString(xorChars("")),
        null, null, null, null, null, null, decodeString(xorChars("")), null, null, null, null, null, null, null, decodeString(xorChars("")),
        null, null, null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null,
        null, decodeString(xorChars("")), null, decodeString(xorChars("")), decodeString(xorChars("")), null, decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        null, null, null, null, decodeString(xorChars("")), null, null, null, null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null,
        null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), decodeString(xorChars("")), null, null, decodeString(xorChars("")), null, null, null, null, null, null, null, decodeString(xorChars("")),
        null, null, null, null, decodeString(xorChars("")), decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null,
        null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, null, null, null, null, null, null, decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, null, null, null, decodeString(xorChars("")), null, null, null, null, null,
        null, null, decodeString(xorChars("")), null, null, null, null, null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null,
        decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null,
        null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, decodeString(xorChars("")), decodeString(xorChars("")), null, decodeString(xorChars("")), null,
        decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, decodeString(xorChars("")), null, null, null, null, null, null,
        null, null, null, null, decodeString(xorChars("")), null, null, null, null, null, null, null, messages[5], null, null, null,
        null, null, null, null, decodeString(xorChars("")), null, null, null, null, null, decodeString(xorChars("")), null, null, null, null,
        null, null, null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")), null, null, null, decodeString(xorChars("")),
        null, decodeString(xorChars("")), null, decodeString(xorChars("")), null, null, null, null, null, null, null, null, null, null, null,
        null, null, decodeString(xorChars("")), null, null, null, null, null, decodeString(xorChars("")), null, null, null, null, decodeString(xorChars("")),
        null, null, null, decodeString(xorChars("")), null, null, decodeString(xorChars(""))
    };

    /**
     * Six character sets, indexed by currentSet. A character's position within a set string is the
     * six-bit codeword value written for it. Indices 0 to 4 are the sets reached by the latch and
     * shift symbols (A to E). Index 5 is used only for the five codewords that follow a
     * compressed-digit marker. encodePostcode also uses set 0 on its own as the alphabet for
     * alphanumeric postcodes.
     */
    private static final String[] codeSets = new String[] {
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars("")),
        decodeString(xorChars(""))
    };

    /**
     * Generator coefficients for the primary message. The ten coefficients give ten check
     * codewords, 11 to 20, covering data codewords 1 to 10.
     */
    private static final int[] primaryPoly = new int[] {
        31, 28, 39, 42, 57, 2, 3, 49, 44, 46,
    };
    /**
     * Generator for each of the two interleaved secondary halves in modes 2, 3 and 4. Its 20
     * coefficients give 20 check codewords per half, placed at stride 2 from codewords 105 and
     * 106.
     */
    private static final int[] secondaryPoly4 = new int[] {
        23, 44, 11, 33, 27, 8, 22, 37, 57, 36, 15, 48, 22, 17, 38, 33,
        31, 19, 23, 59,
    };
    /**
     * Generator for the two secondary halves in mode 5. The 28 coefficients per half give 56 check
     * codewords from codeword 89 upward, which leaves less room for data than mode 4.
     */
    private static final int[] secondaryPoly5 = new int[] {
        22, 45, 53, 10, 41, 55, 35, 10, 22, 29, 23, 13, 61, 45, 34, 55,
        40, 37, 46, 49, 34, 41, 9, 43, 7, 20, 11, 28,
    };

    /**
     * Index into codeSets used to look up the next symbol. encodeSymbol changes it on latches,
     * shifts, locks and the compressed-digit marker, and encodeText reads it to decide whether a
     * switch is needed.
     */
    private int currentSet;
    /**
     * The set that a shift returns to once shiftCount runs out.
     */
    private int savedSet;
    /**
     * Number of symbols still to be read in the shifted set. Zero means the current set is latched
     * or locked and stays until changed.
     */
    private int shiftCount;

    /**
     * Mode number. In modes 2 and 3 it goes into the low four bits of codeword 1, and in modes 4
     * and 5 it fills the whole codeword. encodeSymbol and generateChecksums both read it to choose
     * the codeword layout, so it must be set before any text is encoded. The byte[] constructor
     * leaves it at 0.
     */
    private int mode;
    /**
     * When true, encodeText replaces each run of nine digits with a marker and five codewords
     * before it encodes the text.
     */
    private boolean compressDigits = true;

    /**
     * Scale in points for every drawn dimension. One hexagon pitch is moduleSize/29, about 2.48 at
     * the default of 72.
     */
    private float moduleSize = 72f;
    /**
     * Width of the area that drawBars centres the symbol across horizontally. setWidth changes it.
     */
    private float width = 80;

    /**
     * Starts in code set 0 with no pending shift. Both text constructors chain here before
     * encoding anything.
     */
    private MaxiCode() {
        savedSet = currentSet = shiftCount = 0;
    }

    /**
     * Create a MaxiCode with the given text. If the text starts with a particular header it
     * is parsed as a structured message with a postcode, country and class of service.
     * 
     * @param s the text to encode into the barcode
     * @param mode5 if true generate the message in mode 5, if false in mode 4.
     */
    public MaxiCode(String s, boolean mode5) {
        this();
        // A text that starts with messages[16] is parsed as a structured message. Its fields fill
        // the primary message and the rest becomes secondary text. Any other text is encoded whole
        // in mode 4 or 5.
        if (s.startsWith(messages[16])) {
            // Fields are taken from the tokenizer strictly by position. If a token runs out,
            // nextToken throws NoSuchElementException, which is not converted to
            // IllegalArgumentException.
            StringTokenizer st = new StringTokenizer(s, "", true);
            // The first two tokens together form the header, which stays at the front of the
            // secondary text.
            String format = st.nextToken() + st.nextToken();
            // The next token holds the priority field. The token after it is consumed and dropped.
            String priority = st.nextToken();
            st.nextToken();
            int country, clazz;
            try {
                // A country field that is not a number is reported as IllegalArgumentException
                // with its own message instead of the parser's exception. The token that follows
                // is dropped.
                country = Integer.parseInt(st.nextToken());
                st.nextToken();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(messages[17]);
            }
            try {
                // Same treatment for the class-of-service field, with a different message.
                clazz = Integer.parseInt(st.nextToken());
                st.nextToken();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(messages[15]);
            }
            // pos0 collects the secondary text: the header tokens plus the first two characters of
            // the priority token. pos1 is the rest of that token and is used as the postcode.
            // substring(0,2) throws StringIndexOutOfBoundsException if the token is shorter than
            // two characters.
            String pos0 = format + priority.substring(0,2);
            String pos1 = priority.substring(2);
            // Every remaining token is appended unchanged to the secondary text.
            while (st.hasMoreTokens())
                pos0 += st.nextToken();
            try {
                // A numeric postcode goes through encodeNumber (mode 2). If parsing fails there,
                // the same fields are encoded as an alphanumeric postcode (mode 3). The class
                // number is passed in the priority slot of both methods.
                encodeNumber(clazz, pos1, country);
            } catch (NumberFormatException e) {
                encodePostcode(clazz, pos1, country);
            }
            // The secondary text is encoded only after the mode is fixed, because encodeSymbol
            // maps symbols to codewords according to mode.
            encodeText(pos0);
        } else {
            try {
                // Write mode bits
                this.mode = mode5 ? 5 : 4;
                // In modes 4 and 5 the whole mode value goes into codeword 1. encodeSymbol then
                // places the first nine text symbols in codewords 2 to 10.
                writeCodeword(1, mode);
                // If the text itself does not fit, encodeSymbol throws NegativeArraySizeException
                // from encodeText's main loop. The catch below turns it into an
                // IllegalArgumentException that names the mode.
                encodeText(s);
            } catch (NegativeArraySizeException e) {
                throw new IllegalArgumentException(messages[14] +mode+ messages[13]);
            }
        } 
        // Runs last because the checks are computed over every data codeword already written,
        // including the primary fields and the padding.
        generateChecksums();
    }

    /**
     * Create a MaxiCode with shipping information.
     *
     * @param priority a number from 0 to 999
     * @param postcode a numeric postcode of up to 9 digits, or an alphanumeric one of up to 6 characters
     * @param countrycode a number from 0 to 999, see {@link #getCountryCode(String)}
     * @param remainder any further text
     */
    public MaxiCode(int priority, String postcode, int countrycode, String remainder) {
        // Picks up the initial code-set state from the private constructor.
        this();
        try {
            // Uses the same numeric-then-alphanumeric fallback as the structured-text constructor.
            // encodeServiceCountry range-checks priority and countrycode.
            encodeNumber(priority, postcode, countrycode);
        } catch (NumberFormatException e) {
            encodePostcode(priority, postcode, countrycode);
        }
        // remainder fills the secondary data codewords 21 to 104. If it does not fit, the
        // NegativeArraySizeException from encodeSymbol propagates from this constructor unchanged.
        encodeText(remainder);
        generateChecksums();
    }

    /**
     * Create a MaxiCode from a low-level array of 864 bits, one per byte. Only the length
     * of the array is checked.
     * @param bits the bits of the barcode
     */
    public MaxiCode(byte[] bits) {
        // Only the length is checked. mode stays 0 and no checksums are computed, so drawBars
        // paints the bits exactly as given.
        if (bits.length != 864)
            throw new IllegalArgumentException(messages[12]);
        // The caller's array is stored by reference, so later changes to it change what drawBars
        // paints.
        this.codewordBits = bits;
    }

    /**
     * Return the numeric code for the specified country, for use with
     * {@link #MaxiCode(int,String,int,String)}.
     * @param country the name of the country
     * @throws IllegalArgumentException if the country is not known
     */
    public static final int getCountryCode(String country) {
        country = country.toUpperCase().intern(); // interned so the reference comparisons below work
        // messages[6] is accepted as another name and is replaced by messages[5] before the
        // search.
        if (country == messages[6]) country = messages[5];
        // A linear search in which the first matching index is the returned code. Null slots never
        // match because country is a non-null interned string.
        for (int i = 0; i < countryCodes.length; i++) {
            if (countryCodes[i] == country)
                return i;
        }
        // An unknown name throws, with the upper-cased name in the message.
        throw new IllegalArgumentException(messages[7]+country+"");
    }

    /**
     * Encodes a mode 3 primary message: a six-character postcode taken from set 0, plus the
     * service class and the country. Short postcodes are padded with spaces and longer ones are
     * cut to six characters, so "AB12" becomes "AB12  " and "ABCDEFG" becomes "ABCDEF".
     */
    private void encodePostcode(int priority, String postcode, int country) {
        this.mode = 3;
        while (postcode.length() < 6)
            postcode += " ";
        postcode = postcode.substring(0,6);
        // Every character is checked against codeSets[0] before any bit is written, so a rejected
        // postcode leaves the primary bits untouched apart from mode.
        for (int i = 0; i < 6; i++)
            if (codeSets[0].indexOf(postcode.charAt(i)) < 0) 
                throw new IllegalArgumentException(messages[4]+postcode+messages[34]);
        // Writes service class, country and mode first, then each postcode character as its
        // six-bit index in set 0.
        encodeServiceCountry(priority, country);
        // Each character straddles two codewords. Its top four bits fill the low four bits of one
        // codeword, and its bottom two bits fill the top two bits of the codeword before it. The
        // first character uses bits 39-42 (codeword 7) and 31-32 (codeword 6), and the last ends
        // in bits 1-2 of codeword 1.
        setBit(39, codeSets[0].indexOf(postcode.charAt(0)) & 32);
        setBit(40, codeSets[0].indexOf(postcode.charAt(0)) & 16);
        setBit(41, codeSets[0].indexOf(postcode.charAt(0)) & 8);
        setBit(42, codeSets[0].indexOf(postcode.charAt(0)) & 4);
        setBit(31, codeSets[0].indexOf(postcode.charAt(0)) & 2);
        setBit(32, codeSets[0].indexOf(postcode.charAt(0)) & 1);
        setBit(33, codeSets[0].indexOf(postcode.charAt(1)) & 32);
        setBit(34, codeSets[0].indexOf(postcode.charAt(1)) & 16);
        setBit(35, codeSets[0].indexOf(postcode.charAt(1)) & 8);
        setBit(36, codeSets[0].indexOf(postcode.charAt(1)) & 4);
        setBit(25, codeSets[0].indexOf(postcode.charAt(1)) & 2);
        setBit(26, codeSets[0].indexOf(postcode.charAt(1)) & 1);
        setBit(27, codeSets[0].indexOf(postcode.charAt(2)) & 32);
        setBit(28, codeSets[0].indexOf(postcode.charAt(2)) & 16);
        setBit(29, codeSets[0].indexOf(postcode.charAt(2)) & 8);
        setBit(30, codeSets[0].indexOf(postcode.charAt(2)) & 4);
        setBit(19, codeSets[0].indexOf(postcode.charAt(2)) & 2);
        setBit(20, codeSets[0].indexOf(postcode.charAt(2)) & 1);
        setBit(21, codeSets[0].indexOf(postcode.charAt(3)) & 32);
        setBit(22, codeSets[0].indexOf(postcode.charAt(3)) & 16);
        setBit(23, codeSets[0].indexOf(postcode.charAt(3)) & 8);
        setBit(24, codeSets[0].indexOf(postcode.charAt(3)) & 4);
        setBit(13, codeSets[0].indexOf(postcode.charAt(3)) & 2);
        setBit(14, codeSets[0].indexOf(postcode.charAt(3)) & 1);
        setBit(15, codeSets[0].indexOf(postcode.charAt(4)) & 32);
        setBit(16, codeSets[0].indexOf(postcode.charAt(4)) & 16);
        setBit(17, codeSets[0].indexOf(postcode.charAt(4)) & 8);
        setBit(18, codeSets[0].indexOf(postcode.charAt(4)) & 4);
        setBit(7, codeSets[0].indexOf(postcode.charAt(4)) & 2);
        setBit(8, codeSets[0].indexOf(postcode.charAt(4)) & 1);
        setBit(9, codeSets[0].indexOf(postcode.charAt(5)) & 32);
        setBit(10, codeSets[0].indexOf(postcode.charAt(5)) & 16);
        setBit(11, codeSets[0].indexOf(postcode.charAt(5)) & 8);
        setBit(12, codeSets[0].indexOf(postcode.charAt(5)) & 4);
        setBit(1, codeSets[0].indexOf(postcode.charAt(5)) & 2);
        setBit(2, codeSets[0].indexOf(postcode.charAt(5)) & 1);
    }

    /**
     * Encodes a mode 2 primary message: a numeric postcode of up to nine digits, with its digit
     * count stored beside it so leading zeros survive. For example, "07501" gives length 5 and
     * value 7501.
     */
    private void encodeNumber(int priority, String usPostcode, int country) {
        this.mode = 2;
        String digitString = usPostcode;
        Integer.parseInt(digitString); // a postcode that is not a number is encoded by the caller as an alphanumeric one
        // For country 840, a five-digit postcode is extended with messages[3] before the length
        // check. The stored length is then that of the extended string.
        if (country == 840 && digitString.length() == 5)
            digitString += messages[3];
        // Nine digits is the maximum. 999999999 is below 2^30, so it fits in both an int and the
        // 30 postcode bits written below.
        if (digitString.length() > 9)
            throw new IllegalArgumentException(messages[4]+digitString+messages[2]);
        int postcodelen = digitString.length();
        // Parsed again after any extension. mode was set to 2 before the first parse, and
        // encodePostcode sets it to 3 if this method throws.
        int postcode = Integer.parseInt(digitString);
        encodeServiceCountry(priority, country);
        // Writes a six-bit length, then 30 bits of value, most significant first, in the same
        // codeword-straddling order as encodePostcode. For length 5 (000101), bits 39-42 get 0001
        // and bits 31-32 get 01.
        setBit(39, postcodelen & 32);
        setBit(40, postcodelen & 16);
        setBit(41, postcodelen & 8);
        setBit(42, postcodelen & 4);
        setBit(31, postcodelen & 2);
        setBit(32, postcodelen & 1);
        setBit(33, postcode & 0x20000000);
        setBit(34, postcode & 0x10000000);
        setBit(35, postcode & 0x8000000);
        setBit(36, postcode & 0x4000000);
        setBit(25, postcode & 0x2000000);
        setBit(26, postcode & 0x1000000);
        setBit(27, postcode & 0x800000);
        setBit(28, postcode & 0x400000);
        setBit(29, postcode & 0x200000);
        setBit(30, postcode & 0x100000);
        setBit(19, postcode & 0x80000);
        setBit(20, postcode & 0x40000);
        setBit(21, postcode & 0x20000);
        setBit(22, postcode & 0x10000);
        setBit(23, postcode & 0x8000);
        setBit(24, postcode & 0x4000);
        setBit(13, postcode & 0x2000);
        setBit(14, postcode & 0x1000);
        setBit(15, postcode & 0x800);
        setBit(16, postcode & 0x400);
        setBit(17, postcode & 0x200);
        setBit(18, postcode & 0x100);
        setBit(7, postcode & 0x80);
        setBit(8, postcode & 0x40);
        setBit(9, postcode & 0x20);
        setBit(10, postcode & 0x10);
        setBit(11, postcode & 8);
        setBit(12, postcode & 4);
        setBit(1, postcode & 2);
        setBit(2, postcode & 1);
    }

    /**
     * Writes the class number (the priority parameter) and the country code as 10 bits each, both
     * limited to 0..999 (0x3E7), plus the four mode bits. Priority fills codeword 10 (bits 55-60)
     * and the top four bits of codeword 9. Country fills bits 53-54, codeword 8 (bits 43-48) and
     * bits 37-38.
     */
    private void encodeServiceCountry(int priority, int country) {
        if (priority < 0 || priority > 0x3E7)
            throw new IllegalArgumentException(messages[1]);
        if (country < 0 || country > 0x3E7)
            throw new IllegalArgumentException(messages[0]);

        setBit(55, priority & 0x200);
        setBit(56, priority & 0x100);
        setBit(57, priority & 0x80);
        setBit(58, priority & 0x40);
        setBit(59, priority & 0x20);
        setBit(60, priority & 0x10);
        setBit(49, priority & 8);
        setBit(50, priority & 4);
        setBit(51, priority & 2);
        setBit(52, priority & 1);

        setBit(53, country & 0x200);
        setBit(54, country & 0x100);
        setBit(43, country & 0x80);
        setBit(44, country & 0x40);
        setBit(45, country & 0x20);
        setBit(46, country & 0x10);
        setBit(47, country & 8);
        setBit(48, country & 4);
        setBit(37, country & 2);
        setBit(38, country & 1);

        // Mode goes into bits 3 to 6, the low four bits of codeword 1. It must already be set,
        // which encodeNumber and encodePostcode do on entry.
        setBit(3, mode & 8);
        setBit(4, mode & 4);
        setBit(5, mode & 2);
        setBit(6, mode & 1);
    }

    /**
     * The primary check over codewords 1-10 is always added. mode selects the secondary generator,
     * and any other mode gets no secondary check.
     */
    private void generateChecksums() {
        // Primary checksum
        addReedSolomon(1,11,1,primaryPoly);
        // Secondary message
        if (mode == 2 || mode == 3 || mode == 4) {
            // Secondary data is split into two interleaved halves, odd codewords from 21 and even
            // codewords from 22. Each half has its own checks at stride 2, starting at 105 and
            // 106.
            addReedSolomon(21,105,2,secondaryPoly4);
            addReedSolomon(22,106,2,secondaryPoly4);
        } else if (mode == 5) {
            // In mode 5, data ends at codeword 88, so the checks start at 89 and 90 and the longer
            // generator fills the codewords up to 144.
            addReedSolomon(21,89,2,secondaryPoly5);
            addReedSolomon(22,90,2,secondaryPoly5);
        }
    }
    
    /**
     * Returns the characters of s. A one-character string has its only character XORed with 0x4d,
     * on top of what decodeString applies afterwards.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        // a single character is masked once more
        if (chars.length == 1)
            chars[0] ^= 0x4d;
        return chars;
    }
    
    /**
     * XORs each character with a value that cycles every five positions (28, 5, 79, 93, 77), then
     * interns the result. Interning makes equal texts across the static tables the same String
     * object, so they can be compared with ==.
     */
    private static String decodeString(char[] chars) {
        char xor;
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
            case 0:  xor = 28; break;
            case 1:  xor =  5; break;
            case 2:  xor = 79; break;
            case 3:  xor = 93; break;
            default: xor = 77; 
            }     
            chars[i] = (char)(chars[i] ^ xor);
        }
        return new String(chars).intern();
    }
    
    // Constructor helper methods

    private void writeCodeword(int cw, int value) {
        // Codewords are numbered from 1, and 865/6 = 144 is the highest accepted. Values outside
        // 0..63 are rejected because only six bits are stored.
        if (cw < 1 || cw > codewordBits.length/6)
            throw new IllegalArgumentException(messages[9]+cw+messages[10]);
        if (value < 0 || value > 63)
            throw new IllegalArgumentException(messages[8]+value+messages[11]);
        // Writes the bits most significant first into six consecutive bytes, each holding the
        // masked value (0 or a power of two) rather than 0 or 1. For example, value 5 writes 0, 0,
        // 0, 4, 0, 1.
        int i = (cw -1) *6;
        codewordBits[i++] = (byte)(value & 32);
        codewordBits[i++] = (byte)(value & 16);
        codewordBits[i++] = (byte)(value & 8);
        codewordBits[i++] = (byte)(value & 4);
        codewordBits[i++] = (byte)(value & 2);
        codewordBits[i++] = (byte)(value & 1);
    }
    
    /**
     * bit is 1-based, so setBit(1, ...) sets the first bit of codeword 1. Any nonzero value, such
     * as a mask result of 0x20000000, is stored as 1.
     */
    private void setBit(int bit, int value) {
        codewordBits[bit-1] = (byte)(value != 0 ? 1 : 0);
    }   

    /**
     * Reverse of writeCodeword, treating any nonzero byte as set. A codeword outside 1..144 reads
     * as 0 instead of throwing. This happens when addReedSolomon looks one slot past a register
     * that ends at codeword 143 or 144.
     */
    private int readCodeword(int cw) {
        if (cw < 1 || cw > codewordBits.length/6)
            return 0;
        int i = (cw -1) *6;
        return  (codewordBits[i++] == 0 ? 0 : 32) 
              + (codewordBits[i++] == 0 ? 0 : 16)
              + (codewordBits[i++] == 0 ? 0 : 8)
              + (codewordBits[i++] == 0 ? 0 : 4)
              + (codewordBits[i++] == 0 ? 0 : 2)
              + (codewordBits[i++] == 0 ? 0 : 1);
    }   
    
    /**
     * Writes one symbol into its data codeword and updates the code-set state for the next symbol.
     * cw is the symbol's position in the text, counting switch symbols, and the mode decides which
     * codeword it lands in.
     */
    private void encodeSymbol(char c, int cw) {
        int value = codeSets[currentSet].indexOf(c);
        // A character missing from the current set throws IllegalArgumentException with its hex
        // code, the character and the set number.
        if (value < 0) 
            throw new IllegalArgumentException(messages[18] + Integer.toHexString((int)c) + messages[32] + c + messages[33] + currentSet);
        // In modes 2 and 3 all text goes to the secondary message: cw 0 lands in codeword 21 and
        // cw 83 in 104. cw 84 throws NegativeArraySizeException, which encodeText and the
        // constructors treat as "symbol full".
        if (mode == 2 || mode == 3) {
            if (cw >= 84)
                throw new NegativeArraySizeException();
            cw += 21;
        } else if (mode == 4) {
            // In mode 4 the first nine symbols fill codewords 2-10 of the primary message and the
            // rest fill 21-104 (cw 9 goes to 21, cw 92 to 104), giving 93 symbols in all.
            if (cw < 9)
                cw += 2;
            else if (cw < 93)
                cw += 12;
            else 
                throw new NegativeArraySizeException();
        } else if (mode == 5) {
            // Mode 5 keeps more room for checks: cw 9 goes to 21 and cw 76 to 88, giving 77
            // symbols in all.
            if (cw < 9)
                cw += 2;
            else if (cw < 77)
                cw += 12;
            else 
                throw new NegativeArraySizeException();
        }
        // The value written comes from the set active before this symbol. The state changes below
        // affect only the following symbols.
        writeCodeword(cw, value);
        String s;
        // A pending shift counts down once per symbol, and when it reaches 0 the saved set
        // returns. LOCK ends the count without restoring, so the shifted set stays. For example,
        // in set 1, SHIFTA sets shiftCount to 1; the next symbol is looked up in set 0, brings the
        // count to 0 and restores set 1.
        if (shiftCount > 0) {
            shiftCount--;
            if (c == LOCK)
                shiftCount = 0;
            else if ((shiftCount) == 0)
                currentSet = savedSet;
        }
        // While compressed digits are being written, currentSet is 5 and the six-bit group is
        // written as it is. The fifth group has already restored the saved set in the step above,
        // so it reaches the later branches instead.
        if (currentSet == 5) {
            s = messages[19] + Integer.toBinaryString(value);
            s = s.substring(s.length() - 5);
        } else if (c == LATCHA) {
            s = messages[30];
            // A latch replaces the current set outright and clears any pending shift, so no later
            // symbol brings savedSet back.
            currentSet = 0;
            shiftCount = 0;
        } else if (c == LATCHB) {
            s = messages[24];
            currentSet = 1;
            shiftCount = 0;
        } else if (c == SHIFTA) {
            s = messages[22];
            // A shift remembers the current set and switches away for one, two or three symbols,
            // as given by shiftCount, after which the countdown above restores it.
            savedSet = currentSet;
            currentSet = 0;
            shiftCount = 1;
        } else if (c == TWOSHIFTA) {
            s = messages[28];
            savedSet = currentSet;
            currentSet = 0;
            shiftCount = 2;
        } else if (c == THREESHIFTA) {
            s = messages[26];
            savedSet = currentSet;
            currentSet = 0;
            shiftCount = 3;
        } else if (c == SHIFTB) {
            s = messages[27];
            savedSet = currentSet;
            currentSet = 1;
            shiftCount = 1;
        } else if (c == SHIFTC) {
            s = messages[31];
            savedSet = currentSet;
            currentSet = 2;
            shiftCount = 1;
        } else if (c == SHIFTD) {
            s = messages[23];
            savedSet = currentSet;
            currentSet = 3;
            shiftCount = 1;
        } else if (c == SHIFTE) {
            s = messages[21];
            savedSet = currentSet;
            currentSet = 4;
            shiftCount = 1;
        } else if (c == '\ufffc') {
            // padding
            s = messages[29];
        } else if (c == '\ufffb') {
            // start of five codewords of compressed digits
            s = messages[25];
            // The marker switches to set 5 for exactly the five digit-group characters that
            // encodeText puts after it. Then the saved set returns.
            savedSet = currentSet;
            currentSet = 5;
            shiftCount = 5;
        } else
        if (c == '\ufffa') {
            s = messages[20];
        } else {
            s = ""+c+"";
        }
    }   
    
    // On entry:
    // start is the first data codeword, checkstart the first checksum codeword
    // and stride the step between the codewords of this message
    
    private void addReedSolomon(int start, int checkstart, int stride, int[] generator) {
        // Computes Reed-Solomon check codewords over the data codewords start, start+stride, and
        // so on below checkstart. It writes one check per generator coefficient at checkstart,
        // checkstart+stride, and so on. The check codewords themselves act as the division
        // register, and each data codeword feeds back through the generator.
        int i,j;
        for (i = checkstart; i < checkstart+generator.length; i += stride)
            writeCodeword(i, 0);
        final int n = generator.length;
        // Data codewords are visited in order, stepping by stride, until checkstart is reached.
        // For the primary call this is codewords 1 to 10.
        for (i = start; i < checkstart; i += stride) {        
            // Feedback term: the leading register codeword XOR the next data codeword, since
            // addition in GF(64) is XOR.
            int b = readCodeword(checkstart) ^ readCodeword(i);
            // Shifts the register one place toward checkstart while adding b times each
            // coefficient. The last step reads one slot past the register, and the next line
            // overwrites that position with b times the final coefficient.
            for (j = 0; j < n; j++)
                writeCodeword(checkstart + j*stride, readCodeword(checkstart + (j+1) * stride) ^ gfMultiply(b, generator[j]));
            writeCodeword(checkstart + (n-1) *stride, gfMultiply(b, generator[n-1]));
        }
    }

    /**
     * Multiplies in GF(64) by adding logarithms modulo 63 and looking up the power. A zero operand
     * gives 0, because zero has no logarithm. For example, 32*2: the logs 5 and 1 sum to 6, and
     * gfExpTable[6] is 3.
     */
    private int gfMultiply(int a, int b) {
        if (a * b == 0) 
            return 0;
        int index = gfLogTable[a] + gfLogTable[b];
        // The sum of two logs is at most 124, so a single subtraction of 63 brings it into 0..61.
        if (index >= 63) 
            index -= 63;
        return gfExpTable[index];
    }

    /**
     * Turns text into symbols in three stages: optional digit compression, then each character
     * preceded by any latch, shift or lock needed to reach a set that holds it, then padding until
     * the data area is full. It reads and updates currentSet, savedSet and shiftCount through
     * encodeSymbol.
     */
    private void encodeText(String s) {
    
        if (compressDigits) {
            // Replace each run of nine digits with a marker and five six-bit codewords
            int idx;
            int i,j,k;
            // The bound is re-read on each pass because each replacement shortens s by three
            // characters (nine digits become six characters).
            for (idx = 0; idx < s.length()-8; idx++) {
                // Counts up to nine consecutive digits starting at idx. k reaches 9 only for a
                // full run.
                for (k = 0, j = idx, i = 9; k < i && Character.isDigit(s.charAt(j)); j++, k++) {}
                if (k == i) {
                    // For example, "123456789" becomes the marker followed by groups 7, 22, 60,
                    // 52, 21, because 7*2^24 + 22*2^18 + 60*2^12 + 52*2^6 + 21 = 123456789. Nine
                    // digits never reach 2^30, so five six-bit groups hold any of them.
                    int dcount = Integer.parseInt(s.substring(idx,idx+9));
                    StringBuffer sb = new StringBuffer(s.length());
                    sb.append(s.substring(0,idx));
                    sb.append('\ufffb');
                    sb.append((char)(dcount >> 24 & 0x3F));
                    sb.append((char)(dcount >> 18 & 0x3F));
                    sb.append((char)(dcount >> 12 & 0x3F));
                    sb.append((char)(dcount >> 6 & 0x3F));
                    sb.append((char)(dcount >> 0 & 0x3F));
                    sb.append(s.substring(idx + 9));
                    s = sb.toString();
                }
            }
        }
        
        // Counts every symbol written, including switch symbols. encodeSymbol maps it to a
        // codeword number.
        int cw = 0;
        
        for (int idx = 0; idx < s.length(); idx++) {
            char c = s.charAt(idx);

            // A character outside the current set first gets one or more switch symbols, chosen by
            // looking up to four characters ahead. Positions past the end read as char 0.
            if (codeSets[currentSet].indexOf(c) < 0) {
                char c1,c2,c3,c4;
                c1 = (idx+1 < s.length()) ? s.charAt(idx+1) : 0;
                c2 = (idx+2 < s.length()) ? s.charAt(idx+2) : 0;
                c3 = (idx+3 < s.length()) ? s.charAt(idx+3) : 0;
                c4 = (idx+4 < s.length()) ? s.charAt(idx+4) : 0;
                // Going from set 1 to set 0, the length of the run of set-0 characters decides:
                // one gives SHIFTA, two give TWOSHIFTA, three or more give THREESHIFTA or LATCHA.
                // With three, a three-shift is used when the fourth character is in set 1, or when
                // the fourth is in neither set and the fifth is in set 1. Otherwise the code
                // latches.
                if (currentSet == 1 && codeSets[0].indexOf(c) >= 0) {
                    if (codeSets[0].indexOf(c1) >= 0) {
                        if (codeSets[0].indexOf(c2) >= 0) {
                            if (codeSets[1].indexOf(c3) >= 0)
                                encodeSymbol(THREESHIFTA, cw++);
                            else if (codeSets[0].indexOf(c3) >= 0)
                                encodeSymbol(LATCHA, cw++);
                            else  if (codeSets[1].indexOf(c4) >= 0)
                                encodeSymbol(THREESHIFTA, cw++);
                            else
                                encodeSymbol(LATCHA, cw++);
                        } else {
                            encodeSymbol(TWOSHIFTA, cw++);
                        }
                    } else {
                        encodeSymbol(SHIFTA, cw++);
                    }
                } else if (currentSet == 0 && codeSets[1].indexOf(c) >= 0 && codeSets[1].indexOf(c1) >= 0) {
                    if (codeSets[0].indexOf(c1) >= 0 && codeSets[0].indexOf(c2) >= 0) { 
                        encodeSymbol(SHIFTB, cw++);
                    } else {
                        encodeSymbol(LATCHB, cw++);
                    }
                } else if (codeSets[0].indexOf(c) >= 0) {                           // Set 1
                    encodeSymbol(SHIFTA, cw++);
                } else if (codeSets[1].indexOf(c) >= 0) {                           // Set 2
                    encodeSymbol(SHIFTB, cw++);
                } else if (codeSets[2].indexOf(c) >= 0) {                           // Set 3
                    encodeSymbol(SHIFTC, cw++);
                    if (codeSets[2].indexOf(c1) >= 0 
                        && codeSets[2].indexOf(c2) >= 0
                        && codeSets[2].indexOf(c3) >= 0)
                        encodeSymbol(LOCK, cw++);
                } else if (codeSets[3].indexOf(c) >= 0) {                           // Set 4
                    encodeSymbol(SHIFTD, cw++);
                    if (codeSets[3].indexOf(c1) >= 0 
                        && codeSets[3].indexOf(c2) >= 0
                        && codeSets[3].indexOf(c3) >= 0)
                        encodeSymbol(LOCK, cw++);
                } else if (codeSets[4].indexOf(c) >= 0) {                           // Set 5
                    encodeSymbol(SHIFTE, cw++);
                    if (codeSets[4].indexOf(c1) >= 0 
                        && codeSets[4].indexOf(c2) >= 0
                        && codeSets[4].indexOf(c3) >= 0)
                        encodeSymbol(LOCK, cw++);
                }
            }
            // If c is in no set, no switch symbol was written and this call throws
            // IllegalArgumentException.
            encodeSymbol(c, cw++);
        } 
        // Pad until encodeSymbol signals that the message is full
        try {
            int count = s.length();
            while (true) {
                // Pad symbols are written until encodeSymbol throws NegativeArraySizeException at
                // the first position past the data area. The catch swallows it because here it is
                // the normal end of the loop.
                encodeSymbol('\ufffc', cw++);
                count++;
            }
        } catch (NegativeArraySizeException e) {}
    }

    /**
     * Paints the symbol relative to x, y and returns moduleSize. It shifts the origin, paints the
     * bullseye rings, then one hexagon per dark bit, then thirteen cells that are present in every
     * symbol.
     */
    float drawBars(org.galteza.pdf2.PDFCanvas canvas, float x, float y) {
        // With the defaults (width 80, moduleSize 72), x moves right by (80 - 74.48)/2 + 1.24,
        // about 4.00, and y moves down by 72/1.9417, about 37.08.
        x +=   (width - moduleSize * 1.0344f) / 2
            + moduleSize/58f;
        y -= moduleSize / 1.9417f;

        // One style object is reused. setStyle is called again after each fill colour change so
        // the canvas picks up the new colour.
        PDFStyle style = new PDFStyle();

        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);
        // Six concentric circles alternate black and white with shrinking radii (10.97 down to
        // 1.4456 at moduleSize 72), each painted over the last so rings remain. The centre sits on
        // hexagon row 16, column 14 of drawHexagon's layout, 14 pitches across and 33-16 = 17 rows
        // up.
        canvas.drawCircle(x + 14 * moduleSize/29.0f, y + 17 * hexHeightFactor * moduleSize/29.0f, 10.9700f * moduleSize/72.0f);

        style.setFillColor(CMYKColorSpace.WHITE);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * moduleSize/29.0f, y + 17 * hexHeightFactor * moduleSize/29.0f, 9.07080f * moduleSize/72.0f);

        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * moduleSize/29.0f, y + 17 * hexHeightFactor * moduleSize/29.0f, 7.17160f * moduleSize/72.0f);

        style.setFillColor(CMYKColorSpace.WHITE);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * moduleSize/29.0f, y + 17 * hexHeightFactor * moduleSize/29.0f, 5.27240f * moduleSize/72.0f);

        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * moduleSize/29.0f, y + 17 * hexHeightFactor * moduleSize/29.0f, 3.34480f * moduleSize/72.0f);

        style.setFillColor(CMYKColorSpace.WHITE);
        canvas.setStyle(style);
        canvas.drawCircle(x + 14 * moduleSize/29.0f, y + 17 * hexHeightFactor * moduleSize/29.0f, 1.44560f * moduleSize/72.0f);

        // The fill stays black for all hexagons drawn below.
        style.setFillColor(CMYKColorSpace.BLACK);
        canvas.setStyle(style);

        // One hexagon per nonzero bit, in the cell given by gridPositions. Zero bits are left
        // unpainted.
        for (int i = 0; i < 864; i++) {
            if (codewordBits[i] != 0) {
                int pos = gridPositions[i];
                drawHexagon(canvas, x, y, pos >> 5, pos & 0x1F, moduleSize);
            }
        }

        // These thirteen cells are painted for every symbol whatever the data, including arrays
        // passed to the byte[] constructor.
        drawHexagon(canvas, x, y, 0, 28, moduleSize); 
        drawHexagon(canvas, x, y, 0, 29, moduleSize);
        drawHexagon(canvas, x, y, 9, 10, moduleSize);
        drawHexagon(canvas, x, y, 9, 11, moduleSize);
        drawHexagon(canvas, x, y, 10, 11, moduleSize);
        drawHexagon(canvas, x, y, 15, 7, moduleSize);
        drawHexagon(canvas, x, y, 16, 8, moduleSize);
        drawHexagon(canvas, x, y, 16, 20, moduleSize);
        drawHexagon(canvas, x, y, 17, 20, moduleSize);
        drawHexagon(canvas, x, y, 22, 10, moduleSize);
        drawHexagon(canvas, x, y, 23, 10, moduleSize);
        drawHexagon(canvas, x, y, 22, 17, moduleSize);
        drawHexagon(canvas, x, y, 23, 17, moduleSize);

        return moduleSize;
    }

    /**
     * Fills one hexagon at grid row i, column j. Rows are counted down from 33 rows above y, so
     * row 0 is the topmost, and odd rows shift half a pitch right. The side points lie size/2.4
     * from the centre and the top and bottom points width/2.4, which makes a regular pointy-topped
     * hexagon narrower than the pitch, so neighbours leave a gap.
     */
    private void drawHexagon(org.galteza.pdf2.PDFCanvas canvas, float x, float y, float i, float j, float moduleSize) {
        float size = moduleSize / 29.0f;
        float height = size * hexHeightFactor;
        float width = size * hexWidthFactor;
        float mod = 2.4f;

        // odd rows are offset by half a hexagon
        if (i % 2f == 1f) j = (float)(j + 0.5);

        // For example, row 3, column 5 is centred at x + 5.5*size and y + 30*height.
        x += j * size;
        y += (33 - i) * height;
        canvas.pathMove(x, y - width / mod);
        canvas.pathLine(x + size / mod, y - width / mod / 2);
        canvas.pathLine(x + size / mod, y + width / mod / 2);
        canvas.pathLine(x, y + width / mod);
        canvas.pathLine(x - size / mod, y + width / mod / 2);
        canvas.pathLine(x - size / mod, y - width / mod / 2);
        canvas.pathPaint();
    }

    /**
     * Affects only the horizontal centring in drawBars. The hexagon scale comes from moduleSize.
     */
    void setWidth(float width) {
        this.width = width;
    }

    void setHeight(float height) {
        // the height is fixed, so this is ignored
    }
}
