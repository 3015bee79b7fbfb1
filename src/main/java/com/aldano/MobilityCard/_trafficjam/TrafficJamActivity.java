/*
 * Shows a map with a traffic tile overlay and keeps the camera on the device location until the
 * user moves the map. Two flags link the camera listener, location callbacks and re-centre button:
 * locationChangedByUserInteraction marks the next camera change as the activity's own, and
 * mapIsUserCentered decides whether new fixes move the camera. onCreate picks a location provider
 * and centres on its last fix, and onResume and onPause subscribe and unsubscribe that provider.
 * The tile provider builds each tile URL from parameters fetched lazily from the repository and
 * refetched once their token is invalid.
 */
package com.aldano.MobilityCard._trafficjam;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.aldano.MobilityCard.Exceptions.NoLocationAlert;
import com.aldano.MobilityCard.Exceptions.NoLocationException;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Helpers.LogHelper;
import com.aldano.MobilityCard.Interfaces.Repository;
import com.aldano.MobilityCard.Model.InrixParameters;
import com.aldano.MobilityCard.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class TrafficJamActivity extends ActionBarActivity implements LocationListener {
    private static final String ServiceName = "TrafficJamMap";
    /**
     * Starts true so the first fix, from onCreate or from updates, centres the map.
     */
    private boolean mapIsUserCentered = true;
    /**
     * Starts true, so the first camera change after launch counts as the activity's own and hides
     * the button.
     */
    private boolean locationChangedByUserInteraction = true;
    private LocationManager locationManager;
    private Repository mRepository;
    private InrixParameters mInrixParams;
    private GoogleMap mMap;
    private String provider;

    private Repository getRepository() {
        if (mRepository == null) {
            // registerRepository must run before getRepository; the result is cached so later
            // calls, including those from getTileUrl, reuse it.
            RepositoryFactory.registerRepository(this);
            mRepository = RepositoryFactory.getRepository();
        }
        return mRepository;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);

        // *** Action Bar Settings ***/
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getRepository().getServiceDisplayName(ServiceName));

        // *** Map Settings ***
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mMap = mapFragment.getMap();

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        findViewById(R.id.button_user_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Location l = mMap.getMyLocation();
                locationChangedByUserInteraction = true;
                // If getMyLocation returns null no camera move happens, but the flag set here
                // stays until the next camera change consumes it.
                forceOnLocationChanged(l);
            }
        });

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Each camera change consumes the flag. A change the app made itself (a followed
                // fix or the button press) re-centres and hides the button. Any other change shows
                // the button and stops following location updates.
                if (!locationChangedByUserInteraction) {
                    findViewById(R.id.button_user_location).setVisibility(View.VISIBLE);
                    mapIsUserCentered = false;
                } else {
                    locationChangedByUserInteraction = false;
                    mapIsUserCentered = true;
                    findViewById(R.id.button_user_location).setVisibility(View.GONE);
                }
            }
        });

        // Get the location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Define the criteria how to select the location provider
        Criteria criteria = new Criteria();
        //no accuracy
        provider = locationManager.getBestProvider(criteria, false);
        try {
            // The false argument above lets getBestProvider return a disabled provider, which may
            // have no last fix, so the network provider is tried next; whichever provider ends up
            // in the field is the one onResume subscribes to.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                //If the best provider has no location, try with Network Provider
                provider = LocationManager.NETWORK_PROVIDER;
                location = locationManager.getLastKnownLocation(provider);
            }
            if (location == null) {
                throw new NoLocationException();
            }
            // Goes through the normal callback, which moves the camera because mapIsUserCentered
            // starts true.
            onLocationChanged(location);
        } catch (NoLocationException e) {
            e.printStackTrace();
            // Show no location alert
            new NoLocationAlert().show(this);
        }

        // converts DeviceIndependentPixel to Pixel
        final int tileDim = (int) (getResources().getDisplayMetrics().density * 256);
        // Both sizes scale with screen density and truncate: density 1.5 gives 384 px tiles and a
        // pen width of 10, from 10.5.
        final int inrixPenWidth = (int) (getResources().getDisplayMetrics().density * 7);

        // The overlay is added from a runnable posted to the map fragment's view rather than
        // directly in onCreate.
        mapFragment.getView().post(new Runnable() {
            @Override
            public void run() {
                UrlTileProvider tileProvider = new UrlTileProvider(tileDim, tileDim) {
                    @Override
                    public synchronized URL getTileUrl(int x, int y, int zoom) {
                        // The method is synchronized so concurrent tile requests do not refetch
                        // the parameters at the same time; they are fetched for the first tile and
                        // again whenever the token is reported invalid.
                        if (mInrixParams == null || !mInrixParams.isTokenValid()) {
                            mInrixParams = getRepository().getInrixParameters();
                        }
                        BoundingBox bb = tileToBoundingBox(x, y, zoom);

                        // Locale.US forces a dot as decimal separator whatever the device locale;
                        // %f gives six decimals, with the north-west corner first and the
                        // south-east corner second.
                        String corner1 = String.format(Locale.US, "%f|%f", bb.north, bb.west);
                        String corner2 = String.format(Locale.US, "%f|%f", bb.south, bb.east);
                        // Road classes widen with zoom: zoom 10 sends frclevel=1, zoom 11 sends
                        // 1,2 and zoom 13 sends 1,2,3.
                        String mUrl = String.format(Locale.US, "%s?Action=Mobile.Tile&Token=%s&Layers=T&Corner1=%s&Corner2=%s&frclevel=1%s%s&coverage=8&format=png&speedBucketId=54135&width=%d&height=%d&PenWidth=%d",
                                mInrixParams.TilesServerUrl, mInrixParams.Token, corner1, corner2, zoom > 10 ? ",2" : "", zoom > 12 ? ",3" : "", tileDim, tileDim, inrixPenWidth);

                        // keep the access token out of the log
                        String token = mInrixParams.Token;
                        LogHelper.log(TrafficJamActivity.this, token != null && token.length() > 0 ? mUrl.replace(token, "***") : mUrl);
                        try {
                            return new URL(mUrl);
                        } catch (MalformedURLException e) {
                            // Wraps the checked exception because getTileUrl cannot declare it.
                            throw new AssertionError(e);
                        }
                    }
                };

                TileOverlayOptions mapOptions = new TileOverlayOptions().tileProvider(tileProvider);
                mMap.addTileOverlay(mapOptions);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Converts slippy map tile coordinates to a lat/lon bounding box
    private BoundingBox tileToBoundingBox(int x, int y, int zoom) {
        BoundingBox bb = new BoundingBox();
        // North comes from row y and south from row y+1 because tile rows grow southward; lat and
        // lon hold the centre, which the tile URL does not use.
        bb.north = tile2lat(y, zoom);
        bb.south = tile2lat(y + 1, zoom);
        bb.west = tile2lon(x, zoom);
        bb.east = tile2lon(x + 1, zoom);
        bb.lat = (bb.north + bb.south) / 2;
        bb.lon = (bb.west + bb.east) / 2;
        return bb;
    }

    private static double tile2lon(int x, int z) {
        // Linear in x: at zoom 1, x=0 gives -180, x=1 gives 0 and x=2 gives 180.
        return x / Math.pow(2.0, z) * 360.0 - 180;
    }

    private static double tile2lat(int y, int z) {
        // Inverse Web Mercator: at zoom 1, y=1 gives n=0 and latitude 0, while y=0 gives about
        // 85.05, the map's northern edge.
        double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private class BoundingBox {
        double north;
        double south;
        double west;
        double east;
        double lat;
        double lon;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fixes arrive at most every 400 ms and only after 1 m of movement; removing updates in
        // onPause stops them while the activity is not in front.
        locationManager.requestLocationUpdates(provider, 400, 1, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationManager.removeUpdates(this);
    }

    private void forceOnLocationChanged(Location location) {
        if (location != null && mMap != null) {
            // the coming camera move is ours, not the user's
            locationChangedByUserInteraction = true;
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Always zooms to level 12, so following a fix discards any zoom the user chose.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Once the user has moved the map, fixes leave the camera alone until the button
        // re-centres it.
        if (mapIsUserCentered) {
            forceOnLocationChanged(location);
        }
    }

    /**
     * These three callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
