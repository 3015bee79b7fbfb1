/*
 * Covers the traffic prediction screens: picking start and destination by typed address or by
 * contact, finding routes, the bar chart of departure times, the route map, and keeping the two
 * ends for the next visit. Other tests drive the search into error paths, each expecting its alert
 * or a cancelled result: a refused token, a gateway that does not answer, an unknown start
 * address, and a contact without a postal address. The remaining tests call parts directly:
 * BarView colours, InrixSAXParser on small XML strings, the duration formatter and
 * Trip.hasCoordinates. Place lookups go through the shadowed geocoder's found and unknown lists.
 * Activities share state through RepositoryFactory's repository and the default shared
 * preferences.
 */
package com.aldano.MobilityCard._trafficjamprediction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Helpers.InrixSAXParser;
import com.aldano.MobilityCard.Model.Route;
import com.aldano.MobilityCard.Model.TravelTime;
import com.aldano.MobilityCard.Model.Trip;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._trafficjamprediction.main.AddressActivity;
import com.aldano.MobilityCard._trafficjamprediction.main.AddressOrContactsActivity;
import com.aldano.MobilityCard._trafficjamprediction.main.RouteMap;
import com.aldano.MobilityCard._trafficjamprediction.main.TrafficJamPredictionActivity;
import com.aldano.MobilityCard._trafficjamprediction.main.ui.BarView;
import com.aldano.MobilityCard._trafficjamprediction.main.ui.ViewController;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import static com.aldano.MobilityCard.TestHost.back;
import static com.aldano.MobilityCard.TestHost.next;
import static com.aldano.MobilityCard.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = {TestHost.LoadingWebView.class, TestHost.Places.class})
public class TrafficPredictionTest {

