/*
 * Holds fixed integer drawable identifiers as public constants; nothing here computes them.
 */
package resources2;

public final class DrawableIds {
    public static final int profileIcon = 2130837532;
    public static final int coverIcon = 2130837533;
    public static final int trackIcon = 2130837534;
    public static final int settingsIcon = 2130837535;
}
