package com.aldano.MobilityCard;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Helpers.LocationTracker;
import com.aldano.MobilityCard.Search.DataRepository;
import com.aldano.MobilityCard.Search.MockRepository;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for tests and the launcher: the stand-in server and the proxy to it, an ANDROID_ID,
 * the LocationTracker service to bind, a WebView that finishes loading, and fresh app singletons.
 */
public final class TestHost {

    public static final int PORT = 47801;

    private static LocationTracker tracker;

    private TestHost() {}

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

    /** Starts the stand-in server (once per JVM), points the proxy at it and prepares the device. */
    public static Application start() throws Exception {
        StandInServer.start(PORT);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(PORT));

        // a device has an ANDROID_ID (Robolectric's is null; the app falls back to it for its device id)
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "3f6a2c9d1b7e4058");

        // the device runs the location tracker service that DispatcherActivity binds (the last test's one ends)
        if (tracker != null) {
            tracker.stop();
        }
        tracker = Robolectric.setupService(LocationTracker.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, LocationTracker.class), tracker.onBind(new Intent(application, LocationTracker.class)));

        // the singletons live as long as the process: each test starts a fresh one
        resetStatic(RepositoryFactory.class, "mRepository");
        resetStatic(DataRepository.class, "instance");
        resetStatic(MockRepository.class, "instance");
        resetStatic(com.aldano.MobilityCard._parking.persistence.CommunicationService.class, "instance");
        resetStatic(com.aldano.MobilityCard._fuelstationsearch.persistence.CommunicationService.class, "instance");
        resetStatic(com.aldano.MobilityCard._dealersearch.persistence.CommunicationService.class, "instance");
        return application;
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper while background tasks finish, until the condition holds (at most 20 s). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int round = 0; round < 400; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** The dialog shown last that is still on screen, or null. */
    public static Dialog shownDialog() {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown = dialog;
            }
        }
        return shown;
    }
}
