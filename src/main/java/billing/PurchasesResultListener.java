/*
 * Callback delivering a billing result together with a list of purchases.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResultListener {
    void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases);
}
