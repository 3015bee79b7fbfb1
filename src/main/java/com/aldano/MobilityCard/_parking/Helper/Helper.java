/*
 * Static constants and German display helpers for the parking feature. They cover a payment-method
 * code-to-name map filled once at class load, a dip-to-pixel conversion, and mappings from a day
 * index and a price amount to German labels.
 */
package com.aldano.MobilityCard._parking.Helper;

import android.content.Context;
import android.util.TypedValue;

import java.util.HashMap;

public class Helper {
	public static final String ServiceName = "Parking";
	public static final String defNull = "Keine Angabe";
	/**
	 * Keys are the strings "0" to "13"; looking up any other key returns null.
	 */
	public static final HashMap<String, String> paymentMethodsDE = new HashMap<String, String>();

	static {
		paymentMethodsDE.put("0", "Unbekannt");
		paymentMethodsDE.put("1", "Münzen");
		paymentMethodsDE.put("2", "Scheine");
		paymentMethodsDE.put("3", "Giro");
		paymentMethodsDE.put("4", "Geldkarte");
		paymentMethodsDE.put("5", "VisaCard");
		paymentMethodsDE.put("6", "MasterCard");
		paymentMethodsDE.put("7", "Amex");
		paymentMethodsDE.put("8", "DinersClub");
		paymentMethodsDE.put("9", "Handy");
		paymentMethodsDE.put("10", "Apcoa Park-Kreditkarte");
		paymentMethodsDE.put("11", "Kundenkarte");
		paymentMethodsDE.put("12", "Parkwertkarte");
		paymentMethodsDE.put("13", "Eurocard");
	}

	/**
	 * Applies COMPLEX_UNIT_DIP to the argument. At density 2.0 an input of 10 gives 20, and the
	 * cast drops any fraction.
	 */
	public static int dipsToPx(int dip, Context ctx) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Only 0, 1 and 6 are mapped; any other value returns null. Case 1 comes last, so it needs no
	 * break.
	 */
	public static String translateDayOfWeek(int i) {
		String day = null;
		switch (i) {
		case 0:
			day = "Sonntag";
			break;
		case 6:
			day = "Samstag";
			break;
		case 1:
			day = "Werktags";
		}
		return day;
	}

	/**
	 * The three branches cover every int, so the initial value is always replaced. A negative
	 * value gives "Keine Angabe", 0 gives "Kostenlos", and a positive value gives its decimal
	 * string, e.g. 3 gives "3".
	 */
	public static String translateAmount(int i) {
		String Amount = "Keine Angabe";
		if (i < 0) {
			Amount = "Keine Angabe";
		} else if (i == 0) {
			Amount = "Kostenlos";
		} else if (i > 0) {
			Amount = String.valueOf(i);
		}
		return Amount;

	}

}
