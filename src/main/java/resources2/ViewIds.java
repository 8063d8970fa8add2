/*
 * Holds fixed integer view identifiers as public constants; nothing computes them.
 */
package resources2;

public final class ViewIds {
    public static final int toolbarId = 2131361794;
    public static final int listId = 2131361821;
    public static final int footerId = 2131361833;
}
