/*
 * Serializable holder of one found route: its id, end points, distance, waypoints, travel-time
 * figures and list of timed travel times.
 */
package com.aldano.MobilityCard.Model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class Route implements Serializable {
	/**
	 * Points start at (0,0) and the lists start empty, not null.
	 */
	public Route(){
		startLatLng = new LatLng(0d,0d);
		endLatLng = new LatLng(0d,0d);
		waypoints = new ArrayList<LatLng>();
		mTravelTimes = new ArrayList<TravelTime>();
	}

	public String routeId;
	public LatLng startLatLng;
	public LatLng endLatLng;
	public int chosenTravelTime ;
	public int averageTravelTime ;
	public double distance;
	public ArrayList<LatLng> waypoints;
	public ArrayList<TravelTime> mTravelTimes;	
}
