/*
 * Opens the information screen from the home grid, then checks what each of its buttons shows and
 * how the premium button reacts to a purchase. open() follows the intent a button starts into a
 * real WebViewActivity and reads whatever the page loaded, a URL or inline HTML. This lets remote
 * pages and pages given as HTML be compared the same way. The last part checks that the premium
 * button hides after a purchase result, and that it is hidden from creation when the application
 * already records premium.
 */
package com.aldano.MobilityCard.Activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Main.MobilityCardApplication;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.RegisterActivity;
import com.aldano.MobilityCard.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = TestHost.LoadingWebView.class)
public class InformationActivityTest {

    /** Taps the button and opens the page it asks for; gives what the page shows, title first. */
    private static String open(InformationActivity info, int button) throws Exception {
        // The click only records the intent; the page activity is built from it by hand, and
        // settle lets its loading finish.
        info.findViewById(button).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(info).getNextStartedActivityForResult().intent).setup().get();
        TestHost.settle();
        ShadowWebView web = shadowOf((WebView) page.getSupportFragmentManager().findFragmentById(R.id.webViewFragment).getView());
        // A loaded URL takes precedence; otherwise the HTML passed to loadDataWithBaseURL is used,
        // which throws NullPointerException if the page loaded neither.
        String shown = web.getLastLoadedUrl() != null ? web.getLastLoadedUrl() : web.getLastLoadDataWithBaseURL().data;
        return page.getSupportActionBar().getTitle() + ": " + shown;
    }

    @Test
    public void pagesAndPremiumButton() throws Exception {
        DispatcherActivity home = TestHost.startApp(null, false);
        TestHost.tap(home, "Information");
        Intent intent = shadowOf(home).getNextStartedActivity();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();

        assertEquals("FAQ: " + info.getString(R.string.url_faq), open(info, R.id.btn_faq));
        // (?s) lets .* cross line breaks in the HTML.
        assertTrue(open(info, R.id.btn_imprint).matches("(?s)Impressum: .*Telefon: .*")); // the backend's, not the bundled one
        assertTrue(open(info, R.id.btn_terms_of_use).matches("(?s)Nutzungsbedingungen: .*Stand: 1. Oktober.*"));
        assertTrue(open(info, R.id.btn_licenses).matches("(?s)Lizenzen: .*ZXing Android Integration.*")); // bundled

        // premium: the button opens the purchase, and is gone once premium is bought
        View premium = info.findViewById(R.id.btn_exklusiv);
        premium.performClick();
        IntentForResult purchase = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals(View.VISIBLE, premium.getVisibility());
        // Delivering RESULT_OK for the purchase intent hides the button, and the repository's
        // platform value becomes 4.
        shadowOf(info).receiveResult(purchase.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, premium.getVisibility());
        assertEquals(4, RepositoryFactory.getRepository().getPlatformInt());

        // bought earlier (the store's inventory at start): hidden from the start
        ((MobilityCardApplication) RuntimeEnvironment.getApplication()).setPremiumPurchased(true);
        info = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
        assertEquals(View.GONE, info.findViewById(R.id.btn_exklusiv).getVisibility());
    }
}
