/*
 * Draws the current trip's routes on a Google map and lets the user pick one of them. Each route
 * becomes a polyline plus a coloured label marker, and route 0's first and last waypoints get
 * "Start" and "Ziel" markers. Tapping a label marker, or touching close to a stored route point,
 * writes the new index into mTrip.chosenRoute, recolours the kept PolylineOptions and rebuilds the
 * whole map through redrawAll. The po and markerList lists are both indexed like mTrip.mRoutes. po
 * must be filled before the first redrawAll, and markerList is only valid after setRouteMarkers
 * has run. Finishing always returns RESULT_OK so the caller can refresh from the trip.
 */
package com.aldano.MobilityCard._trafficjamprediction.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Model.Route;
import com.aldano.MobilityCard.Model.Trip;
import com.aldano.MobilityCard.R;

import java.util.ArrayList;

public class RouteMap extends ActionBarActivity implements LocationListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

    /**
     * Multiplying by 1000, rounding, then dividing keeps three decimals: 48.13751 becomes
     * 48137.51, rounds to 48138 and ends as 48.138.
     */
    private static final int ROUNDING_FACTOR = 1000;
    private static final String ServiceName = "TrafficJamPredictionRouteMap";
    private static int POLYLINE_WIDTH = 6;            // polyline width in dp, converted to px in onCreate
    private static int BOUNDS_PADDING = 50;        // camera bounds padding in dp, converted to px in onCreate
    private final static int POLYLINE_ALPHA = 255;    // (0..255)
    /**
     * These colours are used both for the polylines and for the label bitmap backgrounds, so a
     * route's label always matches its line.
     */
    private final int routeChosenColor = Color.argb(POLYLINE_ALPHA, 37, 98, 152);        // blue
    private final int routeNotChosenColor = Color.argb(POLYLINE_ALPHA, 166, 166, 166);    // grey
    /**
     * Converts dp to pixels with the display density and truncates the result, so at density 2.0
     * dipsToPx(6) is 12. It needs the activity's resources, so it can only run from onCreate
     * onward, not in field initializers.
     */
    int dipsToPx(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }
    private GoogleMap mMap;
    /**
     * Supplies the routes, the chosenRoute index and tripBounds; every index used in po and
     * markerList is a route index into mRoutes.
     */
    private Trip mTrip;
    /**
     * Holds one PolylineOptions per route and is re-added to the map after every clear, so colour
     * changes must be made on these objects.
     */
    private ArrayList<PolylineOptions> po;
    /**
     * Route label markers in route order, replaced on every redraw; mMap.clear() removes the
     * markers from earlier draws, so only the current list can match a click.
     */
    private ArrayList<Marker> markerList;


    private LocationManager locationManager;
    /**
     * Chosen once here and reused by onResume when it registers for location updates.
     */
    private String provider;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        POLYLINE_WIDTH = dipsToPx(6);
        BOUNDS_PADDING = dipsToPx(50);

        setContentView(R.layout.trafficjam_prediction_map);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(RepositoryFactory.getRepository().getServiceDisplayName(ServiceName));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mMap = mapFragment.getMap();

        mMap.setMyLocationEnabled(true);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With enabledOnly set to false, getBestProvider may return a disabled provider, whose
        // last known location can then be null.
        provider = locationManager.getBestProvider(criteria, false);
        Location location = locationManager.getLastKnownLocation(provider);

        // If the best provider has no last known location, fall back to the network provider
        if (location == null) {
            provider = LocationManager.NETWORK_PROVIDER;
            location = locationManager.getLastKnownLocation(provider);
        }

        onLocationChanged(location);
        if (mTrip == null) {
            mTrip = RepositoryFactory.getRepository().getTrip();
        }

        // initialize ArrayLists
        markerList = new ArrayList<Marker>();
        po = new ArrayList<PolylineOptions>();

        // handle marker clicks here and replace info windows with 1x1 transparent views
        mMap.setOnMarkerClickListener(this);
        // Inside the anonymous adapter, "this" is the adapter, so the activity is captured here
        // for the View constructors.
        final RouteMap map = this;
        // Both callbacks return an invisible 1x1 view, so showInfoWindow in onMarkerClick opens a
        // window without any visible popup.
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                View view = new View(map) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec,
                                             int heightMeasureSpec) {
                        setMeasuredDimension(1, 1);
                    }
                };
                view.setBackgroundColor(Color.TRANSPARENT);
                return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View view = new View(map) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec,
                                             int heightMeasureSpec) {
                        setMeasuredDimension(1, 1);
                    }
                };
                view.setBackgroundColor(Color.TRANSPARENT);
                return view;
            }
        });

        // set an initial bounding box which fits the complete journey
        fitCameraToRouteBounds();

        for (int i = 0; i < mTrip.mRoutes.size(); i++) { // loops routes

            Route iRoute = mTrip.mRoutes.get(i);
            PolylineOptions tmpPolylineOpts;

            // Only the route at chosenRoute starts out blue; all other routes start grey at the
            // same width.
            if (mTrip.chosenRoute == i) { // set line color and width for chosen route
                tmpPolylineOpts = new PolylineOptions().color(routeChosenColor).width(POLYLINE_WIDTH);
            } else { // set line color and width for non selected route
                tmpPolylineOpts = new PolylineOptions().color(routeNotChosenColor).width(POLYLINE_WIDTH);
            }

            po.add(tmpPolylineOpts);        // add the line to the array list

            // loop waypoint (start-endpoint) per route
            ArrayList<LatLng> jPoints = iRoute.waypoints;

            // Adds each consecutive pair of waypoints, so interior points are added twice (A,B,C
            // gives A,B,B,C). A route with fewer than two waypoints gets an empty polyline.
            for (int j = 0; j < (jPoints.size() - 1); j++) {
                LatLng segmentStart = jPoints.get(j);
                LatLng segmentEnd = jPoints.get(j + 1);
                // po.get(i) is the tmpPolylineOpts just added, because po starts empty and gains
                // exactly one entry per route.
                po.get(i).add(segmentStart, segmentEnd);// go through all points from the route
            }
        }
        // show all markers/polylines
        redrawAll();
        // Call onMarkerClick() to select the chosen route and show its marker
        onMarkerClick(markerList.get(mTrip.chosenRoute));
        // Update headline with start / destination
        TextView tvHeader = (TextView) findViewById(R.id.tvHeader);
        StringBuilder headlineText = new StringBuilder();
        headlineText.append("Start: ");
        // Prefers a non-empty display name and otherwise falls back to the address name; the same
        // rule applies to the destination.
        if (mTrip.startDisplayName != null && !mTrip.startDisplayName.equals("")) {
            headlineText.append(mTrip.startDisplayName);
        } else {
            headlineText.append(mTrip.startAddressName);
        }
        headlineText.append("\nZiel: ");
        if (mTrip.endDisplayName != null && !mTrip.endDisplayName.equals("")) {
            headlineText.append(mTrip.endDisplayName);
        } else {
            headlineText.append(mTrip.endAddressName);
        }
        tvHeader.setText(headlineText.toString());
    }

    /**
     * The order matters: clear removes every marker and polyline, then the start and destination
     * markers and the lines are drawn, and the route labels come last so markerList is refilled.
     */
    private void redrawAll() {
        markerList = new ArrayList<Marker>();
        mMap.clear();
        setStartMarker();
        setDestinationMarker();
        redrawPolylinesToMap();
        setRouteMarkers();
    }

    private void setDestinationMarker() {
        // set destination marker
        int firstRouteLastPointIndex = mTrip.mRoutes.get(0).waypoints.size() - 1;

        if (firstRouteLastPointIndex > 0) {
            LatLng nLatLng = mTrip.mRoutes.get(0).waypoints.get(mTrip.mRoutes.get(0).waypoints.size() - 1);
            mMap.addMarker(new MarkerOptions().position(nLatLng).title("Ziel"));
        }
    }

    private void setStartMarker() {
        // set start marker
        if (mTrip.mRoutes.size() > 0) {
            LatLng nLatLng = mTrip.mRoutes.get(0).waypoints.get(0);
            mMap.addMarker(new MarkerOptions().position(nLatLng).title("Start"));
        }
    }

    // draw the route markers
    private void setRouteMarkers() {
        // Label style is white 13dp text drawn on an ARGB_8888 bitmap in the route's line colour.
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Paint textPaint = new Paint();
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(dipsToPx(13));
        markerList = new ArrayList<Marker>();

        for (int i = 0; i < mTrip.mRoutes.size(); i++) { // create markers - to later add them and tag them
            // Produces text such as "Route: 2, 35 Min. (12 km)". The number is the 1-based index,
            // the duration comes from the route's chosenTravelTime entry, and the distance is
            // truncated to an int.
            String content = String.format("Route: %d, %d Min. (%d km)", i + 1,
                    mTrip.mRoutes.get(i).mTravelTimes.get(mTrip.mRoutes.get(i).chosenTravelTime).duration,
                    (int) (mTrip.mRoutes.get(i).distance));
            // The bitmap is the text width plus 16dp wide, leaving 8dp on each side because the
            // text starts at x = 8dp. It is 20dp tall, with the baseline at 15dp.
            int width = (int) (textPaint.measureText(content));
            Bitmap bmp = Bitmap.createBitmap(dipsToPx(16) + width, dipsToPx(20), conf);
            Canvas canvas = new Canvas(bmp);
            if (i == mTrip.chosenRoute) {
                canvas.drawColor(routeChosenColor);
            } else {
                canvas.drawColor(routeNotChosenColor);
            }
            canvas.drawText(content, dipsToPx(8), dipsToPx(15), textPaint);
            // anchor(0.5, 1) puts the label's bottom centre on the route's info-window coordinate.
            // The snippet repeats duration and distance, with the distance not truncated.
            Marker tmpMarker = mMap.addMarker(new MarkerOptions()
                    .position(mTrip.getCoordinatesForInfoWindow(i))
                    .snippet(String.valueOf(mTrip.mRoutes.get(i).mTravelTimes.get(mTrip.mRoutes.get(i).chosenTravelTime).duration) + " Min. (" + String.valueOf(mTrip.mRoutes.get(i).distance) + "km)")
                    .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                    .anchor(0.5f, 1f));
            // Appended in loop order, so markerList.get(i) is route i's label.
            markerList.add(tmpMarker);
        }
    }

    // onClick Change route
    @Override
    public boolean onMarkerClick(Marker marker) {

        int currentId = -1;
        for (int i = 0; i < mTrip.mRoutes.size(); i++) {
            // Start and destination markers never match, so currentId stays -1 and nothing
            // changes. After a match, redrawAll replaces markerList, so later iterations compare
            // against new markers and no longer match.
            if (marker.equals(markerList.get(i))) {
                currentId = i;
                updateChosenRouteColor(i);
                redrawAll();
            }
        }
        if (currentId != -1) {
            // At this point markerList holds the freshly drawn markers, so the title is set and
            // the info window opened on the new label for the chosen route, not on the clicked one
            // that was cleared.
            markerList.get(currentId).setTitle("dummy");
            markerList.get(currentId).showInfoWindow();
        }
        // Returning true consumes the click, so the map's default camera move and info-window
        // behaviour do not run.
        return true;
    }

    // this method redraws the polylines - use after a color change of a polyline
    private void redrawPolylinesToMap() {
        // Grey routes are added first, from the highest index down to 0, so lower indices sit
        // above higher ones. The chosen route is added last.
        for (int i = mTrip.mRoutes.size() - 1; i >= 0; i--) {
            if (i != mTrip.chosenRoute) {
                mMap.addPolyline(po.get(i));
            }
        }
        mMap.addPolyline(po.get(mTrip.chosenRoute)); // addPolyline with the last PO - ensures the last (=chosen) route is the top polyline
    }

    // fit camera to whole journey
    private void fitCameraToRouteBounds() {
        // The height passed in is the display height minus the action bar (see getHeight), with
        // BOUNDS_PADDING in pixels.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mTrip.tripBounds, getWidth(this), getHeight(this), BOUNDS_PADDING));
    }

    @Override
    public void onMapClick(LatLng clickedLatLng) {

        // clickedLatLng must already be rounded. A route matches only if one of its stored points
        // rounds to exactly the same three-decimal value, so 48.1376 and a click at 48.1382 both
        // give 48.138. The lowest matching route index wins.
        for (int i = 0; i < mTrip.mRoutes.size(); i++) {

            // Check if the clicked (rounded) point is one of the polyline's points, rounded the same way
            ArrayList<LatLng> roundedPoints = new ArrayList<LatLng>();
            // The rounded point list is rebuilt for each route on every touch.
            for (LatLng point : po.get(i).getPoints()) {
                roundedPoints.add(roundLatLng(point));
            }
            if (roundedPoints.contains(clickedLatLng)) {
                updateChosenRouteColor(i);
                break;
            }
        }
    }

    // touchEvent -> if somebody clicks on an route in the GoogleMap
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // the event is in window coordinates, the projection in the map view's
        int[] mapOrigin = new int[2];
        // getLocationInWindow gives the map view's top-left corner in window pixels. Subtracting
        // it turns the touch into map-view pixels, which is what fromScreenLocation expects.
        getSupportFragmentManager().findFragmentById(R.id.mapFragment).getView().getLocationInWindow(mapOrigin);
        int X = (int) event.getX() - mapOrigin[0];
        int Y = (int) event.getY() - mapOrigin[1];
        LatLng clickedLatLng = mMap.getProjection().fromScreenLocation(new Point(X, Y));

        // Rounded the same way as the polyline points, so onMapClick can compare with exact LatLng
        // equality.
        onMapClick(roundLatLng(clickedLatLng));
        return true;
    }

    // round latitude/longitude to three decimal places (ROUNDING_FACTOR)
    private LatLng roundLatLng(LatLng clickedLatLng) {
        double roundedLatitude = clickedLatLng.latitude * ROUNDING_FACTOR;
        roundedLatitude = (double) Math.round(roundedLatitude) / ROUNDING_FACTOR;
        double roundedLongitude = clickedLatLng.longitude * ROUNDING_FACTOR;
        roundedLongitude = (double) Math.round(roundedLongitude) / ROUNDING_FACTOR;

        return new LatLng(roundedLatitude, roundedLongitude);
    }

    // handle touch-down events on the whole view
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN triggers route picking. Every event still goes on to super, so the map
        // keeps its pan and zoom gestures.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.onTouchEvent(ev);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // update chosenRouteColor if the color of a route is changed
    private void updateChosenRouteColor(int chosenRoute) {
        // The selection is written into mTrip itself, which is what the caller reads after this
        // screen returns.
        mTrip.chosenRoute = chosenRoute;
        // iterate over all routes
        for (int i = 0; i < mTrip.mRoutes.size(); i++) {
            if (chosenRoute == i) {
                // color() changes the stored options only; the drawn lines change when redrawAll
                // re-adds them.
                po.get(chosenRoute).color(routeChosenColor);
            } else {
                po.get(i).color(routeNotChosenColor);
            }
        }
        // clears the map first, so lines are not piled up and the labels take the new colours
        redrawAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests updates at most every 400 ms or every 1 m from the provider chosen in onCreate.
        // They are removed in onPause, so no updates arrive while the screen is paused.
        locationManager.requestLocationUpdates(provider, 400, 1, this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    // give Back the Width of the display
    public int getWidth(Context mContext) {
        // Full display width: getSize is used from API 13 on, and the older getWidth below that.
        int width = 0;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }

        return width;
    }

    // give Back the Height of the display minus the action bar
    public int getHeight(Context mContext) {
        int height = 0;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();
        }

        // Subtracts the action bar height, resolved from the platform attribute on API 11 and up,
        // or from the app's own attribute below that. With a 1920 px display and a 56dp bar at
        // density 3 (168 px), the result is 1752.
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } else {
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }

        return height - actionBarHeight;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On this screen the list action is shown and the map action is hidden, the reverse of
        // TrafficJamPredictionActivity.
        menu.findItem(R.id.action_map).setVisible(false);
        menu.findItem(R.id.action_list).setVisible(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the list action and Up go back, and every item returns true whether it was handled
        // or not.
        if (item.getItemId() == R.id.action_list) {
            onBackPressed();
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void finish() {
        // Back and Up both end here, so the caller always receives RESULT_OK with an empty Intent,
        // even if no route was changed.
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        super.finish();
    }
}
