/*
 * Drives the parking search end to end on a German phone screen. Geocoded places are fed to the
 * search and the user picks a city; then the result list, a lot's detail page, the map of all lots
 * and the full-screen map are checked in turn. Each step acts on the fragments left by the step
 * before, so the order of taps and back presses matters. Place lookups come from the shadowed
 * geocoder's found list, and the form, search, list, row, text, map, marker and tap helpers come
 * from SearchErrorsTest's static imports.
 */
package com.aldano.MobilityCard._parking;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.ResultMapFragment;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._parking.main.ParkingActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.aldano.MobilityCard.Search.SearchErrorsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = {TestHost.Places.class, TestHost.LoadingWebView.class})
public class ParkingSearchTest {

    @Test
    public void findsLotsNearAChosenCityAndShowsDetailsAndMaps() throws Exception {
        ActivityController<ParkingActivity> screen = openController(TestHost.startApp(null, true), "Parking", ParkingActivity.class);
        ParkingActivity parking = screen.get();
        TestHost.Places.found.add(place("Berlin", "Berlin", "DE", 52.52, 13.405));
        TestHost.Places.found.add(place("Berlin", "New Hampshire", "US", 44.47, -71.18));
        TestHost.Places.found.add(place("Berlin", "", null, 52.0, 13.0)); // no country code
        TestHost.Places.found.add(place("Berlin", "Schleswig-Holstein", "DE", 54.04, 10.45));
        ((Spinner) form(parking).findViewById(R.id.spDistance)).setSelection(0); // 2 km
        search(parking, "Berlin");

        // several German places: the user picks one
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the two places with country code DE are listed. The US place and the one with a
        // null code are left out, so four found places give two rows.
        assertEquals(2, chooser.getListView().getCount());
        // Row 0 is the first DE place, at 52.52, 13.405, and it centres the lot search.
        shadowOf(chooser).clickOnItem(0);
        settle(parking);

        // nearest first, free spaces coloured
        ListView list = list(parking);
        // Both lots lie inside the 2 km radius. The list is sorted by distance, so the lot 1,2 km
        // away comes second.
        assertEquals(2, list.getCount());
        assertEquals("Tiefgarage Alexanderplatz", row(list, 0, R.id.resName));
        assertEquals("41", row(list, 0, R.id.ivStatus));
        // The badge holds the number of free spaces as text. Its background is checked by the
        // resource it was created from, here the red capacity marker.
        assertEquals(R.drawable.parkstation_capacitymarker_red, shadowOf(list.getAdapter().getView(0, null, list).findViewById(R.id.ivStatus).getBackground()).getCreatedFromResId());
        assertEquals("Parkhaus Friedrichstraße", row(list, 1, R.id.resName));
        // Distances use a decimal comma because the configured locale is de-DE.
        assertEquals("1,2 km", row(list, 1, R.id.resDist));

        // Position and id 1 open the second row, whose details are checked below.
        list.performItemClick(null, 1, 1);
        TestHost.idleUntil(() -> true);
        Fragment details = parking.getSupportFragmentManager().findFragmentByTag("result_detail");
        assertEquals("Parkhaus Friedrichstraße", text(details, R.id.tvName));
        assertEquals("insgesamt 420 Parkplätze", text(details, R.id.tvCapacity));
        assertEquals(R.drawable.parkstation_capacitymarker_lightgreen, shadowOf(details.getView().findViewById(R.id.placesReserved).getBackground()).getCreatedFromResId());
        assertEquals("137 Plätze frei", text(details, R.id.tvFreeBottom));
        assertEquals("Werktags: 300 Cent/Std.\nSamstag: 250 Cent/Std.\nSonntag: 200 Cent/Std.", text(details, R.id.tvPrice));
        assertEquals("Mo-Sa 06:00-24:00\nSo 08:00-22:00", text(details, R.id.tvOpen));
        assertEquals("Münzen\nScheine\nGiro\nMasterCard", text(details, R.id.tvPayment));
        assertEquals("2.0 m", text(details, R.id.tvMaxHeight));
        // The detail page's small map has its marker at the lot's coordinates, which are the same
        // ones the navigation intent carries.
        assertEquals(new LatLng(52.52, 13.388), markers(map(details, R.id.mapFrag)).get(0).getPosition());
        details.getView().findViewById(R.id.btnNavigation).performClick();
        // getNextStartedActivity returns the intent the navigation button fired. Its data is the
        // navigation URI with the lot's latitude and longitude.
        assertEquals("google.navigation:q=52.52,13.388", shadowOf(parking).getNextStartedActivity().getDataString());

        // the map of all lots: a marker opens its callout, the callout the lot's details
        parking.onBackPressed();
        shadowOf(parking).clickMenuItem(R.id.action_map);
        TestHost.idleUntil(() -> true);
        ResultMapFragment all = (ResultMapFragment) parking.getSupportFragmentManager().findFragmentByTag("result_map");
        GoogleMap map = map(all, R.id.mapLayout);
        List<Marker> markers = markers(map);
        assertEquals(2, markers.size());
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(markers.get(0), "icon"), "bitmap"));
        // Tapping the first marker opens its callout bubble. The bubble's details button then
        // opens that lot's detail page.
        tap(map, markers.get(0));
        assertEquals("Tiefgarage Alexanderplat", TestHost.text(all.callout.getBubble().getContentView(), R.id.tvName));
        all.callout.getBubble().getContentView().findViewById(R.id.btnDetails).performClick();
        TestHost.idleUntil(() -> true);
        details = parking.getSupportFragmentManager().findFragmentByTag("result_detail");
        assertEquals("Tiefgarage Alexanderplatz", text(details, R.id.tvName));

        // a tap on the preview opens the full map
        View preview = parking.getSupportFragmentManager().findFragmentById(R.id.mapFrag).getView();
        // Only an ACTION_UP at 10,10 is sent to the preview's view, and that alone opens the
        // fragment tagged ResultMapFragmentFull.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        TestHost.idleUntil(() -> true);
        GoogleMap full = map(parking.getSupportFragmentManager().findFragmentByTag("ResultMapFragmentFull"), R.id.mapLayout);
        // The full map shows the lot whose details were open, at 52.522, 13.415.
        assertEquals(new LatLng(52.522, 13.415), markers(full).get(0).getPosition());

        // back to the details; the user leaves the app and the system ends the screen
        parking.onBackPressed();
        TestHost.idleUntil(() -> true);
        assertEquals(new LatLng(52.522, 13.415), markers(map(details, R.id.mapFrag)).get(0).getPosition());
        // The controller plays the system ending the screen: pause, save state into an empty
        // Bundle, stop, destroy.
        screen.pause().saveInstanceState(new Bundle()).stop().destroy();

        // the radius is kept for the next search
        ParkingActivity again = Robolectric.buildActivity(ParkingActivity.class).setup().get();
        assertEquals(0, ((Spinner) form(again).findViewById(R.id.spDistance)).getSelectedItemPosition());
    }
}
