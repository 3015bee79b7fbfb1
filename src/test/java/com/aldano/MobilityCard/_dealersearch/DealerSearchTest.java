/*
 * Drives the dealer search end to end on a German-locale device. After the app starts with the
 * terms accepted, a GPS fix and the radius spinner produce a result list, and a tapped row opens
 * the details fragment. On the map of all dealers, a marker's callout opens the same details. The
 * screen is then destroyed as the system would do it. A fresh instance then searches by a typed
 * city, which the Places geocoder shadow resolves from the place the test lists, combined with a
 * name filter. The helpers form, search, list, row, map, markers, tap and place come from
 * SearchErrorsTest.
 */
package com.aldano.MobilityCard._dealersearch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.ResultMapFragment;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._dealersearch.main.DealerSearchActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.aldano.MobilityCard.Search.SearchErrorsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The German locale gives decimal commas such as "1,9 km". The two TestHost shadows make geocoding
 * answer from Places and make WebView loads report success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = {TestHost.Places.class, TestHost.LoadingWebView.class})
public class DealerSearchTest {

    @Test
    public void findsDealersNearTheDeviceAndNearACityAndShowsTheTappedOne() throws Exception {
        // The terms must be accepted for the home grid to lead on to the dealer screen. The
        // controller is kept so the lifecycle can be driven at the end.
        ActivityController<DealerSearchActivity> screen = openController(TestHost.startApp(null, true), "DealerSearch", DealerSearchActivity.class);
        DealerSearchActivity dealers = screen.get();
        // passenger car dealers within 20 km of the device (the commercial vehicle dealer there is left out)
        TestHost.gps(52.52, 13.405);
        ((Spinner) form(dealers).findViewById(R.id.spDistance)).setSelection(3);
        // An empty city searches around the last GPS fix instead of a geocoded place.
        search(dealers, "");

        ListView list = list(dealers);
        // Only two dealers fall within the radius, because the commercial vehicle dealer nearby is
        // filtered out.
        assertEquals(2, list.getCount());
        assertEquals("Autohaus Mitte", row(list, 0, R.id.resName));
        assertEquals("1,9 km", row(list, 0, R.id.resDist));
        // The list shortens long names: the first 26 characters of "Autohaus am Tempelhofer Feld"
        // followed by "...". The details below show the full name.
        assertEquals("Autohaus am Tempelhofer Fe...", row(list, 1, R.id.resName));
        list.performItemClick(null, 1, 1);
        // A condition that is already true makes idleUntil run the main looper exactly once, which
        // is enough to commit the transaction to the details fragment.
        TestHost.idleUntil(() -> true);
        Fragment details = dealers.getSupportFragmentManager().findFragmentByTag("result_detail");
        assertEquals("Autohaus am Tempelhofer Feld", text(details, R.id.tvName));
        assertEquals("Columbiadamm 10", text(details, R.id.tvStreet));
        assertEquals("+49 30 7654320", text(details, R.id.tvPhone));
        assertEquals("info@autohaus-tempelhof.example", text(details, R.id.tvMail));
        // The details map carries one marker, at the dealer's own coordinates.
        assertEquals(new LatLng(52.484, 13.395), markers(map(details, R.id.mapFrag)).get(0).getPosition());

        // the map of all dealers: a marker's callout leads to its details
        dealers.onBackPressed();
        // Back leaves the details, then the menu's map item shows all results in the result_map
        // fragment.
        shadowOf(dealers).clickMenuItem(R.id.action_map);
        TestHost.idleUntil(() -> true);
        ResultMapFragment all = (ResultMapFragment) dealers.getSupportFragmentManager().findFragmentByTag("result_map");
        GoogleMap map = map(all, R.id.mapLayout);
        List<Marker> markers = markers(map);
        assertEquals(2, markers.size());
        // The first marker belongs to the second list row, so the callout's details button opens
        // that dealer again.
        tap(map, markers.get(0));
        all.callout.getBubble().getContentView().findViewById(R.id.btnDetails).performClick();
        TestHost.idleUntil(() -> true);
        assertEquals("Autohaus am Tempelhofer Feld", text(dealers.getSupportFragmentManager().findFragmentByTag("result_detail"), R.id.tvName));
        // the user leaves the app with the details shown and the system ends the screen
        screen.pause().saveInstanceState(new Bundle()).stop().destroy();

        // near a city typed in, by name (the nearer Autohaus Giesing is left out)
        DealerSearchActivity again = Robolectric.buildActivity(DealerSearchActivity.class).setup().get();
        // The geocoder shadow returns this place for any name not listed as unknown, so "München"
        // resolves to it.
        TestHost.Places.found.add(place("München", "Bayern", "DE", 48.137, 11.575));
        ((EditText) form(again).findViewById(R.id.etName)).setText("isar");
        // The lower-case "isar" still matches "Isartal", so the name filter ignores case here. The
        // nearer dealer without that text drops out, leaving one row.
        search(again, "München");
        list = list(again);
        assertEquals(1, list.getCount());
        assertEquals("Autohaus Isartal", row(list, 0, R.id.resName));
    }
}
