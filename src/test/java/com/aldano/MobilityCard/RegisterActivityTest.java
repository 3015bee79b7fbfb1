/*
 * Drives RegisterActivity as a user would. tapInGrid starts the home screen and taps a grid entry,
 * and open builds the screen from the intent that tap started, then waits for the progress dialog
 * to go. Each test then checks toasts, dialogs, the visibility of the purchase and restore parts,
 * and the repository's platform number (8 before premium, 4 after). setUp marks the terms as
 * accepted in shared preferences. tearDown empties OwnedPurchases, whose entries the store reports
 * as owned.
 */
package com.aldano.MobilityCard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.Activities.InformationActivity;
import com.aldano.MobilityCard.Adapters.GridAdapter;
import com.aldano.MobilityCard.Adapters.GridItem;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Interfaces.Repository;
import com.aldano.MobilityCard.Main.MobilityCardApplication;
import com.aldano.MobilityCard.util.OwnedPurchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static com.aldano.MobilityCard.TestHost.back;
import static com.aldano.MobilityCard.TestHost.text;
import static com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium (RegisterActivity) reached from the home grid or the information screen, against the billing
 * stand-in (unpaid unless a test puts a purchase into its store) and the backend stand-in (refuses every coupon).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE")
public class RegisterActivityTest {

    private MobilityCardApplication app;
    /**
     * Set by tapInGrid, so it points at the home screen started last.
     */
    private DispatcherActivity home;

    @Before
    public void setUp() throws Exception {
        app = (MobilityCardApplication) TestHost.start();
        // a returning user who accepted the terms of use earlier
        app.getSharedPreferences(Repository.MobilityCardPreferences, Context.MODE_PRIVATE).edit()
                .putBoolean("termsOfUseAccepted", true).commit();
    }

    @After
    public void tearDown() {
        // OwnedPurchases is reached statically, so emptying it keeps a purchase added in one test
        // out of the next.
        OwnedPurchases.clear();
    }

    @Test
    public void couponIsSentToTheBackendWhichRefusesItSoTheAppStaysLite() throws Exception {
        RegisterActivity register = open(tapInGrid("Register"));
        assertEquals("Premium", register.getSupportActionBar().getTitle());
        assertTrue(text(register, R.id.text_introduction).startsWith("Ihre kostenlose Testphase der Stauprognose"));

        // Standard output is swapped for a buffer so the log line written for each coupon can be
        // searched. The finally block restores the console even when an assertion fails.
        PrintStream console = System.out;
        ByteArrayOutputStream standInLog = new ByteArrayOutputStream();
        System.setOut(new PrintStream(standInLog, true));
        try {
            // The empty code, ten plain characters and a code with a space are all sent as typed.
            // Each must show up in the log, and each gets the same refusal toast.
            for (String code : new String[] {"", "AB12CD34EF", "AB12 CD34"}) {
                // Counted before the click, so the wait ends at this click's toast and not at one
                // shown earlier.
                final int toasts = ShadowToast.shownToastCount();
                ((EditText) register.findViewById(R.id.edit_code)).setText(code);
                register.findViewById(R.id.button_register).performClick();
                TestHost.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
                assertEquals("Der Code konnte nicht bestätigt werden.", ShadowToast.getTextOfLatestToast());
                assertTrue(standInLog.toString().contains("coupon code '" + code + "'"));
            }
        } finally {
            System.setOut(console);
        }
        assertFalse(register.isFinishing());
        // Still platform 8 after three refusals.
        assertEquals(8, RepositoryFactory.getRepository().getPlatformInt());
    }

