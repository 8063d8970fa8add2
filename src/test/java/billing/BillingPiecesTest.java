/*
 * Unit checks for three billing helpers. ConsumeParams refuses to build without a purchase token.
 * FutureTimeoutRunnable cancels a future and runs its callback only when that future has not
 * finished. SkuDetailsResult compares and hashes by value, including when its list is null.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingPiecesTest {

    @Test
    public void consumeParamsNeedAToken() {
        assertThrows(IllegalArgumentException.class, () -> ConsumeParams.builder().build());
        assertEquals("token", ConsumeParams.builder().setPurchaseToken("token").build().getPurchaseToken());
    }

    @Test
    public void timeoutCancelsARunningFutureAndRunsItsCallback() {
        // This FutureTask is never run, so it is still pending when the timeout runnable fires.
        FutureTask<Void> running = new FutureTask<>(() -> null);
        AtomicBoolean called = new AtomicBoolean();
        new FutureTimeoutRunnable(running, () -> called.set(true)).run();
        assertTrue(running.isCancelled());
        assertTrue(called.get());

        // An already completed future: the timeout must neither cancel it nor run the callback.
        // called is reset first, so the true value left by the first case cannot pass the check.
        CompletableFuture<String> done = CompletableFuture.completedFuture("x");
        called.set(false);
        new FutureTimeoutRunnable(done, () -> called.set(true)).run();
        assertFalse(done.isCancelled());
        assertFalse(called.get());
    }

    @Test
    public void skuDetailsResultsAreEqualByValue() throws Exception {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(0).build();
        // SkuDetails is parsed from a minimal JSON holding only a product id and a type; this
        // constructor can throw JSONException, hence the throws clause.
        SkuDetails sku = new SkuDetails("{\"productId\":\"disable_ads\",\"type\":\"inapp\"}");
        // Both results share the same BillingResult and SkuDetails objects, so equality here
        // depends on the wrapping lists being compared by content.
        SkuDetailsResult one = new SkuDetailsResult(ok, Arrays.asList(sku));
        SkuDetailsResult same = new SkuDetailsResult(ok, Arrays.asList(sku));
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        // A null list differs from a non-null one. Two null-list results must still hash alike, so
        // hashCode has to accept a null list.
        assertNotEquals(one, new SkuDetailsResult(ok, null));
        assertEquals(new SkuDetailsResult(ok, null).hashCode(), new SkuDetailsResult(ok, null).hashCode());
    }
}
