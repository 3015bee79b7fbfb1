/*
 * Collects a start and a destination for a trip and shows the predicted routes through a
 * ViewController that owns the widgets. Results from the start and end pickers (request codes 1
 * and 2) overwrite mTrip's address, coordinates, display name and thumbnail, and also persist them
 * in default SharedPreferences. When RouteMap returns (code 3), the highlighted route button,
 * route fields and bar view are refreshed for mTrip.chosenRoute. Code elsewhere can send
 * exceptionHandler a Message whose what is an exception id, and the matching alert then opens on
 * this activity. The map menu action is shown only while showMap is true.
 */
package com.aldano.MobilityCard._trafficjamprediction.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.aldano.MobilityCard.Exceptions.CommunicationAlert;
import com.aldano.MobilityCard.Exceptions.CommunicationException;
import com.aldano.MobilityCard.Exceptions.MissingFieldAlert;
import com.aldano.MobilityCard.Exceptions.MissingFieldException;
import com.aldano.MobilityCard.Exceptions.NoDataAlert;
import com.aldano.MobilityCard.Exceptions.NoDataException;
import com.aldano.MobilityCard.Exceptions.NoInternetAlert;
import com.aldano.MobilityCard.Exceptions.NoInternetException;
import com.aldano.MobilityCard.Exceptions.NoLocationAlert;
import com.aldano.MobilityCard.Exceptions.NoLocationException;
import com.aldano.MobilityCard.Exceptions.NoPlayServiceAvailableAlert;
import com.aldano.MobilityCard.Exceptions.NoPlayServiceAvailableException;
import com.aldano.MobilityCard.Exceptions.NoResultsAlert;
import com.aldano.MobilityCard.Exceptions.NoResultsException;
import com.aldano.MobilityCard.Exceptions.UnknownAlert;
import com.aldano.MobilityCard.Exceptions.UnknownException;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Model.Route;
import com.aldano.MobilityCard.Model.Trip;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard._trafficjamprediction.helpers.AsyncConnections;
import com.aldano.MobilityCard._trafficjamprediction.main.ui.BarView;
import com.aldano.MobilityCard._trafficjamprediction.main.ui.ViewController;

public class TrafficJamPredictionActivity extends ActionBarActivity {

    public AsyncConnections mAsyncConnections;
    public EditText edit_Start, edit_End;
    public BarView mBarView;
    public Button btn1, btn2, btn3;
    /**
     * Read only in onPrepareOptionsMenu; it starts false, so the map action stays hidden until it
     * is set.
     */
    public boolean showMap = false;
    public SharedPreferences prefs = null;
    /**
     * Built in a field initializer with this, but its methods are first called from onCreate.
     */
    private final ViewController viewController = new ViewController(this);
    /**
     * The three codes tell onActivityResult whether the start picker, the end picker or RouteMap
     * returned.
     */
    private final int REQUEST_CODE_START = 1;
    private final int REQUEST_CODE_END = 2;
    private final int REQUEST_CODE_MAP = 3;
    /**
     * The Handler is created with the activity, so it runs on that thread's looper and alerts are
     * shown there. Unknown ids are ignored. Returning false lets the Handler's own handleMessage
     * run afterwards.
     */
    public final Handler exceptionHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case NoInternetException.id:
                    (new NoInternetAlert()).show(TrafficJamPredictionActivity.this);
                    break;
                case NoLocationException.id:
                    (new NoLocationAlert()).show(TrafficJamPredictionActivity.this);
                    break;
                case MissingFieldException.id:
                    (new MissingFieldAlert()).show(TrafficJamPredictionActivity.this);
                    break;
                case NoResultsException.id:
                    (new NoResultsAlert()).show(TrafficJamPredictionActivity.this);
                    break;
                case NoPlayServiceAvailableException.id:
                    (new NoPlayServiceAvailableAlert()).show(TrafficJamPredictionActivity.this);
                    break;
                case CommunicationException.id:
                    (new CommunicationAlert()).show(TrafficJamPredictionActivity.this);
                    break;
                case NoDataException.id:
                    (new NoDataAlert()).show(TrafficJamPredictionActivity.this);
                    break;
                case UnknownException.id:
                    (new UnknownAlert()).show(TrafficJamPredictionActivity.this);
                    break;
                default:
                    break;
            }
            return false;
        }
    });
    /**
     * Taken from the repository, and edited in place by onActivityResult.
     */
    private Trip mTrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mAsyncConnections = new AsyncConnections(this);
        if (mTrip == null) {
            mTrip = RepositoryFactory.getRepository().getTrip();
        }

        viewController.initUIElements();
        // Runs after initUIElements, so the controller's widgets exist first.
        viewController.fixMissingCoordinates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored entirely. For RESULT_OK, data and its extras are expected
        // to be present.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_START) {
