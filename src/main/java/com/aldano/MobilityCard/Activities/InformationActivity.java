/*
 * Shows an information screen whose buttons open pages in WebViewActivity, either from a URL held
 * in a string resource or from a named resource, plus a premium button that starts
 * RegisterActivity for a result. When RegisterActivity returns RESULT_OK, the repository is
 * switched to premium and the premium button is hidden. onResume also hides that button whenever
 * the application reports a premium purchase. Usage logging starts in onResume and stops in
 * onPause.
 */
package com.aldano.MobilityCard.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Fragments.WebViewFragment;
import com.aldano.MobilityCard.Helpers.LogHelper;
import com.aldano.MobilityCard.Interfaces.Repository;
import com.aldano.MobilityCard.Main.MobilityCardApplication;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.RegisterActivity;

public class InformationActivity extends ActionBarActivity  {

	/**
	 * Request code sent with startActivityForResult and matched in onActivityResult, so results
	 * from other requests are ignored.
	 */
	private static final int REQUEST_REGISTER = 1;
	
	private Button buttonPurchase;
	
	// Repository
	private Repository mRepository;
	/**
	 * Registers the default repository and caches it on the first call only; later calls return
	 * the cached instance without registering again.
	 */
	private Repository getRepository() {
		if (mRepository == null) {
			// Register default repository
			RepositoryFactory.registerRepository(this);

			mRepository = RepositoryFactory.getRepository();
		}
		
		return mRepository;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.information);
	    getSupportActionBar().setTitle("Information");
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowTitleEnabled(true);
	  
	    /* FAQ */
	    findViewById(R.id.btn_faq).setOnClickListener(new View.OnClickListener() {	 
	        public void onClick(View v) {
	        	// FAQ uses the int overload, so the URL is read from a string resource; the other
	        	// buttons pass a resource name to the String overload.
	        	showWebView("FAQ", R.string.url_faq);
	        }
	    });	    

	    /* Imprint */
	    findViewById(R.id.btn_imprint).setOnClickListener(new View.OnClickListener() {	 
	        public void onClick(View v) {
	        	showWebView("Impressum", "Imprint");
	        }
	    });

	    /* Terms of use */
	    findViewById(R.id.btn_terms_of_use).setOnClickListener(new View.OnClickListener() {	 
	        public void onClick(View v) {
	        	showWebView("Nutzungsbedingungen", "TermsOfUse");
	        }
	    });
	    
	    /* Licenses */
	    findViewById(R.id.btn_licenses).setOnClickListener(new View.OnClickListener() {	 
	        public void onClick(View v) {
	        	showWebView("Lizenzen", "License");
	        }
	    });
	    
	    /* Premium */
	    buttonPurchase = (Button) findViewById(R.id.btn_exklusiv);
	    buttonPurchase.setOnClickListener(new View.OnClickListener() {	 
	        public void onClick(View v) {

	        	Intent intent = new Intent();
				intent.setClass(InformationActivity.this, RegisterActivity.class);
				startActivityForResult(intent, REQUEST_REGISTER);
	        }
	    });  	    
	}

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        if (requestCode == REQUEST_REGISTER) {
	         
	        if (resultCode == RESULT_OK) {	
	        	// Runs only for a RESULT_OK from the register request; a cancelled or failed
	        	// registration leaves the button visible.
	        	getRepository().setPlatformToPremium();
	        	buttonPurchase.setVisibility(View.GONE);
	        }
        }
    }	
	
	/**
	 * Resolves the string resource to a URL and sends it under ARG_URL, together with the title.
	 */
	private void showWebView(String title, int urlId) {
    	Intent intent = new Intent();
    	intent.setClass(this, WebViewActivity.class);
    	intent.putExtra(WebViewFragment.ARG_TITLE, title);
    	intent.putExtra(WebViewFragment.ARG_URL, getString(urlId));
    	startActivity(intent);
	}
	/**
	 * Sends the raw resource name under ARG_RESOURCE rather than ARG_URL, so the receiving
	 * fragment gets a name and not an address.
	 */
	private void showWebView(String title, String resource) {
    	Intent intent = new Intent();
    	intent.setClass(this, WebViewActivity.class);
    	intent.putExtra(WebViewFragment.ARG_TITLE, title);
    	intent.putExtra(WebViewFragment.ARG_RESOURCE, resource);
    	startActivity(intent);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
	    }

	    // Returns true for every item, so items other than home are consumed without reaching
	    // super.
	    return true;
	}	
	
	@Override
	protected void onResume() {
		super.onResume();

		LogHelper.startUsage(this);

		// buttonPurchase is assigned in onCreate, which runs before the first onResume, so it is
		// set here.
		if(((MobilityCardApplication)getApplication()).isPremiumPurchased())
			buttonPurchase.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		// Stops usage logging before super.onPause, pairing each startUsage in onResume with one
		// stopUsage.
		LogHelper.stopUsage(this);
		super.onPause();
	}

}
