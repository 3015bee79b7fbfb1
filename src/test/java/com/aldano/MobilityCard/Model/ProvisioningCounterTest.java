package com.aldano.MobilityCard.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.aldano.MobilityCard.Database.DatabaseHelper;
import com.aldano.MobilityCard.Search.DataRepository;
import com.aldano.MobilityCard.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Usage counters: one row per service and day; only days that are over are sent on a later start, and a row
 * is marked transferred only when the backend accepts the batch.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningCounterTest {

    @Test
    public void countsPerDayAndMarksFinishedDaysOnlyOnceAccepted() throws Exception {
        Context context = TestHost.start();
        final DataRepository first = DataRepository.getInstance(context);
        TestHost.idleUntil(first::isInitCompleted);

        ProvisioningCounter.incrementCounter(4, context);
        ProvisioningCounter.incrementCounter(4, context);
        ProvisioningCounter.incrementCounter(5, context);
        assertEquals("4:2:0 5:1:0 ", rows(context, 0));
        assertTrue(ProvisioningCounter.getCountersForTransfer(context).isEmpty());

        // yesterday's count goes out on the next start and is marked once the backend accepts it
        store(context, 4, 1, 3);
        DataRepository.getInstance(TestHost.start());
        TestHost.idleUntil(() -> ProvisioningCounter.getCountersForTransfer(context).isEmpty());
        assertEquals("4:3:1 ", rows(context, 1));
        assertEquals("4:2:0 5:1:0 ", rows(context, 0));

        // a batch the backend refuses (a service it doesn't know) stays for the next try
        store(context, 99, 2, 1);
        DataRepository.getInstance(TestHost.start());
        final AtomicBoolean queued = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> queued.set(true)); // runs once the transfer's request has finished
        TestHost.idleUntil(queued::get);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("99:1:0 ", rows(context, 2));
        assertEquals(1, ProvisioningCounter.getCountersForTransfer(context).size());
    }

    private static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /** A counter the app stored on an earlier day (build 1, as the manifest's versionCode). */
    private static void store(Context context, int serviceId, int daysAgo, int counter) {
        ContentValues values = new ContentValues();
        values.put("serviceId", serviceId);
        values.put("version", 1);
        values.put("dateTime", day(daysAgo));
        values.put("counter", counter);
        values.put("isTransferred", 0);
        DatabaseHelper helper = new DatabaseHelper(context);
        helper.getWritableDatabase().insert("provisioning", null, values);
        helper.close();
    }

    /** "serviceId:counter:isTransferred " for each row of that day. */
    private static String rows(Context context, int daysAgo) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("provisioning", new String[] {"serviceId", "counter", "isTransferred"}, "dateTime = ? AND version = 1",
                new String[] {day(daysAgo)}, null, null, "serviceId");
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) {
            text.append(cursor.getInt(0)).append(':').append(cursor.getInt(1)).append(':').append(cursor.getInt(2)).append(' ');
        }
        cursor.close();
        helper.close();
        return text.toString();
    }
}
