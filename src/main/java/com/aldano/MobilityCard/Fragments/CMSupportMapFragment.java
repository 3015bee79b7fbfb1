/*
 * Sets up a Google map according to a ServiceType passed in the arguments bundle, along with a
 * ResultCommunication callback, a Euromobil flag and an optional Result. newInstance packs these
 * into the bundle. onActivityCreated unpacks them, gets the map, attaches the marker click
 * listener and takes one branch. Dealer, Fuel and Parking draw one non-interactive pin at the
 * callback's selected result and open the full map on tap. ResultMapActivity and
 * ResultMapFragmentFull show one result on an interactive map, and ResultMapFragment draws every
 * result. Marker ids are written back into each Result so a marker click listener can find its
 * object.
 */
package com.aldano.MobilityCard.Fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.aldano.MobilityCard.Enums.ServiceType;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard.Search.ResultCommunication;
import com.aldano.MobilityCard.Search.ResultMapFragmentFull;

/**
 * Subclass for the Google Maps functionality
 */
public class CMSupportMapFragment extends SupportMapFragment {
    /**
     * Only this many markers from the ResultMapFragment branch go into the camera bounds; any
     * further markers are drawn but may fall outside the first view.
     */
    private final int numberOfVisibleMarkers = 5;

    /**
     * Supplies the selected result, the result list and navigation; it is null until
     * onActivityCreated reads it from the arguments.
     */
    ResultCommunication mCallback;
    private static final String ARG_CALLBACK = "ARG_CALLBACK";
    private static final String ARG_HASEUROMOBIL = "ARG_HASEUROMOBIL";
    private static final String ARG_RESULT = "ARG_RESULT";

    boolean hasEuromobil;
    Result result;
    GoogleMap.OnMarkerClickListener onMarkerClickListener;

    /**
     * The callback and result go in through putSerializable, so their types must be Serializable
     * for this to compile; serviceType decides which branch of onActivityCreated runs.
     */
    public static CMSupportMapFragment newInstance(ServiceType _serviceType, ResultCommunication _callback, boolean _hasEuromobil, Result _result) {
        CMSupportMapFragment fragment = new CMSupportMapFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_CALLBACK, _callback);
        bundle.putBoolean(ARG_HASEUROMOBIL, _hasEuromobil);
        bundle.putSerializable(ARG_SERVICETYPE, _serviceType);
        bundle.putSerializable(ARG_RESULT, _result);
        fragment.setArguments(bundle);

