/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.model.CameraPosition): the camera's
 * target and zoom, as handed to GoogleMap.OnCameraChangeListener.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
