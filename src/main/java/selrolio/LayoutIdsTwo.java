/*
 * Holds fixed integer dimension-style identifiers as public constants.
 */
package selrolio;

public final class LayoutIdsTwo {
    public static final int cardMarginId = 2131165348;
    public static final int cardPaddingId = 2131165349;
    public static final int cardElevationId = 2131165350;
}