    /** A place the device's geocoder finds. */
    private static Address place(String street, String city, double lat, double lng) {
        // Only street, city and coordinates are set. The list row built from it reads the street,
        // a comma, then the city.
        Address address = new Address(Locale.GERMANY);
        address.setThoroughfare(street);
        address.setLocality(city);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void routesBetweenAnAddressAndAContact() throws Exception {
        DispatcherActivity home = TestHost.startApp(null, false);
        TestHost.tap(home, "TrafficJamPrediction");
        TrafficJamPredictionActivity prediction = next(home, TrafficJamPredictionActivity.class);

        // start: a typed address, picked from the geocoder's list
        prediction.edit_Start.performClick();
        AddressOrContactsActivity chooser = next(prediction, AddressOrContactsActivity.class);
        chooser.findViewById(R.id.button_by_address).performClick();
        AddressActivity address = next(chooser, AddressActivity.class);
        TestHost.Places.found.add(place("Marienplatz", "München", 48.13743, 11.57549));
        ((EditText) address.findViewById(R.id.editText_trafficjam_prediction_address_search)).setText("Marienplatz");
        address.findViewById(R.id.button_search_address).performClick();
        ListView list = (ListView) address.findViewById(R.id.listView_trafficjam_prediction_address_results);
        // The result adapter is set asynchronously, so the test waits for it before reading row 0.
        TestHost.idleUntil(() -> list.getAdapter() != null);
        assertEquals("Marienplatz, München", list.getItemAtPosition(0));
        // a search that finds nothing leaves the rows shown, and they still pick their places
        TestHost.Places.found.clear();
        // With found emptied, a new search finds no places: an alert shows, and the earlier rows
        // stay in the list.
        address.findViewById(R.id.button_search_address).performClick();
        TestHost.settle();
        TestHost.shownDialog().dismiss();
        list.performItemClick(null, 0, 0);
        // The result intent carries the picked row's latitude, 48.13743. The delta of 0 demands
        // exact equality.
        assertEquals(48.13743, shadowOf(address).getResultIntent().getDoubleExtra("latitude", 0), 0);
        back(address, chooser);
        back(chooser, prediction);

        // destination: a contact's postal address (no coordinates: geocoded, then the search starts)
        TestHost.Places.found.add(place("Rathausplatz", "Augsburg", 48.36797, 10.89833));
        // The contact row has a display name and a formatted postal address but no coordinates, so
        // the app must geocode it through the found list.
        RoboCursor contact = new RoboCursor();
        contact.setColumnNames(Arrays.asList(StructuredPostal.DISPLAY_NAME, StructuredPostal.FORMATTED_ADDRESS));
        contact.setResults(new Object[][] {{"Anna Schmidt", "Rathausplatz 1\n86150 Augsburg"}});
        Uri contactUri = Uri.parse("content://com.android.contacts/data/7");
        shadowOf(prediction.getContentResolver()).setCursor(contactUri, contact);
        prediction.edit_End.performClick();
        chooser = next(prediction, AddressOrContactsActivity.class);
        chooser.findViewById(R.id.button_by_contacts).performClick();
        Intent contacts = shadowOf(chooser).getNextStartedActivity();
        // The chooser asks the contacts app for postal addresses. It then receives the chosen data
        // URI as if the user had picked it.
        assertEquals(StructuredPostal.CONTENT_URI, contacts.getData());
        shadowOf(chooser).receiveResult(contacts, Activity.RESULT_OK, new Intent().setData(contactUri));
        back(chooser, prediction);

        ViewGroup routeButtons = (ViewGroup) prediction.findViewById(R.id.button_layout);
        // With both ends set, the search starts by itself. Three route buttons mean three routes
        // were found.
        TestHost.idleUntil(() -> routeButtons.getChildCount() == 3);
        Trip trip = RepositoryFactory.getRepository().getTrip();
        // text() joins the views with " | ". The contact shows as its name, a line break, then the
        // address with its line break turned into a space.
        assertEquals("Marienplatz, München | Anna Schmidt\nRathausplatz 1 86150 Augsburg", text(prediction, R.id.edit_start, R.id.edit_end));

        // the first route's figures and 8 departure times from Route.Find and Route.TravelTimes
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        TravelTime first = trip.mRoutes.get(0).mTravelTimes.get(0);
        // Arrival is departure plus duration times 60000 ms. The duration pattern 00:mm h holds
        // only while the first duration is under an hour.
        assertEquals("56.31 km | " + hhmm.format(first.departureTime) + " | " + hhmm.format(new Date(first.departureTime.getTime() + first.duration * 60000))
                + String.format(" | 00:%02d h | 00:38 h", first.duration), text(prediction, R.id.textView_route_distance, R.id.textView_route_departure_time,
                R.id.textView_route_arrival_time, R.id.textView_route_duration, R.id.textView_route_average_duration));
        List<View> bars = getField(prediction.mBarView, "travelTimesButtons");
        // There is one bar per departure time.
        assertEquals(8, bars.size());
        bars.get(3).performClick();
        // Bar 3 departs 45 minutes after the first, so departures here are 15 minutes apart: 3 ×
        // 15 = 45.
        assertEquals(hhmm.format(new Date(first.departureTime.getTime() + 45 * 60000)), text(prediction, R.id.textView_route_departure_time));

        // the map: each route a polyline with a marker; a tap on route 2, then on route 3's marker
        assertTrue(prediction.showMap);
        shadowOf(prediction).clickMenuItem(R.id.action_map);
        RouteMap routeMap = next(prediction, RouteMap.class);
        SupportMapFragment mapFragment = (SupportMapFragment) routeMap.getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        GoogleMap map = mapFragment.getMap();
        // Three routes give three polylines.
        assertEquals(3, ((List<?>) getField(map, "polylines")).size());
        List<Marker> markers = getField(map, "markers");
        assertEquals(5, markers.size());
        // Waypoint 14 of route index 1 is turned into map pixels. It is then shifted by the map
        // view's place in the window, because the touch goes to the activity in window
        // coordinates.
        Point tap = map.getProjection().toScreenLocation(trip.mRoutes.get(1).waypoints.get(14));
        int[] mapOrigin = new int[2];
        mapFragment.getView().getLocationInWindow(mapOrigin);
        routeMap.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tap.x + mapOrigin[0], tap.y + mapOrigin[1], 0));
        // chosenRoute is a zero-based index, so 1 is the second route.
        assertEquals(1, trip.chosenRoute);
        // the tapped route is drawn last, in the chosen colour (the map is redrawn, not drawn over)
        List<?> polylines = getField(map, "polylines");
        assertEquals(3, polylines.size());
        // Index 2 is the last of three polylines, the one drawn on top.
        Object top = polylines.get(2);
        assertEquals(Color.argb(255, 37, 98, 152), (int) getField(top, "color"));
        assertTrue(((List<?>) getField(top, "points")).contains(trip.mRoutes.get(1).waypoints.get(14)));
        ((GoogleMap.OnMarkerClickListener) getField(map, "onMarkerClickListener")).onMarkerClick(markers.get(4));
        // Back (Robolectric's onBackPressed skips the activity's finish())
        routeMap.finish();
        back(routeMap, prediction);
        // The click on markers.get(4) chose the third route, whose distance is 67.9 km and whose
        // button btn3 is selected.
        assertEquals("67.9 km", text(prediction, R.id.textView_route_distance));
        assertTrue(prediction.btn3.isSelected());

