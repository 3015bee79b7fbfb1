/*
 * Full-screen map activity for a single result. It receives the result through the intent extra
 * ARG_RESULT, hosts a map fragment built for it, and goes back when the action bar's up button is
 * pressed.
 */
package com.aldano.MobilityCard.Search;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.aldano.MobilityCard.Enums.ServiceType;
import com.aldano.MobilityCard.Fragments.CMSupportMapFragment;
import com.aldano.MobilityCard.R;

public class ResultMapActivity extends ActionBarActivity
{
	/**
	 * Callers put a Serializable Result under this key; without it the map fragment receives null.
	 */
	public static final String ARG_RESULT = "Arg.Result";
	
	SupportMapFragment mMapFragmentFull;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.result_map_full);
		
		// Maps are initialised before the map fragment that uses them is created.
		MapsInitializer.initialize(this);
	    mMapFragmentFull = CMSupportMapFragment.newInstance(ServiceType.ResultMapActivity, null, false, (Result) getIntent().getSerializableExtra(ARG_RESULT));
	    getSupportFragmentManager().beginTransaction().replace(R.id.mapFragFull, mMapFragmentFull).commit();
	    
	    ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Karte");
	}
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
            case android.R.id.home:
                // Up behaves like back, returning to the previous screen rather than a parent
                // activity.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}
}
