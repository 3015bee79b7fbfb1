/*
 * Holds one picked destination's coordinates, address text, contact name and thumbnail URI.
 */
package com.aldano.MobilityCard._trafficjamprediction.helpers;

public class mStructuredAddress {
	public double latitude;
	public double longitude;
	public String formattedAddress;
	public String displayName;
	public String thumbnailUri;


}
