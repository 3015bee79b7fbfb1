/*
 * Checks the floating car data sent to INRIX. One test covers the home screen's LocationTracker,
 * which buffers GPS fixes, sends them after three minutes and keeps them when a send is refused.
 * The other covers the repository's transfer, which drops old fixes and sends the rest in batches.
 * ReflectionHelpers reach the handler's private fields to watch its pending list and rewind its
 * last send. Sent point counts are read from the server's lines, captured from System.out between
 * setUp and tearDown.
 */
package com.aldano.MobilityCard.Helpers;

import android.location.Location;
import android.location.LocationManager;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.Enums.Error;
import com.aldano.MobilityCard.Factories.RepositoryFactory;
import com.aldano.MobilityCard.Model.InrixParameters;
import com.aldano.MobilityCard.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.aldano.MobilityCard.TestHost.gps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = TestHost.LoadingWebView.class)
public class FloatingCarDataTest {
    private final PrintStream console = System.out;
    /** The stand-in's log: "INRIX PHS from vehicle ...: n points" for each send it received. */
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        System.setOut(new PrintStream(log, true));
    }

    @After
    public void tearDown() {
        System.setOut(console);
    }

    /**
     * Collects each logged send's point count in order, space-separated with a trailing space;
     * sends of 25 and then 5 points give "25 5 ".
     */
    private String pointsReceived() {
        String counts = "";
        Matcher m = Pattern.compile("INRIX PHS from vehicle \\S+: (\\d+) points").matcher(log.toString());
        while (m.find()) {
            counts += m.group(1) + " ";
        }
        return counts;
    }

    @Test
    public void trackerSendsTheFixesEveryThreeMinutes() throws Exception {
        // A position is set before the activity starts, so the tracker has a fix from the start.
        gps(52.52, 13.405);
        DispatcherActivity home = Robolectric.buildActivity(DispatcherActivity.class).setup().get();
        TestHost.idleUntil(() -> getField(home, "locationTracker") != null);
        LocationTracker tracker = getField(home, "locationTracker");
        Object handler = getField(tracker, "locationHandler");
        List<Location> pending = getField(handler, "locationsNotTransmitted");
        gps(52.53, 13.41);
        TestHost.idleUntil(() -> pending.size() >= 2);

        // the INRIX gateway refuses the send: the fixes are kept for the next try
        InrixParameters inrix = RepositoryFactory.getRepository().getInrixParameters();
        String token = inrix.Token;
        inrix.Token = "abgelaufen";
        // Rewinding the last send by 181 s, just over three minutes, makes the next check due to
        // send.
        long lastTransmission = System.currentTimeMillis() - 181000;
        setField(handler, "lastTransmission", lastTransmission);
        TestHost.idleUntil(() -> log.toString().contains("Action=Mobile.Send.PHS&Token=abgelaufen"));
        // The test waits for the refused request to finish before counting what was kept.
        TestHost.idleUntil(() -> !(boolean) getField(handler, "inrixRequestRunning"));
        int kept = pending.size();
        assertTrue(kept >= 2);

        // the next try sends them all, and the interval starts again; its answer waits for the main thread
        // while the tracker queues more fixes, which stay for the send after
        inrix.Token = token;
        // Polls in real time, up to 200 × 50 ms = 10 s, until a send is logged and more fixes are
        // pending than it carried. At that point fixes have queued while its answer waits;
        // parseInt needs exactly one logged count.
        for (int i = 0; i < 200 && (pointsReceived().isEmpty() || pending.size() <= Integer.parseInt(pointsReceived().trim())); i++) {
            Thread.sleep(50);
        }
        // unsent counts the fixes queued after the send left.
        int unsent = pending.size() - Integer.parseInt(pointsReceived().trim());
        TestHost.idleUntil(() -> pending.size() < kept);
        assertTrue(unsent > 0 && pending.size() >= unsent);
        // After the send, lastTransmission is set anew, more than 170 s after the rewound value.
        assertTrue((long) getField(handler, "lastTransmission") > lastTransmission + 170000);
        tracker.stop();
    }

    @Test
    public void sendsBatchesOf25WithoutFixesOlderThan15Minutes() throws Exception {
        RepositoryFactory.registerRepository(RuntimeEnvironment.getApplication());
        ArrayList<Location> fixes = new ArrayList<Location>();
        // Builds 32 fixes: the first two are 15 minutes and 1 s old, so they are dropped, and the
        // other 30 are i seconds old and are sent as 25 and then 5.
        for (int i = 0; i < 32; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.5 + i * 0.001);
            fix.setLongitude(13.4);
            fix.setTime(System.currentTimeMillis() - (i < 2 ? 15 * 60000 + 1000 : i * 1000));
            fixes.add(fix);
        }
        final Error[] result = new Error[1];
        // The callback stores the transfer's result for the wait below.
        RepositoryFactory.getRepository().transferFloatingCarData(fixes, error -> result[0] = error);
        TestHost.idleUntil(() -> result[0] != null);
        assertEquals(Error.Success, result[0]);
        // (other tests' trackers may send too)
        assertTrue(pointsReceived().contains("25 5 "));
    }
}