    @Test
    public void scanAsksTheScannerAppAndTakesTheCodeAfterTheLastEquals() throws Exception {
        RegisterActivity register = open(tapInGrid("Register"));
        register.findViewById(R.id.button_scan).performClick();
        // Tapping scan shows a dialog asking to install a scanner app, with Ja and Nein buttons.
        // Dismissing it leaves the screen open for the results fed in below.
        AlertDialog install = (AlertDialog) TestHost.shownDialog();
        assertEquals("Barcode-Scanner installieren?", shadowOf(install).getTitle().toString());
        assertEquals(register.getString(R.string.install_barcode_scanner_message), shadowOf(install).getMessage().toString());
        assertEquals("Ja", install.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Nein", install.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        install.dismiss();

        // Only the part after the last '=' is kept, so x=1&code=AB12CD34EF gives AB12CD34EF.
        register.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, scanned("http://localhost/c?x=1&code=AB12CD34EF"));
        assertEquals("AB12CD34EF", text(register, R.id.edit_code));
        // AB-12 is rejected with a toast, and the field keeps the previous code.
        register.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, scanned("http://localhost/c?code=AB-12"));
        assertEquals("Der gescannte Code konnte nicht gelesen werden.", ShadowToast.getTextOfLatestToast());
        assertEquals("AB12CD34EF", text(register, R.id.edit_code));
    }

    @Test
    public void purchaseFailsUnpaidAndRestoringHidesThePremiumButton() throws Exception {
        // The Information screen is built from the intent the grid tap started.
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, tapInGrid("Information").intent).setup().get();
        View premium = info.findViewById(R.id.btn_exklusiv);
        premium.performClick();
        RegisterActivity register = open(shadowOf(info).getNextStartedActivityForResult());
        assertVisible(register, View.VISIBLE, R.id.headline_purchase, R.id.text_purchase, R.id.button_purchase);
        assertVisible(register, View.GONE, R.id.text_restore, R.id.button_restore);
        assertEquals("Premium einmalig im Play Store kaufen:", text(register, R.id.text_purchase));
        register.findViewById(R.id.button_purchase).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait excludes it and ends at the error
        // alert.
        TestHost.idleUntil(() -> TestHost.shownDialog() instanceof AlertDialog && !(TestHost.shownDialog() instanceof ProgressDialog));
        assertEquals("Der Kauf konnte nicht durchgeführt werden.", shadowOf((AlertDialog) TestHost.shownDialog()).getMessage().toString());
        // Neither finishing nor premium: the screen stays open for another try.
        assertFalse(register.isFinishing() || app.isPremiumPurchased());

        // bought earlier on another device: the store reports it and the user restores it
        OwnedPurchases.add("premium");
        // Opened again with a purchase owned, the screen swaps the purchase part for the restore
        // part.
        premium.performClick();
        register = open(shadowOf(info).getNextStartedActivityForResult());
        assertVisible(register, View.GONE, R.id.headline_purchase, R.id.text_purchase, R.id.button_purchase);
        assertVisible(register, View.VISIBLE, R.id.text_restore, R.id.button_restore);
        assertTrue(text(register, R.id.text_restore).startsWith("Sie haben Premium bereits gekauft?"));
        register.findViewById(R.id.button_restore).performClick();
        assertTrue(register.isFinishing());
        // Returning to Information hides its premium button, and the repository then reports
        // platform 4.
        back(register, info);
        assertEquals(View.GONE, premium.getVisibility());
        assertEquals(4, RepositoryFactory.getRepository().getPlatformInt());
    }

    @Test
    public void restoredPurchaseSwitchesTheHomeGridToPremium() throws Exception {
        // Added before the app starts, so the start-up inventory query already finds it.
        OwnedPurchases.add("premium");
        IntentForResult request = tapInGrid("Register");
        assertTrue(app.isPremiumPurchased()); // the start-up inventory query

        RegisterActivity register = open(request);
        register.findViewById(R.id.button_restore).performClick();
        back(register, home);
        // the services reloaded from the backend for the premium platform, which has no "Premium" service
        TestHost.idleUntil(() -> !(TestHost.shownDialog() instanceof ProgressDialog));
        assertEquals(4, RepositoryFactory.getRepository().getPlatformInt());
        // No grid item may read Premium once the platform is 4.
        for (GridItem item : ((GridAdapter) ((GridView) home.findViewById(R.id.dispatcherGridView)).getAdapter()).getItems()) {
            assertNotEquals("Premium", item.getText());
        }
    }

    /** Starts the home screen and taps the grid service of that name; returns what it started. */
    private IntentForResult tapInGrid(String name) throws Exception {
        home = TestHost.startApp(null, false);
        TestHost.tap(home, name);
        // The last activity the tap started for a result, with its intent and request code.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private RegisterActivity open(IntentForResult request) throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request.intent).setup().get();
        // Waits until no progress dialog shows, so the checks see the screen after any loading it
        // shows at start.
        TestHost.idleUntil(() -> !(TestHost.shownDialog() instanceof ProgressDialog));
        return register;
    }

    /**
     * The result a scanner would return, with its contents under SCAN_RESULT.
     */
    private static Intent scanned(String contents) {
        return new Intent().putExtra("SCAN_RESULT", contents);
    }

    private static void assertVisible(Activity activity, int visibility, int... ids) {
        for (int id : ids) {
            // Checks each id against the same visibility.
            assertEquals(visibility, activity.findViewById(id).getVisibility());
        }
    }
}
