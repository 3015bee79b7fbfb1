/*
 * Lets the user search for fuel stations by city, radius and fuel type, and hands the results on
 * to a result list. The start button saves the two spinner positions to shared preferences, hides
 * the keyboard and checks the network. It then runs SearchFuelTask, whose onPreExecute shows a
 * progress dialog and calls clearData, and whose doInBackground finds a position (from the city,
 * or the last known location) and queries CommunicationService, storing results through mCallback.
 * Back on the UI thread, onPostExecute opens the result list or sends an error id to the
 * activity's exceptionHandler; the task's id_exception field carries that id from the background
 * step to the UI step.
 */
package com.aldano.MobilityCard._fuelstationsearch.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldano.MobilityCard.Exceptions.CommunicationException;
import com.aldano.MobilityCard.Exceptions.NoInternetException;
import com.aldano.MobilityCard.Exceptions.NoLocationException;
import com.aldano.MobilityCard.Exceptions.NoPlayServiceAvailableException;
import com.aldano.MobilityCard.Exceptions.NoResultsException;
import com.aldano.MobilityCard.Exceptions.UnknownException;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard.Search.SearchActivity;
import com.aldano.MobilityCard.Search.SearchFragment;
import com.aldano.MobilityCard._fuelstationsearch.models.Fuel;
import com.aldano.MobilityCard._fuelstationsearch.persistence.CommunicationService;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FuelSearchFragment extends SearchFragment {

	private EditText etCity;
	private Spinner spDistance;
	private Spinner spFuelTypes;
	private Button btnStartSearch;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the running search task.
	 */
	private ProgressDialog searchProgress;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// displayName is an inherited field, set here before the layout is built.
		displayName = getString(R.string.search_heading_fuel);
		View view = inflater.inflate(R.layout.start_search_fuel, container, false);
		
		etCity = (EditText) view.findViewById(R.id.etCity);
		spDistance = (Spinner) view.findViewById(R.id.spDistance);
		spFuelTypes = (Spinner) view.findViewById(R.id.spFuelTypes);
		btnStartSearch = (Button) view.findViewById(R.id.btnStartSearch);
		
		// Restores the spinner positions stored by the start button under the same keys; on first
		// use they default to position 0 for distance and 3 for fuel type, so these indices must
		// stay valid for the spinner entries.
		SharedPreferences prefs = getActivity().getSharedPreferences("MobilityCardPreferences", Context.MODE_PRIVATE);
		spDistance.setSelection(prefs.getInt("FuelDistance", 0));
		spFuelTypes.setSelection(prefs.getInt("FuelType", 3));
		
		// The fragment itself handles editor actions of the city field.
		etCity.setOnEditorActionListener(this);
		
		// keep hiding the input methode while displaying the fragment
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// change Title
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(RepositoryFactory.getRepository().getServiceDisplayName(getString(R.string.search_heading)));
		
		// Must run after the views above are bound, because initComponents uses btnStartSearch.
		initComponents();
			
		TextView textView = (TextView) view.findViewById(R.id.infoMts);
		// Needed so links in the info text react to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		
		return view;
	}

	@Override
	public void initComponents() {
		btnStartSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// save settings
				SharedPreferences.Editor edit = getActivity().getSharedPreferences("MobilityCardPreferences", Context.MODE_PRIVATE).edit();
				// Positions, not the entry texts, are stored; commit writes synchronously before
				// the search starts.
				edit.putInt("FuelType", spFuelTypes.getSelectedItemPosition());
				edit.putInt("FuelDistance", spDistance.getSelectedItemPosition());
				edit.commit();
				
				InputMethodManager cImm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));			 
		        // Hides the keyboard so it does not stay open behind the progress dialog.
		        cImm.hideSoftInputFromWindow(etCity.getWindowToken(), 0);
				
				try {
					// The exception is caught just below, so a missing network is reported through
					// the same exceptionHandler path the task uses for its errors.
					if(!isNetworkAvailable()) throw new NoInternetException();
					// A new task is created on every click, because an AsyncTask instance can be
					// executed only once.
					new SearchFuelTask().execute();
				} catch (NoInternetException e) {
					e.printStackTrace();
			    	((SearchActivity) getActivity()).exceptionHandler.sendEmptyMessage(NoInternetException.id);
				}
			}
		});
		// Karten-Button ausblenden
		FuelActivity.showMap = false;
		// Rebuilds the options menu so that the cleared showMap flag takes effect.
		getActivity().supportInvalidateOptionsMenu();
	}
	
	private class SearchFuelTask extends AsyncTask<Boolean, Integer, Void> {

		/**
		 * -1 means no error was recorded; doInBackground sets it and onPostExecute reads it.
		 */
		int id_exception = -1;

		@Override
		protected Void doInBackground(Boolean... params) {
			
			// Position des Standortes bestimmen.
	    	try {
	    		// Wird eine Stadt angegeben, müssen Koordinaten bestimmt werden.
	    		String city = etCity.getText().toString();
	    		// A non-empty city is resolved to coordinates; an empty field falls back to the
	    		// last known location.
	    		if((city != null) && (city.length() > 0))
	    			location = getPosByCity(city);
	    		else location = mCallback.getLastKnownLocation();
	    		
	    		// Tankstellen im gewählten Umkreis zur gewählten Kraftstoffart suchen
            	CommunicationService cs = CommunicationService.getInstance(getActivity());
            	// The distance goes to the service as the spinner's display text, while the fuel
            	// type is first mapped to its XML name.
            	ArrayList<Result> results = cs.doSearch(spDistance.getSelectedItem().toString(), location, 
														Fuel.getFuelTypeXmlName(spFuelTypes.getSelectedItem().toString()));
            	if(results != null) {
                	// The array is typed Fuel, so each Result must be a Fuel or toArray throws
                	// ArrayStoreException.
                	Fuel[] tempArray = new Fuel[results.size()];
                	mCallback.setResults(results.toArray(tempArray));
            	}
            } catch (NoLocationException ne) {
            	id_exception = NoLocationException.id;
				ne.printStackTrace();
			} catch (IOException ioEx) {
            	// Any IOException during location lookup or search is reported with the
            	// play-service error id.
            	id_exception = NoPlayServiceAvailableException.id;
            	ioEx.printStackTrace();
            } catch (ParserConfigurationException pcEx) {
            	// Parser setup and parse failures are both reported as communication errors.
            	id_exception = CommunicationException.id;
            	pcEx.printStackTrace();
            } catch (SAXException e) {
				id_exception = CommunicationException.id;
				e.printStackTrace();
			} catch (NoResultsException e) {
				id_exception = NoResultsException.id;
				e.printStackTrace();
			} catch (CommunicationException e) {
				id_exception = CommunicationException.id;
				e.printStackTrace();
			}
            
            return null;
		}
		
		
		@Override
        protected void onPreExecute() {
            searchProgress = new ProgressDialog(getActivity());
            searchProgress.setMessage(getString(R.string.fuelSearch));
            searchProgress.show();
            
            // clearData runs here on the UI thread, before doInBackground starts.
            clearData();
        }
		
		@Override
        protected void onPostExecute(Void result) {
			searchProgress.dismiss();
            // Success is judged only by the result count; with no results and no recorded error
            // id, the unknown-error id is sent.
            if(mCallback.getResults().length > 0) {
            	mCallback.navigateTo(new FuelResultListFragment(), "result_list", true);
            } else {
            	// exception handling
            	if (id_exception > -1) {
            		((SearchActivity) getActivity()).exceptionHandler.sendEmptyMessage(id_exception);
            	} else {
            		((SearchActivity) getActivity()).exceptionHandler.sendEmptyMessage(UnknownException.id);
            	}
            }
        }
		
	}

}
