/*
 * Base fragment for search input screens that talks to its host activity through
 * ResultCommunication, obtained in onAttach. Subclasses build the view and use these helpers to
 * hide the keyboard on Enter, reset shared results, check connectivity and turn a city name into
 * coordinates. When geocoding finds several matches, getPosByCity hands the list to the activity,
 * asks SearchActivity.handler to show a chooser and waits until the activity's selected address is
 * set.
 */
package com.aldano.MobilityCard.Search;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.aldano.MobilityCard.Exceptions.NoResultsException;
import com.aldano.MobilityCard.R;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class SearchFragment extends Fragment implements TextView.OnEditorActionListener {

	protected LatLng location = null;
	/**
	 * Host activity cast in onAttach; a host that doesn't implement ResultCommunication fails
	 * there with a ClassCastException naming it.
	 */
	protected ResultCommunication mCallback;
	public String displayName;
	private final String FRAGMENT_MULTIPLE_RESULTS = "multiple_results";
	
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	public abstract void initComponents();
	
	/**
	 * displayName becomes the action bar title each time the fragment resumes.
	 */
	public void onResume() {
		super.onResume();
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(displayName);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			mCallback = (ResultCommunication) activity;
		} catch (ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement ResultCommunication");
		}
	}
	
	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		boolean result = false;
		// Only a key event for Enter is handled; IME actions that arrive with a null event return
		// false, so default handling goes on.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow(getView().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			result = true;
		}
		return result;
	}
	
	protected void clearData(){
		mCallback.setResults(new Result[]{});
		mCallback.setMultipleAddresses(new LinkedList<Address>());
		// A null selected address is what makes getPosByCity's wait loop block until a new pick;
		// without this reset an earlier choice is returned at once.
		mCallback.setSelectedAddress(null);
	}

	protected LatLng getPosByCity(String city) throws IOException, NoResultsException {
		Geocoder gc = new Geocoder(getActivity());
		// Asks the geocoder for at most 30 matches.
		List<Address> addresses = gc.getFromLocationName(city, 30);
		// make sure only german cities can be found
		Iterator<Address> it = addresses.iterator();
		while(it.hasNext()){
			// a candidate without a country code is removed too
			if(!getActivity().getString(R.string.countryCodeGermany).equalsIgnoreCase(it.next().getCountryCode())){
				it.remove();
			}
		}
		Address chosenLocation;
		if(addresses == null){
			throw new NoResultsException();
		} else if (addresses.size() == 0){
			throw new NoResultsException();
		} else if (addresses.size() == 1){
			chosenLocation = addresses.get(0);
		} else {
			// let the user choose one of the addresses and wait for the selection
			mCallback.setMultipleAddresses(addresses);
			((SearchActivity)getActivity()).handler.sendEmptyMessage(SearchActivity.SHOW_ADDRESS_CHOOSER);
			// Polls every 100 ms on the calling thread; the chooser runs on the main thread
			// through handler, so this method has to be called from a background thread. An
			// interrupt is printed and polling goes on.
			while(mCallback.getSelectedAddress() == null){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			chosenLocation = mCallback.getSelectedAddress();
		}
		return new LatLng(chosenLocation.getLatitude(), chosenLocation.getLongitude());
	}
	
	protected boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
