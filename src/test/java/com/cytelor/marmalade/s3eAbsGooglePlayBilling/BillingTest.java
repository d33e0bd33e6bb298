/*
 * Tests the billing extension end to end under Robolectric. Each test builds ViewerActivity, takes
 * the billing extension it created, and stocks the PlayBillingStore stub with a gems product and a
 * vip subscription. Purchases are JSON signed with a test RSA key whose public half is passed to
 * Start. The callbacks native receives are read back from the NativeGame stub by name. Work the
 * extension posts runs only when a test idles or advances the main looper.
 */
package com.cytelor.marmalade.s3eAbsGooglePlayBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling.S3eBillingItemInfo;
import com.cytelor.marmalade.s3eAbsGooglePlayBilling.s3eAbsGooglePlayBilling.S3eBillingPurchase;
import com.lornevo.viewer.GameTest;
import com.lornevo.viewer.ViewerActivity;
import com.lornevo.viewer.stubs.NativeGame;
import com.lornevo.viewer.stubs.PlayBillingStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends GameTest {
    /**
     * One key pair serves every test in the class; purchase signs with its private half, and key
     * gives Start the public half.
     */
    private static KeyPair keys;
    private ViewerActivity activity;
    private s3eAbsGooglePlayBilling billing;

    @Before
    public void startGame() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        // Read after setup, which ran onCreate and so constructed the extension.
        billing = s3eAbsGooglePlayBilling.m_Activity;
        PlayBillingStore.giveInApp("gems", "Gems", "A bag of gems", "$1.99", 1_990_000, "USD");
        PlayBillingStore.giveSubscription("vip", "VIP", "VIP monthly", "vip-offer",
                PlayBillingStore.phase("Free", 0, "USD", "P1W", ProductDetails.RecurrenceMode.FINITE_RECURRING, 1),
                PlayBillingStore.phase("$4.99", 4_990_000, "USD", "P1M", ProductDetails.RecurrenceMode.INFINITE_RECURRING, 0));
    }

    private static String key() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Builds the purchase JSON and signs its UTF-8 bytes with SHA1withRSA; with signedWell false
     * the lowest bit of the first signature byte is flipped, so the JSON is unchanged but the
     * signature no longer matches key().
     */
    private static Purchase purchase(String product, String token, boolean signedWell) throws Exception {
        String json = new JSONObject().put("orderId", "order-" + token).put("packageName", "com.lornevo.viewer")
                .put("productId", product).put("purchaseTime", 1000).put("purchaseToken", token)
                .put("acknowledged", false).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        byte[] signed = signature.sign();
        if (!signedWell) {
            signed[0] ^= 1;
        }
        return new Purchase(json, Base64.encodeToString(signed, Base64.NO_WRAP));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each entry holds one callback's arguments, in the order native received them.
     */
    private static List<Object[]> received(String name) {
        return NativeGame.calls(name);
    }

    private void startAndFetchProducts() {
        billing.s3eAbsGooglePlayBillingStart(key());
        idle();
        billing.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gems"}, new String[] {"vip"});
        idle();
    }

    private List<String> consumed() {
        List<String> tokens = new ArrayList<>();
        for (Object[] call : received("CONSUME")) {
            // A token a consumed with result 0 gives "a=0".
            tokens.add(call[0] + "=" + call[1]);
        }
        return tokens;
    }

    @Test
    public void startConnectsAndANullKeyKeepsTheSavedKey() throws Exception {
        // With no key saved yet, Start(null) returns 1 and billing is not supported; with a key,
        // Start returns 0 and setup finishes with 0 once the looper runs.
        assertEquals(1, billing.s3eAbsGooglePlayBillingStart(null));
        assertEquals(1, billing.s3eAbsGooglePlayBillingIsSupported());
        assertEquals(0, billing.s3eAbsGooglePlayBillingStart(key()));
        idle();
        assertEquals(0, received("SETUP_FINISHED").get(0)[0]);
        assertEquals(0, billing.s3eAbsGooglePlayBillingIsSupported());

        // A second Start(null) still returns 1, yet the saved key stays: the purchase signed with
        // it is reported with 0 below.
        assertEquals(1, billing.s3eAbsGooglePlayBillingStart(null));
        billing.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gems"}, null);
        idle();
        PlayBillingStore.deliverNextPurchase(purchase("gems", "t1", true));
        billing.s3eAbsGooglePlayBillingRequestPurchase("gems", false, "");
        idle();
        assertEquals(0, received("PURCHASE").get(0)[0]);
    }

    @Test
    public void productInformationGivesPricesAndPhasesOnceEach() throws Exception {
        billing.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gems"}, null);
        // Asked before Start, the request fails at once with 3, without idling.
        assertEquals(3, received("LIST_PRODUCTS").get(0)[0]);

        startAndFetchProducts();
        // Asking a second time still yields the two products, not four.
        billing.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gems"}, new String[] {"vip"});
        idle();
        List<Object[]> lists = received("LIST_PRODUCTS");
        // Element 2 of the latest callback holds the items; their order is not fixed, so gems is
        // found by id.
        S3eBillingItemInfo[] items = (S3eBillingItemInfo[]) lists.get(lists.size() - 1)[2];
        assertEquals(2, items.length);
        S3eBillingItemInfo gems = items[0].m_ProductID.equals("gems") ? items[0] : items[1];
        S3eBillingItemInfo vip = items[0] == gems ? items[1] : items[0];
        // The formatted price fills both price fields, and 1_990_000 micros comes back as the text
        // "1.99".
        assertEquals(List.of("Gems", "A bag of gems", "inapp", "$1.99", "$1.99", "USD", "1.99"), List.of(gems.m_Title,
                gems.m_Description, gems.m_Type, gems.m_FormattedPrice, gems.m_Price, gems.m_PriceCurrencyCode,
                gems.m_PriceAmountMicros));
        // The subscription is priced by its $4.99 recurring phase, not by the free week.
        assertEquals(List.of("subs", "$4.99", "USD", "4.99"),
                List.of(vip.m_Type, vip.m_Price, vip.m_PriceCurrencyCode, vip.m_PriceAmountMicros));
        assertEquals(1, vip.subscriptionOfferPricingPhasesList.size());
        Object offer = ((List<?>) vip.subscriptionOfferPricingPhasesList).get(0);
        // The offer's phases are read by reflection; the free week comes first.
        List<?> phases = (List<?>) field(offer.getClass(), "pricingPhases").get(offer);
        assertEquals("P1W", ((ProductDetails.PricingPhase) phases.get(0)).getBillingPeriod());
        assertEquals(2, phases.size());
    }

    @Test
    public void purchaseIsVerifiedAcknowledgedAndReported() throws Exception {
        billing.s3eAbsGooglePlayBillingStart(key());
        idle();
        billing.s3eAbsGooglePlayBillingRequestPurchase("gems", false, "");
        // A purchase before products are fetched fails with 3, and so does a product that was
        // never fetched.
        assertEquals(3, received("PURCHASE").get(0)[0]);
        billing.s3eAbsGooglePlayBillingRequestProductInformation(new String[] {"gems"}, new String[] {"vip"});
        idle();
        billing.s3eAbsGooglePlayBillingRequestPurchase("sword", false, "");
        assertEquals(3, received("PURCHASE").get(1)[0]);

        // The requested orientation is set before the purchase and checked after it, so the flow
        // must leave it as it found it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        PlayBillingStore.deliverNextPurchase(purchase("gems", "good", true));
        billing.s3eAbsGooglePlayBillingRequestPurchase("gems", false, "");
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        Object[] paid = received("PURCHASE").get(2);
        assertEquals(0, paid[0]);
        assertEquals("good", ((S3eBillingPurchase) paid[2]).m_PurchaseToken);
        // The verified purchase's token is acknowledged with the store.
        assertEquals(List.of("good"), PlayBillingStore.acknowledged);

        // Three failures follow: a purchase whose signature fails gives 6 with no purchase object,
        // a request with nothing queued in the store gives 1, and a store update with
        // DEVELOPER_ERROR and no purchases gives 5.
        PlayBillingStore.deliverNextPurchase(purchase("vip", "tampered", false));
        billing.s3eAbsGooglePlayBillingRequestPurchase("vip", true, "");
        idle();
        billing.s3eAbsGooglePlayBillingRequestPurchase("gems", false, "");
        idle();
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.DEVELOPER_ERROR).build(), null);
        List<Object[]> purchases = received("PURCHASE");
        assertEquals(List.of(6, 1, 5), List.of(purchases.get(3)[0], purchases.get(4)[0], purchases.get(5)[0]));
        assertNull(purchases.get(3)[2]);
    }

    @Test
    public void restoreSendsOneCallbackWithTheVerifiedPurchases() throws Exception {
        // The forged purchase fails verification and is left out; the two good ones come back in
        // one callback, in the order they were owned.
        PlayBillingStore.own(purchase("gems", "g", true));
        PlayBillingStore.own(purchase("vip", "v", true));
        PlayBillingStore.own(purchase("gems", "forged", false));
        billing.s3eAbsGooglePlayBillingStart(key());
        idle();
        billing.s3eAbsGooglePlayBillingRestoreTransactions();
        idle();
        List<Object[]> restores = received("RESTORE");
        assertEquals(1, restores.size());
        S3eBillingPurchase[] restored = (S3eBillingPurchase[]) restores.get(0)[2];
        assertEquals(0, restores.get(0)[0]);
        assertEquals(List.of("g", "v"), List.of(restored[0].m_PurchaseToken, restored[1].m_PurchaseToken));
    }

    @Test
    public void consumeAndAcknowledgeRunQueuedTokensInOrder() throws Exception {
        for (String token : List.of("a", "b", "c", "x", "y", "z")) {
            PlayBillingStore.own(purchase("gems", token, true));
        }
        billing.s3eAbsGooglePlayBillingStart(key());
        idle();
        for (String token : List.of("a", "b", "c", "unknown")) {
            // Consumable requests, including a token the store does not own, which is reported
            // with 8.
            billing.s3eAbsGooglePlayBillingConsumeItem(token, true);
        }
        idle();
        for (String token : List.of("x", "y", "z")) {
            // Non-consumable requests are acknowledged rather than consumed, yet still reported
            // through CONSUME, after the first batch.
            billing.s3eAbsGooglePlayBillingConsumeItem(token, false);
        }
        idle();
        assertEquals(List.of("a=0", "b=0", "c=0", "unknown=8", "x=0", "y=0", "z=0"), consumed());
        assertEquals(List.of("x", "y", "z"), PlayBillingStore.acknowledged);
    }

    @Test
    public void stopEndsTheConnectionAndAnyWaitingRetry() {
        billing.s3eAbsGooglePlayBillingStart(key());
        idle();
        billing.s3eAbsGooglePlayBillingStop();
        // After Stop, billing is reported as unsupported again.
        assertEquals(1, billing.s3eAbsGooglePlayBillingIsSupported());

        // The second setup fails and Stop comes before its retry; 10 s later the store has seen
        // only two connections, and setup finished only for the first.
        PlayBillingStore.setupResponse = BillingResponseCode.SERVICE_UNAVAILABLE;
        billing.s3eAbsGooglePlayBillingStart(key());
        idle();
        billing.s3eAbsGooglePlayBillingStop();
        PlayBillingStore.setupResponse = BillingResponseCode.OK;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, PlayBillingStore.connections);
        assertEquals(1, received("SETUP_FINISHED").size());
        assertEquals(1, billing.s3eAbsGooglePlayBillingIsSupported());
    }

    @Test
    public void failedSetupIsRetriedAfterOneTwoFourAndFourSeconds() {
        PlayBillingStore.setupResponse = BillingResponseCode.SERVICE_UNAVAILABLE;
        billing.s3eAbsGooglePlayBillingStart(key());
        idle();
        List<Integer> connections = new ArrayList<>();
        // Each pair of waits straddles one retry: 999 ms shows no retry yet and 1 ms more shows
        // it, so retries land 1, 2, 4 and 4 s after each failure, reaching 5 connections at 11 s.
        for (long wait : new long[] {999, 1, 1999, 1, 3999, 1, 3999, 1}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
            connections.add(PlayBillingStore.connections);
        }
        assertEquals(List.of(1, 2, 2, 3, 3, 4, 4, 5), connections);
        // No setup callback is sent while retries are still pending.
        assertTrue(received("SETUP_FINISHED").isEmpty());

        PlayBillingStore.setupResponse = BillingResponseCode.OK;
        // The next retry, 4 s later, succeeds, and setup finishes with 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, received("SETUP_FINISHED").get(0)[0]);
        assertEquals(0, billing.s3eAbsGooglePlayBillingIsSupported());
    }
}
