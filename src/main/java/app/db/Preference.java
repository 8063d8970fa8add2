package app.db;

/**
 * A stored long value under a key.
 */
public class Preference {

    public String key;
    public Long longValue;

    /**
     * longValue is a boxed Long, so it may be null.
     */
    public Preference(String key, Long longValue) {
        this.key = key;
        this.longValue = longValue;
    }
}
