/*
 * Drives the home screen, DispatcherActivity, under Robolectric against TestHost's server. The
 * tests check which configuration fills the service grid on first and later starts, that a
 * recreated screen leaves one repository observer, that terms of use and hints are asked only
 * once, and what each grid tap opens. TestHost's startApp, tap and settle drive starts, taps and
 * the main looper between the steps. grid() renders every cell through the adapter, so a whole
 * grid state can be compared as one string.
 */
package com.aldano.MobilityCard.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.aldano.MobilityCard.Adapters.GridAdapter;
import com.aldano.MobilityCard.Adapters.GridItem;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Model.AppService;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.RegisterActivity;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._parking.main.ParkingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.aldano.MobilityCard.TestHost.COUNTED;
import static com.aldano.MobilityCard.TestHost.settle;
import static com.aldano.MobilityCard.TestHost.startApp;
import static com.aldano.MobilityCard.TestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = TestHost.LoadingWebView.class)
public class HomeScreenTest {

    /**
     * Reads the message of a shown dialog; the cast means it only suits AlertDialogs and throws
     * ClassCastException for any other Dialog.
     */
    public static String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    /**
     * Builds one string for the grid: each item's text, then "(grau)" when its cell is drawn in
     * the inactive grey, then "(P)" when its icon was created from the parking icon resource, then
     * a space. For example, a grey Carsharing cell gives "Carsharing(grau) ", so the result always
     * ends in a space, as the expected strings do.
     */
    private static String grid(DispatcherActivity home) {
        GridView grid = (GridView) home.findViewById(R.id.dispatcherGridView);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((GridAdapter) grid.getAdapter()).getItems().size(); i++) {
            GridItem item = ((GridAdapter) grid.getAdapter()).getItems().get(i);
            // Each cell is made fresh by getView with no recycled view, so its colour reflects the
            // adapter's current state for item i.
            TextView cell = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text);
            // The colour is compared by exact value, so a cell in any other colour counts as
            // active.
            int grey = home.getResources().getColor(R.color.inactive_gray_color);
            text.append(item.getText()).append(cell.getCurrentTextColor() == grey ? "(grau)" : "")
                    .append(shadowOf(item.getIconResource()).getCreatedFromResId() == R.drawable.home_icon_parken ? "(P)" : "").append(' ');
        }
        return text.toString();
    }

    @Test
    public void firstStartShowsBundledThenBackendConfigurationWhichLaterStartsKeep() throws Exception {
        // the backend has not answered yet: the bundled configuration fills the grid
        List<Runnable> held = new ArrayList<Runnable>();
        // Background tasks are collected in held instead of run, so the activity lays out with
        // only the bundled configuration; they are replayed below.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        DispatcherActivity home = Robolectric.buildActivity(DispatcherActivity.class).setup().get();
        // This prefix is shared by both grid states; only the information item's label differs
        // between the bundled and the backend configuration.
        String bundled = "Verkehrslage Stauprognose Parken(P) Spritpreise Händlersuche Banking Schadenmeldung Premium ";
        assertEquals(bundled + "Info FAQ Weitere Apps Carsharing(grau) ", grid(home));
        assertEquals("Version: 1.0", ((TextView) home.findViewById(R.id.txtVersion)).getText().toString());
        ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // The page indicator is bound to this pager through its private mViewPager field.
        assertEquals(pager, ReflectionHelpers.getField(home.findViewById(R.id.pager_indicator), "mViewPager"));

        // its answer replaces it, and the grid redraws
        ShadowPausedAsyncTask.overrideExecutor(COUNTED);
        for (Runnable task : held) {
            COUNTED.execute(task);
        }
        settle();
        assertEquals(bundled + "Informationen FAQ Weitere Apps Carsharing(grau) ", grid(home));

        // a later start finds the backend's change, but its download fails: the next start asks for it again
        System.setProperty("standin.configurationFails", "true");
        try {
            startApp(null, false);
        } finally {
            System.clearProperty("standin.configurationFails");
        }
        // The server's request lines are observed by capturing System.out; the console stream is
        // put back in finally, and the assertions read what was captured.
        PrintStream out = System.out;
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        System.setOut(new PrintStream(requests, true));
        try {
            // later starts show it at once
            home = startApp(null, false);
        } finally {
            System.setOut(out);
        }
        // After the failed download, this start requests the configuration again.
        assertTrue(requests.toString().contains("getconfiguration"));
        assertTrue(grid(home).contains("Informationen"));

        // once the backend's change is loaded, an unchanged backend is not asked again
        requests.reset();
        System.setOut(new PrintStream(requests, true));
        try {
            home = startApp(null, false);
        } finally {
            System.setOut(out);
        }
        // The unchanged backend is asked only for its last change, not for the configuration.
        assertTrue(requests.toString().contains("getlastbackendchange"));
        assertFalse(requests.toString().contains("getconfiguration"));
        assertTrue(grid(home).contains("Informationen"));
    }

    @Test
    public void aRotatedHomeScreenLeavesOnlyTheNewOneToUpdate() throws Exception {
        // recreate destroys the first instance and builds a second; a count of 1 shows the
        // destroyed one no longer observes the repository.
        Robolectric.buildActivity(DispatcherActivity.class).setup().recreate();
        assertEquals(1, RepositoryFactory.getRepository().countObservers());
    }

    @Test
    public void termsOfUseFromTheBackendAreAcceptedOnceAndHintsShownOnce() throws Exception {
        startApp(null, false);
        // The first dialog shown is the terms page, a WebView whose HTML is checked for a line of
        // the backend's text.
        AlertDialog terms = (AlertDialog) TestHost.shownDialog();
        WebView page = (WebView) shadowOf(terms).getView();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Stand: 1. Oktober"));
        // Accepting the terms and settling lets the hint dialogs follow.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // then the backend's hints, the newer first
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The hints are the last two dialogs shown; the newer hint is the second-to-last.
        assertEquals("Neu: Die Händlersuche findet jetzt auch Nutzfahrzeug-Partner.", message(shown.get(shown.size() - 2)));
        assertTrue(message(shown.get(shown.size() - 1)).startsWith("Willkommen!"));
        ((AlertDialog) shown.get(shown.size() - 1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each click is settled before the next, so each dismissal is handled on its own.
        settle();
        ((AlertDialog) shown.get(shown.size() - 2)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();

        // the next starts (the second reloads the configuration) ask nothing
        startApp(null, false);
        startApp(null, false);
        // After the two further starts, no dialog is left showing.
        assertNull(TestHost.shownDialog());
        // ShadowDialog keeps every dialog shown during the test, so the count includes those from
        // the first start.
        assertEquals(5, ShadowDialog.getShownDialogs().size()); // two loading dialogs, terms, two hints
    }

    @Test
    public void gridTapsOpenServicesOrExplainWhyNot() throws Exception {
        DispatcherActivity home = startApp(null, false);
        // Taps are addressed by service name, as AppService.getName gives it ("Parking"), not by
        // the shown label ("Parken").
        tap(home, "Parking");
        assertEquals(ParkingActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        tap(home, "Carsharing");
        assertEquals("Carsharing ist bald verfügbar.", message(TestHost.shownDialog()));

        // the trial of the traffic prediction is over
        for (AppService service : RepositoryFactory.getRepository().getServices()) {
            if (service.getName().equals("TrafficJamPrediction")) {
                // The expiry is set one minute in the past on the repository's own service object,
                // so the next tap sees the trial as over without a reload.
                service.setExpiryDate(new Date(System.currentTimeMillis() - 60000));
            }
        }
        tap(home, "TrafficJamPrediction");
        assertEquals(home.getString(R.string.service_expired), message(TestHost.shownDialog()));
        AlertDialog expired = (AlertDialog) TestHost.shownDialog();
        assertEquals("Kaufen", expired.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        IntentForResult register = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
        // The purchase opens the registration for a result with request code 1.
        assertEquals(1, register.requestCode);

        // FAQ: the page under the service's name; Up goes home
        tap(home, "FAQ");
        Intent faqIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        // Robolectric does not start the recorded activity itself, so the FAQ intent is built into
        // a WebViewActivity here.
        WebViewActivity faq = Robolectric.buildActivity(WebViewActivity.class, faqIntent).setup().get();
        assertEquals("FAQ", faq.getSupportActionBar().getTitle());
        WebView page = (WebView) faq.getSupportFragmentManager().findFragmentById(R.id.webViewFragment).getView();
        assertEquals(home.getString(R.string.url_faq), shadowOf(page).getLastLoadedUrl());
        // Up, android.R.id.home, finishes the page.
        shadowOf(faq).clickMenuItem(android.R.id.home);
        assertTrue(faq.isFinishing());

        // Banking and damage report: the store page when not installed, else the app
        tap(home, "Banking");
        assertEquals(home.getString(R.string.install_banking_title), shadowOf((AlertDialog) TestHost.shownDialog()).getTitle());
        ((AlertDialog) TestHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=com.aldano.Banking", shadowOf(home).getNextStartedActivityForResult().intent.getDataString());
        tap(home, "DamageReport");
        ((AlertDialog) TestHost.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=com.aldano.DamageAssistant", shadowOf(home).getNextStartedActivityForResult().intent.getDataString());
        // Once both packages are installed, the same taps open the apps: Banking by its package
        // name, the damage report by an intent action.
        TestHost.install("com.aldano.Banking");
        TestHost.install("com.aldano.DamageAssistant");
        tap(home, "Banking");
        assertEquals("com.aldano.Banking", shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getPackageName());
        tap(home, "DamageReport");
        assertEquals("com.aldano.DamageAssistant.DAMAGE_REPORT", shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        // a start asking for the information screen opens it
        home = startApp(new Intent().putExtra("serviceToLoad", "Information"), false);
        assertEquals(InformationActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
