package app.layout;

public final class LayoutIds {

    // Resource id kept as a raw value.
    public static final int MAIN_LAYOUT;

    static {
        // Set in a static block, so this is not a compile-time constant. Other classes read it at
        // run time, and it cannot be used as a switch case label. It must match the resource id
        // generated for the layout.
        MAIN_LAYOUT = 2130968913;
    }
}
