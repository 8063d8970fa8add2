package app.customtabs;

/**
 * What a client hears from a Custom Tabs session it opened.
 */
public class CustomTabsCallback {
}
