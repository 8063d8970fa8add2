package ads;

/**
 * What the settings screen hears of the ad side of the "disable ads" preference.
 */
public interface AdListener {
}
