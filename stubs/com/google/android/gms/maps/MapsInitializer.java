/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.MapsInitializer): the stand-in map needs
 * nothing loaded, so initialize does nothing.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
