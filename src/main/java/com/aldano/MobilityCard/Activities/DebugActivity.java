package com.aldano.MobilityCard.Activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Screen of the "DEBUG" service, which the configuration offers only in the Kons environment.
 */
public class DebugActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    getSupportActionBar().setTitle("DEBUG");
	}
}
