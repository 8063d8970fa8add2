/*
 * Three fixed integer constants grouped in one holder class.
 */
package resources;

public final class ResourceIdsB {
    public static final int firstId = 2131296477;
    public static final int secondId = 2131296689;
    public static final int thirdId = 2131296791;
}
