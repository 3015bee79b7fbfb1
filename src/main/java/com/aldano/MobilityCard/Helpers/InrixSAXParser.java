/*
 * Fills a Trip from an Inrix SAX stream in one of two modes, chosen by the offset. With offset -1
 * it checks the status, stores the trip id, builds a Route for each Route element with its Point
 * waypoints, and widens a box over all BoundingBox corners, writing it to the trip at each route
 * end. With an offset of 0 or more it reads TravelTime elements and appends them to the route at
 * that index, so an earlier route pass must have filled mRoutes. Character data is ignored, and
 * every value comes from attributes.
 */
package com.aldano.MobilityCard.Helpers;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.aldano.MobilityCard.Model.Route;
import com.aldano.MobilityCard.Model.TravelTime;
import com.aldano.MobilityCard.Model.Trip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX parser for Inrix traffic responses
 */
public class InrixSAXParser extends DefaultHandler {
    private Trip mTrip = null;
    private Route tmpRoute = null;
    private LatLng tmpLocation;
    private TravelTime tmpTravelTime = null;
    /**
     * -1 selects route mode; a value of 0 or more is an index into mTrip.mRoutes for travel-time
     * mode, and lower values make neither branch act.
     */
    private int routeIndexForTravelTimes = -1;
    private double corner1lat;
    private double corner1lng;
    private double corner2lat;
    private double corner2lng;

    public InrixSAXParser(Trip _trip, int _offset) {
        this.mTrip = _trip;
        this.routeIndexForTravelTimes = _offset;
        // Route mode starts a new route list on the trip, replacing any earlier one, while
        // travel-time mode keeps the existing list.
        if (_offset == -1) {
            mTrip.mRoutes = new ArrayList<Route>();
        }
        // Starting at the extreme values lets the first BoundingBox replace them; corner1 then
        // holds the minimum lat/lng and corner2 the maximum.
        this.corner1lat = Double.MAX_VALUE;
        this.corner1lng = Double.MAX_VALUE;
        this.corner2lat = -Double.MAX_VALUE;
        this.corner2lng = -Double.MAX_VALUE;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        if (this.routeIndexForTravelTimes == -1) {

            if (localName.equals("Inrix")) {
                // A statusId other than "0" ends the parse with an error for the caller; the Trip
                // object keeps no routes.
                if (!atts.getValue("statusId").equals("0"))
                    throw new SAXException("Inrix statusId " + atts.getValue("statusId"));
            } else if (localName.equals("Trip")) {
                mTrip.tripId = atts.getValue("id");
            } else if (localName.equals("Route")) {
                tmpRoute = new Route();
                // These attributes are parsed without a guard, so a missing or non-numeric value
                // makes the parse fail with an exception.
                tmpRoute.averageTravelTime = Integer.parseInt(atts.getValue("uncongestedTravelTimeMinutes"));
                tmpRoute.routeId = atts.getValue("id");
                tmpRoute.distance = Double.parseDouble(atts.getValue("totalDistance"));
            } else if (localName.equals("BoundingBox")) {

                // Corner1 is "lat,lng"; for example, boxes with Corner1 "48.1,11.5" and
                // "48.0,11.6" leave corner1 at 48.0,11.5.
                String[] listTmpLatLng = atts.getValue("Corner1").split(",");
                double tmpLat = Double.parseDouble(listTmpLatLng[0]);
                if (tmpLat < corner1lat) {
                    corner1lat = tmpLat;
                }
                double tmpLng = Double.parseDouble(listTmpLatLng[1]);
                if (tmpLng < corner1lng) {
                    corner1lng = tmpLng;
                }

                listTmpLatLng = atts.getValue("Corner2").split(",");
                tmpLat = Double.parseDouble(listTmpLatLng[0]);
                if (tmpLat > corner2lat) {
                    corner2lat = tmpLat;
                }
                tmpLng = Double.parseDouble(listTmpLatLng[1]);
                if (tmpLng > corner2lng) {
                    corner2lng = tmpLng;
                }

            } else if (localName.equals("Point")) {
                // Points go into the Route being read, so they must come after a Route start
                // element.
                tmpLocation = new LatLng(Double.parseDouble(atts.getValue("latitude")), Double.parseDouble(atts.getValue("longitude")));
                if (tmpRoute.waypoints == null) {
                    tmpRoute.waypoints = new ArrayList<LatLng>();
                }
                tmpRoute.waypoints.add(tmpLocation);
            }

        } else {
            if (this.routeIndexForTravelTimes >= 0) {
                if (localName.equals("TravelTime")) {
                    tmpTravelTime = new TravelTime();
                    String departureTime = atts.getValue("departureTime");
                    // If the departure time fails to parse, departureTime stays unset and the
                    // entry is still added at its end element.
                    SimpleDateFormat sdf = Helper.getInrixDateFormat();
                    try {
                        tmpTravelTime.departureTime = sdf.parse(departureTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    String travelTimeMinutes = atts.getValue("travelTimeMinutes");
                    // A missing or non-numeric travelTimeMinutes becomes -1, which endElement
                    // later replaces with a default.
                    try {
                        tmpTravelTime.duration = Integer.parseInt(travelTimeMinutes);
                    } catch (Exception e) {
                        tmpTravelTime.duration = -1;
                    }
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (this.routeIndexForTravelTimes == -1) {
            if (localName.equalsIgnoreCase("Route")) {
                // The bounds are rewritten at each Route end, so after the last route they cover
                // the boxes of every route read.
                mTrip.tripBounds = new LatLngBounds(new LatLng(corner1lat, corner1lng),
                        new LatLng(corner2lat, corner2lng)
                );
                //add route
                mTrip.mRoutes.add(this.tmpRoute);
            }
        } else {
            if (this.routeIndexForTravelTimes >= 0) {
                if (localName.equalsIgnoreCase("TravelTime")) {
                    // For example, a route with an uncongested time of 25 minutes gives 25 to an
                    // entry whose minutes were -1; the route's mTravelTimes list must already
                    // exist, because it is not created here.
                    if (tmpTravelTime.duration == -1) {
                        //set default value
                        tmpTravelTime.duration = mTrip.mRoutes.get(routeIndexForTravelTimes).averageTravelTime;
                    }
                    //add Travel time
                    mTrip.mRoutes.get(routeIndexForTravelTimes).mTravelTimes.add(tmpTravelTime);
                }
            }
        }

    }

    @Override
    public void characters(char ch[], int start, int length)
            throws SAXException {
    }

}
