/*
 * Starts the app once as a device would and reports what the home screen shows; it asserts
 * nothing, so it fails only if something throws. It pumps the main looper until isSettled has held
 * for a while, then prints the title, the version, every grid item and any shown dialog. Finally
 * it draws the window, with the dialog centred over a dimmed background, into
 * target/launcher-screen.png. isSettled decides when to stop waiting; printDialog and
 * saveScreenshot only read state.
 */
package com.aldano.MobilityCard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.Adapters.GridAdapter;
import com.aldano.MobilityCard.Adapters.GridItem;
import com.aldano.MobilityCard.Factories.RepositoryFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would (TestHost: the stand-in server for the backend, dealer API and
 * INRIX, the proxy settings), then DispatcherActivity. Prints what the screen shows and saves a
 * screenshot to target/launcher-screen.png. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = TestHost.LoadingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestHost.start();

        DispatcherActivity activity = Robolectric.buildActivity(DispatcherActivity.class).setup().get();

        // run the main looper while the background tasks (backend calls) finish
        // (at most 30 s; Robolectric's clock stands still, so count the rounds)
        int settled = 0;
        // Allows at most 300 rounds; the loop stops once isSettled has held for 10 rounds in a
        // row, about one second. Any unsettled round resets the count to 0, and if the screen
        // never settles, whatever shows after the 300 rounds is reported.
        for (int round = 0; round < 300 && settled < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            settled = isSettled() ? settled + 1 : 0;
            // A real sleep gives the background threads time to run, since idling the looper runs
            // only main-thread tasks.
            Thread.sleep(100);
        }

        System.out.println("===== Bildschirm =====");
        System.out.println("Titel: " + activity.getSupportActionBar().getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.txtVersion)).getText());
        GridView grid = (GridView) activity.findViewById(R.id.dispatcherGridView);
        for (GridItem item : ((GridAdapter) grid.getAdapter()).getItems()) {
            System.out.println("Dienst: " + item.getText() + (item.isActive() ? " (aktiv)" : " (inaktiv, grau)"));
        }
        Dialog shown = TestHost.shownDialog();
        if (shown != null) {
            printDialog(shown);
        }
        System.out.println("Screenshot: " + saveScreenshot(activity.getWindow().getDecorView(), shown).getAbsolutePath());
    }

    /**
     * Settled means the repository exists and has finished initializing, no progress dialog is
     * showing, and either some other dialog is showing, waiting for the user, or the terms are
     * already accepted.
     */
    private static boolean isSettled() {
        if (RepositoryFactory.getRepository() == null || !RepositoryFactory.getRepository().isInitCompleted()) {
            return false;
        }
        boolean dialogShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // A showing progress dialog means loading is still going on, so the check fails at
                // once.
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
        // The title and the message are printed only when they are present and not empty.
        if (shadowOf(alert).getTitle() != null && shadowOf(alert).getTitle().length() > 0) {
            System.out.println("  Titel: " + shadowOf(alert).getTitle());
        }
        if (shadowOf(alert).getMessage() != null && shadowOf(alert).getMessage().length() > 0) {
            System.out.println("  Text: " + shadowOf(alert).getMessage());
        }
        View view = shadowOf(alert).getView();
        // A WebView dialog, such as the terms, is printed as its HTML flattened to a single line
        // of plain text.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            String html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
            System.out.println("  Seite: " + Html.fromHtml(html).toString().replaceAll("\\s+", " ").trim());
        }
        // Buttons are listed in positive, neutral, negative order, and only the visible ones.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = alert.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                System.out.println("  Knopf: " + button.getText());
            }
        }
    }

    private static File saveScreenshot(View decor, Dialog dialog) throws Exception {
        // The bitmap has the decor's size, so layout must already have run; a zero width or height
        // makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            // the dialog window over the dimmed activity, centred as a device shows it
            View dialogDecor = dialog.getWindow().getDecorView();
            // Black at alpha 150 of 255 dims the activity beneath the dialog.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.save();
            // The offset centres the dialog: for a decor 720 px wide (360dp at xhdpi) and a dialog
            // 600 px wide, x is (720 - 600) / 2 = 60.
            canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f, (decor.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
            // restore drops the translation, so it does not affect anything drawn after.
            canvas.restore();
        }
        // The path is relative to the working directory.
        File file = new File("target", "launcher-screen.png");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
