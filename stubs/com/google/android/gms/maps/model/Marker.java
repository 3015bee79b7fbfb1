/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.model.Marker): a marker that GoogleMap.addMarker
 * placed, with the map's id for it ("m0", "m1", ...) and the values of its MarkerOptions.
 * showInfoWindow marks its info window as shown; as in the library a marker without a title shows none.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    final LatLng position;
    String title;
    final String snippet;
    final BitmapDescriptor icon;
    final float anchorU;
    final float anchorV;
    boolean infoWindowShown;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void showInfoWindow() {
        if (title != null) {
            infoWindowShown = true;
        }
    }
}
