/*
 * Checks that each opening of a home-grid service adds one to that day's provisioning row. A later
 * app start sends the rows of past days and sets isTransferred only when the backend accepts the
 * whole list. Rows are written and read straight through DatabaseHelper, and each
 * TestHost.startApp call counts as one app start.
 */
package com.aldano.MobilityCard.Model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldano.MobilityCard.Activities.DispatcherActivity;
import com.aldano.MobilityCard.Database.DatabaseHelper;
import com.aldano.MobilityCard.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi", shadows = TestHost.LoadingWebView.class)
public class UsageCounterTest {

    private static SQLiteDatabase db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** The provisioning rows of the service as "day:count:transferred" in day order. */
    private static String counters(int serviceId) {
        // The yyyy-MM-dd strings sort like dates, so ORDER BY dateTime gives day order.
        Cursor rows = db().rawQuery("SELECT dateTime, counter, isTransferred FROM provisioning WHERE serviceId = ? ORDER BY dateTime",
                new String[] {String.valueOf(serviceId)});
        StringBuilder text = new StringBuilder();
        while (rows.moveToNext()) {
            text.append(rows.getString(0)).append(':').append(rows.getInt(1)).append(':').append(rows.getInt(2)).append(' ');
        }
        rows.close();
        // trim drops the last separator, and a service with no rows gives the empty string.
        return text.toString().trim();
    }

    @Test
    public void openedServicesAreCountedPerDayAndPastDaysSentUntilTheBackendTakesThem() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        String past = day.format(yesterday.getTime());
        String today = day.format(Calendar.getInstance().getTime());

        DispatcherActivity home = TestHost.startApp(null, false);
        TestHost.tap(home, "Parking");
        TestHost.tap(home, "Parking");
        TestHost.tap(home, "Carsharing"); // inactive: not opened, not counted
        TestHost.settle();
        // Two taps on Parking make one row for today with counter 2, not yet transferred. Service
        // 13 has no row.
        assertEquals(today + ":2:0", counters(4));
        assertEquals("", counters(13));

        // yesterday's counters, one of them of a service the backend does not know
        db().execSQL("INSERT INTO provisioning (serviceId, version, dateTime, counter, isTransferred) VALUES (?, 1, ?, 3, 0)", new Object[] {4, past});
        db().execSQL("INSERT INTO provisioning (serviceId, version, dateTime, counter, isTransferred) VALUES (?, 1, ?, 1, 0)", new Object[] {77, past});

        // the backend refuses the list (ReturnCode 2): nothing is marked
        TestHost.startApp(null, false);
        // Both rows of service 4 stay unsent after the refused list.
        assertEquals(past + ":3:0 " + today + ":2:0", counters(4));

        // without the unknown service it takes them (ReturnCode 0): only the past day is sent and marked
        db().execSQL("DELETE FROM provisioning WHERE serviceId = ?", new Object[] {77});
        TestHost.startApp(null, false);
        // Yesterday's row is marked 1, and today's stays 0 because only past days go out.
        assertEquals(past + ":3:1 " + today + ":2:0", counters(4));
    }
}
