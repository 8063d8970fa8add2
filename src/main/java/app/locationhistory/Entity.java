package app.locationhistory;

/**
 * Base class of the stored models: a point, a day entry, a monthly log and an account.
 */
public class Entity {
}
