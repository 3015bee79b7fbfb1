/*
 * Runs the dealer search as one activity: the fragments read and change the dealers found and the
 * selected dealer through the SearchActivity callbacks overridden here. Each screen change goes
 * through navigateTo. The menu toggles between map and list. setResults gives every dealer the
 * dealer pin, and getResultByMarker maps a tapped pin back to its dealer.
 */
package com.aldano.MobilityCard._dealersearch.main;

import android.content.Context;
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
import com.aldano.MobilityCard._dealersearch.Helper.Helper;
import com.aldano.MobilityCard._dealersearch.models.Dealer;

import java.util.Arrays;

/**
 * Dealer search screen. It hosts the search, list, map and detail fragments in
 * R.id.fragmentWrapper and keeps the current results and the selected result.
 */
public class DealerSearchActivity extends SearchActivity {

	private Dealer[] searchResults;
	private Dealer selectedResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		setContentView(R.layout.main_dealer);
		// Starts with an empty array, so getResults and getResultByMarker have a non-null array to
		// work with before any search returns.
		setResults(new Dealer[0]);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(RepositoryFactory.getRepository()
				.getServiceDisplayName(Helper.ServiceName));

		// The maps library must be initialized before the map fragments and the pin icons built
		// from resources are used.
		MapsInitializer.initialize(this);

		// After recreation the fragment manager may still hold the search fragment under this tag;
		// it is reused then. It stays off the back stack, so Back from it leaves the activity.
		DealerSearchFragment sf = (DealerSearchFragment) getSupportFragmentManager()
				.findFragmentByTag("start_search");
		if (sf == null) {
			sf = new DealerSearchFragment();
		}
		navigateTo(sf, "start_search", false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager sfm = getSupportFragmentManager();
		if (item.getItemId() == R.id.action_map
				|| item.getItemId() == R.id.action_list) {
			// Both menu items flip the same flag. When it turns on, the map is pushed onto the
			// back stack. When it turns off, the top entry, the map, is popped.
			isMapEnabled = !isMapEnabled;
			if (isMapEnabled) {
				DealerResultMapFragment rmf = (DealerResultMapFragment) sfm
						.findFragmentByTag("result_map");
				if (rmf == null) {
					rmf = new DealerResultMapFragment();
				}
				navigateTo(rmf, "result_map", true);
			} else {
				getSupportFragmentManager().popBackStack();
			}
		} else if (item.getItemId() == android.R.id.home) {
			// Up behaves exactly like Back.
			onBackPressed();
		}

		return true;
	}

	@Override
	public Dealer[] getResults() {
		return searchResults;
	}

	@Override
	public void setResults(Result results[]) {
		// Copies into a Dealer array. Any element that is not a Dealer throws
		// ArrayStoreException.
		searchResults = Arrays.copyOf(results, results.length, Dealer[].class);

		// Result.getMarkerIcon falls back to this resource because no bitmap is set.
		for (Dealer d : searchResults) {
			d.setMarkerIcon(R.drawable.dealer_pin);
		}
	}

	@Override
	public Dealer getSelectedResult() {
		return selectedResult;
	}

	@Override
	public void setSelectedResult(Result dealer) {
		selectedResult = (Dealer) dealer;
	}

	@Override
	public Dealer getResultByMarker(Marker marker) {
		// Compares each dealer's marker id, set earlier through setMarkerId, with the tapped
		// marker's id, ignoring case.
		for (Dealer d : searchResults) {
			// Returns null when no result owns the marker.
			if (d.getMarkerId().equalsIgnoreCase(marker.getId()))
				return d;
		}
		return null;
	}

	@Override
	public void navigateTo(Fragment fragment, String fragmentId,
			boolean addToBackstack) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		// The tag lets findFragmentByTag find this fragment again, as onCreate and the map toggle
		// do.
		ft.replace(R.id.fragmentWrapper, fragment, fragmentId);
		if (addToBackstack) {
			// The entry is named by the tag, and Back undoes this replace.
			ft.addToBackStack(fragmentId);
		}

		ft.commit();
	}

	@Override
	public String getDisplayName() {
		return RepositoryFactory.getRepository().getServiceDisplayName(
				Helper.ServiceName);
	}
}
