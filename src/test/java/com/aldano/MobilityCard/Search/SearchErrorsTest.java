package com.aldano.MobilityCard.Search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.Fragments.CMSupportMapFragment;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._dealersearch.main.DealerSearchActivity;
import com.aldano.MobilityCard._fuelstationsearch.main.FuelActivity;
import com.aldano.MobilityCard._parking.main.ParkingActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alerts a user meets in the searches (each case on another path), and the screen steps the
 * parking, fuel and dealer tests share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = {TestHost.Places.class, TestHost.LoadingWebView.class})
public class SearchErrorsTest {

    private static Dialog before;

    public static Address place(String name, String area, String country, double lat, double lng) {
        Address address = new Address(Locale.GERMANY);
        address.setFeatureName(name);
        address.setAdminArea(area);
        address.setCountryCode(country);
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    /** Taps the grid's service of that name and starts the screen it asks for. */
    public static <T extends SearchActivity> T open(DispatcherActivity home, String name, Class<T> type) {
        TestHost.tap(home, name);
        return TestHost.next(home, type);
    }

    /** The same, as the controller that can also end the screen. */
    public static <T extends SearchActivity> ActivityController<T> openController(DispatcherActivity home, String name, Class<T> type) {
        TestHost.tap(home, name);
        return Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
    }

    public static View form(SearchActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("start_search").getView();
    }

    /** Types the city and taps search, then runs the app until the list or a dialog shows. */
    public static void search(SearchActivity activity, String city) throws Exception {
        ((EditText) form(activity).findViewById(R.id.etCity)).setText(city);
        before = ShadowDialog.getLatestDialog();
        form(activity).findViewById(R.id.btnStartSearch).performClick();
        settle(activity);
    }

    public static void settle(final SearchActivity activity) throws Exception {
        TestHost.idleUntil(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return activity.getSupportFragmentManager().findFragmentByTag("result_list") != null
                    || latest != before && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        before = ShadowDialog.getLatestDialog();
    }

    public static ListView list(SearchActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentByTag("result_list").getView().findViewById(R.id.lvResult);
    }

    /** A text of the list's row, as the adapter draws it. */
    public static String row(ListView list, int position, int id) {
        return TestHost.text(list.getAdapter().getView(position, null, list), id);
    }

    public static String text(Fragment fragment, int id) {
        return TestHost.text(fragment.getView(), id);
    }

    /** The map a map fragment shows (in the activity's or the fragment's own container). */
    public static GoogleMap map(Fragment host, int container) {
        Fragment map = host.getChildFragmentManager().findFragmentById(container);
        if (map == null) {
            map = host.getActivity().getSupportFragmentManager().findFragmentById(container);
        }
        return ((CMSupportMapFragment) map).getMapDetail();
    }

    public static List<Marker> markers(GoogleMap map) {
        return ReflectionHelpers.getField(map, "markers");
    }

    /** Taps a marker as the map does: its marker-click listener gets it. */
    public static void tap(GoogleMap map, Marker marker) throws Exception {
        ReflectionHelpers.<GoogleMap.OnMarkerClickListener>getField(map, "onMarkerClickListener").onMarkerClick(marker);
        TestHost.idleUntil(() -> true);
    }

    private static void assertAlert(Class<? extends SearchActivity> type, String city, int title) throws Exception {
        SearchActivity activity = Robolectric.buildActivity(type).setup().get();
        search(activity, city);
        assertEquals(activity.getString(title), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void searchesThatFindNothingTellWhy() throws Exception {
        TestHost.startApp(null, true);
        // no city and no location fix
        assertAlert(ParkingActivity.class, "", R.string.no_location_title);
        // a fix on the equator gives no search position: the request lacks it and the server refuses it
        TestHost.gps(0, 13.4);
        assertAlert(FuelActivity.class, "", R.string.communication_title);
        // nothing within the radius
        TestHost.Places.found.add(place("Köln", "Nordrhein-Westfalen", "DE", 50.94, 6.96));
        assertAlert(DealerSearchActivity.class, "Köln", R.string.no_results_title);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertAlert(ParkingActivity.class, "Köln", R.string.no_internet_title);
    }
}
