package com.aldano.MobilityCard.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.aldano.MobilityCard.R;

public class WebViewActivity extends ActionBarActivity  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.webview);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	            Intent upIntent = new Intent(this, DispatcherActivity.class);
				
				upIntent.putExtras(getIntent().getExtras());
            	
	            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
	                // This activity is NOT part of this app's task, so create a new task
	                // when navigating up, with a synthesized back stack.
	                TaskStackBuilder.from(this)
	                        // Add all of this activity's parents to the back stack
	                        .addNextIntent(upIntent)
	                        // Navigate up to the closest parent
	                        .startActivities();
	                
	                this.finish();
	            } else {
	                // This activity is part of this app's task, so simply
	                // navigate up to the logical parent activity.
	            	onBackPressed();
	            }
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	

}
