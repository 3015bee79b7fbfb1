/*
 * Shows a list with a single "Banking" row whose hint says whether a banking app is installed.
 * Tapping the row launches that app or offers its store page. Installation is checked twice: once
 * in onCreate to build the adapter's one Boolean, and again on each tap. So the tap acts on the
 * current state, while the hint shows the state at creation. Two package names are tried in a
 * fixed order.
 */
package com.aldano.MobilityCard._moreapps.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldano.MobilityCard.R;

import java.util.ArrayList;
import java.util.List;

public class MoreAppsActivity extends ActionBarActivity {

	private ListView lvMoreApps;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more_apps);

		getSupportActionBar().setTitle("Weitere Apps");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		lvMoreApps = (ListView) findViewById(R.id.lvMoreApps);
		// Always receives exactly one entry, giving one row; it is true if either package has a
		// launch intent.
		List<Boolean> apps = new ArrayList<Boolean>();
		
		PackageManager manager = getPackageManager();
		
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = manager.getLaunchIntentForPackage("com.aldano.Banking");

        if (intent != null) {
        	apps.add(true);
        } else {
        	intent = manager.getLaunchIntentForPackage("com.aldano.AudiBanking");
        	
        	if(intent != null) {
        		apps.add(true);
        	} else {
        		apps.add(false);
        	}
        }
		
		lvMoreApps.setAdapter(new MoreAppsAdapter(apps));
		lvMoreApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The lookup is repeated on each tap, so an app installed or removed since
				// onCreate is handled correctly.
				boolean startIntent = true;
				
				PackageManager manager = getPackageManager();
				
		        Intent intent = manager.getLaunchIntentForPackage("com.aldano.Banking");
		        
		        if (intent != null) {
		        	intent.addCategory(Intent.CATEGORY_LAUNCHER);
		        } else {
		        	intent = manager.getLaunchIntentForPackage("com.aldano.AudiBanking");
		        	
		        	if (intent != null) {
		        		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		        	} else {
		        		startIntent = false;
		        	}
		        }
		        
		        // Neither package has a launch intent, so the user is asked whether to open the
		        // store page instead.
		        if (!startIntent) {
		        	AlertDialog.Builder dialog = new AlertDialog.Builder(MoreAppsActivity.this);
		        	dialog.setTitle(R.string.install_banking_title);
		        	dialog.setMessage(R.string.install_banking_message);
		        	dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The store link points to com.aldano.Banking only.
							Uri uri = Uri.parse("market://details?id=com.aldano.Banking");
						    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						    startActivity(intent);
							
						}
		        		
		        	});
		        	// A null listener means "No" only dismisses the dialog.
		        	dialog.setNegativeButton(R.string.no, null);
		        	dialog.show();
		        } else {
		        	startActivity(intent);
		        }
			}
			
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button acts like Back. True is returned for every item, so each selection counts
		// as handled.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}
	
	private class MoreAppsAdapter extends ArrayAdapter<Boolean> {
		/**
		 * The resource ids of 0 go unused because getView inflates its own row layout.
		 */
		public MoreAppsAdapter(List<Boolean> objects) {
			super(MoreAppsActivity.this, 0, 0, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			ViewHolder viewHolder;
			
			// The ViewHolder stored in the tag spares recycled rows the findViewById calls.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				rowView = inflater.inflate(R.layout.more_apps_item, null);
				viewHolder = new ViewHolder();
				viewHolder.ivImage = (ImageView)rowView.findViewById(R.id.ivImage);
				viewHolder.tvTitle = (TextView)rowView.findViewById(R.id.tvTitle);
				viewHolder.tvHint = (TextView)rowView.findViewById(R.id.tvHint);
				
				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)rowView.getTag();
			}
			
			// The title and icon are fixed; only the hint depends on the Boolean, showing "öffnen"
			// for true and "gratis" for false.
			viewHolder.tvTitle.setText("Banking");
			
			boolean isAvailable = getItem(position);
			
			viewHolder.tvHint.setText(isAvailable ? "\u00F6ffnen" : "gratis");
	        viewHolder.ivImage.setImageResource(R.drawable.drawer_mobile_banking_app_icon);
			
			return rowView;
		}
		
		private class ViewHolder {
			ImageView ivImage;
			TextView tvTitle;
			TextView tvHint;
		}
	}
}
