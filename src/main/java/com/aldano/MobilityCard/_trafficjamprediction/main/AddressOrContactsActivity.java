/*
 * Lets the user choose a destination either by typing an address or by picking a contact's postal
 * address, and returns it to whoever started this screen. Each button launches a sub-activity for
 * a result. onActivityResult copies what comes back into chosenAddress and calls finish(), whose
 * override sends RESULT_OK only if address text is present. Contact picks also supply the
 * contact's name, joined with the address, and a thumbnail URI. The starting intent must carry
 * extras with a "title" string, which becomes the action bar title.
 */
package com.aldano.MobilityCard._trafficjamprediction.main;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.aldano.MobilityCard.Helpers.LogHelper;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard._trafficjamprediction.helpers.mStructuredAddress;

public class AddressOrContactsActivity extends ActionBarActivity {

	/**
	 * Filled by onActivityResult and read by finish(). It is created empty in onCreate so finish()
	 * can read it even before any pick.
	 */
	private mStructuredAddress chosenAddress;
	
	/**
	 * Request codes that tell onActivityResult which sub-activity answered.
	 */
	private final int PICK_ADDRESS = 1;
	private final int PICK_CONTACT = 2;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trafficjam_prediction_contacts_address);
		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		String intentTitle = getIntent().getExtras().getString("title");
		actionBar.setTitle(intentTitle);
		
		this.chosenAddress = new mStructuredAddress();
		
		Button button_address = (Button) findViewById(R.id.button_by_address);
		Button button_contacts = (Button) findViewById(R.id.button_by_contacts);
		
		button_address.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass( getApplicationContext(), AddressActivity.class);
				startActivityForResult(i, PICK_ADDRESS);
			}
		});
		
		button_contacts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the system picker over postal-address data, so the returned URI points at
				// one address row.
				Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
		       	startActivityForResult(i, PICK_CONTACT);
			}
		});
	}

	@Override 
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like Back. Back's default handling calls the finish() below, so with
				// no address chosen the caller gets no result.
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled sub-activity leaves this screen open, so the user can try the other option.
		if(resultCode == Activity.RESULT_OK) {
	    	switch (requestCode) {
				case PICK_ADDRESS :
					// AddressActivity puts this extra only with RESULT_OK, together with the
					// coordinates copied below.
					if( data.hasExtra("address") ){
						this.chosenAddress.formattedAddress = data.getExtras().getString("address");
						this.chosenAddress.latitude = data.getExtras().getDouble("latitude");
						this.chosenAddress.longitude = data.getExtras().getDouble("longitude");
						finish();
					}
	    			break;
				case PICK_CONTACT :
					Uri contactData = data.getData();
					// Queries the picked row with all columns. Each column is read only if the
					// cursor has it, since getColumnIndex returns -1 otherwise.
					Cursor c = getContentResolver().query(contactData, null, null, null, null);

					if (c.moveToFirst()) {
						try{
							int columnIndex = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
							if(columnIndex != -1){
								this.chosenAddress.displayName = c.getString(columnIndex);
							}
							columnIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
							if(columnIndex != -1){
								// Newlines in a multi-line postal address become spaces, so "Main
								// St 5\nTown" becomes "Main St 5 Town".
								this.chosenAddress.formattedAddress = c.getString(columnIndex).replace("\n", " ");
							}
							columnIndex = c.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
							if(columnIndex != -1){
								this.chosenAddress.thumbnailUri = c.getString(columnIndex);
							}
						}catch(Exception e){
							LogHelper.log(this, e.getMessage());
						}
					}
					c.close();
					// Without an address finish() sets no result, so the pick counts as cancelled.
					if(this.chosenAddress.formattedAddress == null){
						LogHelper.log(this, "formattedAddress empty");
					}
					finish();
					break;
				default:
					break;
	    	}
		}
	}



	@Override
	public void finish() {
		Intent data = new Intent();
		if( this.chosenAddress.formattedAddress != null ){
			data.putExtra("address", this.chosenAddress.formattedAddress);
			// For contact picks the coordinates are never set and go out as 0.0.
			data.putExtra("latitude", this.chosenAddress.latitude);
			data.putExtra("longitude", this.chosenAddress.longitude);
			
			if(this.chosenAddress.displayName != null){
				// The caller receives the name and the address on two lines, for example
				// "Name\nMain St 5 Town".
				String nameAndAddress = this.chosenAddress.displayName + "\n"+this.chosenAddress.formattedAddress;
				data.putExtra("displayName", nameAndAddress);
				data.putExtra("thumbnailUri", this.chosenAddress.thumbnailUri );
			}
			
			setResult(Activity.RESULT_OK, data);
		}
		super.finish();
	}
	
}
