/*
 * Wraps a Google Play BillingClient and forwards its results to one BillingUpdatesListener. The
 * constructor builds the client with pending purchases enabled and this object as the purchase
 * listener, then connects and reports setup finished. Most requests are wrapped in Runnables and
 * passed to executeServiceRequest, which runs them at once when connected and otherwise reconnects
 * and runs them after setup. Live purchase updates and queryPurchases results both reach the
 * listener through onPurchasesUpdated. After destroy ends the connection, mBillingClient is null.
 */
package com.ft.login.activity;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.github.shadowsocks.ShadowsocksApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = BillingManager.class.getSimpleName();

    /**
     * Stored as the response code until a setup result arrives.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;

    private BillingClient mBillingClient;
    /**
     * Gates executeServiceRequest; set by setup callbacks and cleared on disconnect.
     */
    private boolean mIsServiceConnected;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Created on first use; each token passed to consumeAsync is added, and a repeated token is
     * stored once.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Last setup result code and message, read through the getters below.
     */
    private int mBillingClientResponseCode;
    private String mBillingClientResponseMessage;

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(BillingResult result, String purchaseToken);

        void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);

        void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryRecordList);

        /**
         * Raised by launchBillingFlow with key 4 when the SKU query succeeds but returns nothing,
         * and key 7 when the query fails.
         */
        void onShowResultsDialog(int key, int responseCode, String debugMessage);

        void onAcknowledgePurchaseResponse(BillingResult result);

        void onLaunchBillingFlowResponse(BillingResult result);
    }

    public BillingManager(BillingUpdatesListener updatesListener) {
        mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
        mBillingClientResponseMessage = "";

        Log.i(TAG, "Creating Billing client.");
        mBillingUpdatesListener = updatesListener;
        // Passing this as the listener makes the client deliver new purchases to
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(ShadowsocksApplication.getContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        Log.i(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
        });
    }

    public void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                // Synchronous lookup of in-app purchases; the result is fed through the same path
                // as live purchase updates.
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                onQueryPurchasesFinished(result);
            }
        };
        executeServiceRequest(queryToExecute);
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, then quit
        if (mBillingClient == null) {
            Log.i(TAG, "Billing client was null or result code (" + result.getResponseCode() + ")" + "was bad - quitting");
            return;
        }

        Log.i(TAG, "onQueryPurchasesFinished---");
        onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
    }

    /**
     * Calls the client directly, not through executeServiceRequest, so the client must already be
     * connected.
     */
    public void acknowledgePurchase(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                mBillingUpdatesListener.onAcknowledgePurchaseResponse(billingResult);
            }
        };
        mBillingClient.acknowledgePurchase(params, listener);
    }

    /**
     * Only queries the in-app purchase history and forwards it; nothing is consumed here.
     */
    public void queryAndConsumePurchase() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> list) {
                        mBillingUpdatesListener.onPurchaseHistoryResponse(result, list);
                    }

                });
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * Marks the service connected and runs the callback for any setup response code, including
     * errors.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.i(TAG, "Setup finished. Response code: " + result.getResponseCode());
                mBillingClientResponseCode = result.getResponseCode();
                mBillingClientResponseMessage = result.getDebugMessage();

                mIsServiceConnected = true;

                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Unlike the overload above, this one marks the service connected only on OK and runs nothing
     * afterwards.
     */
    public void startServiceConnection() {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.i(TAG, "Setup finished. Response code: " + result.getResponseCode());
                mBillingClientResponseCode = result.getResponseCode();
                mBillingClientResponseMessage = result.getDebugMessage();
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.i(TAG, "处理从帐单库更新购买的回调---");
        mBillingUpdatesListener.onPurchasesUpdated(result, purchases);
    }

    /**
     * Runs the SKU details query once connected and passes the result unchanged to the caller's
     * listener.
     */
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        listener.onSkuDetailsResponse(result, list);
                    }
                });
            }
        };
        executeServiceRequest(queryRequest);
    }

    /**
     * Queries details for skuList and launches the purchase flow for the first returned entry;
     * with two ids and two results, only the first is offered.
     */
    public void launchBillingFlow(final Activity activity, final String itemType, final List<String> skuList) {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                Log.i(TAG, "launchBillingFlow=");
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        Log.i(TAG, "onSkuDetailsResponse=" + result.getResponseCode() + ",getDebugMessage=" + result.getDebugMessage());
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (list.size() > 0) {
                                SkuDetails skuDetails = list.get(0);
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                Log.i(TAG, "Sku=" + sku + ",price=" + price);
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                                // The immediate result of launching the flow is reported here; the
                                // purchase outcome arrives later through onPurchasesUpdated.
                                mBillingUpdatesListener.onLaunchBillingFlowResponse(mBillingClient.launchBillingFlow(activity, flowParams));
                            } else {
                                mBillingUpdatesListener.onShowResultsDialog(4, result.getResponseCode(), result.getDebugMessage());
                            }
                        } else {
                            mBillingUpdatesListener.onShowResultsDialog(7, result.getResponseCode(), result.getDebugMessage());
                        }
                    }
                });
            }
        };
        executeServiceRequest(queryRequest);
    }

    /**
     * When isReplenishment is true, the consume result is not passed to the listener.
     */
    public void consumeAsync(final Purchase purchase, final boolean isReplenishment) {
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }
        mTokensToBeConsumed.add(purchase.getPurchaseToken());
        ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult result, String purchaseToken) {

                if (!isReplenishment) {
                    mBillingUpdatesListener.onConsumeFinished(result, purchaseToken);
                }
            }
        };

        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                mBillingClient.consumeAsync(consumeParams, onConsumeListener);
            }
        };
        executeServiceRequest(queryRequest);
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    public String getBillingClientResponseMessage() {
        return mBillingClientResponseMessage;
    }

    public BillingClient getBillingClient() {
        return mBillingClient;
    }

    public boolean isServiceConnected() {
        return mIsServiceConnected;
    }

    /**
     * When disconnected, the runnable becomes the setup callback, so it runs after reconnecting
     * even if setup returned an error code.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            Log.i(TAG, "feel free to introduce your retry policy here).");
            startServiceConnection(runnable);
        }
    }

    /**
     * Ends and nulls the client only when it is ready; otherwise the client is left in place.
     */
    public void destroy() {
        Log.i(TAG, "Destroying the manager.");
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }
}
