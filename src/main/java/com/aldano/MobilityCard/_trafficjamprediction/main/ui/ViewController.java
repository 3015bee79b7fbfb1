/*
 * Runs the traffic jam prediction screen for its activity. It inflates the layout and wires the
 * start and end fields and the swap, search and route buttons, then writes route results from a
 * shared Trip object into text views. The Trip is read and changed by the click listeners, by the
 * geocoding task and by the activity's connection helper. Start and end addresses are loaded from
 * the activity's preferences. When a named address lacks coordinates, a background Geocoder task
 * resolves them, saves them back to preferences and then starts a search.
 */
package com.aldano.MobilityCard._trafficjamprediction.main.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.aldano.MobilityCard.Exceptions.NoPlayServiceAvailableException;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Model.TravelTime;
import com.aldano.MobilityCard.Model.Trip;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard._trafficjamprediction.main.AddressOrContactsActivity;
import com.aldano.MobilityCard._trafficjamprediction.main.TrafficJamPredictionActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements the bar view callback, so picking a travel time on the bar view arrives in
 * travelTimePicked and refreshes the route text fields.
 */
public class ViewController implements BarView.BarViewCallback {

    /**
     * Request code 1 tags the address picker opened from the start field, and code 2 the one
     * opened from the end field, so the activity's result handling can tell them apart.
     */
    private final int REQUEST_CODE_START = 1;
    private final int REQUEST_CODE_END = 2;

    /**
     * Key passed to the repository to look up the action bar title for this screen.
     */
    private static final String ServiceName = "TrafficJamPrediction";

    private final TrafficJamPredictionActivity mainActivity;
    /**
     * Fetched once at construction; if the repository later holds a different Trip, this
     * controller keeps using the one fetched here.
     */
    private Trip mTrip;

    public ViewController(TrafficJamPredictionActivity mainActivity){
        this.mainActivity = mainActivity;
        mTrip = RepositoryFactory.getRepository().getTrip();
    }

