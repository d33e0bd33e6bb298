/*
 * Unlike a real BillingClient, nothing here talks to a service: every answer comes from static
 * maps that all clients share and that outlive any one client, so what one client buys or consumes
 * is seen by the next.
 */
package com.lornevo.viewer.stubs;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener;
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener;
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ExternalOfferAvailabilityListener;
import com.android.billingclient.api.ExternalOfferInformationDialogListener;
import com.android.billingclient.api.ExternalOfferReportingDetailsListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service, which can't be had here. The real billing library
 * builds its clients through BillingClient.Builder; the shadow below makes build() hand out this
 * client instead, which answers from what the store holds, on the main thread as the library does.
 * The store holds no product and no purchase until the example or a test gives them. A purchase
 * flow ends unpaid (USER_CANCELED) unless a test handed over the purchase to deliver.
 */
public class PlayBillingStore extends BillingClient {
    private static final Map<String, ProductDetails> products = new LinkedHashMap<String, ProductDetails>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<String, Purchase>();
    private static Purchase toDeliver;
    /** The setup answer; a test may make setup fail. */
    public static int setupResponse = BillingResponseCode.OK;
    /** How many connections clients started, and the tokens acknowledged, for tests to read. */
    public static int connections;
    public static final List<String> acknowledged = new ArrayList<String>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private boolean ready;

    PlayBillingStore(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Gives the store a one-time product. */
    public static void giveInApp(String id, String title, String description, String formattedPrice,
                                 long priceMicros, String currency) throws Exception {
        give(product(id, ProductType.INAPP, title, description).put("oneTimePurchaseOfferDetails",
                price(formattedPrice, priceMicros, currency)));
    }

    /** Gives the store a subscription with one offer, whose pricing phases come from phase(). */
    public static void giveSubscription(String id, String title, String description, String offerToken,
                                        JSONObject... phases) throws Exception {
        JSONObject offer = new JSONObject().put("basePlanId", "base").put("offerIdToken", offerToken)
                .put("offerTags", new JSONArray()).put("pricingPhases", new JSONArray(phases));
        give(product(id, ProductType.SUBS, title, description)
                .put("subscriptionOfferDetails", new JSONArray().put(offer)));
    }

    public static JSONObject phase(String formattedPrice, long priceMicros, String currency, String billingPeriod,
                                   int recurrenceMode, int billingCycleCount) throws Exception {
        return price(formattedPrice, priceMicros, currency).put("billingPeriod", billingPeriod)
                .put("recurrenceMode", recurrenceMode).put("billingCycleCount", billingCycleCount);
    }

    /** The store owns this purchase: restore lists it, and its token may be consumed or acknowledged. */
    public static void own(Purchase purchase) {
        purchases.put(purchase.getPurchaseToken(), purchase);
    }

    /** The next purchase flow is paid and delivers this purchase. */
    public static void deliverNextPurchase(Purchase purchase) {
        toDeliver = purchase;
    }

    /** Empties the store: Robolectric keeps static state from test to test. */
    public static void reset() {
        products.clear();
        purchases.clear();
        toDeliver = null;
        connections = 0;
        acknowledged.clear();
        setupResponse = BillingResponseCode.OK;
    }

    private static JSONObject product(String id, String type, String title, String description) throws Exception {
        return new JSONObject().put("productId", id).put("type", type).put("title", title).put("name", title)
                .put("description", description);
    }

    private static JSONObject price(String formattedPrice, long priceMicros, String currency) throws Exception {
        return new JSONObject().put("formattedPrice", formattedPrice).put("priceAmountMicros", priceMicros)
                .put("priceCurrencyCode", currency);
    }

    private static void give(JSONObject json) throws Exception {
        // The library parses store answers itself; its JSON constructor is not public.
        Constructor<ProductDetails> parse = ProductDetails.class.getDeclaredConstructor(String.class);
        parse.setAccessible(true);
        ProductDetails details = parse.newInstance(json.toString());
        products.put(details.getProductId(), details);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        int code = setupResponse;
        connections++;
        // The client counts as ready the moment the connection starts, before the setup answer is
        // posted, and that answer is whatever setupResponse holds; the real client reports ready
        // only once the service has connected.
        ready = code == BillingResponseCode.OK;
        main.post(() -> listener.onBillingSetupFinished(result(code)));
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    /**
     * OK for every feature and even before any connection, where the real client answers
     * FEATURE_NOT_SUPPORTED or SERVICE_DISCONNECTED.
     */
    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.OK);
    }

    /**
     * Answers even when not connected, and ids the store doesn't hold are simply dropped rather
     * than reported as unfetched.
     */
    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<ProductDetails>();
        for (Object asked : params.zza()) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) asked;
            ProductDetails details = products.get(product.zza());
            if (details != null && details.getProductType().equals(product.zzb())) {
                found.add(details);
            }
        }
        main.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK),
                QueryProductDetailsResult.create(found, Collections.emptyList())));
    }

    /**
     * No purchase screen is shown and params and activity are ignored: the delivered purchase need
     * not match the product asked for, and it becomes owned straight away.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase purchase = toDeliver;
        toDeliver = null;
        if (purchase == null) {
            main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            own(purchase);
            main.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(purchase)));
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<Purchase>();
        for (Purchase purchase : purchases.values()) {
            ProductDetails details = products.get(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(params.zza())) {
                owned.add(purchase);
            }
        }
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        int code = purchases.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> listener.onConsumeResponse(result(code), token));
    }

    /**
     * Acknowledging only records the token; the Purchase object is left as given, so later queries
     * still report its acknowledged flag unchanged, unlike the real store.
     */
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean owned = purchases.containsKey(params.getPurchaseToken());
        if (owned) {
            acknowledged.add(params.getPurchaseToken());
        }
        main.post(() -> listener.onAcknowledgePurchaseResponse(
                result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    /**
     * Only CONNECTED or CLOSED, even before any connection; the real client also reports
     * DISCONNECTED and CONNECTING.
     */
    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.CLOSED;
    }

    /**
     * These throw instead of doing their real work.
     */
    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        throw new UnsupportedOperationException();
    }

    /** Makes the real library's builder hand out the store's client. */
    @Implements(BillingClient.Builder.class)
    public static class Builder {
        @RealObject
        private BillingClient.Builder real;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return real;
        }

        /**
         * The real builder refuses to build without a purchases listener; here a null listener is
         * accepted and fails only when a purchase flow's answer runs.
         */
        @Implementation
        protected BillingClient build() {
            return new PlayBillingStore(listener);
        }
    }
}
