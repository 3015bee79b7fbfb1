/*
 * Runs the fuel price search from the home grid. A GPS fix, the 5 km radius and the Super fuel
 * type give three stations sorted by distance, and the price button re-sorts them. A tapped row
 * opens the details, and the map shows price markers whose callout opens the matching details.
 * After the screen is destroyed as the system would do it, a new instance must come back with the
 * same spinner choices. The search helpers are imported from SearchErrorsTest.
 */
package com.aldano.MobilityCard._fuelstationsearch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Spinner;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.ResultMapFragment;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._fuelstationsearch.main.FuelActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.aldano.MobilityCard.Search.SearchErrorsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = {TestHost.Places.class, TestHost.LoadingWebView.class})
public class FuelSearchTest {

    @Test
    public void findsStationsNearTheDeviceSortsThemAndShowsDetailsAndMap() throws Exception {
        ActivityController<FuelActivity> screen = openController(TestHost.startApp(null, true), "FuelPrices", FuelActivity.class);
        FuelActivity fuel = screen.get();
        TestHost.gps(52.52, 13.405);
        ((Spinner) form(fuel).findViewById(R.id.spDistance)).setSelection(1); // 5 km
        ((Spinner) form(fuel).findViewById(R.id.spFuelTypes)).setSelection(1); // Super
        search(fuel, "");

        ListView list = list(fuel);
        // Three stations lie within 5 km of the fix.
        assertEquals(3, list.getCount());
        assertEquals("Tankstelle Invalidenstraße", row(list, 0, R.id.tvName));
        assertEquals("1,7 km", row(list, 0, R.id.tvDistance));
        assertEquals("1,80", row(list, 0, R.id.tvPrice));
        assertEquals("9", row(list, 0, R.id.tvPriceLastDigit));
        // The price shows as "1,80" plus the last digit "9", and freshness reads in minutes since
        // the update.
        assertEquals("vor 4 Minuten", row(list, 0, R.id.tvActuality));
        assertEquals("Tankstelle Prenzlauer Berg", row(list, 1, R.id.tvName));

        // The list fragment's price button re-sorts the same list by price. The cheapest station,
        // third by distance, moves to the top and the nearest one drops to second.
        fuel.getSupportFragmentManager().findFragmentByTag("result_list").getView().findViewById(R.id.btnPrice).performClick();
        assertEquals("Autohof Kreuzberg", row(list, 0, R.id.tvName));
        assertEquals("Tankstelle Invalidenstraße", row(list, 1, R.id.tvName));
        list.performItemClick(null, 0, 0);
        // One looper pass commits the details fragment.
        TestHost.idleUntil(() -> true);
        Fragment details = fuel.getSupportFragmentManager().findFragmentByTag("result_detail");
        assertEquals("Autohof Kreuzberg", text(details, R.id.tvName));
        assertEquals("1,78", text(details, R.id.tvPrice));
        assertEquals("9", text(details, R.id.tvPriceLastDigit));
        assertEquals("Super", text(details, R.id.tvFuelType));
        // Unlike the list, the details show the update as clock time and date rather than relative
        // time.
        assertTrue(text(details, R.id.tvActuality).matches("\\d\\d:\\d\\d Uhr \\(\\d\\d\\.\\d\\d\\.\\d{4}\\)"));
        assertEquals(new LatLng(52.498, 13.405), markers(map(details, R.id.mapFrag)).get(0).getPosition());

        // the map: markers with the price, a marker's callout leads to its details
        fuel.onBackPressed();
        shadowOf(fuel).clickMenuItem(R.id.action_map);
        TestHost.idleUntil(() -> true);
        ResultMapFragment all = (ResultMapFragment) fuel.getSupportFragmentManager().findFragmentByTag("result_map");
        GoogleMap map = map(all, R.id.mapLayout);
        List<Marker> markers = markers(map);
        assertEquals(3, markers.size());
        // The pin's icon is built from a bitmap, read here through reflection, rather than from a
        // plain resource; that bitmap carries the price.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(markers.get(2), "icon"), "bitmap"));
        tap(map, markers.get(2));
        all.callout.getBubble().getContentView().findViewById(R.id.btnDetails).performClick();
        TestHost.idleUntil(() -> true);
        // The callout and the details must name the same station, whichever station marker index 2
        // holds.
        assertEquals(TestHost.text(all.callout.getBubble().getContentView(), R.id.tvName),
                text(fuel.getSupportFragmentManager().findFragmentByTag("result_detail"), R.id.tvName));
        // the user leaves the app with the details shown and the system ends the screen
        screen.pause().saveInstanceState(new Bundle()).stop().destroy();

        // radius and fuel type are kept for the next search
        FuelActivity again = Robolectric.buildActivity(FuelActivity.class).setup().get();
        // A new instance after destroy still shows radius position 1 and fuel type position 1, so
        // the choices are stored outside the destroyed activity.
        assertEquals(1, ((Spinner) form(again).findViewById(R.id.spDistance)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) form(again).findViewById(R.id.spFuelTypes)).getSelectedItemPosition());
    }
}
