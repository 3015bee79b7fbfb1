/*
 * Checks the traffic map screen. The camera tracks each GPS fix until the map is moved by other
 * means, the location button brings tracking back, and a tile overlay loads images using a token
 * the activity holds. Camera target, overlays and tiles are read by reflection from the shadowed
 * GoogleMap. A second test opens the screen with no fix and expects the no-location alert.
 */
package com.aldano.MobilityCard._trafficjam;

import android.app.AlertDialog;
import android.view.View;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.Model.InrixParameters;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.TestHost;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.UrlTileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static com.aldano.MobilityCard.TestHost.gps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = TestHost.LoadingWebView.class)
public class TrafficJamActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test. The first test then sets its own fixes with gps(), and the second
        // sets none.
        TestHost.start();
    }

    @Test
    public void mapFollowsTheDeviceUnderTrafficTiles() throws Exception {
        gps(52.52, 13.405);
        DispatcherActivity home = TestHost.startApp(null, false);
        TestHost.tap(home, "TrafficJamMap");
        TrafficJamActivity activity = TestHost.next(home, TrafficJamActivity.class);
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
        View locationButton = activity.findViewById(R.id.button_user_location);
        assertEquals(new LatLng(52.52, 13.405), getField(map, "target"));

        // the map follows every fix until the user moves it (for the stand-in: a camera move the app didn't make)
        gps(52.40, 13.06);
        gps(52.39, 13.05);
        assertEquals(new LatLng(52.39, 13.05), getField(map, "target"));
        assertEquals(View.GONE, locationButton.getVisibility());
        // A camera move made outside the app's own updates ends following. After it, the next fix
        // no longer moves the target and the location button shows.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.14, 11.58), 10));
        gps(52.38, 13.04);
        assertEquals(new LatLng(48.14, 11.58), getField(map, "target"));
        assertEquals(View.VISIBLE, locationButton.getVisibility());
        // The button recentres on the latest fix, 52.38, 13.04, and hides itself again.
        locationButton.performClick();
        assertEquals(new LatLng(52.38, 13.04), getField(map, "target"));
        assertEquals(View.GONE, locationButton.getVisibility());

        // the traffic overlay: PNG tiles from the INRIX stand-in with the token of Device.Register + Device.Auth
        TestHost.idleUntil(() -> !((List<?>) getField(map, "tileOverlays")).isEmpty());
        Object overlay = ((List<?>) getField(map, "tileOverlays")).get(0);
        Map<String, Tile> tiles = getField(overlay, "tiles");
        // The key reads zoom/x/y. At zoom 12 the first fix, 52.52, 13.405, lies in column 2200 and
        // row 1343.
        TestHost.idleUntil(() -> tiles.containsKey("12/2200/1343"));
        // The first four bytes, read as ISO-8859-1, must be the PNG signature.
        assertEquals("\u0089PNG", new String(tiles.get("12/2200/1343").data, 0, 4, "ISO-8859-1"));
        InrixParameters inrix = getField(activity, "mInrixParams");
        UrlTileProvider provider = getField(overlay, "provider");
        // Tile 0,0 at zoom 1 is the north-west quarter of the world, so its corners in the URL are
        // 85.051129|-180 and 0|0.
        assertTrue(provider.getTileUrl(0, 0, 1).toString().startsWith("http://localhost:47801/inrix/Mobile.ashx?Action=Mobile.Tile&Token="
                + inrix.Token + "&Layers=T&Corner1=85.051129|-180.000000&Corner2=0.000000|0.000000&frclevel=1&"));

        // the token is kept until it expires, then a new one is fetched
        inrix.Expiry = new Date(System.currentTimeMillis() - 1000);
        // Expiry is set one second in the past, so getTile must fetch a new token before it loads
        // tile 4400, 2686 at zoom 13. That tile covers the same area as the zoom-12 tile above,
        // with x and y doubled.
        assertTrue(provider.getTile(4400, 2686, 13).data.length > 100);
        // The token now stored in the activity differs from the one captured before.
        assertNotEquals(inrix.Token, ((InrixParameters) getField(activity, "mInrixParams")).Token);
    }

    @Test
    public void noLocationShowsTheAlert() throws Exception {
        // No gps() fix is set in this test, so setting up the activity shows the no-location
        // alert.
        Robolectric.buildActivity(TrafficJamActivity.class).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_location_title),
                shadowOf((AlertDialog) TestHost.shownDialog()).getTitle());
    }
}
