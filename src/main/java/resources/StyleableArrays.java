/*
 * Holds fixed integer constants: three state values, two index values and seven int arrays, all
 * set at compile or class-load time and never computed from input.
 */
package resources;

public final class StyleableArrays {
    /**
     * The state constants run 0, 1 and 2, and the index constants 0 and 1, so the two groups share
     * values.
     */
    public static final int stateNone = 0;
    public static final int stateFirst = 1;
    public static final int stateSecond = 2;
    public static final int indexZero = 0;
    public static final int indexOne = 1;
    public static final int[] attrsGroupA = {
        16843173, 16843551, 16844359, 2130968621,
        2130969114
    };
    public static final int[] attrsGroupB = {
        2130969021, 2130969022, 2130969023, 2130969024,
        2130969025, 2130969026, 2130969027
    };
    public static final int[] attrsGroupC = {
        16844082, 16844083, 16844095,
        16844143, 16844144, 2130969019,
        2130969028, 2130969029, 2130969030,
        2130969598
    };
    public static final int[] attrsGroupD = {
        16842755, 16842960, 16842961
    };
    /**
     * attrsGroupH holds the first and third entries of attrsGroupD, in the same order.
     */
    public static final int[] attrsGroupH = {
        16842755, 16842961
    };
    public static final int[] attrsGroupK = {
        16843165, 16843166, 16843169,
        16843170, 16843171, 16843172,
        16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };
    /**
     * attrsGroupL shares its first entry with the first entry of attrsGroupA.
     */
    public static final int[] attrsGroupL = {
        16843173, 16844052
    };
}
