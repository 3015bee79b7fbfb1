/*
 * Downloads route and travel-time data for the traffic-jam prediction screen off the main thread
 * and feeds the result back into that screen. The constructor takes the trip from the repository.
 * getRouteAndTravelTimeInfo checks connectivity and starts the nested AsyncTask. That task's
 * background step asks the trip to load its routes. Its UI step then reads the trip's routes and
 * either refreshes the activity's buttons, fields, bar view and menu, or clears them and shows a
 * no-data alert.
 */
package com.aldano.MobilityCard._trafficjamprediction.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldano.MobilityCard.Exceptions.NoDataAlert;
import com.aldano.MobilityCard.Exceptions.NoInternetAlert;
import com.aldano.MobilityCard.Exceptions.NoInternetException;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Model.InrixParameters;
import com.aldano.MobilityCard.Model.Trip;
import com.aldano.MobilityCard._trafficjamprediction.main.TrafficJamPredictionActivity;

public class AsyncConnections {


	/*
	 * Private variables
	 */
	private final TrafficJamPredictionActivity mainActivity;
	private InrixParameters mInrixParams;
	private Trip mTrip;


	/*
	 * Public methods
	 */
	
	public AsyncConnections(final TrafficJamPredictionActivity activity){
		this.mainActivity = activity;
		if(this.mTrip == null){
			this.mTrip = RepositoryFactory.getRepository().getTrip();
		}
	}
	
	/**
	 * Passes false, so when offline no alert is shown and no task starts; the call just returns.
	 */
	public void getRouteAndTravelTimeInfo(){
		if(isNetworkAvailable(false)){
			getRouteAndTravelTimeData task = new getRouteAndTravelTimeData();
			task.execute();
		}
	}
	
	/**
	 * Returns whether an active network is connected. Only when showAlert is true does a missing
	 * connection throw NoInternetException, which the catch below turns into a NoInternetAlert;
	 * the method still returns false.
	 */
	public boolean isNetworkAvailable(boolean showAlert) {
		boolean connected = false;
		
		try {
			ConnectivityManager cm =(ConnectivityManager) this.mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nw = cm.getActiveNetworkInfo();

			if (nw != null && nw.isConnected()){
				connected = true;
			} 
			else{
				connected = false;
			}
			if(connected == false && showAlert){
				throw new NoInternetException();
			}
		} 
		catch (NoInternetException ne) {
			ne.printStackTrace();
			new NoInternetAlert().show(this.mainActivity);
		}
		
		return connected;
	}
	
	
	/*
	 * Nested private classes
	 */
	
	private class getRouteAndTravelTimeData extends AsyncTask<Void, Void, Integer>{
		// Progress Alertview konfigurieren
		final ProgressDialog dialog = new ProgressDialog( mainActivity);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Verkehrslage wird analysiert...");
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			if(mInrixParams == null){
				mInrixParams = RepositoryFactory.getRepository().getInrixParameters();
			}
			return mTrip.getRouteAndTravelTimeDataBySAX();
		}


		@Override
		protected void onPostExecute(Integer resultingRoutes) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// Success needs at least one route, and the first route needs at least one travel
			// time. Otherwise the layout falls back to button state 1 and the fields are cleared.
			if(   mTrip.mRoutes.size() > 0
			   && mTrip.mRoutes.get(0).mTravelTimes.size() > 0
			){
				mainActivity.updateButtonLayout(resultingRoutes);
				mainActivity.updateRouteFields();
				mainActivity.updateBarView(mTrip, mTrip.mRoutes.get(0));
				Toast.makeText(mainActivity.getApplicationContext(), "Routeninformationen geladen", Toast.LENGTH_SHORT).show();
				// showMap is true only when the first route has waypoints;
				// supportInvalidateOptionsMenu below rebuilds the menu with the new value.
				if(mTrip.mRoutes.get(0).waypoints != null && mTrip.mRoutes.get(0).waypoints.size() > 0){
					mainActivity.showMap = true;
				}else {
					mainActivity.showMap = false;
				}				
				mainActivity.supportInvalidateOptionsMenu();
			}
			else{
				mainActivity.updateButtonLayout(1);
				mainActivity.clearRouteFields();
				new NoDataAlert().show(mainActivity);
			}
		}
	}

}
