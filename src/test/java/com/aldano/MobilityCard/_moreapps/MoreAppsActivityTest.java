/*
 * Checks the more-apps screen's single banking row in both device states. Without the package
 * installed, tapping the row shows an install dialog whose positive button opens the store page.
 * After TestHost.install registers the package with a launcher activity, the same intent reopens
 * the screen with a changed hint, and the tap starts that app. The app is started without
 * accepting the terms, and the screen's intent is the one the home grid tap started.
 */
package com.aldano.MobilityCard._moreapps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._moreapps.Activities.MoreAppsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = TestHost.LoadingWebView.class)
public class MoreAppsActivityTest {

    /** Opens the screen as the grid does, shows its Banking row's hint and taps the row. */
    private static MoreAppsActivity openAndTapBanking(Intent intent, String hint) {
        MoreAppsActivity moreApps = Robolectric.buildActivity(MoreAppsActivity.class, intent).setup().get();
        ListView list = (ListView) moreApps.findViewById(R.id.lvMoreApps);
        // The list holds just the banking row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Banking " + hint, ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText() + " "
                + ((TextView) list.getChildAt(0).findViewById(R.id.tvHint)).getText());
        // The row view is passed as the clicked view, so the listener receives a real child.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return moreApps;
    }

    @Test
    public void bankingRowOffersTheStoreOrOpensTheInstalledApp() throws Exception {
        DispatcherActivity home = TestHost.startApp(null, false);
        TestHost.tap(home, "MoreApps");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MoreAppsActivity.class.getName(), intent.getComponent().getClassName());

        MoreAppsActivity moreApps = openAndTapBanking(intent, "gratis");
        AlertDialog store = (AlertDialog) TestHost.shownDialog();
        assertEquals(moreApps.getString(R.string.install_banking_title), shadowOf(store).getTitle());
        // The positive button leads to the store. settle lets queued work finish before the
        // started activity is read.
        store.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        Intent market = shadowOf(moreApps).getNextStartedActivity();
        // Action and data are joined so that one assertion checks both.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.aldano.Banking", market.getAction() + " " + market.getDataString());

        // Installing adds a package info plus a Main activity that answers MAIN/LAUNCHER, so a
        // launch intent for the package resolves.
        TestHost.install("com.aldano.Banking");
        moreApps = openAndTapBanking(intent, "öffnen");
        // Now the tap starts an activity inside the installed package instead of showing a dialog.
        assertEquals("com.aldano.Banking", shadowOf(moreApps).getNextStartedActivity().getComponent().getPackageName());
    }
}