    /**
     * Converts density-independent pixels to pixels for the current display; for example, 50 dp at
     * density 2.0 gives 100 px, and the int cast drops any fractional pixel.
     */
    int dipsToPx(int dip){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mainActivity.getResources().getDisplayMetrics());
    }

    /**
     * Stores view references on the activity that the other methods read, so it has to run before
     * any listener or field update; the saved trip is loaded at the end, but the text fields are
     * only filled later by updateTextEdit.
     */
    public void initUIElements(){
        //UI elements
        mainActivity.setContentView(R.layout.trafficjam_prediction);

        ActionBar actionBar = mainActivity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        //Set the actionBar title
        actionBar.setTitle(RepositoryFactory.getRepository().getServiceDisplayName(ServiceName));

        mainActivity.edit_Start = (EditText) mainActivity.findViewById( R.id.edit_start );
        mainActivity.edit_End = (EditText) mainActivity.findViewById( R.id.edit_end );
        ImageButton button_swap = (ImageButton) mainActivity.findViewById( R.id.button_swap );
        Button button_search = (Button) mainActivity.findViewById( R.id.btnSearch );

        // The route buttons are created here but not placed in the layout; updateButtonLayout adds
        // them once the number of routes is known.
        initAltRoutesButtons();
        initOnSwapListner(button_swap);
        initOnTextEditClickListener();
        initOnSearchListener(button_search);

        getSavedFields();

        // Registering this controller as the callback routes travel time picks back to
        // travelTimePicked.
        mainActivity.mBarView = (BarView)mainActivity.findViewById(R.id.barView);
        mainActivity.mBarView.setCallback(this);
    }

    /**
     * Builds the three route buttons in code, with resource ids and texts. Each click highlights
     * its button, makes its index the chosen route, then refreshes the route text and the bar
     * view, so mTrip.mRoutes must hold at least that many routes.
     */
    public void initAltRoutesButtons(){
        mainActivity.btn1 = new Button(mainActivity);
        mainActivity.btn2 = new Button(mainActivity);
        mainActivity.btn3 = new Button(mainActivity);

        mainActivity.btn1.setId(R.id.button1);
        mainActivity.btn2.setId(R.id.button2);
        mainActivity.btn3.setId(R.id.button3);

        mainActivity.btn1.setText(R.string.button_route1);
        mainActivity.btn2.setText(R.string.button_route2);
        mainActivity.btn3.setText(R.string.button_route3);

        mainActivity.btn1.setTextSize(14);
        mainActivity.btn2.setTextSize(14);
        mainActivity.btn3.setTextSize(14);

        mainActivity.btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-highlighting is skipped when the button is already selected, but the route
                // fields and bar view are still refreshed.
                if(!mainActivity.btn1.isSelected()) {
                    updateHighlightedButton(0);
                }
                // für Klicklistener zum Auswahl Route
                mTrip.chosenRoute = 0;

                updateRouteFields();
                mainActivity.updateBarView(mTrip.mRoutes.get(0));
            }
        });

        mainActivity.btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mainActivity.btn2.isSelected()){
                    updateHighlightedButton(1);
                }

                mTrip.chosenRoute = 1;

                updateRouteFields();
                mainActivity.updateBarView(mTrip.mRoutes.get(1));
            }
        });

        mainActivity.btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mainActivity.btn3.isSelected()) {
                    updateHighlightedButton(2);
                }

                mTrip.chosenRoute = 2;

                updateRouteFields();
                mainActivity.updateBarView(mTrip.mRoutes.get(2));
            }
        });
    }

    /**
     * Selects exactly one of the three buttons by index 0 to 2; any other value leaves the current
     * selection unchanged.
     */
    public void updateHighlightedButton(int btn){
        if(btn == 0){
            mainActivity.btn1.setSelected(true);
            mainActivity.btn2.setSelected(false);
            mainActivity.btn3.setSelected(false);
        }
        if(btn == 1){
            mainActivity.btn1.setSelected(false);
            mainActivity.btn2.setSelected(true);
            mainActivity.btn3.setSelected(false);
        }
        if(btn == 2){
            mainActivity.btn1.setSelected(false);
            mainActivity.btn2.setSelected(false);
            mainActivity.btn3.setSelected(true);
        }
    }

    /**
     * Missing keys yield empty strings and 0 for each coordinate, so an unsaved endpoint becomes
     * LatLng(0, 0), which checkMissingCoordinates treats as having no coordinates. Coordinates are
     * kept as floats in preferences, so reloaded values carry only float precision.
     */
    public void getSavedFields(){
        mTrip.startAddressName = mainActivity.prefs.getString("start_address", "");
        double tmpLat = mainActivity.prefs.getFloat("start_latitude", 0f);
        double tmpLng = mainActivity.prefs.getFloat("start_longitude", 0f);
        mTrip.startLocation = new LatLng(tmpLat, tmpLng);
        mTrip.startDisplayName = mainActivity.prefs.getString("start_displayName", "");
        mTrip.startContactThumbnailUri = mainActivity.prefs.getString("start_thumbnailUri", "");
        mTrip.endAddressName = mainActivity.prefs.getString("end_address", "");
        tmpLat = mainActivity.prefs.getFloat("end_latitude", 0f);
        tmpLng = mainActivity.prefs.getFloat("end_longitude", 0f);
        mTrip.endLocation = new LatLng(tmpLat, tmpLng);
        mTrip.endDisplayName = mainActivity.prefs.getString("end_displayName", "");
        mTrip.endContactThumbnailUri = mainActivity.prefs.getString("end_thumbnailUri", "");
    }

    /**
     * Both fields open the address or contact picker instead of accepting typed text. The current
     * address becomes the picker title, with "Start" or "Ziel" used when it is empty.
     */
    public void initOnTextEditClickListener(){
        mainActivity.edit_Start.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent i = new Intent();
                i.setClass(mainActivity, AddressOrContactsActivity.class);
                String tmpTitle = mTrip.startAddressName;
                if(tmpTitle.equals("")){
                    tmpTitle = "Start";
                }
                i.putExtra("title", tmpTitle);
                mainActivity.startActivityForResult(i, REQUEST_CODE_START);
            }
        });

        mainActivity.edit_End.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent i = new Intent();
                i.setClass(mainActivity.getApplicationContext(), AddressOrContactsActivity.class);
                String tmpTitle = mTrip.endAddressName;
                if(tmpTitle.equals("")){
                    tmpTitle = "Ziel";
                }
                i.putExtra("title", tmpTitle);
                mainActivity.startActivityForResult(i, REQUEST_CODE_END);
            }
        });
    }

    /**
     * A search refreshes the fields and asks for routes; see updateFields.
     */
    public void initOnSearchListener(Button btn){
        btn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                updateFields(true);
            }
        });
    }

    /**
     * Swaps start and end inside the Trip, then refreshes the text fields without starting a new
     * search.
     */
    public void initOnSwapListner(ImageButton button_swap){
        button_swap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTrip.swapRoutes(mainActivity);
                updateFields(false);
            }
        });
    }

    /**
     * Always redraws the start and end fields. Only a search resets the chosen route to the first
     * one. A request is sent only when the trip has coordinates, the connection helper exists and
     * the network check passes; otherwise nothing is fetched.
     */
    public void updateFields(boolean startSearch){
        updateTextEdit();

        if (startSearch) {
            mTrip.chosenRoute = 0;
            if (mTrip.hasCoordinates() && mainActivity.mAsyncConnections != null && mainActivity.mAsyncConnections.isNetworkAvailable(false)) {
                mainActivity.mAsyncConnections.getRouteAndTravelTimeInfo();
            }
        }
    }

    /**
     * Shows as many route buttons as there are routes and always highlights the first. Example:
     * nRoutes 3 sets the row to 50 dp high with three buttons at weight 0.33 each, and nRoutes 1
     * collapses the row to height 0. Any other count leaves the row as it was. The row is emptied
     * before buttons are added because the same button objects are reused across calls, and a view
     * that already has a parent cannot be added again.
     */
    public void updateButtonLayout(int nRoutes){
        LinearLayout ll = (LinearLayout) mainActivity.findViewById(R.id.button_layout);
        ViewGroup.LayoutParams layoutParams = ll.getLayoutParams();

        updateHighlightedButton(0);

        if(nRoutes == 1) {
            layoutParams.height = 0;
            ll.removeAllViewsInLayout();
        }else if(nRoutes == 2) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
            ll.removeAllViewsInLayout();
            layoutParams.height = dipsToPx(50);
            ll.addView(mainActivity.btn1, params);
            ll.addView(mainActivity.btn2, params);
        }else if(nRoutes == 3){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.33f);
            ll.removeAllViewsInLayout();
            layoutParams.height = dipsToPx(50);
            ll.addView(mainActivity.btn1, params);
            ll.addView(mainActivity.btn2, params);
            ll.addView(mainActivity.btn3, params);
        }

        // The height is changed on the existing layout params object, so the content view is
        // invalidated to get it redrawn.
        mainActivity.findViewById(android.R.id.content).invalidate();
    }

    /**
     * Shows the chosen route and its chosen travel time. Arrival is departure plus the duration in
     * minutes. Example: departure 08:50 and duration 75 give arrival 10:05 and duration "01:15 h".
     * Distance is printed through Double.toString, so 12.5 shows as "12.5 km".
     */
    public void updateRouteFields(){
        TextView txRouteDistance = (TextView) mainActivity.findViewById( R.id.textView_route_distance );
        TextView txRouteDepartureTime = (TextView) mainActivity.findViewById( R.id.textView_route_departure_time );
        TextView txRouteArrivalTime = (TextView) mainActivity.findViewById( R.id.textView_route_arrival_time );
        TextView txRouteDuration = (TextView) mainActivity.findViewById( R.id.textView_route_duration );
        TextView txRouteAverageDuration = (TextView) mainActivity.findViewById( R.id.textView_route_average_duration );

        txRouteDistance.setText(Double.toString(mTrip.mRoutes.get(mTrip.chosenRoute).distance) + " km");


        // The travel time index is kept per route, so the chosen route's own chosenTravelTime
        // selects the entry from its mTravelTimes.
        TravelTime chosenTravelTime = mTrip.mRoutes.get(mTrip.chosenRoute).mTravelTimes.get(mTrip.mRoutes.get(mTrip.chosenRoute).chosenTravelTime);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        txRouteDepartureTime.setText(sdf.format(chosenTravelTime.departureTime));

        Calendar cal = Calendar.getInstance(); // creates calendar
        cal.setTime(chosenTravelTime.departureTime); // sets calendar time/date
        cal.add(Calendar.MINUTE, chosenTravelTime.duration); // adds duration minutes

        txRouteArrivalTime.setText(sdf.format(cal.getTime()));

        txRouteDuration.setText(getFormattedDurationFromMinutes(chosenTravelTime.duration));
        txRouteAverageDuration.setText(getFormattedDurationFromMinutes(mTrip.mRoutes.get(mTrip.chosenRoute).averageTravelTime));
    }

    /**
     * Blanks the same five route text views that updateRouteFields fills.
     */
    public void clearRouteFields(){
        TextView txRouteDistance = (TextView) mainActivity.findViewById( R.id.textView_route_distance );
        TextView txRouteDepartureTime = (TextView) mainActivity.findViewById( R.id.textView_route_departure_time );
        TextView txRouteArrivalTime = (TextView) mainActivity.findViewById( R.id.textView_route_arrival_time );
        TextView txRouteDuration = (TextView) mainActivity.findViewById( R.id.textView_route_duration );
        TextView txRouteAverageDuration = (TextView) mainActivity.findViewById( R.id.textView_route_average_duration );

        txRouteDistance.setText("");
        txRouteArrivalTime.setText("");
        txRouteAverageDuration.setText("");
        txRouteDepartureTime.setText("");
        txRouteDuration.setText("");
    }

    /**
     * Handles the start field, then the end field, in the same way. A contact thumbnail URI is
     * loaded through the content resolver and set as the left drawable. If opening or decoding
     * fails, the field keeps whatever drawable it had. An empty URI removes the drawable. A
     * contact display name is shown in italics, and otherwise the plain address is shown in normal
     * style.
     */
    public void updateTextEdit() {
        if(mTrip.startContactThumbnailUri != null && !mTrip.startContactThumbnailUri.equals("")) {
            InputStream is = null;
            Drawable drw = null;
            try {
                is = mainActivity.getContentResolver().openInputStream(Uri.parse(mTrip.startContactThumbnailUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (is != null) {
                // The stream is closed right after decoding, whether or not a drawable was
                // produced.
                drw = Drawable.createFromStream(is, "thumbnail");
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(drw != null) {
                mainActivity.edit_Start.setCompoundDrawablesWithIntrinsicBounds(drw, null, null, null);
            }
        }else{
            mainActivity.edit_Start.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        if(mTrip.startDisplayName != null && !mTrip.startDisplayName.equals("")) {
            mainActivity.edit_Start.setTypeface(null, Typeface.ITALIC);
            mainActivity.edit_Start.setText(mTrip.startDisplayName);
        }else{
            mainActivity.edit_Start.setTypeface(null, Typeface.NORMAL);
            mainActivity.edit_Start.setText(mTrip.startAddressName);
        }

        if(mTrip.endContactThumbnailUri != null && !mTrip.endContactThumbnailUri.equals("")) {
            InputStream is = null;
            Drawable drw = null;
            try {
                is = mainActivity.getContentResolver().openInputStream(Uri.parse(mTrip.endContactThumbnailUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (is != null) {
                drw = Drawable.createFromStream(is, "thumbnail");
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(drw != null) {
                mainActivity.edit_End.setCompoundDrawablesWithIntrinsicBounds(drw, null, null, null);
            }
        }else{
            mainActivity.edit_End.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        if(mTrip.endDisplayName != null && !mTrip.endDisplayName.equals("")) {
            mainActivity.edit_End.setTypeface(null, Typeface.ITALIC);
            mainActivity.edit_End.setText(mTrip.endDisplayName);
        }else{
            mainActivity.edit_End.setTypeface(null, Typeface.NORMAL);
            mainActivity.edit_End.setText(mTrip.endAddressName);
        }
    }

    /**
     * Splits minutes into hours and minutes and zero-pads each part below 10. Example: 135 gives
     * "02:15 h", and 6000 gives "100:00 h", because hours of two or more digits are left as they
     * are.
     */
    public String getFormattedDurationFromMinutes(Integer minutes){
        int iDurationHour = minutes / 60;
        String sDurationHour = Integer.toString(iDurationHour);

        if ((iDurationHour < 10) && (iDurationHour >= 0)) {
            sDurationHour = "0" + sDurationHour;
        }

        int iDurationMinute = minutes % 60;
        String sDurationMinute = Integer.toString(iDurationMinute);

        if ((iDurationMinute < 10) && (iDurationMinute >= 0)) {
            sDurationMinute = "0" + sDurationMinute;
        }

        return sDurationHour + ":" + sDurationMinute + " h";
    }

    /**
     * With a network and at least one missing coordinate, the geocoding task runs and its
     * completion starts a search. Otherwise the fields are only redrawn and no search is started.
     */
    public void fixMissingCoordinates(){
        int missingCoordinates = checkMissingCoordinates();

        if(mainActivity.mAsyncConnections.isNetworkAvailable(true) && missingCoordinates > 0) {
            SetLatLngForRequestCode task = new SetLatLngForRequestCode(mainActivity);
            task.execute(missingCoordinates);
            //making the updateFields() in post execute so it is sure it runs after the update of coordinates
        }else{
            updateFields(false);
        }
    }

    // 1: start address only doesn't has coordinates
    // 2: end address only doesn't has coordinates
    // 3: both addresses doesn't have any coordinates
    // 0: addresses has coordinates
    public int checkMissingCoordinates(){
        // The result is a bit sum. Example: a named start at (0, 0) and an empty end address give
        // 1. An empty address is never counted, since there is nothing to geocode.
        int returnSum = 0;

        if (mTrip.startAddressName.equals("")) {
            // nothing
        } else if (mTrip.startLocation == null || mTrip.startLocation.equals(new LatLng(0.0,0.0))) {
            returnSum += 1;
        }

        if (mTrip.endAddressName.equals("")) {
            // nothing
        } else if (mTrip.endLocation == null || mTrip.endLocation.equals(new LatLng(0.0,0.0))) {
            returnSum += 2;
        }
        return returnSum;
    }

    /**
     * Applies the picked index to every route, not just the chosen one, so switching routes keeps
     * the same time slot. Each route therefore needs an entry at that index.
     */
    @Override
    public void travelTimePicked(TravelTime travelTime, int index) {
        for (int i = 0; i < mTrip.mRoutes.size(); i++) {
            mTrip.mRoutes.get(i).chosenTravelTime = index;
        }

        updateRouteFields();
    }

    /**
     * Resolves the addresses flagged by checkMissingCoordinates off the UI thread while a progress
     * dialog is shown. It writes the coordinates into the shared Trip and into preferences, and on
     * completion either reports failure to the activity or starts a search.
     */
    private class SetLatLngForRequestCode extends AsyncTask<Integer, Void, Void> {
        private ProgressDialog dialog;
        private Context context;

        /**
         * Stays 0 unless a lookup fails, in which case it is set to the exception's id;
         * onPostExecute tests it.
         */
        int id_exception;

        public SetLatLngForRequestCode(TrafficJamPredictionActivity activity) {
            this.context = activity;
            // The dialog is created here with the activity as its context, because it must be
            // shown from onPreExecute on the UI thread.
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Koordinaten werden aktualisiert...");
            dialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            double lat;
            double lng;

            // 1: start address only doesn't has coordinates
            // 2: end address only doesn't has coordinates
            // 3: both addresses doesn't have any coordinates
            // 0: addresses has coordinates

            if(params[0] == 1){
                try {
                    // Asks for at most one match for the stored address name, using the device's
                    // default locale.
                    Geocoder myGeocoder = new Geocoder(mainActivity.getApplicationContext(), Locale.getDefault());
                    List<Address> addresses = myGeocoder.getFromLocationName(mTrip.startAddressName, 1);

                    // An empty match list is turned into the same exception, so it takes the same
                    // failure path as a Geocoder I/O error.
                    if(addresses.size() <= 0)
                        throw new NoPlayServiceAvailableException();

                    lat = addresses.get(0).getLatitude();
                    lng = addresses.get(0).getLongitude();

                    mTrip.startLocation = new LatLng(lat, lng);
                    // Each coordinate is saved with its own committed edit, so the next
                    // getSavedFields reloads the resolved position instead of (0, 0).
                    mainActivity.prefs.edit().putFloat("start_latitude", (float) lat).commit();
                    mainActivity.prefs.edit().putFloat("start_longitude", (float) lng).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                    id_exception = NoPlayServiceAvailableException.id;
                } catch (NoPlayServiceAvailableException e) {
                    e.printStackTrace();
                    id_exception = NoPlayServiceAvailableException.id;
                }
            }

            if(params[0] == 2){
                try {
                    Geocoder myGeocoder = new Geocoder(mainActivity.getApplicationContext(), Locale.getDefault());
                    List<Address> addresses = myGeocoder.getFromLocationName(mTrip.endAddressName, 1);

                    if(addresses.size() <= 0)
                        throw new NoPlayServiceAvailableException();

                    lat = addresses.get(0).getLatitude();
                    lng = addresses.get(0).getLongitude();

                    mTrip.endLocation = new LatLng(lat, lng);
                    mainActivity.prefs.edit().putFloat("end_latitude", (float) lat).commit();
                    mainActivity.prefs.edit().putFloat("end_longitude", (float) lng).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                    id_exception = NoPlayServiceAvailableException.id;
                } catch (NoPlayServiceAvailableException e) {
                    e.printStackTrace();
                    id_exception = NoPlayServiceAvailableException.id;
                }
            }

            // Case 3 runs both lookups, start first and then end.
            if(params[0] == 3){
                try {
                    Geocoder myGeocoder = new Geocoder(mainActivity.getApplicationContext(), Locale.getDefault());
                    List<Address> addresses = myGeocoder.getFromLocationName(mTrip.startAddressName, 1);

                    if(addresses.size() <= 0)
                        throw new NoPlayServiceAvailableException();

                    lat = addresses.get(0).getLatitude();
                    lng = addresses.get(0).getLongitude();

                    mTrip.startLocation = new LatLng(lat, lng);
                    mainActivity.prefs.edit().putFloat("start_latitude", (float)lat).commit();
                    mainActivity.prefs.edit().putFloat("start_longitude", (float)lng).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                    id_exception = NoPlayServiceAvailableException.id;
                } catch (NoPlayServiceAvailableException e) {
                    e.printStackTrace();
                    id_exception = NoPlayServiceAvailableException.id;
                }
                // The end lookup is in its own try block, so it still runs after a failed start
                // lookup; either failure marks the whole task as failed.
                try{
                    Geocoder myGeocoder = new Geocoder(mainActivity.getApplicationContext(), Locale.getDefault());
                    List<Address> addresses = myGeocoder.getFromLocationName(mTrip.endAddressName, 1);

                    if(addresses.size() <= 0)
                        throw new NoPlayServiceAvailableException();

                    lat = addresses.get(0).getLatitude();
                    lng = addresses.get(0).getLongitude();

                    mTrip.endLocation = new LatLng(lat, lng);
                    mainActivity.prefs.edit().putFloat("end_latitude", (float)lat).commit();
                    mainActivity.prefs.edit().putFloat("end_longitude", (float) lng).commit();
                } catch (IOException e) {
                    e.printStackTrace();
                    id_exception = NoPlayServiceAvailableException.id;
                } catch (NoPlayServiceAvailableException e) {
                    e.printStackTrace();
                    id_exception = NoPlayServiceAvailableException.id;
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after the lookups. It dismisses the dialog, then either sends the
         * failure id to the activity's handler, with no search, or starts a search with the
         * updated coordinates.
         */
        @Override
        protected void onPostExecute(final Void unused) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if(id_exception == NoPlayServiceAvailableException.id)
                mainActivity.exceptionHandler.sendEmptyMessage(id_exception);
            else
                updateFields(true);
        }
    }
}
