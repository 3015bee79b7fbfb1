/*
 * Shows the parking search form, with a city field and a distance spinner, and runs the search on
 * a background task. Pressing the button saves the distance choice, hides the keyboard and checks
 * the network before starting the task. The task finds a position from the city, or from the last
 * known location when the field is empty, and stores the results in the hosting activity.
 * Afterwards it either pushes the result list or sends an error id to the activity's handler.
 */
package com.aldano.MobilityCard._parking.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.aldano.MobilityCard.Exceptions.CommunicationException;
import com.aldano.MobilityCard.Exceptions.NoInternetException;
import com.aldano.MobilityCard.Exceptions.NoLocationException;
import com.aldano.MobilityCard.Exceptions.NoPlayServiceAvailableException;
import com.aldano.MobilityCard.Exceptions.NoResultsException;
import com.aldano.MobilityCard.Exceptions.UnknownException;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.SearchActivity;
import com.aldano.MobilityCard.Search.SearchFragment;
import com.aldano.MobilityCard._parking.models.Parking;
import com.aldano.MobilityCard._parking.persistence.CommunicationService;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * In this Fragment you can define the search parameters for a parking point
 * search.
 */

public class ParkingSearchFragment extends SearchFragment {

	private ProgressDialog searchProgress;

	private EditText etCity;
	private Button btnStartSearch;
	private Spinner spDistance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		displayName = getString(R.string.search_heading_parking);
		View view = inflater.inflate(R.layout.start_search_park, container,
				false);
		etCity = (EditText) view.findViewById(R.id.etCity);
		etCity.requestFocus();
		btnStartSearch = (Button) view.findViewById(R.id.btnStartSearch);
		spDistance = (Spinner) view.findViewById(R.id.spDistance);

		etCity.setOnEditorActionListener(this);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		initComponents();

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"MobilityCardPreferences", Context.MODE_PRIVATE);
		// The last saved distance index is restored, and index 2 is used when none is stored yet.
		spDistance.setSelection(prefs.getInt("ParkingDistance", 2));

		return view;
	}

	@Override
	public void initComponents() {
		/* Listeners for all buttons */

		btnStartSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getActivity()
						.getSharedPreferences("MobilityCardPreferences",
								Context.MODE_PRIVATE).edit();
				editor.putInt("ParkingDistance",
						spDistance.getSelectedItemPosition());
				// commit writes the preference synchronously, so the choice is stored before the
				// search starts.
				editor.commit();

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etCity.getWindowToken(), 0);
				try {
					// Without a network the task never starts, and the activity's handler gets the
					// no-internet id instead.
					if (!isNetworkAvailable())
						throw new NoInternetException();
					new SearchParkingTask().execute();
				} catch (NoInternetException e) {
					e.printStackTrace();
					((SearchActivity) getActivity()).exceptionHandler
							.sendEmptyMessage(NoInternetException.id);
				}
			}
		});

		// The map toggle stays hidden while the search form is shown.
		ParkingActivity.showMap = false;
		getActivity().supportInvalidateOptionsMenu();
	}

	private class SearchParkingTask extends AsyncTask<Boolean, Integer, Void> {
		/**
		 * -1 means no error. onPostExecute checks it only when the search gave no results.
		 */
		int id_exception = -1;

		@Override
		protected Void doInBackground(Boolean... booleans) {
			String city = etCity.getText().toString();

			try {
				if (city != null && city.length() > 0) {
					// A non-empty city is looked up by name; an empty field falls back to the last
					// known location.
					location = getPosByCity(city);
				} else {
					location = mCallback.getLastKnownLocation();
				}

				CommunicationService cs = CommunicationService
						.getInstance(getActivity());

				// The spinner's display text is passed as the search distance.
				ArrayList<com.aldano.MobilityCard.Search.Result> results = cs.doSearch(spDistance.getSelectedItem().toString(),location);
				if (results != null) {
					Parking tempArray[] = new Parking[results.size()];
					// setResults also builds the map pins, and here it runs on the background
					// thread.
					mCallback.setResults(results.toArray(tempArray));
				}
			} catch (NoLocationException e) {
				e.printStackTrace();
				id_exception = NoLocationException.id;
			} catch (IOException e) {
				e.printStackTrace();
				// Any IOException is reported with the id for missing Play Services.
				id_exception = NoPlayServiceAvailableException.id;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				id_exception = CommunicationException.id;
			} catch (SAXException e) {
				e.printStackTrace();
				id_exception = CommunicationException.id;
			} catch (NoResultsException e) {
				e.printStackTrace();
				id_exception = NoResultsException.id;
			} catch (NoInternetException e) {
				e.printStackTrace();
				id_exception = NoInternetException.id;
			} catch (CommunicationException e) {
				e.printStackTrace();
				id_exception = CommunicationException.id;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			searchProgress = new ProgressDialog(getActivity());
			searchProgress.setMessage(getResources().getString(
					R.string.searchParking));
			searchProgress.show();
			// Runs on the UI thread before the background work starts, so the progress dialog
			// appears at once.
			clearData();
		}

		@Override
		protected void onPostExecute(Void result) {
			searchProgress.dismiss();
			// Results go to the list screen. Otherwise a recorded error id is reported, and if
			// there is none the unknown-error id is sent.
			if (mCallback.getResults().length > 0)
				mCallback.navigateTo(new ParkingResultListFragment(),
						"result_list", true);
			else if (id_exception > -1)
				((SearchActivity) getActivity()).exceptionHandler
						.sendEmptyMessage(id_exception);
			else
				// No parking points found
				((SearchActivity) getActivity()).exceptionHandler
						.sendEmptyMessage(UnknownException.id);

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			searchProgress.setProgress(progress[0]);
		}

	}
}
