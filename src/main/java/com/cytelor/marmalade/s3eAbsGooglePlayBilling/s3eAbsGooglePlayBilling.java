/*
 * Connects native engine code to the Play Billing client. Native code calls the public s3e… entry
 * points, and each one checks the connection. It then either answers at once through a
 * safe_native_* wrapper, or starts an asynchronous client request whose listener answers later
 * through the same wrappers. Start builds the client and connects it; a successful setup sets
 * mIsServiceConnected, while a failure or disconnect schedules a restart with a doubling delay.
 * Product queries build up allProductDetailsList, which purchase requests search by ID, so product
 * information has to be requested before a purchase. Purchases are checked against the saved RSA
 * key, and native consume and acknowledge requests go through static queues one at a time.
 */
package com.cytelor.marmalade.s3eAbsGooglePlayBilling;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.lornevo.viewer.ActivityListener;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Registers as an ActivityListener so that onActivityCreate can publish the instance in
 * m_Activity. It also passes itself to the billing client as the PurchasesUpdatedListener, so the
 * outcome of every launchBillingFlow arrives in onPurchasesUpdated rather than as a return value.
 */
public class s3eAbsGooglePlayBilling extends ActivityListener implements PurchasesUpdatedListener {
    private static final String TAG = "s3eAbsGooglePlayBilling";
    /**
     * Held in mBillingClientResponseCode until the first setup callback stores the real response
     * code from the billing client.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    /**
     * Static handle on the listener instance, assigned in onActivityCreate.
     */
    public static s3eAbsGooglePlayBilling m_Activity = null;
    /**
     * True while a consumeAsync request is outstanding. It is set after the request is sent and
     * cleared by mConsumeFinishedListener only once the queue is empty, so later tokens wait in
     * m_IabConsumeQueue instead of overlapping.
     */
    public static boolean m_IsConsumeAsync = false;
    /**
     * Same role as m_IsConsumeAsync, but for acknowledgements sent through
     * s3eAbsGooglePlayBillingAcknowledgeItemOnOSThread.
     */
    public static boolean m_IsAcknowledgeAsync = false;
    /**
     * AcknowledgePurchaseResponseListener receives no token, so this field holds the token of the
     * acknowledgement in flight. The listener can then name it in the CONSUME callback. It returns
     * to "" when the queue drains.
     */
    public static String m_AcknowledgeToken = "";
    /**
     * Duplicate tokens are kept as separate entries, and each one gets its own request and its own
     * callback.
     */
    private static List<String> m_IabConsumeQueue = new ArrayList<String>(); // stores tokens for consumption waiting
    private static List<String> m_IabAcknowledgeQueue = new ArrayList<String>(); // stores tokens for acknowledging waiting

    /**
     * Written by the setup listener after every setup attempt, whether it succeeded or failed.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Product details built up from every successful query. It is never emptied between requests,
     * so products from earlier requests can still be found by
     * s3eAbsGooglePlayBillingRequestPurchase. Its order is not stable, because each merge goes
     * through a HashSet.
     */
    List<ProductDetails> allProductDetailsList = new ArrayList<ProductDetails>();
    /**
     * Set from the caller's arrays on each product request and reset to null at its start. A null
     * value means that kind of product was not requested.
     */
    List<String> inAppList = null;
    List<String> subsList = null;
    /**
     * Tells the product listener whether to build allProductDetailsList fresh or merge into it;
     * both queries of a request set it before sending.
     */
    boolean askedForInapp = true;
    /**
     * Static and bound to the main looper, so reconnect attempts always run on the UI thread. Stop
     * clears every pending message on it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The reconnect delay starts at 1000 ms, doubles after each scheduled retry, and is capped at
     * 4000 ms. It resets to the start value on a successful setup.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 4000L;
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Base64 text of an X.509-encoded RSA public key. verifyPurchase decodes it on every check,
     * and the backoff retry passes it back to start. While it is null, every purchase fails
     * verification.
     */
    private String base64Key_save;
    private BillingClient mBillingClient;
    /**
     * Gates every native entry point. It is set only by a successful setup and cleared on
     * disconnect or stop.
     */
    private boolean mIsServiceConnected;
    /**
     * The requested orientation saved by lockOrientation, which unlockOrientation later restores.
     */
    private int currentOrientation;
    /**
     * Taken from LoaderAPI at start and used to launch the billing flow and to pin the
     * orientation.
     */
    private Activity mActivity;

    /**
     * Returns 1 only for a null key. A return of 0 means a connection attempt has begun, not that
     * billing works. Success is reported later through the SETUP_FINISHED callback, while failures
     * keep retrying with backoff. Each call, including each retry, builds a new client.
     */
    public int s3eAbsGooglePlayBillingStart(String publicKey) {
        Log.d(TAG, "s3eAbsGooglePlayBillingStart called.");
        if (publicKey == null) {
            Log.d(TAG, "ERROR: No public key sent.");
            return 1;
        }
        // Saved after the null check, so a null key leaves an earlier key in place. The backoff
        // retry passes this saved value back in.
        base64Key_save = publicKey;

        mActivity = LoaderAPI.getActivity();

        // Pending one-time purchases are enabled, so onPurchasesUpdated can deliver purchases that
        // are not yet PURCHASED. setListener(this) routes those updates here.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this).build();
        Log.d(TAG, "Starting setup.");

        // The success action is empty, because the setup listener itself sets the connected flag
        // and notifies native code.
        startServiceConnection(new Runnable() {
            public void run() {
            }
        });

        return 0;
    }

