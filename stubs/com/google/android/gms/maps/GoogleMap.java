/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.GoogleMap). It draws nothing; it keeps what
 * the app gives it so the app's code runs as on a device:
 * - markers (ids "m0", "m1", ...), polylines and tile overlays in lists; clear() empties them;
 * - the listeners; the map-loaded callback runs once the map view is laid out (at once when it already
 *   is), and a tap on the map view goes to the map-click listener with the tapped LatLng;
 * - the camera: moveCamera and animateCamera (which ends at once) set target and zoom (bounds with
 *   padding give their centre and the zoom that fits them) and tell the camera-change listener;
 * - getProjection maps LatLng to the view's pixels for the current camera (see Projection);
 * - getMyLocation gives the device's newest last known location (gps or network provider);
 * - tile overlays are asked for the tiles under the camera whenever it or the view size changes.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final View view;
    /** Size of a 256 dp map tile in pixels. */
    private final float tileSize;
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;

    LatLng target = new LatLng(0, 0);
    float zoom = MIN_ZOOM;
    boolean myLocationEnabled;
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    OnMarkerClickListener onMarkerClickListener;
    OnMapClickListener onMapClickListener;
    OnCameraChangeListener onCameraChangeListener;
    OnMapLoadedCallback onMapLoadedCallback;
    InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View view) {
        this.view = view;
        this.tileSize = 256 * view.getResources().getDisplayMetrics().density;
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                loadTiles();
                mapLoaded();
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && onMapClickListener != null) {
                    Point point = new Point((int) event.getX(), (int) event.getY());
                    onMapClickListener.onMapClick(getProjection().fromScreenLocation(point));
                }
                return true;
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        loadTiles();
        return overlay;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** As in the library, this needs the my-location layer enabled. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            throw new IllegalStateException("MyLocation layer not enabled");
        }
        LocationManager locationManager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Runs the callback once, when the map view has been laid out (at once if it already is). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (view.isLaidOut()) {
            mapLoaded();
        }
    }

    private void mapLoaded() {
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight(), tileSize);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            int width = update.width;
            int height = update.height;
            if (width == 0 || height == 0) {
                width = view.getWidth();
                height = view.getHeight();
                if (width == 0 || height == 0) {
                    // as in the library: newLatLngBounds(bounds, padding) needs a laid-out map
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                }
            }
            double west = Projection.worldX(update.bounds.southwest);
            double east = Projection.worldX(update.bounds.northeast);
            if (east < west) {
                east += 1;
            }
            double north = Projection.worldY(update.bounds.northeast);
            double south = Projection.worldY(update.bounds.southwest);
            target = Projection.fromWorld((west + east) / 2, (north + south) / 2);
            double scale = Math.min((width - 2 * update.padding) / ((east - west) * tileSize),
                    (height - 2 * update.padding) / ((south - north) * tileSize));
            zoom = clampZoom((float) (Math.log(scale) / Math.log(2)));
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = clampZoom(update.zoom);
            }
        }
        loadTiles();
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(new CameraPosition(target, zoom));
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Asks every tile overlay for the tiles (at the nearest whole zoom) that the view shows. */
    private void loadTiles() {
        if (tileOverlays.isEmpty()) {
            return;
        }
        int z = Math.round(zoom);
        int n = 1 << z;
        double tilePixels = tileSize * Math.pow(2, zoom - z);
        double centerX = Projection.worldX(target) * n;
        double centerY = Projection.worldY(target) * n;
        double halfWidth = view.getWidth() / 2.0 / tilePixels;
        double halfHeight = view.getHeight() / 2.0 / tilePixels;
        int x0 = (int) Math.floor(centerX - halfWidth);
        int x1 = Math.min((int) Math.floor(centerX + halfWidth), x0 + n - 1);
        int y0 = Math.max(0, (int) Math.floor(centerY - halfHeight));
        int y1 = Math.min(n - 1, (int) Math.floor(centerY + halfHeight));
        for (TileOverlay overlay : tileOverlays) {
            overlay.loadTiles(z, x0, x1, y0, y1);
        }
    }
}
