/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.model.Polyline): a line GoogleMap.addPolyline
 * drew, holding the points, colour and width its PolylineOptions had at that moment.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    final List<LatLng> points;
    final int color;
    final float width;

    public Polyline(PolylineOptions options) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.color = options.color;
        this.width = options.width;
    }
}
