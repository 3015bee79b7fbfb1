/*
 * Stand-in for Google Play in-app billing (Purchase of Google's billing sample): a purchase the store
 * holds, its SKU and developer payload. Only the store (IabHelper.ownedPurchases) makes one.
 */
package com.aldano.MobilityCard.util;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
