/*
 * Stand-in for Google Play in-app billing (SkuDetails of Google's billing sample): a product of the
 * store, its SKU, title and price text.
 */
package com.aldano.MobilityCard.util;

public class SkuDetails {
    final String sku;
    final String title;
    final String price;

    SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }
}
