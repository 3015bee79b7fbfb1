/*
 * Represents one fuel station result, adding a price, a fuel type and the price's timestamp to
 * Result, plus display helpers. The timestamp is held as epoch milliseconds and rebuilt as a Date,
 * an absolute time string or a relative German phrase. Prices are shown either split into leading
 * part and last digit or truncated to two decimals with a comma. getPriceLastDigit only reflects a
 * price after getPriceTwoDigits has run, because that method fills lastPriceDigit. Two instances
 * are equal when their ids match, ignoring case.
 */
package com.aldano.MobilityCard._fuelstationsearch.models;

import com.google.android.gms.maps.model.LatLng;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard._fuelstationsearch.Helper.Helper;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Fuel extends Result implements Serializable {

	/**
	 * Epoch milliseconds; getActuality builds a new Date from it on each call.
	 */
	private long actuality;
	private double price;
	private String fuelType;
	private String defNull = "Keine Angabe";
	
	/**
	 * Shared by all instances; getActuality-independent, its rounding mode is set on each
	 * getIconPrice call.
	 */
	private static final DecimalFormat twoDForm = new DecimalFormat("0.00");
	private String lastPriceDigit = "0";
	
	public Fuel() {};
	
	public Fuel(String name, String street, String city, String id, double price, String fuelType, Date actuality, LatLng position, LatLng relativePosition) {
		super(name, street, city, position, relativePosition, id);
		// "Super E5" in any case becomes "Super"; a null fuelType or actuality throws
		// NullPointerException here.
		this.fuelType = (fuelType.equalsIgnoreCase("Super E5") ? "Super" : fuelType);
		this.price = price;
		this.actuality = actuality.getTime();
	}
	
	public static String getFuelTypeXmlName(String _fuelType) {
		return Helper.fuelTypesXml.get(_fuelType);
	}

	@Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Fuel)) {
            return false;
        }
        Fuel f = (Fuel) other;
        return this.getId().equalsIgnoreCase(f.getId());
    }
	
	public void setActuality(Date actuality) {
		this.actuality = actuality.getTime();
	}

	public String getFuelType() {
		return fuelType;
	}
	
	public void setFuelType(String fuelType) {
		this.fuelType = fuelType;
	}

	public double getPrice() {
		return price;
	}
	
	/**
	 * Liefert den Preis ohne seine letzte Nachkommastelle; diese wird separat gemerkt.
	 * @return Der Preis ohne die letzte Stelle.
	 */
	public String getPriceTwoDigits() {
		// erst einmal umwandeln
		String priceString = String.valueOf(price);
		// sicherstellen, dass mindestens zwei Nachkommastellen vorhanden sind, benötigt ggf. eine 0 zusätzlich
		if(priceString.length() - priceString.indexOf('.') <= 3) {
			// The difference is the number of decimals plus one: 1.5 gives "1.5", difference 2,
			// becomes "1.500" and returns "1.50"; 1.55 becomes "1.550" and returns "1.55"; 1.559
			// keeps "9" as last digit and returns "1.55".
			if((priceString.length() - priceString.indexOf('.')) == 3)
				priceString += "0"; // nur eine Nachkommastelle vorhanden gewesen
			else priceString += "00"; // keine Nachkommastellen vorhanden gewesen
			lastPriceDigit = "0";
		} else {
			// die letzte Stelle separat behandeln
			lastPriceDigit = priceString.substring(priceString.length()-1);
		}
		// die letzte Stelle weglassen
		priceString = priceString.substring(0, priceString.length()-1);
		return priceString;
	}
	
	/**
	 * @return die letzte Stelle des Preises.
	 */
	public String getPriceLastDigit() {
		// Holds "0" until getPriceTwoDigits has run, then the digit from its latest call.
		return lastPriceDigit;
	}
	
	/**
	 * @return den Preis als kommagetrennte Zeichenkette der Form 99,99 €
	 */
	public String getIconPrice() {
		// formatiere den double-Wert auf zwei Nachkommastellen
        twoDForm.setRoundingMode(RoundingMode.DOWN);
        // Truncates, so 1.559 becomes "1,55 €"; 0.979 becomes "0,97 €".
        String toReturn = twoDForm.format(getPrice()).replace(".", ",");
        // Appends a space and the euro sign.
        return toReturn + " \u20AC";
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getActuality() {
		return new Date(actuality);
	}
	
	public String getActualityString() {
		// A new formatter per call, using the default locale and time zone.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm 'Uhr' (dd.MM.yyyy)");
        return df.format(actuality);
	}
	
	public String getActualityDiff() {
		Date now = new Date();
		long diff = (now.getTime() - actuality);
		String toReturn;
		// Under one hour, minutes are truncated: 90 seconds gives "vor einer Minute", under 60
		// seconds (or a future timestamp) gives "gerade eben".
		if((diff/(60*60*1000)) < 1) {
			int minDiff = (int) diff/(60*1000);
			if((minDiff) > 0) {
				if(minDiff == 1) toReturn = "vor einer Minute";
				else toReturn = "vor " + ((diff/(60*1000))) + " Minuten";
			}
			else toReturn = "gerade eben";
		} else {
			// Hours are rounded: 89 minutes gives 1.48, so "vor einer Stunde"; 90 minutes gives
			// 1.5, rounded to 2 hours.
			int hrs = (int) Math.round(diff/(60*60*1000f));
			if(hrs == 1) {
				toReturn = "vor einer Stunde";
			} else {
				toReturn = "vor " + hrs + " Stunden";
			}
		}
		return toReturn;
	}

	public String getDefNull() {
		return defNull;
	}
	
	public void setDefNull(String defNull) {
		this.defNull = defNull;
	}
}