        // swap; start and destination are kept for the next visit
        prediction.findViewById(R.id.button_swap).performClick();
        // A fresh activity with no saved Bundle reads the swapped start and destination back from
        // storage.
        TrafficJamPredictionActivity nextVisit = Robolectric.buildActivity(TrafficJamPredictionActivity.class).setup().get();
        assertEquals("Anna Schmidt\nRathausplatz 1 86150 Augsburg | Marienplatz, München", text(nextVisit, R.id.edit_start, R.id.edit_end));
    }

    @Test
    public void refusedTokenGivesTheNoDataAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both ends are stored as coordinates, so the search needs no geocoding and goes straight
        // to the gateway.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("start_latitude", 52.5f).putFloat("start_longitude", 13.4f)
                .putFloat("end_latitude", 52.3f).putFloat("end_longitude", 13f).commit();
        // The repository is registered after the preferences are written.
        RepositoryFactory.registerRepository(app);
        // a token the gateway refuses before its expiry is kept: the trip gets no routes
        RepositoryFactory.getRepository().getInrixParameters().Token = "abgelaufen";
        TrafficJamPredictionActivity prediction = Robolectric.buildActivity(TrafficJamPredictionActivity.class).setup().get();
        prediction.findViewById(R.id.btnSearch).performClick();
        // A progress dialog shows while the search runs, so the test waits for a dialog that is
        // not a ProgressDialog.
        TestHost.idleUntil(() -> TestHost.shownDialog() != null && !(TestHost.shownDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.no_data_title), shadowOf((AlertDialog) TestHost.shownDialog()).getTitle());
        // With no routes, the table of route figures stays hidden.
        assertEquals(View.GONE, prediction.findViewById(R.id.table_route_information).getVisibility());

        // the INRIX gateway does not answer the device registration: the same alert
        TestHost.shownDialog().dismiss();
        // A repository on a restarted host replaces the one that held the refused token.
        RepositoryFactory.registerRepository(TestHost.start());
        // With the HTTP proxy on port 1, the gateway's connections fail. The port is set back to
        // TestHost.PORT right after the wait, so later requests reach the host again.
        System.setProperty("http.proxyPort", "1");
        prediction.findViewById(R.id.btnSearch).performClick();
        TestHost.idleUntil(() -> TestHost.shownDialog() != null && !(TestHost.shownDialog() instanceof ProgressDialog));
        System.setProperty("http.proxyPort", String.valueOf(TestHost.PORT));
        assertEquals(app.getString(R.string.no_data_title), shadowOf((AlertDialog) TestHost.shownDialog()).getTitle());
    }

    @Test
    public void contactWithoutAddressPicksNothing() {
        RoboCursor contact = new RoboCursor();
        // The cursor has only a display name column, with no formatted address.
        contact.setColumnNames(Arrays.asList(StructuredPostal.DISPLAY_NAME));
        contact.setResults(new Object[][] {{"Anna Schmidt"}});
        Uri contactUri = Uri.parse("content://com.android.contacts/data/8");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(contactUri, contact);
        AddressOrContactsActivity chooser = Robolectric.buildActivity(AddressOrContactsActivity.class, new Intent().putExtra("title", "Ziel")).setup().get();
        chooser.findViewById(R.id.button_by_contacts).performClick();
        shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(contactUri));
        // Instead of returning a place, the chooser finishes at once with RESULT_CANCELED.
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }

    @Test
    public void startAddressNotFoundGivesTheAlert() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("start_address", "Nirgendwo 1")
                .putString("end_address", "Rathausplatz, Augsburg").commit();
        // The start address is listed as unknown, so geocoding it finds nothing, while the
        // destination is found.
        TestHost.Places.unknown.add("Nirgendwo 1");
        TestHost.Places.found.add(place("Rathausplatz", "Augsburg", 48.36797, 10.89833));
        RepositoryFactory.registerRepository(app);
        Robolectric.buildActivity(TrafficJamPredictionActivity.class).setup();
        TestHost.idleUntil(() -> TestHost.shownDialog() != null && !(TestHost.shownDialog() instanceof ProgressDialog));
        assertEquals(app.getString(R.string.no_play_title), shadowOf((AlertDialog) TestHost.shownDialog()).getTitle());
    }

    @Test
    public void eachBarIsColouredByItsOwnDuration() {
        Route route = new Route();
        // The average is 30 minutes. So the 30-minute bar is on time, and the 60-minute bar is
        // twice the average.
        route.averageTravelTime = 30;
        for (int minutes : new int[] {30, 60}) {
            TravelTime time = new TravelTime();
            time.duration = minutes;
            route.mTravelTimes.add(time);
        }
        Trip trip = new Trip();
        trip.mRoutes.add(route);
        BarView barView = new BarView(RuntimeEnvironment.getApplication());
        barView.updateBarView(trip, route);
        List<Button> bars = getField(barView, "travelTimesButtons");
        // the picked bar is filled, the others outlined: on time green, twice the average red
        assertEquals(R.drawable.commuter_bar_red_rect, shadowOf(bars.get(1).getBackground()).getCreatedFromResId());
        bars.get(1).performClick();
        assertEquals(R.drawable.commuter_bar_green_rect, shadowOf(bars.get(0).getBackground()).getCreatedFromResId());
    }

    // Feeds the XML string to InrixSAXParser through a namespace-aware SAX reader. The handler
    // writes into trip, and offset is handed to it unchanged. The test passes -1 with a trip
    // answer, and 1 with travel times for route index 1.
    static void parse(Trip trip, int offset, String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new InrixSAXParser(trip, offset));
        reader.parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void parserReadsRoutesBoundsAndTravelTimes() throws Exception {
        Trip trip = new Trip();
        parse(trip, -1, "<Inrix statusId='0'><Trip id='T9'><Routes><Route id='a' totalDistance='12.5' uncongestedTravelTimeMinutes='20'>"
                + "<BoundingBox Corner1='48,9' Corner2='49,10'/></Route><Route id='b' totalDistance='14' uncongestedTravelTimeMinutes='25'>"
                + "<BoundingBox Corner1='47.5,9.5' Corner2='48.5,11'/></Route></Routes></Trip></Inrix>");
        Route route = trip.mRoutes.get(1);
        // These are the second route's values: id b, distance 14 as a double, and 25 uncongested
        // minutes as its average travel time.
        assertEquals("T9 b 14.0 25", trip.tripId + " " + route.routeId + " " + route.distance + " " + route.averageTravelTime);
        // the bounds cover every route's box
        assertEquals(new LatLng(47.5, 9), trip.tripBounds.southwest);
        assertEquals(new LatLng(49, 11), trip.tripBounds.northeast);
        // a travel time without minutes counts the route's uncongested time
        parse(trip, 1, "<Inrix statusId='0'><TravelTimes><TravelTime departureTime='2014-03-01T12:00:00Z' travelTimeMinutes='31'/>"
                + "<TravelTime departureTime='2014-03-01T12:15:00Z'/></TravelTimes></Inrix>");
        // With offset 1, the second parse fills route index 1, the route read above.
        assertEquals(31, route.mTravelTimes.get(0).duration);
        // The entry without travelTimeMinutes takes route b's uncongested 25 minutes.
        assertEquals(25, route.mTravelTimes.get(1).duration);
        // The trailing Z makes the departure time UTC, so the epoch value does not depend on the
        // device's zone.
        assertEquals(1393676100000L, route.mTravelTimes.get(1).departureTime.getTime());
        // a status other than 0 is an error for the caller
        try {
            // statusId 48 makes parse throw a SAXException whose message contains the status
            // number.
            parse(new Trip(), -1, "<Inrix statusId='48' statusText='Route not found'><Trip id='T10'><Routes/></Trip></Inrix>");
            fail();
        } catch (SAXException e) {
            assertTrue(e.getMessage().contains("48"));
        }
    }

    @Test
    public void durationTextAndCoordinatesSet() throws Exception {
        RepositoryFactory.registerRepository(RuntimeEnvironment.getApplication());
        // 605 minutes are 10 hours and 5 minutes, formatted as hours:minutes with an h suffix.
        assertEquals("10:05 h", new ViewController(null).getFormattedDurationFromMinutes(605));
        Trip trip = new Trip();
        assertFalse(trip.hasCoordinates());
        // (0,0) is the unset place, a 0 on one axis is a place
        trip.startLocation = new LatLng(0, 13.4);
        trip.endLocation = new LatLng(0, 0);
        // The start (0, 13.4) counts as set, but the end (0, 0) is the unset value, so the result
        // is still false.
        assertFalse(trip.hasCoordinates());
        trip.endLocation = new LatLng(52.5, 0);
        // Moving the end to (52.5, 0) gives both ends a place.
        assertTrue(trip.hasCoordinates());
    }
}
