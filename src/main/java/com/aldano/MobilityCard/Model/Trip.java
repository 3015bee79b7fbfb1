/*
 * Holds a trip's start and end points, names and contact thumbnails, plus the routes found between
 * the points, and fills those routes by streaming XML from a routing server.
 * getRouteAndTravelTimeDataBySAX requests the routes and then one travel-time response per route,
 * while getRoutesWaypointsDataBySAX fetches waypoints only. Both read the server URL and token
 * from the repository, hand this trip to a SAX handler, and afterwards read their results from
 * mRoutes. swapRoutes exchanges start and end and stores the new values in default shared
 * preferences.
 */
package com.aldano.MobilityCard.Model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Helpers.InrixSAXParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Trip{

	public Trip(){
		startLocation = null;
		endLocation = null;
		mRoutes = new ArrayList<Route>();
		tripId = "";
		chosenRoute = 0;
	}
	
	/**
	 * Reloaded from the repository at the start of each fetch.
	 */
	private InrixParameters mInrixParameters;


	public ArrayList<Route> mRoutes;
	public String tripId;
	/**
	 * Index of the selected route; both the full fetch and swapRoutes reset it to 0.
	 */
	public int chosenRoute;
	public String startAddressName;
	public String endAddressName;
	public String startDisplayName;
	public String endDisplayName;
	public String startContactThumbnailUri;
	public String endContactThumbnailUri;
	public LatLng startLocation;
	public LatLng endLocation;
	public LatLngBounds tripBounds;





	/**
	 * False when either point is null or exactly (0,0), which is treated here as unset. Example:
	 * start (0,0) with any end gives false.
	 */
	public boolean hasCoordinates(){
		boolean hasCoords = false;
		if(endLocation == null || startLocation == null){		
		}
		else if(endLocation.equals(new LatLng(0d,0d)) || startLocation.equals(new LatLng(0d,0d))){		
		}
		else{
			hasCoords = true;
		}
		return hasCoords;
	}

	/**
	 * Needs non-null start and end locations. Returns the size of mRoutes after both phases;
	 * mRoutes is not cleared here, so the count includes routes already in it. Any exception is
	 * printed, and the count of routes held at that moment is returned.
	 */
	public Integer getRouteAndTravelTimeDataBySAX(){
	
		mInrixParameters = RepositoryFactory.getRepository().getInrixParameters();
		chosenRoute = 0;
		try {
			SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();	
			mySAXParserFactory.setNamespaceAware(true);
			SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
			
			XMLReader myXMLReader = mySAXParser.getXMLReader();
			// With external entities off, the parser does not fetch outside resources named in the
			// response.
			myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			int maxAlternates = 2;
			String requestURL = String.format("%s?Action=Mobile.Route.Find&Token=%s&WP_1=%s,%s&WP_2=%s,%s&MaxAlternates=%d&RouteOutputFields=P,B&GeometryTolerance=15&Units=1",
					mInrixParameters.ApiServerUrl, mInrixParameters.Token, 
    				startLocation.latitude, startLocation.longitude, endLocation.latitude, endLocation.longitude, maxAlternates);		    	

			URL url = new URL(requestURL);
			// -1: parse the data of all routes
			InrixSAXParser myXMLHandler = new InrixSAXParser(this, -1);
			myXMLReader.setContentHandler(myXMLHandler);
			
			// try-with-resources closes the stream even when parsing throws.
			try (InputStream in = url.openStream()) {
				myXMLReader.parse(new InputSource(in));
			}
			// Runs after the route response has been fully parsed, because each request needs that
			// route's routeId; the handler gets index i to know which route the times belong to.
			for(int i=0; i<this.mRoutes.size(); i++){
				requestURL = String.format("%s?Action=Mobile.Route.TravelTimes&Token=%s&RouteId=%s&TravelTimeCount=8&TravelTimeInterval=15", 
						mInrixParameters.ApiServerUrl, mInrixParameters.Token, 
		    			this.mRoutes.get(i).routeId);	
				URL travelTimesUrl = new URL(requestURL);
				InrixSAXParser travelTimesHandler = new InrixSAXParser(this,i);
				myXMLReader.setContentHandler(travelTimesHandler);
				
				try (InputStream in = travelTimesUrl.openStream()) {
					myXMLReader.parse(new InputSource(in));
				}
			}

						
		} catch (Exception e) {
			e.printStackTrace();
		}

		return mRoutes.size();
	}
	
	/**
	 * Returns the waypoint count of the first route, or 0 when no route was parsed, including
	 * after a failed request.
	 */
	public Integer getRoutesWaypointsDataBySAX(){
		
		mInrixParameters = RepositoryFactory.getRepository().getInrixParameters();

		try {
			SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();	
			mySAXParserFactory.setNamespaceAware(true);
			SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
			
			XMLReader myXMLReader = mySAXParser.getXMLReader();
			myXMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			myXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			int maxAlternates = 2;
			String requestURL = String.format("%s?Action=Mobile.Route.Find&Token=%s&WP_1=%s,%s&WP_2=%s,%s&MaxAlternates=%d&RouteOutputFields=P&GeometryTolerance=15&Units=1",
					mInrixParameters.ApiServerUrl, mInrixParameters.Token, 
    				startLocation.latitude, startLocation.longitude, endLocation.latitude, endLocation.longitude, maxAlternates);		    	

			URL url = new URL(requestURL);
			// -2: parse the waypoints only
			InrixSAXParser myXMLHandler = new InrixSAXParser(this, -2);
			myXMLReader.setContentHandler(myXMLHandler);
			
			try (InputStream in = url.openStream()) {
				myXMLReader.parse(new InputSource(in));
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}

		int waypointsNumber = 0;
		if(mRoutes.size()!=0){
			waypointsNumber = mRoutes.get(0).waypoints.size();
		}
		return waypointsNumber;
	}
	
	
	/**
	 * Swaps the start and end point, address, display name and thumbnail URI, and commits each new
	 * value to default shared preferences under start_ and end_ keys. Both locations must be
	 * non-null, since their latitude and longitude are read.
	 */
	public void swapRoutes(Context context)
	{
		this.chosenRoute = 0;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		  LatLng tmpLatLng = this.startLocation;
		  this.startLocation = this.endLocation;
		  settings.edit().putFloat("start_latitude", (float)this.startLocation.latitude).commit();
		  settings.edit().putFloat("start_longitude", (float)this.startLocation.longitude).commit();
		  this.endLocation = tmpLatLng;
		  settings.edit().putFloat("end_latitude", (float)this.endLocation.latitude).commit();
		  settings.edit().putFloat("end_longitude", (float)this.endLocation.longitude).commit();
		  
	      String tmpAddressName = this.startAddressName;
	      this.startAddressName = this.endAddressName; 
	      settings.edit().putString("start_address", this.startAddressName).commit();
	      this.endAddressName = tmpAddressName;
	      settings.edit().putString("end_address", this.endAddressName).commit();
	      
	      
	      tmpAddressName = this.startDisplayName;
	      this.startDisplayName = this.endDisplayName; 
	      settings.edit().putString("start_displayName", this.startDisplayName).commit();
	      this.endDisplayName = tmpAddressName;
	      settings.edit().putString("end_displayName", this.endDisplayName).commit();
	      
	      tmpAddressName = this.startContactThumbnailUri;
	      this.startContactThumbnailUri = this.endContactThumbnailUri; 
	      settings.edit().putString("start_thumbnailUri", this.startContactThumbnailUri).commit();
	      this.endContactThumbnailUri = tmpAddressName;
	      settings.edit().putString("end_thumbnailUri", this.endContactThumbnailUri).commit();

	}
	
	
	
	/**
	 * Picks a waypoint at a fixed fraction along route i: 33% for route 0, 50% for route 1 and 66%
	 * for route 2. Example: route 1 with 40 waypoints gives index 20. Null when there are no
	 * routes.
	 */
	public LatLng getCoordinatesForInfoWindow(int i){
		LatLng point = null;
		double[] dividers = new double[]{0.33d, 0.5d, 0.66d};
		
		if(mRoutes.size()>0){
			int pointIndex = (int) (mRoutes.get(i).waypoints.size()*dividers[i]);		
			point = mRoutes.get(i).waypoints.get(pointIndex);
		}
		return point;
	}
	
	
	
	/**
	 * Returns the text before the first comma of startAddressName, or the whole string when it has
	 * no comma. Example: "Springfield, Main St" gives "Springfield".
	 */
	public String getStartCity(){
		String city = "";
		for(int i=0; i<startAddressName.length(); i++){
			if(startAddressName.charAt(i)!=',')
				city += startAddressName.charAt(i);
			else
				break;
		}		
		return city;
	}
	
	/**
	 * Same rule as getStartCity, applied to endAddressName.
	 */
	public String getEndCity(){
		String city = "";
		for(int i=0; i<endAddressName.length(); i++){
			if(endAddressName.charAt(i)!=',')
				city += endAddressName.charAt(i);
			else
				break;
		}		
		return city;
	}

}
