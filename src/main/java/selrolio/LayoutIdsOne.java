/*
 * Holds one fixed integer identifier as a public constant.
 */
package selrolio;

public final class LayoutIdsOne {
    public static final int contentPaddingId = 2130969364;
}
