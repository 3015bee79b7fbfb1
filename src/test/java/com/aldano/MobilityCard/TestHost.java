package com.aldano.MobilityCard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Helpers.LocationTracker;
import com.aldano.MobilityCard.Model.AppService;
import com.aldano.MobilityCard.Search.DataRepository;
import com.aldano.MobilityCard.Search.MockRepository;
import com.aldano.MobilityCard.Search.SearchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for tests and the launcher: the stand-in server and the proxy to it, an ANDROID_ID,
 * the LocationTracker service to bind, a WebView that finishes loading, a geocoder, GPS fixes and fresh
 * app singletons; and the user's first steps: the app started and settled, a tap on the home grid.
 */
public final class TestHost {

    public static final int PORT = 47801;

    private static LocationTracker tracker;

    private static final AtomicInteger tasks = new AtomicInteger();

    /** The app's AsyncTasks run one after another as on a device, counted until done. */
    public static final Executor COUNTED = task -> {
        tasks.incrementAndGet();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                task.run();
            } finally {
                tasks.decrementAndGet();
            }
        });
    };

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

    /** The device's geocoder: every name but the unknown ones finds the places listed here. */
    @Implements(Geocoder.class)
    public static class Places {
        public static final List<Address> found = new ArrayList<Address>();
        /** Names it finds nothing for. */
        public static final List<String> unknown = new ArrayList<String>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return unknown.contains(name) ? new ArrayList<Address>() : new ArrayList<Address>(found);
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

        // the device's geocoder knows no place until a test lists it
        Places.found.clear();
        Places.unknown.clear();

        // the singletons (and the search screens' map switch) live as long as the process: each test starts a fresh one
        resetStatic(RepositoryFactory.class, "mRepository");
        resetStatic(DataRepository.class, "instance");
        resetStatic(MockRepository.class, "instance");
        resetStatic(com.aldano.MobilityCard._parking.persistence.CommunicationService.class, "instance");
        resetStatic(com.aldano.MobilityCard._fuelstationsearch.persistence.CommunicationService.class, "instance");
        resetStatic(com.aldano.MobilityCard._dealersearch.persistence.CommunicationService.class, "instance");
        resetStatic(SearchActivity.class, "isMapEnabled");
        return application;
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
    }

    /**
     * A start of the app in a new process (fresh singletons, same preferences and database), run until it settled;
     * acceptTerms: the user accepts the terms of use the first start shows.
     */
    public static DispatcherActivity startApp(Intent intent, boolean acceptTerms) throws Exception {
        start();
        ShadowPausedAsyncTask.overrideExecutor(COUNTED);
        DispatcherActivity home = Robolectric.buildActivity(DispatcherActivity.class, intent).setup().get();
        settle();
        if (acceptTerms) {
            ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        return home;
    }

    /** Runs the main looper until no background task is left and nothing is due. */
    public static void settle() throws Exception {
        idleUntil(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Taps the home grid's service of that name. */
    public static void tap(DispatcherActivity home, String name) {
        List<AppService> services = RepositoryFactory.getRepository().getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i).getName().equals(name)) {
                ((GridView) home.findViewById(R.id.dispatcherGridView)).performItemClick(null, i, i);
            }
        }
    }

    /** The activity the last one started, of that type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The result the finished activity set goes back to the one that started it. */
    public static void back(Activity from, Activity to) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The device has the app of that package, with a launcher activity. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** A fix from the device's GPS: its last known location, delivered to the app's listeners. */
    public static void gps(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // a second after the last fix (the app asks for one in 400 ms at most)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the views of those ids, joined by " | ". */
    public static String text(View view, int... ids) {
        String text = "";
        for (int id : ids) {
            text += (text.isEmpty() ? "" : " | ") + ((TextView) view.findViewById(id)).getText();
        }
        return text;
    }

    public static String text(Activity activity, int... ids) {
        return text(activity.getWindow().getDecorView(), ids);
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
