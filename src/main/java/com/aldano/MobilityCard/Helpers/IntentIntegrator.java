package com.aldano.MobilityCard.Helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.util.Collection;

/**
 * Starts a scan in the barcode scanner app through the zxing integration, which offers to install
 * the scanner when it is missing.
 */
public class IntentIntegrator {
    public static final Collection<String> QR_CODE_TYPES = com.google.zxing.integration.android.IntentIntegrator.QR_CODE_TYPES;

    private final com.google.zxing.integration.android.IntentIntegrator integrator;

    public IntentIntegrator(Activity activity) {
        integrator = new com.google.zxing.integration.android.IntentIntegrator(activity);
    }

    public void setTitleByID(int titleID) {
        integrator.setTitleByID(titleID);
    }

    public void setMessageByID(int messageID) {
        integrator.setMessageByID(messageID);
    }

    public void setButtonYesByID(int buttonYesID) {
        integrator.setButtonYesByID(buttonYesID);
    }

    public void setButtonNoByID(int buttonNoID) {
        integrator.setButtonNoByID(buttonNoID);
    }

    /**
     * Returns the install dialog when no scanner app is present, else null.
     */
    public AlertDialog initiateScan(Collection<String> desiredBarcodeFormats) {
        return integrator.initiateScan(desiredBarcodeFormats);
    }

    /**
     * Null when the activity result does not belong to a scan, so other results can be handled.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        com.google.zxing.integration.android.IntentResult result = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        return result == null ? null : new IntentResult(result);
    }
}
