/*
 * Value holder pairing a billing result with a SKU details list, with equality, hash code and
 * string form all built from both fields, so two holders with equal parts behave as one value.
 */
package billing;

import androidx.annotation.RecentlyNonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result of a SKU details query: the billing result and the SKU details list.
 */
public final class SkuDetailsResult {
    private final BillingResult billingResult;
    private final List<SkuDetails> skuDetailsList;

    @Override
    public String toString() {
        return "SkuDetailsResult(billingResult=" + this.billingResult + ", skuDetailsList=" + this.skuDetailsList + ")";
    }

    @Override
    public int hashCode() {
        BillingResult result = this.billingResult;
        // A null field hashes as 0, and the result's hash is scaled by 31 before the list's is
        // added. Example: hashes 2 and 5 give 2 * 31 + 5 = 67.
        int hash = (result != null ? result.hashCode() : 0) * 31;
        List<SkuDetails> list = this.skuDetailsList;
        return hash + (list != null ? list.hashCode() : 0);
    }

    @Override
    public boolean equals(@RecentlyNonNull Object other) {
        if (this != other) {
            if (other instanceof SkuDetailsResult) {
                SkuDetailsResult that = (SkuDetailsResult) other;
                // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so
                // holders with equal results and equal lists compare equal even when they are
                // different objects.
                if (Intrinsics.areEqual(this.billingResult, that.billingResult) && Intrinsics.areEqual(this.skuDetailsList, that.skuDetailsList)) {
                    return true;
                }
            }

            return false;
        }
        return true;
    }

    @RecentlyNonNull
    public final List<SkuDetails> getSkuDetailsList() {
        return this.skuDetailsList;
    }

    public SkuDetailsResult(@RecentlyNonNull BillingResult billingResult, List<? extends SkuDetails> skuDetailsList) {
        this.billingResult = billingResult;
        // The raw cast stores a list of any SkuDetails subtype as List<SkuDetails>; the same list
        // object is kept, not copied.
        this.skuDetailsList = (List) skuDetailsList;
    }
}
