/*
 * Stand-in for Google Play in-app billing (the IabHelper of Google's billing sample): a store that
 * answers unpaid.
 * - startSetup succeeds.
 * - queryInventoryAsync reports the store's details for the asked SKUs and the purchases the store
 *   holds for this user (ownedPurchases). Nothing in the app fills that list, so there are none;
 *   only a test may put a purchase there.
 * - launchPurchaseFlow fails, as no payment can be taken; handleActivityResult answers (true) only
 *   the request code launchPurchaseFlow started.
 * Results are posted to the main looper, as the library delivers them on the main thread.
 */
package com.aldano.MobilityCard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The store's products: SKU, title, price. */
    private static final String[][] PRODUCTS = {{"premium", "Premium", "2,99 €"}};

    /** The purchases the store holds for this user; no app code adds to it. */
    static final List<Purchase> ownedPurchases = new ArrayList<Purchase>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private int purchaseRequestCode = -1;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        logDebug("Querying inventory.");
        final Inventory inventory = new Inventory();
        for (Purchase purchase : ownedPurchases) {
            inventory.addPurchase(purchase);
        }
        if (querySkuDetails) {
            // details of the asked SKUs and of the owned ones, as far as the store sells them
            for (String[] product : PRODUCTS) {
                if ((moreSkus != null && moreSkus.contains(product[0])) || inventory.getPurchase(product[0]) != null) {
                    inventory.addSkuDetails(new SkuDetails(product[0], product[1], product[2]));
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("Constructing buy intent for " + sku + ", item type: inapp");
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        // no payment can be taken: the store refuses the buy intent
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishPurchase();
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode) {
            return false;
        }
        finishPurchase();
        return true;
    }

    private void finishPurchase() {
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Unable to buy item"), null);
        }
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