    /**
     * mIsServiceConnected is cleared in every case, so entry points report billing as unavailable.
     * The client is ended and dropped, and a waiting reconnect is dropped too, so nothing
     * reconnects until the next start.
     */
    public void s3eAbsGooglePlayBillingStop() {
        Log.d(TAG, "Destroying the manager.");

        // Because the handler is static, passing null removes every queued reconnect from any
        // instance.
        handler.removeCallbacksAndMessages(null);
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mIsServiceConnected = false;
    }

    /**
     * Pins the screen to the orientation currently shown: a landscape configuration gives
     * SCREEN_ORIENTATION_LANDSCAPE, and any other value, including square or undefined, gives
     * portrait.
     */
    public void lockOrientation(Activity activity) {
        // The request in force before the lock, which unlockOrientation gives back.
        currentOrientation = activity.getRequestedOrientation();

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Restores whatever the most recent lockOrientation saved. Calls must come in lock-then-unlock
     * pairs on this instance.
     */
    public void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(currentOrientation);
    }

    /**
     * Returns 0 when billing is connected and 1 otherwise, the reverse of a boolean, to match the
     * native convention used by the other entry points.
     */
    public int s3eAbsGooglePlayBillingIsSupported() {
        if (!mIsServiceConnected)
            return 1;
        else
            return 0;
    }

