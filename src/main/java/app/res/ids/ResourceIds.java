/*
 * Holds attrIds, a fixed array of eight ints, and four int constants, slotB to slotE, with values
 * three to six.
 */
package app.res.ids;

public final class ResourceIds {

    public static final int[] attrIds = {
        2130968715,
        2130968716,
        2130968719,
        2130968857,
        2130968858,
        2130968859,
        2130968860,
        2130969160
    };

    public static final int slotB = 3;
    public static final int slotC = 4;
    public static final int slotD = 5;
    public static final int slotE = 6;
}
