package analytics;

/**
 * The app's shared connection to the measurement SDK.
 */
public interface AnalyticsApi {
}
