package com.aldano.MobilityCard.Search;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One search hit (dealer, fuel station or parking lot) with its distance from the search position.
 * Results travel as Serializable extras and arguments, so a marker bitmap is not kept across that;
 * a marker resource is.
 */
public class Result implements Serializable
{
	private String name;
	private String street;
	private String city;
	private String id;
	private LatLng position;
	private LatLng relativePosition;
	private String markerId;
	private int markerResource;
	private transient Bitmap markerBitmap;

	public Result()
	{
	}

	/**
	 * relativePosition is the position the search was made from; null when it is unknown.
	 */
	public Result(String name, String street, String city, LatLng position, LatLng relativePosition, String id)
	{
		this.name = name;
		this.street = street;
		this.city = city;
		this.position = position;
		this.relativePosition = relativePosition;
		this.id = id;
	}

	public Result(Result origin)
	{
		this(origin.name, origin.street, origin.city, origin.position, origin.relativePosition, origin.id);
		this.markerId = origin.markerId;
		this.markerResource = origin.markerResource;
		this.markerBitmap = origin.markerBitmap;
	}

	public String getName()
	{
		return name;
	}

	public String getStreet()
	{
		return street;
	}

	public String getCity()
	{
		return city;
	}

	public String getId()
	{
		return id;
	}

	public LatLng getPosition()
	{
		return position;
	}

	/**
	 * Distance in metres from the search position, NaN when either position is missing.
	 */
	public double getDistanceInDouble()
	{
		if (position == null || relativePosition == null)
			return Double.NaN;

		float[] results = new float[1];
		Location.distanceBetween(relativePosition.latitude, relativePosition.longitude, position.latitude, position.longitude, results);
		return results[0];
	}

	/**
	 * Distance as German display text in the unit of getDistanceUnit: whole metres below 1 km
	 * ("850"), else kilometres with one decimal ("1,2"). Null when the distance is unknown.
	 */
	public String getDistance()
	{
		double distance = getDistanceInDouble();
		if (Double.isNaN(distance))
			return null;

		if (distance < 1000)
			return String.valueOf(Math.round(distance));

		return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.GERMANY)).format(distance / 1000);
	}

	public String getDistanceUnit()
	{
		return getDistanceInDouble() < 1000 ? "m" : "km";
	}

	public String getMarkerId()
	{
		return markerId;
	}

	public void setMarkerId(String markerId)
	{
		this.markerId = markerId;
	}

	public void setMarkerIcon(Bitmap markerIcon)
	{
		this.markerBitmap = markerIcon;
	}

	public void setMarkerIcon(int resource)
	{
		this.markerResource = resource;
	}

	/**
	 * The bitmap if one is set, else the resource; null (the map's default marker) when neither is.
	 */
	public BitmapDescriptor getMarkerIcon()
	{
		if (markerBitmap != null)
			return BitmapDescriptorFactory.fromBitmap(markerBitmap);
		if (markerResource != 0)
			return BitmapDescriptorFactory.fromResource(markerResource);
		return null;
	}
}
