package ads;

/**
 * What the settings screen hears of the "disable ads" purchase.
 */
public interface PurchaseListener {
}
