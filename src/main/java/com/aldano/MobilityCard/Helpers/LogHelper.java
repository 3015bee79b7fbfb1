/*
 * Writes messages at error level under a fixed tag only when Environment.isKons() is true;
 * startUsage and stopUsage do nothing.
 */
package com.aldano.MobilityCard.Helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Static class for logging actions of any kind
 */

public class LogHelper {
    public static void startUsage(Activity act) {
    }

    public static void stopUsage(Activity act) {
    }

    public static void log(Context context, String message) {
        if (Environment.isKons()) {
            Log.e("ClerverMobil", message);
        }
    }
}
