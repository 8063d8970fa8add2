package helper;

/**
 * A callback the map screen holds with nothing to answer yet.
 */
public interface PlaceholderCallback {
}
