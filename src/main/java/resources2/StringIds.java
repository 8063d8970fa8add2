/*
 * Holds one fixed integer string identifier as a public constant.
 */
package resources2;

public final class StringIds {
    public static final int appNameId = 2131689472;
}
