package com.aldano.MobilityCard.Helpers;

/**
 * Result of a barcode scan, wrapping the zxing integration's IntentResult.
 */
public class IntentResult {
    private final com.google.zxing.integration.android.IntentResult result;

    IntentResult(com.google.zxing.integration.android.IntentResult result) {
        this.result = result;
    }

    /**
     * The scanned contents; null when the scan was cancelled.
     */
    public String getContents() {
        return result.getContents();
    }
}
