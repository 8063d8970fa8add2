/*
 * Holds fixed integer resource identifiers as public constants; nothing computes them.
 */
package resourceids;

public final class ResourceIdsPrimary {
    public static final int firstId = 2130968621;
    public static final int secondId = 2130969114;
    public static final int thirdId = 2130969305;
}
