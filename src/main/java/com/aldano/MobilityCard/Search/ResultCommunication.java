/*
 * Contract the hosting activity fulfils for the search fragments and MapPinCallout, which cast the
 * activity to it on attach. It holds the result list, the selected result and addresses, the
 * user's location and a display name, and performs fragment navigation.
 */
package com.aldano.MobilityCard.Search;

import android.location.Address;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.aldano.MobilityCard.Exceptions.NoLocationException;

import java.io.Serializable;
import java.util.List;

public interface ResultCommunication extends Serializable
{
	public Result getSelectedResult();
	
	public void setSelectedResult(Result result);
	
	public void setResults(Result[] results);
	
	public Result[] getResults();
	
	/**
	 * MapPinCallout passes the tapped marker here and stores the returned result as the selection.
	 */
	public Result getResultByMarker(Marker marker);
	
	public Address getSelectedAddress();
	
	public void setSelectedAddress(Address address);
	
	
	
	public List<Address> getMultipleAddresses();
	
	
	
	public void setMultipleAddresses(List<Address> multipleAddresses);
	
	
	public LatLng getLastKnownLocation() throws NoLocationException;
	
	public String getDisplayName();
	
	/**
	 * MapPinCallout calls this with addToBackstack set to true.
	 */
	public void navigateTo(Fragment fragment, String fragmentId,  boolean addToBackstack);
}
