/*
 * Runs the parking search screen, holding the found parking points and the selected one for the
 * fragments it hosts and swapping those fragments in one container. onCreate starts with an empty
 * result array and shows the search form without a back-stack entry, so back from the form leaves
 * the activity. setResults copies the incoming results and gives each point a map pin coloured by
 * occupancy. The map/list menu action pushes the map fragment onto the back stack and pops it
 * again, so the map and list views share one back stack.
 */
package com.aldano.MobilityCard._parking.main;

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
import com.aldano.MobilityCard._parking.Helper.Helper;
import com.aldano.MobilityCard._parking.models.Parking;

import java.util.Arrays;

public class ParkingActivity extends SearchActivity {

	private Parking[] searchResults;
	private Parking selectedResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in the inherited field; this line alone fills it in the code shown.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		setContentView(R.layout.main_park);
		// An empty array rather than null, so getResults and getResultByMarker can loop before any
		// search has run.
		setResults(new Parking[0]);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(RepositoryFactory.getRepository()
				.getServiceDisplayName("Parking"));

		MapsInitializer.initialize(this);

		ParkingSearchFragment sf = (ParkingSearchFragment) getSupportFragmentManager()
				.findFragmentByTag("start_search");
		if (sf == null) {
			sf = new ParkingSearchFragment();
		}
		// No back-stack entry, so the search form is the bottom screen of this activity.
		navigateTo(sf, "start_search", false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager sfm = getSupportFragmentManager();
		if (item.getItemId() == R.id.action_map
				|| item.getItemId() == R.id.action_list) {
			// Each press flips the flag: when it turns on, the map is pushed on top of the current
			// screen, and when it turns off, that push is undone by popping the back stack.
			isMapEnabled = !isMapEnabled;
			if (isMapEnabled) {
				ParkingResultMapFragment rmf = (ParkingResultMapFragment) sfm
						.findFragmentByTag("result_map");
				if (rmf == null) {
					rmf = new ParkingResultMapFragment();
				}
				navigateTo(rmf, "result_map", true);
			} else {
				getSupportFragmentManager().popBackStack();
			}
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		// Every item is reported as handled, including ones matched by neither branch.
		return true;
	}

	@Override
	public Parking[] getResults() {
		return searchResults;
	}

	@Override
	public void setResults(Result results[]) {
		// The results are copied into a Parking[] of their own; every element must be a Parking or
		// the copy throws ArrayStoreException.
		searchResults = Arrays.copyOf(results, results.length, Parking[].class);

		for (Parking p : searchResults) {
			Bitmap mapPin;
			if (p.getAvailableSpaces() != -1) { // if the real time capacity is
												// available or not
				double percentage = (double) p.getReservedSpaces()
						/ p.getCapacity();

				if (percentage >= 0.94)
					mapPin = BitmapFactory.decodeResource(getResources(),
							R.drawable.parkstation_mappin_capacityred);
				else if (percentage > 0.7)
					mapPin = BitmapFactory.decodeResource(getResources(),
							R.drawable.parkstation_mappin_capacityorange);
				else
					mapPin = BitmapFactory.decodeResource(getResources(),
							R.drawable.parkstation_mappin_capacitygreen);

				Bitmap.Config conf = Bitmap.Config.ARGB_8888;
				// The pin is redrawn onto a new mutable bitmap of the same size, because a decoded
				// resource cannot be drawn on directly.
				Bitmap bmp = Bitmap.createBitmap(mapPin.getWidth(),
						mapPin.getHeight(), conf);

				Canvas canvas = new Canvas(bmp);
				Paint paint = new Paint();

				paint.setTextSize(Helper.dipsToPx(9, this));
				paint.setColor(Color.WHITE);
				paint.setTextAlign(Paint.Align.CENTER);
				// The text is centred at two fifths of the pin width (a 50 px pin puts it at x =
				// 20) and has its baseline 40 dp from the top.
				int xPos = (canvas.getWidth() * 2) / 5;

				canvas.drawBitmap(mapPin, 0, 0, paint);
				canvas.drawText(String.valueOf(p.getAvailableSpaces()), xPos,
						Helper.dipsToPx(40, this), paint);

				p.setMarkerIcon(bmp);
			} else {
				p.setMarkerIcon(R.drawable.parkstation_mappin);
			}
		}
	}

	@Override
	public Parking getSelectedResult() {
		return selectedResult;
	}

	@Override
	public void setSelectedResult(Result parking) {
		selectedResult = (Parking) parking;
	}

	@Override
	public Parking getResultByMarker(Marker marker) {
		for (Parking p : searchResults) {
			// Markers are matched by id, ignoring case; null comes back when no point carries that
			// marker.
			if (p.getMarkerId().equalsIgnoreCase(marker.getId()))
				return p;
		}
		return null;
	}

	@Override
	public void navigateTo(Fragment fragment, String fragmentId,
			boolean addToBackstack) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// The fragment takes the tag given, so callers can find it again with findFragmentByTag.
		ft.replace(R.id.fragmentWrapper, fragment, fragmentId);
		if (addToBackstack) {
			ft.addToBackStack(fragmentId);
		}

		ft.commit();
	}

	@Override
	public String getDisplayName() {
		return RepositoryFactory.getRepository().getServiceDisplayName(
				"Parking");
	}
}
