/*
 * Loads brand font files from the app's assets and keeps each loaded Typeface in memory so later
 * requests reuse it. Callers take the shared instance from getInstance, then ask getTypeface for a
 * weight and brand pair; the first request for a pair reads the asset and stores it, and later
 * ones return the stored object.
 */
package com.aldano.uiframeworkpoc.helper;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceCache {

    private static TypefaceCache instance = null;
    /**
     * Keyed by weight and brand, as each pair has its own font.
     */
    private HashMap<String, Typeface> map = new HashMap<>();

    /**
     * Created lazily on first call; later calls return the same object, so all callers share one
     * map.
     */
    public static TypefaceCache getInstance() {
        if (instance == null){
            instance = new TypefaceCache();
        }
        return instance;
    }

    public Typeface getTypeface(AvailableTypefaces typeface, BrandTypeface brandTypeface, Context context){
        // The key joins the enum names, so Bold with Default gives "Bold/Default".
        Typeface result = map.get(typeface + "/" + brandTypeface);
        if (result == null){
            switch (typeface){
                case Bold:
                    if (brandTypeface == BrandTypeface.Default){
                        result = Typeface.createFromAsset(context.getAssets(), "fonts/VWHeadWeb-Bold.ttf");
                    } else if (brandTypeface == BrandTypeface.Copytext){
                        result = Typeface.createFromAsset(context.getAssets(), "fonts/VWTextWeb-Bold.ttf");
                    }
                    break;
                case Regular:
                    if (brandTypeface == BrandTypeface.Default){
                        result = Typeface.createFromAsset(context.getAssets(), "fonts/VWHeadWeb-Regular.ttf");
                    } else if (brandTypeface == BrandTypeface.Copytext){
                        result = Typeface.createFromAsset(context.getAssets(), "fonts/VWTextWeb-Regular.ttf");
                    }
                    break;
                case Semibold:
                    if (brandTypeface == BrandTypeface.Default){
                        //TODO Load correct font
                        result = Typeface.createFromAsset(context.getAssets(), "fonts/VWHeadWeb-Regular.ttf");
                    } else if (brandTypeface == BrandTypeface.Copytext){
                        result = Typeface.createFromAsset(context.getAssets(), "fonts/VWTextWeb-Regular.ttf");
                    }
                    break;
            }

            // A null result is stored too, but map.get still yields null for it, so that pair is
            // tried again next call.
            map.put(typeface + "/" + brandTypeface, result);

        }

        // Null when brandTypeface matched neither branch.
        return result;
    }

    public enum AvailableTypefaces{
        Bold,
        Regular,
        Semibold
    }

    public enum BrandTypeface{
        Default,
        Copytext
    }

}
