/*
 * Loads the three bundled headline fonts from the app's assets on first request and keeps them in
 * one process-wide singleton map. Each later request for the same enum value returns the same
 * Typeface object without reading the font file again.
 */
package com.aldano.MobilityCard.Helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache {

	public enum AvailableTypefaces {
		Bold, Regular, Semibold
	}

	/**
	 * Created eagerly when the class loads, and getInstance always returns this object.
	 */
	private static TypefaceCache instance = new TypefaceCache();
	private final HashMap<AvailableTypefaces, Typeface> map;

	private TypefaceCache() {
		map = new HashMap<AvailableTypefaces, Typeface>();
	}

	public static TypefaceCache getInstance() {
		return instance;
	}

	public Typeface getTypeface(AvailableTypefaces identifier, Activity activity) {
		// Passes on the application context, so both overloads share one cache.
		return getTypeface(identifier, activity.getApplicationContext());		
	}
	
	public Typeface getTypeface(AvailableTypefaces identifier, Context applicationContext) {
		
		Typeface typeface = map.get(identifier);
		
		if (typeface == null) {
			
			switch (identifier) {
			case Bold:
				typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/VWHeadlineBlack.ttf");
				break;
				
			case Regular:
				typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/VWHeadlineBook.ttf");
				break;
				
			case Semibold:
				typeface = Typeface.createFromAsset(applicationContext.getAssets(), "fonts/VWHeadlineSemibold.ttf");
				break;
			}
			
			map.put(identifier, typeface);
		}

		return typeface;
	}
}