// Catch intent result - set the start point
                double lat = data.getExtras().getDouble("latitude");
                double lng = data.getExtras().getDouble("longitude");

                // Display name and thumbnail are cleared first, so a pick without them does not
                // keep the previous values. Their preference keys are removed in the same case.
                mTrip.startContactThumbnailUri = "";
                mTrip.startDisplayName = "";

                mTrip.startAddressName = data.getExtras().getString("address");
                // Each put commits on its own, one synchronous write after another. Coordinates
                // are stored as float, about 7 significant digits, so the saved values are less
                // precise than the doubles kept in mTrip.
                prefs.edit().putString("start_address", mTrip.startAddressName).commit();
                prefs.edit().putFloat("start_latitude", (float) lat).commit();
                prefs.edit().putFloat("start_longitude", (float) lng).commit();
                mTrip.startLocation = new LatLng(lat, lng);

                if (data.hasExtra("displayName")) {
                    mTrip.startDisplayName = data.getExtras().getString("displayName");
                    prefs.edit().putString("start_displayName", mTrip.startDisplayName).commit();
                } else {
                    prefs.edit().remove("start_displayName").commit();
                }

                if (data.hasExtra("thumbnailUri")) {
                    mTrip.startContactThumbnailUri = data.getExtras().getString("thumbnailUri");
                    prefs.edit().putString("start_thumbnailUri", mTrip.startContactThumbnailUri).commit();
                } else {
                    prefs.edit().remove("start_thumbnailUri").commit();
                }

                // Called only after mTrip and the preferences hold the new start.
                viewController.fixMissingCoordinates();
            }

// Catch intent result - set the end point
            if (requestCode == REQUEST_CODE_END) {
                double lat = data.getExtras().getDouble("latitude");
                double lng = data.getExtras().getDouble("longitude");

                mTrip.endContactThumbnailUri = "";
                mTrip.endDisplayName = "";

                mTrip.endAddressName = data.getExtras().getString("address");
                prefs.edit().putString("end_address", mTrip.endAddressName).commit();
                prefs.edit().putFloat("end_latitude", (float) lat).commit();
                prefs.edit().putFloat("end_longitude", (float) lng).commit();
                mTrip.endLocation = new LatLng(lat, lng);

                if (data.hasExtra("displayName")) {
                    mTrip.endDisplayName = data.getExtras().getString("displayName");
                    prefs.edit().putString("end_displayName", mTrip.endDisplayName).commit();
                } else {
                    prefs.edit().remove("end_displayName").commit();
                }

                if (data.hasExtra("thumbnailUri")) {
                    mTrip.endContactThumbnailUri = data.getExtras().getString("thumbnailUri");
                    prefs.edit().putString("end_thumbnailUri", mTrip.endContactThumbnailUri).commit();
                } else {
                    prefs.edit().remove("end_thumbnailUri").commit();
                }

                viewController.fixMissingCoordinates();
            }

            // RouteMap may have changed mTrip.chosenRoute, so the button highlight, route table
            // and bar view are refreshed for that index. mRoutes must hold that index.
            if (requestCode == REQUEST_CODE_MAP) {
                updateHighlightedButton();
                updateRouteFields();
                updateBarView(mTrip, mTrip.mRoutes.get(mTrip.chosenRoute));
            }
        }
    }

    public void updateButtonLayout(int nRoutes) {
        viewController.updateButtonLayout(nRoutes);
    }

    public void updateRouteFields() {
        // The route table is made visible before it is filled; clearRouteFields hides it again.
        findViewById(R.id.table_route_information).setVisibility(View.VISIBLE);
        viewController.updateRouteFields();
    }

    public void updateBarView(Trip trip, Route route) {
        mBarView.updateBarView(trip, route);
    }

    public void updateBarView(Route route) {
        mBarView.updateBarView(route);
    }

    public void clearRouteFields() {
        findViewById(R.id.table_route_information).setVisibility(View.GONE);
        viewController.clearRouteFields();
    }

    void updateHighlightedButton() {
        viewController.updateHighlightedButton(mTrip.chosenRoute);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The map action follows showMap, and the list action is always hidden on this screen. A
        // change to showMap shows up once the menu is prepared again.
        menu.findItem(R.id.action_map).setVisible(showMap);
        menu.findItem(R.id.action_list).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_map) {
            // RouteMap always finishes with RESULT_OK, so the REQUEST_CODE_MAP branch of
            // onActivityResult runs after every visit.
            Intent i = new Intent(getApplicationContext(), RouteMap.class);
            startActivityForResult(i, REQUEST_CODE_MAP);
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
