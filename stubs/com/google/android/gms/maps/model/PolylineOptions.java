/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.model.PolylineOptions): points, colour and
 * width of a line for GoogleMap.addPolyline. Defaults as in the library: black, 10 px.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    int color = 0xff000000;
    float width = 10.0f;

    public PolylineOptions add(LatLng... points) {
        Collections.addAll(this.points, points);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
