package com.aldano.MobilityCard;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.Adapters.GridAdapter;
import com.aldano.MobilityCard.Adapters.GridItem;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Helpers.LocationTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would: the stand-in server for the backend, dealer API and INRIX,
 * the proxy settings, then DispatcherActivity. Prints what the screen shows and saves a
 * screenshot to target/launcher-screen.png. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = AppLauncher.LoadingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** A device's WebView finishes loading the pages it is given; Robolectric's reports nothing by default. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    @Test
    public void start() throws Exception {
        StandInServer.start(47801);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "47801");

        // the device runs the location tracker service that DispatcherActivity binds
        Application application = RuntimeEnvironment.getApplication();
        LocationTracker tracker = Robolectric.setupService(LocationTracker.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, LocationTracker.class), tracker.onBind(new Intent(application, LocationTracker.class)));

        DispatcherActivity activity = Robolectric.buildActivity(DispatcherActivity.class).setup().get();

        // run the main looper while the background tasks (backend calls) finish
        // (at most 30 s; Robolectric's clock stands still, so count the rounds)
        int settled = 0;
        for (int round = 0; round < 300 && settled < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            settled = isSettled() ? settled + 1 : 0;
            Thread.sleep(100);
        }

        System.out.println("===== Bildschirm =====");
        System.out.println("Titel: " + activity.getSupportActionBar().getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.txtVersion)).getText());
        GridView grid = (GridView) activity.findViewById(R.id.dispatcherGridView);
        for (GridItem item : ((GridAdapter) grid.getAdapter()).getItems()) {
            System.out.println("Dienst: " + item.getText() + (item.isActive() ? " (aktiv)" : " (inaktiv, grau)"));
        }
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                printDialog(dialog);
                shown = dialog;
            }
        }
        System.out.println("Screenshot: " + saveScreenshot(activity.getWindow().getDecorView(), shown).getAbsolutePath());
    }

    private static boolean isSettled() {
        if (RepositoryFactory.getRepository() == null || !RepositoryFactory.getRepository().isInitCompleted()) {
            return false;
        }
        boolean dialogShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                if (dialog instanceof ProgressDialog) {
                    return false;
                }
                dialogShown = true;
            }
        }
        return dialogShown || RepositoryFactory.getRepository().isTermsOfUseAccepted();
    }

    private static void printDialog(Dialog dialog) {
        System.out.println("Dialog: " + dialog.getClass().getSimpleName());
        if (!(dialog instanceof AlertDialog)) {
            return;
        }
        AlertDialog alert = (AlertDialog) dialog;
        if (shadowOf(alert).getTitle() != null && shadowOf(alert).getTitle().length() > 0) {
            System.out.println("  Titel: " + shadowOf(alert).getTitle());
        }
        if (shadowOf(alert).getMessage() != null) {
            System.out.println("  Text: " + shadowOf(alert).getMessage());
        }
        View view = shadowOf(alert).getView();
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            System.out.println("  Seite: " + html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        }
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                System.out.println("  Knopf: " + button.getText());
            }
        }
    }

    private static File saveScreenshot(View decor, Dialog dialog) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            // the dialog window over the dimmed activity, centred as a device shows it
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.save();
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            canvas.restore();
        }
        File file = new File("target", "launcher-screen.png");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
