package com.aldano.MobilityCard.util;

/** Puts a purchase into the billing stand-in's store, as a user's earlier purchase; clear() empties the store. */
public final class OwnedPurchases {
    public static void add(String sku) {
        IabHelper.ownedPurchases.add(new Purchase(sku, ""));
    }

    public static void clear() {
        IabHelper.ownedPurchases.clear();
    }
}
