/*
 * Lets the user type an address, geocodes it off the main thread and returns the chosen match to
 * the caller. The search button starts GetAddressByGeocoder, which turns up to ten Geocoder
 * matches into one-line labels. Its onPostExecute shows those labels in the list and stores the
 * matching Address objects in mAddresses. Tapping a row copies its label and coordinates into
 * fields, and the overridden finish() sends them back with RESULT_OK. Up and Back set
 * RESULT_CANCELED and skip that override. Geocoder I/O failures reach the user through
 * exceptionHandler.
 */
package com.aldano.MobilityCard._trafficjamprediction.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class AddressActivity extends ActionBarActivity {

	private EditText editTextSearchAddress;
	private Button buttonSearchAddress;
	private TextView textSearchResults;
	private TextView textNoSearchResults;
	private ListView listViewSearchAddressResults;

	/**
	 * Result fields, filled on a row tap and read by finish().
	 */
	private String address;
	private double latitude;
	private double longitude;
	/**
	 * Geocoder matches behind the rows currently shown; row i of the list is mAddresses.get(i).
	 */
	private List<Address> mAddresses;

	
	private static final String TAG = "AddressActivity";
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trafficjam_prediction_address);
		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		this.editTextSearchAddress = (EditText) findViewById(R.id.editText_trafficjam_prediction_address_search);
		this.buttonSearchAddress = (Button) findViewById(R.id.button_search_address);
		this.textSearchResults = (TextView) findViewById(R.id.text_search_results);
		this.textNoSearchResults = (TextView) findViewById(R.id.text_no_search_results);
		this.listViewSearchAddressResults = (ListView) findViewById(R.id.listView_trafficjam_prediction_address_results);

		actionBar.setTitle("Adresse eingeben");
		
		
		
		this.buttonSearchAddress.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View view){
				GetAddressByGeocoder task = new GetAddressByGeocoder();
				// Each click starts a new task, and whichever task shows its rows last overwrites
				// mAddresses.
				task.execute(editTextSearchAddress.getText().toString());
			}
		});
		
		this.listViewSearchAddressResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes both the adapter's label array and mAddresses, which
                // onPostExecute set from the same search, so the label and the coordinates
                // describe one match.
                String selectedFromList = (String) (listViewSearchAddressResults.getItemAtPosition(position));
                address  = selectedFromList;
                Address chosenAddress = mAddresses.get(position);
                latitude = chosenAddress.getLatitude();
                longitude = chosenAddress.getLongitude();
                
                
                // Closes the soft keyboard opened for the search field before the activity
                // finishes.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(
        				editTextSearchAddress.getWindowToken() ,
        				0 
        		);
                // Goes through the overridden finish(), which returns RESULT_OK with the address
                // and coordinates just set.
                finish();
            }
        });
	}
	
	@Override 
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Calls super.finish() rather than finish(), so the override below cannot replace
				// RESULT_CANCELED with RESULT_OK.
				setResult(Activity.RESULT_CANCELED);
				super.finish();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Same bypass as the Up button: the caller sees RESULT_CANCELED and no extras.
		setResult(Activity.RESULT_CANCELED);
		super.finish();
	}
	

	/**
	 * Reports RESULT_OK with whatever address and coordinates are stored. The cancel paths avoid
	 * this by calling super.finish() directly.
	 */
	@Override
	public void finish() {
		Intent data = new Intent();
		data.putExtra("address", this.address);
		data.putExtra("latitude", this.latitude);
		data.putExtra("longitude", this.longitude);
		setResult(Activity.RESULT_OK, data);
		super.finish();
	}
	
	

	// Shows the alert matching the error code sent as message
	public final Handler exceptionHandler = new Handler(new Handler.Callback(){
		// Created in a field initializer, so it is bound to the main thread that builds the
		// activity. Returning false lets Handler's own handleMessage run as well. Codes not listed
		// show nothing.
		public boolean handleMessage(Message msg) {
			switch(msg.what){
				case NoPlayServiceAvailableException.id:
					new NoPlayServiceAvailableAlert().show(AddressActivity.this);
					break;
				case NoLocationException.id:
					new NoLocationAlert().show(AddressActivity.this);
					break;
				case NoInternetException.id:
					new NoInternetAlert().show(AddressActivity.this);
					break;
				case MissingFieldException.id:
					new MissingFieldAlert().show(AddressActivity.this);
					break;
				case NoResultsException.id:
					new NoResultsAlert().show(AddressActivity.this);
					break;
				case NoDataException.id:
					new NoDataAlert().show(AddressActivity.this);
					break;
				case CommunicationException.id:
					new CommunicationAlert().show(AddressActivity.this);
					break;
				case UnknownException.id:
					new UnknownAlert().show(AddressActivity.this);
					break;
			}
			
			return false;
		}
	});	
	
	

	private class GetAddressByGeocoder extends AsyncTask<String, Void, Object> {
		/**
		 * -1 means no I/O failure. It is set to NoPlayServiceAvailableException.id when the
		 * Geocoder throws IOException.
		 */
		int id_exception = -1;
		// Becomes mAddresses only when its rows are shown, so shown rows and addresses stay in step.
		private List<Address> addresses;
		@Override
		protected Object doInBackground(String... typedAddress) {
			// Caps the Geocoder query at ten matches. The loop below also stops at the count
			// actually returned, so addresslist has one slot per match.
			int maxResult = 10;
			String[] addresslist = null;
			try {
				Log.w(TAG, "User typed: " + typedAddress[0]);
				
				Geocoder mygeocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
				addresses = mygeocoder.getFromLocationName(typedAddress[0], maxResult);
				
				int addresssCount = addresses.size();
				addresslist = new String[addresssCount];

				if(addresssCount > 0){
					// Each label joins the non-null parts in this order: street, number, postal
					// code, locality, region, country. For example, street "Main St", number "5",
					// postal code "12345", locality "Town", no region and country "Land" give
					// "Main St 5, 12345 Town, Land".
					for (int j = 0; j < maxResult && j < addresssCount; j++) {
						if(addresses.size() > j){
							Address returnedAddress = addresses.get(j);

							String streetName = "";
							if(returnedAddress.getThoroughfare() != null){
								streetName += returnedAddress.getThoroughfare();
								if(returnedAddress.getSubThoroughfare() != null){
									streetName += " "+returnedAddress.getSubThoroughfare();
								}
							}
							if(returnedAddress.getPostalCode() != null){
								streetName += (streetName.length() > 0 ? ", " : "") +returnedAddress.getPostalCode();
							}
							if(returnedAddress.getLocality() != null){
								// Without a postal code the comma before the locality is added
								// here, so "Main St 5" plus locality "Town" becomes "Main St 5,
								// Town".
								if(returnedAddress.getPostalCode() == null){
									streetName += ",";
								}
								streetName += ( streetName.length() > 0 ? " " : "") + returnedAddress.getLocality();
							}
							if(returnedAddress.getAdminArea() != null){
								streetName += (streetName.length() > 0 ? ", " : "") +returnedAddress.getAdminArea();
							}
							if(returnedAddress.getCountryName() != null){
								streetName += (streetName.length() > 0 ? ", " : "") +returnedAddress.getCountryName();
							}
							addresslist[j] = streetName;
						}
					}
				}

			} catch (IOException e) { 
				// An I/O failure is reported as the no-play-service alert and yields a null
				// result, so onPostExecute shows that alert instead of the list.
				id_exception = NoPlayServiceAvailableException.id;
				e.printStackTrace();
				Log.w("FSLocation Geocoder", "Cannot get Address!");
				addresslist = null;
			} 
			 catch (Exception e) {
					// Any other exception leaves id_exception at -1 and returns addresslist as far
					// as it got, or null if it failed before allocation. onPostExecute then shows
					// either the labels built so far or the not-found dialog.
					e.printStackTrace();
			}
			 return addresslist;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if(id_exception == NoPlayServiceAvailableException.id){
				exceptionHandler.sendEmptyMessage(NoPlayServiceAvailableException.id);
			}else{
				// The results heading becomes visible even when the not-found dialog follows.
				textSearchResults.setVisibility(View.VISIBLE);
				String[] addresslist = (String[]) result;
				if(addresslist != null && addresslist.length > 0){
					mAddresses = addresses;
					// The adapter gives every row view black text and a width of 2000 pixels.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1,addresslist){
	                    @Override
	                    public View getView(int position, View convertView, ViewGroup parent) {
	                        View view = super.getView(position, convertView, parent);
	                        //Set ListView text color
	                        TextView textView = (TextView) view.findViewById(android.R.id.text1);
	                        textView.setTextColor(Color.BLACK);
	                        //set list_item max-width size
	                        textView.setWidth(2000);
	                        return view;
	                      }
	                    };
					listViewSearchAddressResults.setAdapter(adapter);
	            	((ArrayAdapter)listViewSearchAddressResults.getAdapter()).notifyDataSetChanged();
	            	
	            	//Tastatur ausblenden
	            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        		imm.hideSoftInputFromWindow(
	        				editTextSearchAddress.getWindowToken() ,
	        				0 
	        		);
				} else {
					// No matches, or a null result, shows the not-found dialog and leaves the old
					// list and its addresses in place.
					AlertDialog.Builder builder = new AlertDialog.Builder(AddressActivity.this);
					builder.setMessage("Diese Adresse konnte nicht gefunden werden. Bitte \u00fcberpr\u00fcfen Sie die Adresse.");
					builder.setNegativeButton("OK", null);
					builder.show();

				}
			}
			
		}
		
		//End async getAddressByGeocoder{}
	} 

	
}