    /**
     * Finds the product in allProductDetailsList by ID and launches the billing flow. Each local
     * failure is reported with code 3 through the PURCHASE callback. A launched purchase reports
     * nothing here; its result comes later through onPurchasesUpdated.
     */
    public void s3eAbsGooglePlayBillingRequestPurchase(String sku, boolean subscription, String payload) {
        Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase called for: " + sku);

        if (!mIsServiceConnected) {
            Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase Android Market Billing is not available");
            safe_native_PURCHASE_CALLBACK(3, "Android Market Billing is not available, did you call " +
                    "s3eAbsGooglePlayBillingStart?", null);
            return;
        }

        if (allProductDetailsList == null) {
            Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase allProductDetailsList == null");
            safe_native_PURCHASE_CALLBACK(3, "allProductDetailsList is NULL", null);
            return;
        }

        if (allProductDetailsList == null || allProductDetailsList.isEmpty()) {
            Log.e(TAG, "Список продуктов null или пуст");
            safe_native_PURCHASE_CALLBACK(3, "allProductDetailsList is empty", null);
            return;
        }

        ProductDetails product = null;

        // A linear search in which the first matching ID wins and null entries are skipped.
        // Because the list's order comes from a HashSet merge, the position of a product says
        // nothing about when it was queried.
        for (int i = 0; i < allProductDetailsList.size(); i++) {
            ProductDetails pd = allProductDetailsList.get(i);

            if (pd == null || pd.getProductId() == null) {
                Log.w(TAG, "Null ProductDetails или ProductId с индексом " + i);
                continue; // пропускаем
            }

            Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase searching sku ["
                    + i + "] == " + allProductDetailsList.get(i).getProductId()
                    + " ; looking for == " + sku);

            if (allProductDetailsList.get(i).getProductId().equals(sku)) {
                product = allProductDetailsList.get(i);
                break;
            }
        }

        // Reached when product information was never requested for this ID or the query did not
        // return it.
        if (product == null) {
            safe_native_PURCHASE_CALLBACK(3, "Product not found in allProductDetailsList", null);
            return;
        }

        Log.d(TAG, "s3eAbsGooglePlayBillingRequestPurchase mBillingClient.launchBillingFlow");

        BillingFlowParams billingFlowParams;
        String offerToken ="";

        // Takes the first non-empty offer token among the subscription offers. For example, offers
        // with tokens "" and "t1" give "t1". One-time products have no subscription offers, so the
        // token stays "" and the parameters are built without one.
        if (product.getSubscriptionOfferDetails() != null) {
            for (int i = 0; i < product.getSubscriptionOfferDetails().size(); i++) {
                offerToken = product.getSubscriptionOfferDetails().get(i).getOfferToken();
                if (!offerToken.isEmpty())
                    break;
            }
        }

        // A subscription product whose offers all have empty tokens also takes the branch without
        // a token.
        if (!offerToken.isEmpty() && !Objects.equals(offerToken, ""))
            billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams
                                    .newBuilder().setProductDetails(product).setOfferToken(offerToken)
                                    .build()))
                    .build();
        else
            billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams
                                    .newBuilder().setProductDetails(product)
                                    .build()))
                    .build();

        // launchBillingFlow returns once the flow has started, so the orientation is pinned only
        // for the launch call itself. The purchase result arrives separately.
        lockOrientation(mActivity);
        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
        unlockOrientation(mActivity);


    }

    /**
     * Hops onto the UI thread and returns at once; results come back through the LIST_PRODUCTS
     * callback.
     */
    public void s3eAbsGooglePlayBillingRequestProductInformation(final String[] inAppSkuList, final String[] subsSkuList) {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            public void run() {
                s3eAbsGooglePlayBillingRequestProductInformationOnOSThread(inAppSkuList, subsSkuList);
            }
        });
    }

    /**
     * Sends up to two queries, the subscription query first and then the in-app query. Each
     * successful reply triggers its own LIST_PRODUCTS callback carrying the whole merged list, so
     * a request with both kinds produces two callbacks. If both arrays are null or empty, no query
     * is sent and no callback follows.
     */
    public void s3eAbsGooglePlayBillingRequestProductInformationOnOSThread(String[] inAppSkuList, String[] subsSkuList) {

        Log.d(TAG, "s3eAbsGooglePlayBillingRequestProductInformation called for:");
        if (inAppSkuList != null) {
            Log.d(TAG, "inApp products list: " + Arrays.toString(inAppSkuList));
        }
        if (subsSkuList != null) {
            Log.d(TAG, "subs products list: " + Arrays.toString(subsSkuList));
        }
        if (!mIsServiceConnected) {
            Log.d(TAG, "s3eAbsGooglePlayBillingRequestProductInformation Android Market Billing is not available");
            safe_native_LIST_PRODUCTS_CALLBACK(3, "Android Market Billing is not available, did you call " +
                    "s3eAbsGooglePlayBillingStart?", null);
            return;
        }
        // Cleared so that a kind left out of this request is not carried over from the previous
        // one.
        inAppList = null;
        subsList = null;
        ArrayList<QueryProductDetailsParams.Product> productListInAppArray = new ArrayList<QueryProductDetailsParams.Product>();
        ArrayList<QueryProductDetailsParams.Product> productListSubsArray = new ArrayList<QueryProductDetailsParams.Product>();

        // Инапы
        if (inAppSkuList != null && inAppSkuList.length > 0) {
            inAppList = Arrays.asList(inAppSkuList);
            for (int i = 0; i < inAppList.size(); i++) {
                Log.d(TAG, "s3eAbsGooglePlayBillingRequestProductInformation inapp[" + i + "] = " + inAppList.get(i));

                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(inAppList.get(i)).setProductType(BillingClient.ProductType.INAPP)
                        .build();
                if (product != null)
                    productListInAppArray.add(product);

            }
        }

        //Подписки
        if (subsSkuList != null && subsSkuList.length > 0) {
            subsList = Arrays.asList(subsSkuList);
            for (int i = 0; i < subsList.size(); i++) {
                Log.d(TAG, "s3eAbsGooglePlayBillingRequestProductInformation subs[" + i + "] = " + subsList.get(i));
                productListSubsArray.add(QueryProductDetailsParams.Product.newBuilder().setProductId(subsList.get(i))
                        .setProductType(BillingClient.ProductType.SUBS).build());
            }

            // The subscription query is sent from inside this block, so it goes out only when
            // subscription IDs were given.
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productListSubsArray)
                            .build();
            askedForInapp = true;
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, mGotProductListener);
        }

        if (productListInAppArray.size() > 0) {

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productListInAppArray)
                            .build();
            askedForInapp = true;
            mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, mGotProductListener);
        }


    }

    /**
     * Every response is reported on its own. A failure passes its code with a null list. A success
     * merges the returned details and then sends the entire accumulated list, not only this
     * response's products.
     */
    ProductDetailsResponseListener mGotProductListener = new ProductDetailsResponseListener() {
        public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult) {
            List<ProductDetails> skuDetailsList = productDetailsResult.getProductDetailsList();
            if (skuDetailsList != null)
                Log.d(TAG, "onProductDetailsResponse Query products finished. skuDetailsList.size() " + skuDetailsList.size());
            else
                Log.d(TAG, "onProductDetailsResponse Query products finished. skuDetailsList.size() = null");

            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                // FEATURE_NOT_SUPPORTED gets its own message; every other failure code is passed
                // on with the plain text "error".
                if (result.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED)
                {
                    Log.e("TAG", "Feature not supported \"Please update PlayStore app\"");
                    safe_native_LIST_PRODUCTS_CALLBACK(result.getResponseCode(), "error:\"Please update PlayStore app\"", null);
                }
                else
                    safe_native_LIST_PRODUCTS_CALLBACK(result.getResponseCode(), "error", null);

            } else {
                // Both queries of one request set this flag to true before either answers, and
                // every response merges without duplicates.
                if (askedForInapp) {
                    askedForInapp = false;
                    if (allProductDetailsList == null) {
                        allProductDetailsList = new ArrayList<ProductDetails>(skuDetailsList);
                    } else {
                        addAllWithoutDuplicates(allProductDetailsList, skuDetailsList);
                    }
                } else {
                    addAllWithoutDuplicates(allProductDetailsList, skuDetailsList);
                }
                Log.d(TAG, "Query products was successful.");
                // Response code OK is 0, so native code sees 0 together with the full list.
                safe_native_LIST_PRODUCTS_CALLBACK(result.getResponseCode(), "", allProductDetailsList);
            }
        }
    };

    // Добавляем все уникальные продукты из additionalDetails в allDetails
    public void addAllWithoutDuplicates(List<ProductDetails> allDetails, List<ProductDetails> additionalDetails) {
        // Используем множество (HashSet) для исключения дубликатов
        Set<ProductDetails> uniqueDetails = new HashSet<>(allDetails);
        // Duplicates are judged by the equals and hashCode of ProductDetails. Duplicates that were
        // already in allDetails collapse too, and the resulting order is whatever the HashSet
        // iterates.
        uniqueDetails.addAll(additionalDetails);

        // Обновляем список allDetails
        allDetails.clear();
        // The list is refilled in place, so a field that refers to it sees the merged contents
        // without being reassigned.
        allDetails.addAll(uniqueDetails);
    }

    /**
     * Hops onto the UI thread; the result comes back as a single RESTORE callback.
     */
    public void s3eAbsGooglePlayBillingRestoreTransactions() {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            public void run() {
                s3eAbsGooglePlayBillingRestoreTransactionsOnOSThread();
            }
        });
    }

    /**
     * First queries in-app purchases and then, if subscriptions are supported, subscription
     * purchases. On success the two lists are joined and passed to onQueryPurchasesFinished, which
     * verifies each purchase and sends the RESTORE callback. Without billing it replies at once
     * with code 3.
     */
    public void s3eAbsGooglePlayBillingRestoreTransactionsOnOSThread() {
        Log.d(TAG, "s3eAbsGooglePlayBillingRestoreTransactions called.");

        if (!mIsServiceConnected) {
            safe_native_RESTORE_CALLBACK(3, "Android Market Billing is not available, did you call " +
                    "s3eAbsGooglePlayBillingStart?", null);
            return;
        }

        // Captured before the first query so that both log lines can report the time elapsed since
        // the restore began.
        final long time = System.currentTimeMillis();

        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> res) {
                        Log.i(TAG, "Querying purchases elapsed time: " +
                                (System.currentTimeMillis() - time) + "ms");

                        // The subscription query is sent whatever the in-app result was. When it
                        // succeeds, the in-app result is the one passed on. For example, an in-app
                        // failure with code 6 and a successful subscription query still end in an
                        // error callback with 6.
                        if (areSubscriptionsSupported()) {
                            mBillingClient.queryPurchasesAsync(
                                    QueryPurchasesParams.newBuilder()
                                            .setProductType(BillingClient.ProductType.SUBS)
                                            .build(),
                                    new PurchasesResponseListener() {
                                        public void onQueryPurchasesResponse(BillingResult result, List<Purchase> subsItems) {

                                            if (subsItems == null) {
                                                if (result == null)
                                                    Log.e(TAG, "Got an error subscriptionResult is null");
                                                else
                                                    Log.e(TAG, "Got an error subscriptionResult.getPurchasesList() is null");
                                            } else {
                                                Log.i(TAG, "Querying purchases and subscriptions elapsed time: " +
                                                        (System.currentTimeMillis() - time) + "ms");
                                                Log.i(TAG, "Querying subscriptions result code: " +
                                                        result.getResponseCode() + " res: " + subsItems.size());

                                                // A failed subscription query reports its code in
                                                // the one callback.
                                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                                                    if (subsItems != null && subsItems.size() > 0) {
                                                        // Subscription purchases are appended after the
                                                        // in-app ones, so the restore array lists in-app
                                                        // purchases first.
                                                        res.addAll(subsItems);
                                                    }
                                                    s3eAbsGooglePlayBilling.this.onQueryPurchasesFinished(billingResult, res);
                                                } else {
                                                    Log.e(TAG, "Got an error response trying to query subscription purchases");
                                                    s3eAbsGooglePlayBilling.this.onQueryPurchasesFinished(result, res);
                                                }
                                            }
                                        }
                                    });
                            // The subscription listener sends the one RESTORE callback.
                            return;
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                        } else {
                            Log.w(TAG, "queryPurchasesAsync() got an error response code: " + billingResult.getResponseCode());
                        }
                        // Without subscriptions, the in-app purchases alone make the callback.
                        s3eAbsGooglePlayBilling.this.onQueryPurchasesFinished(billingResult, res);
                    }
                }
        );
    }

    /**
     * An error code, or a client that stop has cleared, yields an error callback with a null
     * array. Otherwise each purchase is checked with verifyPurchase. Purchases that fail are
     * logged and dropped, and the callback still reports 0 for the ones left.
     */
    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, quit.
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            safe_native_RESTORE_CALLBACK(result.getResponseCode(), "error", null);
        } else {
            Log.d(TAG, "Query inventory was successful.");

            // On an OK result the purchase list is used directly, with no null check.
            int size = purchases.size();
            Log.d(TAG, "Inventory size = " + size);
            List<Purchase> verifiedPurchases = new ArrayList<Purchase>();
            for (int i = 0; i < size; i++) {
                Log.d(TAG, "Inventory item [" + i + "] state = " + purchases.get(i).getPurchaseState()
                        + "; json = " + purchases.get(i).getOriginalJson());
                if (verifyPurchase(purchases.get(i))) {
                    verifiedPurchases.add(purchases.get(i));
                } else {
                    Log.e(TAG, "Inventory item [" + i + "] signature verification failed - skipping");
                }
            }
            safe_native_RESTORE_CALLBACK(0, "", verifiedPurchases);
        }
    }

    /**
     * Both branches report through the CONSUME callback with the token. Consumable items are
     * consumed, and everything else is acknowledged through the queued path, so native code must
     * pass the right flag for the product.
     */
    public void s3eAbsGooglePlayBillingConsumeItem(final String token, boolean isConsumable) {
        // Эта функция вызывается и для подписок

        if (isConsumable) {
            //Инапы потребляемые
            LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
                public void run() {
                    s3eAbsGooglePlayBillingConsumeItemOnOSThread(token);
                }
            });
        } else {
            // Инапы непотребляемые
            // Подписки

            LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
                public void run() {
                    s3eAbsGooglePlayBillingAcknowledgeItemOnOSThread(token);
                }
            });
        }


    }

    /**
     * Consume
     */
    public void s3eAbsGooglePlayBillingConsumeItemOnOSThread(final String token) {
        Log.d(TAG, "s3eAbsGooglePlayBillingConsumeItem called for: " + token);

        // When not connected, the reply is sent right away and the token is not queued.
        if (!mIsServiceConnected) {
            safe_native_CONSUME_CALLBACK(token, 3, "Android Market Billing is not available, " +
                    "did you call s3eAbsGooglePlayBillingStart?");
            return;
        }

        // Queue the token if a consumption is already in progress
        if (m_IsConsumeAsync) {
            // A queued token gets no callback until mConsumeFinishedListener reaches it.
            m_IabConsumeQueue.add(token);
        } else {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(token).build();
            mBillingClient.consumeAsync(consumeParams, mConsumeFinishedListener);
            // The flag is set after the request is sent. Both this method and the listener check
            // the flag to decide between sending and queueing.
            m_IsConsumeAsync = true;
        }
    }

    // Callback for when a consumption is finished
    ConsumeResponseListener mConsumeFinishedListener =
            new ConsumeResponseListener() {
                // Reports the finished token, then starts the next queued token whether or not
                // this one succeeded. For tokens A, B and C sent back to back: A is sent while B
                // and C wait; A's reply triggers B, B's reply triggers C, and C's reply finds the
                // queue empty and clears the flag.
                public void onConsumeResponse(BillingResult result, String purchaseToken) {
                    int res = result.getResponseCode();
                    Log.d(TAG, "Consumption finished. Purchase token: " + purchaseToken + ", result: " + res);
                    safe_native_CONSUME_CALLBACK(purchaseToken, res, "");
                    if (m_IabConsumeQueue.size() > 0) {
                        Log.d(TAG, "Is queue for consume with size " + m_IabConsumeQueue.size());
                        // The queue is drained from its start, so tokens run first in, first out.
                        String nextToken = m_IabConsumeQueue.get(0);
                        // remove(Object) deletes the first equal entry, which is the one just read
                        // from index 0, so a duplicated token is handled one copy at a time.
                        m_IabConsumeQueue.remove(nextToken);
                        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                .setPurchaseToken(nextToken).build();
                        mBillingClient.consumeAsync(consumeParams, mConsumeFinishedListener);
                    } else {
                        m_IsConsumeAsync = false;
                    }
                }
            };

    /**
     * Acknowledge
     */
    public void s3eAbsGooglePlayBillingAcknowledgeItemOnOSThread(final String token) {
        Log.d(TAG, "s3eAbsGooglePlayBillingAcknowledgeItem called for: " + token);

        if (!mIsServiceConnected) {
            // Acknowledgement results share the CONSUME callback, so native code handles both
            // kinds with one handler keyed by token.
            safe_native_CONSUME_CALLBACK(token, 3, "Android Market Billing is not available, " +
                    "did you call s3eAbsGooglePlayBillingStart?");
            return;
        }

        // Queue the token if an acknowledgement is already in progress
        if (m_IsAcknowledgeAsync) {
            m_IabAcknowledgeQueue.add(token);
        } else {
            // Stored before the request, because the response listener can learn the token only
            // from this field.
            m_AcknowledgeToken = token;
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(token).build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgeFinishedListener);
            m_IsAcknowledgeAsync = true;
        }
    }

    // Callback for when a purchase is acknowledge
    AcknowledgePurchaseResponseListener mAcknowledgeFinishedListener = new AcknowledgePurchaseResponseListener() {

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult result) {
            int res = result.getResponseCode();
            Log.d(TAG, "Acknowledge finished, result: " + res);
            safe_native_CONSUME_CALLBACK(m_AcknowledgeToken, res, "");
            if (m_IabAcknowledgeQueue.size() > 0) {
                Log.d(TAG, "Is queue for acknowledge with size " + m_IabAcknowledgeQueue.size());
                String nextToken = m_IabAcknowledgeQueue.get(0); // first in, first out
                m_IabAcknowledgeQueue.remove(nextToken);
                m_AcknowledgeToken = nextToken;
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(nextToken).build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, mAcknowledgeFinishedListener);
            } else {
                m_IsAcknowledgeAsync = false;
                m_AcknowledgeToken = "";
            }
        }
    };

    /**
     * Every wrapper catches UnsatisfiedLinkError, so a missing native library only costs a verbose
     * log line. The purchase is copied into the flat S3eBillingPurchase form before it crosses
     * over.
     */
    private static void safe_native_PURCHASE_CALLBACK(int response, String ss, Purchase p) {
        S3eBillingPurchase s3ePurchase = null;
        if (p != null) {
            s3ePurchase = new S3eBillingPurchase(p);
        }
        try {
            native_PURCHASE_CALLBACK(response, ss, s3ePurchase);
        } catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "No native handlers installed for safe_native_PURCHASE_CALLBACK, we received "
                    + response + " " + ss);
        }
    }

    /**
     * A null list is passed on as a null array, which is how error replies look to native code. A
     * non-null list is converted entry by entry, in list order.
     */
    private static void safe_native_LIST_PRODUCTS_CALLBACK(int response, String ss, List<ProductDetails> items) {
        S3eBillingItemInfo[] billingItems;
        try {
            if (items != null) {
                billingItems = new S3eBillingItemInfo[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    billingItems[i] = new S3eBillingItemInfo(items.get(i));
                }
                native_LIST_PRODUCTS_CALLBACK(response, ss, billingItems);
            } else {
                native_LIST_PRODUCTS_CALLBACK(response, ss, null);
            }
        } catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "No native handlers installed for " +
                    "native_LIST_PRODUCTS_CALLBACK, we received "
                    + response + " " + ss);
        }
    }

    /**
     * Each purchase is converted with S3eBillingPurchase, which keeps only the first product ID of
     * a purchase.
     */
    private static void safe_native_RESTORE_CALLBACK(int response, String ss, List<Purchase> items) {
        S3eBillingPurchase[] billingItems;
        try {
            if (items != null) {
                billingItems = new S3eBillingPurchase[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    billingItems[i] = new S3eBillingPurchase(items.get(i));
                }

                native_RESTORE_CALLBACK(response, ss, billingItems);
            } else {
                native_RESTORE_CALLBACK(response, ss, null);
            }
        } catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "No native handlers installed for " +
                    "safe_native_RESTORE_CALLBACK, we received "
                    + response + " " + ss);
        }
    }

    /**
     * Carries the token first, then the response code and a message that is empty on completion.
     */
    private static void safe_native_CONSUME_CALLBACK(String s, int response, String ss) {
        try {
            native_CONSUME_CALLBACK(s, response, ss);
        } catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "No native handlers installed for " +
                    "safe_native_CONSUME_CALLBACK, we received "
                    + response + " " + ss);
        }
    }

    /**
     * Sent only when setup succeeds; failed setups retry without notifying native code.
     */
    private static void safe_native_SETUP_FINISHED_CALLBACK(int response, String ss) {
        try {
            native_SETUP_FINISHED_CALLBACK(response, ss);
        } catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "No native handlers installed for " +
                    "native_SETUP_FINISHED_CALLBACK, we received "
                    + response + " " + ss);
        }
    }

    private static void safe_native_SERVICE_DISCONNECTED_CALLBACK() {
        try {
            native_SERVICE_DISCONNECTED_CALLBACK();
        } catch (UnsatisfiedLinkError e) {
            Log.v(TAG, "No native handlers installed for " +
                    "native_SERVICE_DISCONNECTED_CALLBACK");
        }
    }

    /**
     * Implemented in the native library. If it is not loaded, calling these throws
     * UnsatisfiedLinkError, which the safe_native_* wrappers absorb.
     */
    public static native void native_PURCHASE_CALLBACK(int response, String ss, S3eBillingPurchase p);
    public static native void native_LIST_PRODUCTS_CALLBACK(int response, String ss, S3eBillingItemInfo[] p);
    public static native void native_RESTORE_CALLBACK(int response, String ss, S3eBillingPurchase[] p);
    public static native void native_CONSUME_CALLBACK(String s, int response, String ss);
    public static native void native_SETUP_FINISHED_CALLBACK(int response, String ss);
    public static native void native_SERVICE_DISCONNECTED_CALLBACK();

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreate");
        m_Activity = this;

    }

    @Override
    public boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {
        Log.d(TAG, "handleActivityResult(" + requestCode + "," + responseCode + "," + intent);

        return false;
    }


    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated result code: " + responseCode);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK result with a null list sends no callback at all. Otherwise each purchase
                // produces its own PURCHASE callback through handleSuccessfulPurchase.
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        Log.d(TAG, "onPurchasesUpdated purchase = " + purchase.getOriginalJson());
                        handleSuccessfulPurchase(purchase);
                    }
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                // The literal 1 is the value of USER_CANCELED in the billing library's response
                // codes.
                safe_native_PURCHASE_CALLBACK(1, "user cancelled the purchase flow - skipping", null);
                break;

            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ERROR:
                Log.w(TAG, "Retryable error occurred: " + result.getDebugMessage());
                // No PURCHASE callback is sent here. One follows only if reconnecting or
                // refreshing fails.
                retryPurchaseOperation();
                break;

            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "Fatal billing error occurred: " + result.getDebugMessage());
                safe_native_PURCHASE_CALLBACK(responseCode, "Fatal billing error: " + result.getDebugMessage(), null);
                break;

            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                Log.d(TAG, "Purchase failed with ITEM_NOT_OWNED - refreshing purchases");
                // Refreshes subscription purchases and acknowledges any that are owned but not yet
                // acknowledged. Nothing is reported unless that query fails.
                refreshPurchases();
                break;

            default:
                Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + responseCode);
                safe_native_PURCHASE_CALLBACK(responseCode, "error", null);
                break;
        }
    }

    /**
     * A purchase that fails verification is reported as ERROR with no purchase data. A verified
     * purchase is reported with code 0 whatever its state, so a PENDING purchase also arrives as a
     * success, and native code must check m_PurchaseState. Acknowledgement is started for
     * PURCHASED items, but the callback does not wait for its result.
     */
    private void handleSuccessfulPurchase(Purchase purchase) {
        if (!verifyPurchase(purchase)) {
            Log.e(TAG, "Purchase signature verification failed");
            safe_native_PURCHASE_CALLBACK(BillingClient.BillingResponseCode.ERROR,
                    "purchase signature verification failed", null);
            return;
        }
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            acknowledgePurchase(purchase.getPurchaseToken());
        }
        safe_native_PURCHASE_CALLBACK(0, "purchase successful", purchase);
    }

    /**
     * Checks the Base64 signature against the UTF-8 bytes of the original JSON, using SHA1withRSA
     * and the saved key. A null key, signature or JSON returns false. Malformed Base64 or key data
     * ends in the catch and also returns false.
     */
    private boolean verifyPurchase(Purchase purchase) {
        if (base64Key_save == null || purchase.getSignature() == null || purchase.getOriginalJson() == null) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64Key_save, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Sends an acknowledgement directly, outside m_IabAcknowledgeQueue, and sends no native
     * callback. A failure is only logged.
     */
    private void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken).build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Failed to acknowledge purchase: " + result.getDebugMessage());
            }
        });
    }

    private void retryPurchaseOperation() {
        lockOrientation(mActivity);
        // The no-argument Handler is tied to the calling thread's looper. After 2000 ms it
        // reconnects the existing client rather than building a new one, and on success it
        // refreshes purchases.
        new Handler().postDelayed(() -> mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    refreshPurchases();
                } else {
                    safe_native_PURCHASE_CALLBACK(result.getResponseCode(), "Failed to reconnect billing client", null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "Billing service disconnected");
            }
        }), 2000); // 2-second delay for retry
        unlockOrientation(mActivity);
    }

    /**
     * Queries only subscription purchases. Verified ones that are PURCHASED but unacknowledged are
     * acknowledged through acknowledgePurchase. Only a failed query reaches native code.
     */
    private void refreshPurchases() {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (result, purchases) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && !purchase.isAcknowledged() && verifyPurchase(purchase)) {
                        acknowledgePurchase(purchase.getPurchaseToken());
                    }
                }
            } else {
                safe_native_PURCHASE_CALLBACK(result.getResponseCode(), "Failed to refresh purchases", null);
            }
        });
    }

    private void retryBillingServiceConnectionWithExponentialBackoff() {
        Log.d(TAG, "retryBillingServiceConnectionWithExponentialBackoff: " + reconnectMilliseconds);
        // Retries by calling the whole start method again with the saved key, so each attempt
        // builds a new client.
        handler.postDelayed(() -> s3eAbsGooglePlayBillingStart(base64Key_save), reconnectMilliseconds);
        // The delay is doubled after scheduling, so the first retry waits 1000 ms and the next
        // ones 2000, 4000, 4000, and so on, since min(8000, 4000) is 4000.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * executeOnSuccess runs only after a successful setup and after native code has been told. A
     * failed setup retries through backoff and never runs it.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if (responseCode == BillingClient.BillingResponseCode.OK) {

                    // The billing client is ready. You can query purchases here.

                    reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                    // Set before the native callback, so native code reacting to SETUP_FINISHED
                    // can call the entry points at once.
                    mIsServiceConnected = true;
                    safe_native_SETUP_FINISHED_CALLBACK(0, "Setup successful.");
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    Log.d(TAG, "Setup failed. Try retryBillingServiceConnectionWithExponentialBackoff: " + responseCode);
                    retryBillingServiceConnectionWithExponentialBackoff();
                }
                // Stored after both branches, so the field holds the latest setup code whether it
                // succeeded or failed.
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Cleared first, so entry points report billing as unavailable until a restart
                // succeeds.
                mIsServiceConnected = false;
                Log.d(TAG, "Setup failed. Try retryBillingServiceConnectionWithExponentialBackoff");
                retryBillingServiceConnectionWithExponentialBackoff();
            }
        });
    }

    /**
     * Asks the client synchronously. Any code other than OK counts as unsupported, and restore
     * then skips the subscription query.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Flat copy of one ProductDetails that is passed to native code. A null product or a null
     * product type leaves every field null and the offer list empty. A failure during conversion
     * keeps the fields filled so far.
     */
    public static class S3eBillingItemInfo {

        public String m_ProductID;
        public String m_Title;
        public String m_Description;
        public String m_FormattedPrice;
        public String m_PriceCurrencyCode;
        public String m_PriceAmountMicros;
        public String m_Price;
        public String m_Type;
        public List<SubscriptionOfferPricingPhases> subscriptionOfferPricingPhasesList = new ArrayList<SubscriptionOfferPricingPhases>();

        public S3eBillingItemInfo(ProductDetails productDetails) {

            if (productDetails == null) {
                Log.e(TAG, "Product details is null");
                return;
            }
            if (productDetails.getProductType() == null) {
                Log.e(TAG, "Product type is null");
                return;
            }

            try {
                Log.d(TAG, "productDetails:  ============================== ");
                Log.d(TAG, "productDetails: " + productDetails.getProductId() + " S3eBillingItemInfo productDetails.getProductId() = " + productDetails.getProductId() + " ; productDetails.getType() = " + productDetails.getProductType());

                m_ProductID = productDetails.getProductId();
                m_Title = productDetails.getTitle();
                if ("com.lornevo.petbox.joysetold".equals(m_Title))
                    Log.d(TAG, "productDetails:  =====" + m_Title);
                m_Description = productDetails.getDescription();
                m_Type = productDetails.getProductType(); // subs or inapp

                Log.d(TAG, "   ------------------------------ ");
                Log.d(TAG, String.format("productDetails: %s  m_Name = %s   m_Type = %s",
                        String.valueOf(productDetails.getProductId()),
                        String.valueOf(productDetails.getName()),
                        String.valueOf(m_Type)));


                // "inapp" and "subs" are the values of the billing library's ProductType
                // constants. Any other type leaves the price fields null.
                if (productDetails.getProductType().equals("inapp")) {

                    ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();

                    if (offerDetails != null) {
                        m_FormattedPrice = offerDetails.getFormattedPrice();
                        m_PriceCurrencyCode = offerDetails.getPriceCurrencyCode();
                        // Despite its name, this field holds whole currency units as a decimal
                        // string, because micros are scaled by 0.000001; for example, 1,000,000
                        // micros gives "1.0".
                        m_PriceAmountMicros = (offerDetails.getPriceAmountMicros() * 0.000001) + "";

                        // Holds the same formatted text as m_FormattedPrice.
                        m_Price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    } else {
                        Log.i(TAG, "offerDetails is empty");
                    }

                } else if (productDetails.getProductType().equals("subs")) {
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();

                    if (subscriptionOfferDetails != null) {

                        // Every offer is added to the list, but the price fields are overwritten
                        // on each pass, so they end up holding the values of the last offer's last
                        // pricing phase.
                        for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetails) {
                            SubscriptionOfferPricingPhases subscriptionOfferPricingPhases = new SubscriptionOfferPricingPhases();
                            subscriptionOfferPricingPhases.make(offerDetails);
                            subscriptionOfferPricingPhasesList.add(subscriptionOfferPricingPhases);

                            m_Price = subscriptionOfferPricingPhases.m_sub_price_string;
                            m_PriceAmountMicros = subscriptionOfferPricingPhases.m_sub_price + "";
                            m_PriceCurrencyCode = subscriptionOfferPricingPhases.m_sub_currency_code;
                        }

                    } else {
                        Log.i(TAG, "subscriptionOfferDetails is empty");
                    }

                } else {
                    Log.i(TAG, "convertProductDetails() unknown product type " + productDetails.getProductType());
                }

            } catch (Exception e) {
                Log.e(TAG, "Conversion failed: " + e.getMessage());
            }

        }
    }

    /**
     * Copies the fields of a Purchase that native code reads. Only the first product ID is kept,
     * and auto-renewal becomes 1 or 0.
     */
    public static class S3eBillingPurchase {

        public S3eBillingPurchase(Purchase p) {
            m_OrderID = p.getOrderId();
            m_PackageID = p.getPackageName();
            m_ProductId = p.getProducts().get(0);
            m_PurchaseTime = p.getPurchaseTime();
            m_PurchaseState = p.getPurchaseState();
            m_PurchaseToken = p.getPurchaseToken();
            m_DeveloperPayload = p.getDeveloperPayload();
            m_AutoRenewing = (p.isAutoRenewing() ? 1 : 0);
            m_JSON = p.getOriginalJson();
            m_Signature = p.getSignature();
        }

        public String m_OrderID;
        public String m_PackageID;
        public String m_ProductId;
        public long m_PurchaseTime;
        public int m_PurchaseState;
        public String m_PurchaseToken;
        public String m_DeveloperPayload;
        public int m_AutoRenewing;
        public String m_JSON;
        public String m_Signature;
    }

    /**
     * Summarizes one subscription offer. The private fields are read directly by
     * S3eBillingItemInfo, which is allowed because both are nested in the same outer class.
     */
    private static class SubscriptionOfferPricingPhases {
        private ProductDetails.SubscriptionOfferDetails details;
        private String m_sub_price_string;
        private double m_sub_price;
        private String m_sub_currency_code;
        private String m_sub_billing_period;
        private int m_sub_billing_cycle_count;
        private String recurrence_mode;
        public List<ProductDetails.PricingPhase> pricingPhases;

        /**
         * Walks the pricing phases in order and overwrites the scalar fields each time, so they
         * end with the last phase. For example, a free trial phase followed by a monthly paid
         * phase leaves the monthly price, period and currency. An exception stops the walk and
         * keeps the values set so far.
         */
        public void make(ProductDetails.SubscriptionOfferDetails offerDetails) {
            try {
                pricingPhases = offerDetails.getPricingPhases().getPricingPhaseList();
                for (ProductDetails.PricingPhase pricingPhase : pricingPhases) {

                    m_sub_price_string = pricingPhase.getFormattedPrice();
                    // Converted from micros to whole units in the same way as the in-app price.
                    m_sub_price = pricingPhase.getPriceAmountMicros() * 0.000001;

                    m_sub_currency_code = pricingPhase.getPriceCurrencyCode();
                    m_sub_billing_period = pricingPhase.getBillingPeriod();
                    m_sub_billing_cycle_count = pricingPhase.getBillingCycleCount();
                    // Maps the library's recurrence constants to text; any value it does not know
                    // also becomes "NONE".
                    switch (pricingPhase.getRecurrenceMode()) {
                        case ProductDetails.RecurrenceMode.INFINITE_RECURRING:
                            recurrence_mode = "INFINITE";
                            break;
                        case ProductDetails.RecurrenceMode.FINITE_RECURRING:
                            recurrence_mode = "FINITE";
                            break;
                        case ProductDetails.RecurrenceMode.NON_RECURRING:
                        default:
                            recurrence_mode = "NONE";
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Failed to convert subscription offer pricing phases", e);
            }
        }
    }

}
