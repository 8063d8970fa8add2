/*
 * Sells the single "disable ads" in-app product through the Play Billing client and records the
 * purchase in the account settings. load() must run first: it connects and, once setup reports OK,
 * asks Play for the product's details, which show() needs before it can open the purchase screen.
 * Play then calls onPurchasesUpdated on this object, the listener given to the client, and a
 * completed purchase of the product saves the ads-disabled flag through AccountUtils.
 */
package ads;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;

import app.locationhistory.AccountUtils;
import util.Logger;

/**
 * The "disable ads" purchase through Google Play billing. Ads go away only once Play reports the
 * purchase as made; without a store nothing is bought and the ads stay.
 */
public class AdManager implements PurchasesUpdatedListener {

    /**
     * The product id used both to query Play and to recognise the product among reported
     * purchases.
     */
    static final String SKU_DISABLE_ADS = "disable_ads";

    private final Context context;
    private final BillingClient billingClient;
    /**
     * Null until Play returns the product's details; show() does nothing while it is null.
     */
    private SkuDetails disableAds;

    public AdManager(Context context) {
        this.context = context;
        // With pending purchases enabled, a purchase can first be reported as pending and only
        // later as purchased.
        this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /** Connects to Play and looks up the product. */
    public void load() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // On any failed setup the product is never queried, so disableAds stays null and
                // show() only logs.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Logger.debug("billing unavailable " + result.getResponseCode());
                    return;
                }
                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                                .setSkusList(Collections.singletonList(SKU_DISABLE_ADS))
                                .setType(BillingClient.SkuType.INAPP).build(),
                        (detailsResult, details) -> {
                            // Only the first returned entry is kept, since the query names a
                            // single product.
                            if (details != null && !details.isEmpty()) {
                                disableAds = details.get(0);
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is only logged here, never reopened.
                Logger.debug("billing disconnected");
            }
        });
    }

    /** Starts the purchase, once Play has offered the product. */
    public void show(Activity activity) {
        if (disableAds == null) {
            Logger.debug("disable ads is not on offer");
            return;
        }
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(disableAds).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Cancelled or failed flows and a null purchase list change nothing.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases of the product fail the state check, so ads stay on until Play
            // reports the same purchase as purchased.
            if (purchase.getSkus().contains(SKU_DISABLE_ADS)
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                AccountUtils.saveAdsDisabled(context, true);
            }
        }
    }
}
