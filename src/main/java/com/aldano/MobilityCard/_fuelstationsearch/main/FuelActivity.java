/*
 * Hosts the fuel-station search by swapping the search, list, map and detail fragments into one
 * container. It holds the current results and the selected result, which those fragments read
 * through the SearchActivity methods. setResults converts results to Fuel and draws a price pin
 * bitmap for each one; getResultByMarker later finds a result by marker id. The map/list menu item
 * toggles isMapEnabled, then either pushes the map fragment onto the back stack or pops back.
 */
package com.aldano.MobilityCard._fuelstationsearch.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.Marker;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard.Search.SearchActivity;
import com.aldano.MobilityCard._fuelstationsearch.Helper.Helper;
import com.aldano.MobilityCard._fuelstationsearch.models.Fuel;

import java.util.Arrays;

public class FuelActivity extends SearchActivity {

    private Fuel[] searchResults;
    private Fuel selectedResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_fuel);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Runs before any fragment, so getResults returns an empty array rather than null.
        setResults(new Fuel[0]);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(RepositoryFactory.getRepository().getServiceDisplayName(Helper.ServiceName));

        // Prepares the Maps library before any map fragment is created.
        MapsInitializer.initialize(this);

        // Reuses a start_search fragment the manager already holds, for example after recreation,
        // instead of adding a second one. It is not put on the back stack.
        FuelSearchFragment sf = (FuelSearchFragment) getSupportFragmentManager().findFragmentByTag("start_search");
        if (sf == null) {
            sf = new FuelSearchFragment();
        }
        navigateTo(sf, "start_search", false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager sfm = getSupportFragmentManager();
        if ((item.getItemId() == R.id.action_map) || (item.getItemId() == R.id.action_list)) {
            // Both items flip one flag. Turning it on pushes the map under the entry result_map;
            // turning it off pops that entry and shows the previous fragment.
            isMapEnabled = !isMapEnabled;

            if (isMapEnabled) {
                FuelResultMapFragment rmf = (FuelResultMapFragment) sfm.findFragmentByTag("result_map");
                if (rmf == null) {
                    rmf = new FuelResultMapFragment();
                }
                navigateTo(rmf, "result_map", true);
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Returns true for every item, including items neither branch handles.
        return true;
    }

    @Override
    public Fuel[] getResults() {
        return searchResults;
    }

    @Override
    public void setResults(Result[] results) {
        // If an element is not a Fuel, copyOf throws ArrayStoreException.
        searchResults = Arrays.copyOf(results, results.length, Fuel[].class);
        for (Fuel f : searchResults) {
            // The pin image is decoded again for each result. Each result gets its own bitmap of
            // the pin's size with its own price drawn on it.
            Bitmap mapPin = BitmapFactory.decodeResource(getResources(), R.drawable.fuelstation_mappin_price);

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap bmp = Bitmap.createBitmap(mapPin.getWidth(), mapPin.getHeight(), conf);

            Canvas canvas = new Canvas(bmp);

            Paint paint = new Paint();
            // Text size is 9 dp and the baseline sits 40 dp down, both scaled by dipsToPx.
            paint.setTextSize(Helper.dipsToPx(9, this));
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);


            float density = this.getResources().getDisplayMetrics().density;
            int xPos;
            // low-density screens: shift the price text slightly left of center
            if (density <= 1) {
                // For example, a 50 px wide pin puts the text centre at 20 px instead of 25.
                xPos = (canvas.getWidth() * 2) / 5;
            } else {
                xPos = canvas.getWidth() / 2;
            }

            // The pin is drawn first so the white text lands on top of it.
            canvas.drawBitmap(mapPin, 0, 0, paint);
            // At density 2 the text is 18 px high and its baseline sits 80 px from the top.
            canvas.drawText(f.getIconPrice(), xPos, Helper.dipsToPx(40, this), paint);

            f.setMarkerIcon(bmp);
        }
    }

    @Override
    public Fuel getSelectedResult() {
        return selectedResult;
    }

    @Override
    public void setSelectedResult(Result fuel) {
        selectedResult = (Fuel) fuel;
    }

    @Override
    public Fuel getResultByMarker(Marker marker) {
        Fuel result = null;

        // Searches linearly, matching marker ids case-insensitively. Returns null when no result
        // matches.
        for (Fuel f : searchResults) {
            if (f.getMarkerId().equalsIgnoreCase(marker.getId())) {
                result = f;
                break;
            }
        }
        return result;
    }

    @Override
    public void navigateTo(Fragment fragment, String fragmentId, boolean addToBackstack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace keeps a single fragment in fragmentWrapper. Back can return to the previous
        // fragment only when addToBackstack was true.
        ft.replace(R.id.fragmentWrapper, fragment, fragmentId);
        if (addToBackstack) {
            ft.addToBackStack(fragmentId);
        }
        ft.commit();
    }

    @Override
    public String getDisplayName() {
        return RepositoryFactory.getRepository().getServiceDisplayName(Helper.ServiceName);
    }
}
