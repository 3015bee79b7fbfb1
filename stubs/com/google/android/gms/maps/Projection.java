/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.Projection): a snapshot of the camera that
 * converts between LatLng and pixels of the map view with Web Mercator. As in the library, the world
 * is 256 dp square at zoom 0 and doubles with each zoom level; the camera target is the view's centre.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float tileSize) {
        this.centerX = worldX(target);
        this.centerY = worldY(target);
        this.worldSize = tileSize * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(width / 2.0 + (worldX(location) - centerX) * worldSize),
                (int) Math.round(height / 2.0 + (worldY(location) - centerY) * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centerX + (point.x - width / 2.0) / worldSize,
                centerY + (point.y - height / 2.0) / worldSize);
    }

    /** Web Mercator x of a point, 0 (180 W) to 1 (180 E). */
    static double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0;
    }

    /** Web Mercator y of a point, 0 (north edge, about 85 N) to 1 (south edge). */
    static double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360.0 - 180.0);
    }
}