        return fragment;
    }

    ServiceType serviceType;
    private static final String ARG_SERVICETYPE = "ARG_SERVICETYPE";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Fields are read before any map setup; without arguments serviceType stays null, so no
        // branch below matches and only the click listener is attached.
        if (getArguments() != null) {
            mCallback = (ResultCommunication) getArguments().getSerializable(ARG_CALLBACK);
            hasEuromobil = getArguments().getBoolean(ARG_HASEUROMOBIL);
            result = (Result) getArguments().getSerializable(ARG_RESULT);
            serviceType = (ServiceType) getArguments().getSerializable(ARG_SERVICETYPE);
        }
        // getMap() can return null when the map is not available, which is why every branch below
        // checks mapDetail before use.
        super.onActivityCreated(savedInstanceState);

        //Host der Google-Karte (als Variable)
        mapDetail = getMap();

        //sets the marker click listener
        if (mapDetail != null) {
            // Applies a listener stored earlier by setOnMarkerClickListener, when one was set
            // before the map existed; it may be null.
            mapDetail.setOnMarkerClickListener(this.onMarkerClickListener);
        }


        if (serviceType == ServiceType.Dealer) {
            //Wenn Google-Karte geladen
            if (mapDetail != null) {
                if (hasEuromobil == true) {
                    // The logo sits 0.001 degrees of longitude east of the dealer, and anchor
                    // (0,1) puts its bottom-left corner on that point, so it shows to the right of
                    // the pin whose bottom centre (anchor 0.5,1) marks the dealer.
                    LatLng iconPositionLatLng = new LatLng(mCallback.getSelectedResult().getPosition().latitude, mCallback.getSelectedResult().getPosition().longitude + 0.001);

                    // For set Euromobil Logo (with Position)
                    mapDetail.addMarker(new MarkerOptions()
                            .position(iconPositionLatLng)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.euromobil_logo))
                            .anchor(0.0f, 1.0f));
                }
                //Marker einzeichnen / bzw. wo
                mapDetail.addMarker(new MarkerOptions()
                        .position(mCallback.getSelectedResult().getPosition())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.dealer_pin))
                        .anchor(0.5f, 1.0f)
                );

                //MyLocation nicht einzeichnen
                mapDetail.setMyLocationEnabled(false);

                //GoogleMaps Settings de/aktivieren --> Nur Anzeigen, keine Interaktion
                mapDetail.getUiSettings().setScrollGesturesEnabled(false);
                mapDetail.getUiSettings().setZoomControlsEnabled(false);
                mapDetail.getUiSettings().setZoomGesturesEnabled(false);
                // With every gesture off, the map acts as a static preview, but the map click
                // listener set below still receives taps.
                mapDetail.getUiSettings().setAllGesturesEnabled(false);

                //Wenn auf Karte getippt, navigiere zur Vollansicht der Karte
                mapDetail.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        // A tap on the preview opens the full map; replacing the detail view removes
                        // the preview.
                        mCallback.navigateTo(new ResultMapFragmentFull(), "ResultMapFragmentFull", true);
                    }
                });

                // moveCamera centres at once on the selected result at zoom level 15;
                // animateCamera then targets the same level over 2000 ms with no completion
                // callback.
                mapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(mCallback.getSelectedResult().getPosition(), 15));

                mapDetail.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
            }
        } else if (serviceType == ServiceType.Fuel) {
            // Repeats the Dealer setup with the fuel pin and no Euromobil logo.
            if (mapDetail != null) {

                mapDetail.addMarker(new MarkerOptions()
                        .position(mCallback.getSelectedResult().getPosition())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.fuelstation_mappin))
                        .anchor(0.5f, 1.0f));

                mapDetail.setMyLocationEnabled(false);

                mapDetail.getUiSettings().setScrollGesturesEnabled(false);
                mapDetail.getUiSettings().setZoomControlsEnabled(false);
                mapDetail.getUiSettings().setZoomGesturesEnabled(false);
                mapDetail.getUiSettings().setAllGesturesEnabled(false);

                mapDetail.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        mCallback.navigateTo(new ResultMapFragmentFull(), "ResultMapFragmentFull", true);
                    }
                });
                mapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(mCallback.getSelectedResult().getPosition(), 15));

                mapDetail.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);

            }
        } else if (serviceType == ServiceType.Parking) {
            // Repeats the Dealer setup with the parking pin and no Euromobil logo.
            if (mapDetail != null) {

                mapDetail.addMarker(new MarkerOptions()
                        .position(mCallback.getSelectedResult().getPosition())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.parkstation_mappin))
                        .anchor(0.5f, 1.0f)
                );

                mapDetail.setMyLocationEnabled(false);

                mapDetail.getUiSettings().setScrollGesturesEnabled(false);
                mapDetail.getUiSettings().setZoomControlsEnabled(false);
                mapDetail.getUiSettings().setZoomGesturesEnabled(false);
                mapDetail.getUiSettings().setAllGesturesEnabled(false);

                mapDetail.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        mCallback.navigateTo(new ResultMapFragmentFull(), "ResultMapFragmentFull", true);
                    }
                });

                mapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(mCallback.getSelectedResult().getPosition(), 15));

                mapDetail.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);

            }
        } else if (serviceType == ServiceType.ResultMapActivity) {
            if (mapDetail != null) {
                // This branch uses the result from the arguments, not the callback's selected one;
                // when it is null, the map is only made interactive with no marker.
                if (this.result != null) {
                    //Marker added, Callback to the result object with the MarkerId
                    Marker m = mapDetail.addMarker(new MarkerOptions()
                            .position(result.getPosition())
                            .title(result.getName())
                            .icon(result.getMarkerIcon())
                    );
                    //will be used for the onMarkerClickListener, to get the right object
                    result.setMarkerId(m.getId());
                    mapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(result.getPosition(), 15));
                    mapDetail.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                }

                // The my-location layer needs a location permission granted to the app, and the
                // Maps API throws SecurityException without one.
                mapDetail.setMyLocationEnabled(true);
                mapDetail.getUiSettings().setZoomControlsEnabled(true);
                mapDetail.getUiSettings().setZoomGesturesEnabled(true);
                mapDetail.getUiSettings().setAllGesturesEnabled(true);

                //init fragment with map
                // Puts this fragment into R.id.mapFragFull; the host activity has to be an
                // ActionBarActivity or the cast throws ClassCastException.
                final FragmentTransaction ft = ((ActionBarActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.mapFragFull, this);
                // commit() only schedules the replace, which then runs later on the main thread.
                ft.commit();
            }
        } else if (serviceType == ServiceType.ResultMapFragment) {
            if (mapDetail != null) {

                // Counts every result drawn, not just those added to the bounds.
                int markerCounter = 0;
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (Result result : mCallback.getResults()) {
                    //Marker added, Callback to the result object with the MarkerId
                    Marker m = mapDetail.addMarker(new MarkerOptions()
                            .position(result.getPosition())
                            .title(result.getName())
                            .icon(result.getMarkerIcon())
                    );

                    //will be used for the onMarkerClickListener, to get the right object
                    result.setMarkerId(m.getId());

                    //moving map to markers
                    if (markerCounter < numberOfVisibleMarkers) {
                        // For example, with 8 results, markers 0 to 4 set the bounds while markers
                        // 5 to 7 are drawn but ignored for the camera.
                        builder.include(m.getPosition());
                    }
                    markerCounter++;
                }

                mapDetail.setMyLocationEnabled(true);

                // LatLngBounds.Builder.build() throws IllegalStateException when nothing was
                // included, so an empty getResults() leaves the bounds null and the camera as is.
                final LatLngBounds bounds = markerCounter > 0 ? builder.build() : null;
                // Bounds-based camera moves need the map view laid out, so the camera waits for
                // onMapLoaded instead of moving here.
                mapDetail.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        //if only one result, zoom to marker, else use bounds
                        if (mCallback.getResults().length == 1) {
                            // A single point has no extent for bounds, so one result gets a fixed
                            // zoom of 15 instead.
                            mapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(mCallback.getResults()[0].getPosition(), 15));
                        } else if (bounds != null) {
                            // Fits the camera to the first five markers with 30 pixels of padding.
                            mapDetail.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));

                        }
                    }
                });
            }
        } else if (serviceType == ServiceType.ResultMapFragmentFull) {
            // Read before the mapDetail check, so mCallback must already be set from the arguments
            // when this branch runs.
            Result result = mCallback.getSelectedResult();

            if (mapDetail != null) {
                if (result != null) {
                    //Marker added, Callback to the result object with the MarkerId
                    Marker m = mapDetail.addMarker(new MarkerOptions()
                            .position(result.getPosition())
                            .title(result.getName())
                            .icon(result.getMarkerIcon())
                    );

                    //will be used for the onMarkerClickListener, to get the right object
                    result.setMarkerId(m.getId());
                    mapDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(result.getPosition(), 15));
                    mapDetail.animateCamera(CameraUpdateFactory.zoomTo(15), 2000, null);
                }

                mapDetail.setMyLocationEnabled(true);
                mapDetail.getUiSettings().setZoomControlsEnabled(true);
                mapDetail.getUiSettings().setZoomGesturesEnabled(true);
                mapDetail.getUiSettings().setAllGesturesEnabled(true);

            }
        }
    }

    GoogleMap mapDetail;

    /**
     * Returns null before onActivityCreated has run, or when getMap() returned null there.
     */
    public GoogleMap getMapDetail() {
        return mapDetail;
    }

    public GoogleMap.OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    /**
     * Stores the listener for onActivityCreated to apply, and applies it at once if the map
     * already exists, so calling before or after the map is ready both work.
     */
    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener onMarkerClickListener) {
        this.onMarkerClickListener = onMarkerClickListener;
        if (getMap() != null) {
            getMap().setOnMarkerClickListener(onMarkerClickListener);
        }
    }

}
