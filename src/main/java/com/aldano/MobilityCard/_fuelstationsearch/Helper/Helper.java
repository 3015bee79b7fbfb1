/*
 * Holds static fuel-type lookup tables, the service name used to fetch the display name, and a
 * dip-to-pixel conversion used when drawing map pins.
 */
package com.aldano.MobilityCard._fuelstationsearch.Helper;

import android.content.Context;
import android.util.TypedValue;

import java.util.HashMap;

public class Helper {


    public static final String ServiceName = "FuelPrices";

    /**
     * Maps a fuel label to a lowercase key. Note that "Super" maps to "normal", while "Super E10"
     * maps to "super".
     */
    public static final HashMap<String, String> fuelTypesXml = new HashMap<String, String>();

    static {
        fuelTypesXml.put("Super E10", "super");
        fuelTypesXml.put("Super", "normal");
        fuelTypesXml.put("SuperPlus", "superplus");
        fuelTypesXml.put("Diesel", "diesel");
        fuelTypesXml.put("Erdgas", "erdgas");
        fuelTypesXml.put("Autogas", "autogas");
    }

    /**
     * Maps a selection index string from "0" to "5" onto a label. The label for "1", "Super E5",
     * is not a key of fuelTypesXml.
     */
    public static final HashMap<String, String> fuelTypesUI = new HashMap<String, String>();
    static {
        fuelTypesUI.put("0", "Super E10");
        fuelTypesUI.put("1", "Super E5");
        fuelTypesUI.put("2", "SuperPlus");
        fuelTypesUI.put("3", "Diesel");
        fuelTypesUI.put("4", "Erdgas");
        fuelTypesUI.put("5", "Autogas");
    }

    /**
     * The pixel value is truncated to an int. For example, 9 dip at density 2.0 gives 18 px.
     */
    public static int dipsToPx(int dip, Context ctx) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dip,
                ctx.getResources().getDisplayMetrics());
    }
}
