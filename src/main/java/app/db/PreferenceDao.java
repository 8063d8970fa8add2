package app.db;

/**
 * Long values kept by key in the Preference table.
 */
public interface PreferenceDao {

    void insert(Preference preference);

    /**
     * Returns a boxed Long, so check for null before unboxing.
     */
    Long getLongValue(String key);
}
