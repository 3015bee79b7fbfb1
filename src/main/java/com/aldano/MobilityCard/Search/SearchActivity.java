/*
 * Base activity for search screens that hosts the result fragments, shows error alerts and address
 * choices on the UI thread, and tracks the device location. Background work posts message codes to
 * handler, which opens the address chooser, or to exceptionHandler, which shows one alert per
 * exception id. The chooser writes the picked address into selAddress, which SearchFragment polls
 * through getSelectedAddress. Location updates are registered in onResume and removed in onPause,
 * while getLastKnownLocation reads the providers' cached fixes. The static flags showMap and
 * isMapEnabled are shared by every instance; they decide which menu action shows and are toggled
 * by back navigation.
 */
package com.aldano.MobilityCard.Search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.widget.ArrayAdapter;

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
import com.aldano.MobilityCard.R;

import java.util.List;

public abstract class SearchActivity extends ActionBarActivity implements ResultCommunication, LocationListener {

	/**
	 * Message code read by handler; multipleAddresses has to be set before posting it, because the
	 * chooser iterates that list.
	 */
	public static final int SHOW_ADDRESS_CHOOSER = 0;
	
	/**
	 * Back-stack and fragment tags; onBackPressed compares entry names against FRAGMENT_RESULT_MAP
	 * case-insensitively, so the map fragment has to be added under that name.
	 */
	public static final String FRAGMENT_RESULT_LIST = "result_list";
	public static final String FRAGMENT_RESULT_DETAIL = "result_detail";
	public static final String FRAGMENT_RESULT_DETAIL_MAP = "result_detail_map";
	protected static final String FRAGMENT_RESULT_MAP = "result_map";
	
	protected static final String FRAGMENT_START_SEARCH = "start_search";
	public static final int SHOW_ALERT_NO_RESULTS = 1;
	/**
	 * Static, so the map or list state is shared by all SearchActivity instances in the process;
	 * onBackPressed flips it when leaving the map.
	 */
	protected static boolean isMapEnabled = false;
	
	/**
	 * Also static; when false, onPrepareOptionsMenu hides both the map and the list action.
	 */
	public static boolean showMap = false;
	
	protected ActionBar actionBar;
	/**
	 * Subclasses have to assign this before onResume, which dereferences it.
	 */
	protected LocationManager locationManager;
	/**
	 * Records which provider getLastKnownLocation queried last.
	 */
	private String provider;
	private List<Address> multipleAddresses;
	private Address selAddress;
	
	/**
	 * Built with the Handler(Callback) constructor while the activity is constructed, so messages
	 * are handled on the main thread, which lets background search code open dialogs.
	 */
	public final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_ADDRESS_CHOOSER:
				final AlertDialog.Builder builderSingle = new AlertDialog.Builder(SearchActivity.this);
            builderSingle.setTitle(SearchActivity.this.getString(R.string.chooseAddress));
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(SearchActivity.this, android.R.layout.select_dialog_singlechoice);
            // Each row shows the feature name, a line break, then the admin area with the country
            // code in parentheses, e.g. "Station\nRegion (XX)".
            for(Address a : multipleAddresses){
            	arrayAdapter.add(a.getFeatureName() + "\n" + a.getAdminArea() + " (" + a.getCountryCode() + ")");
            }
            builderSingle.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	// which is the row index, and rows were added in list order, so it
                        	// picks the matching address; setting selAddress ends the polling loop
                        	// in SearchFragment.getPosByCity.
                        	selAddress = multipleAddresses.get(which);
                        }
                    });
            builderSingle.show();
				break;
			}
			// Returning false lets Handler also call its own handleMessage, which does nothing
			// here.
			return false;
		}
	});

	/**
	 * Matches each exception's id in msg.what to its alert; an id with no case shows nothing.
	 */
	public final android.os.Handler exceptionHandler = new android.os.Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case NoInternetException.id:
				new NoInternetAlert().show(SearchActivity.this);
				break;
			case NoLocationException.id:
				new NoLocationAlert().show(SearchActivity.this);
				break;
			case MissingFieldException.id:
				new MissingFieldAlert().show(SearchActivity.this);
				break;
			case NoResultsException.id:
				new NoResultsAlert().show(SearchActivity.this);
				break;
			case NoPlayServiceAvailableException.id:
				new NoPlayServiceAvailableAlert().show(SearchActivity.this);
				break;
			case CommunicationException.id:
				new CommunicationAlert().show(SearchActivity.this);
				break;
			case NoDataException.id:
				new NoDataAlert().show(SearchActivity.this);
				break;
			case UnknownException.id:
				new UnknownAlert().show(SearchActivity.this);
				break;
				
			}
			return false;
		}
	});
	
	@Override
	public Address getSelectedAddress() {
		return selAddress;
	}
	
	@Override
	public void setSelectedAddress(Address address) {
		this.selAddress = address;
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With showMap true exactly one action shows: map while the list is displayed, list while
		// the map is; with showMap false neither does.
		menu.findItem(R.id.action_map).setVisible(SearchActivity.showMap && !SearchActivity.isMapEnabled);
		menu.findItem(R.id.action_list).setVisible(SearchActivity.showMap && SearchActivity.isMapEnabled);
		return super.onPrepareOptionsMenu(menu);
	}

	public LatLng getLastKnownLocation() throws NoLocationException{
		Location loc;
		LatLng latLng = null;
		// The GPS cache is tried first and the network cache only when GPS has no fix at all; a
		// fix at latitude 0 or longitude 0 yields null. NoLocationException is thrown only when
		// both caches are empty.
		provider = LocationManager.GPS_PROVIDER;
		loc = locationManager.getLastKnownLocation(provider);
		if(loc != null){
			if(loc.getLatitude() != 0 && loc.getLongitude() != 0 ){
				latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
			}
		} else {
			provider = LocationManager.NETWORK_PROVIDER;
			loc = locationManager.getLastKnownLocation(provider);
			if(loc != null){
				if(loc.getLatitude() != 0 && loc.getLongitude() != 0 ){
					latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
				}
			} else {
				throw new NoLocationException();
			}
		}
		return latLng;
	}

	
	@Override
	protected void onResume() {
		// Network every 5 s and GPS every 3 s, with minimum distance 0; onLocationChanged does
		// nothing with the fixes, and getLastKnownLocation reads cached fixes instead.
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters both requests made in onResume, since this activity is the listener for
		// each.
		locationManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}
	
	@Override
	public void onBackPressed() {
		// Example: with entries [list, map], count is 2 and index 1 is the map, so going back from
		// the map to the list flips isMapEnabled; a deeper stack with the map on top doesn't flip
		// it.
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if(count == 2 && getSupportFragmentManager().getBackStackEntryAt(1).getName().equalsIgnoreCase(FRAGMENT_RESULT_MAP)){
			// leaving the map: toggle the map state
			isMapEnabled = !isMapEnabled;
		}
		// The top entry is at index count-1; if it is the map, its open callout is dismissed
		// before the pop.
		if(count > 1 && getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1).getName().equalsIgnoreCase(FRAGMENT_RESULT_MAP)){
			// close callout
			ResultMapFragment rmf = ((ResultMapFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_RESULT_MAP));
			if(rmf != null && rmf.callout != null)
				rmf.callout.dismiss();
		}
		// regular: display previous fragment
		super.onBackPressed();
	}

	@Override
	public List<Address> getMultipleAddresses() {
		return multipleAddresses;
	}

	@Override
	public void setMultipleAddresses(List<Address> multipleAddresses) {
		this.multipleAddresses = multipleAddresses;
	}
}
