/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.CameraUpdate): a camera move made by
 * CameraUpdateFactory, either a new target and/or zoom, or bounds to fit with padding (in a box of
 * width x height pixels, or in the map view when those are 0). GoogleMap.moveCamera applies it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int width;
    final int height;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
