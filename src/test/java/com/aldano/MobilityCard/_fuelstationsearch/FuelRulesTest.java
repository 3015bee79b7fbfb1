/*
 * Checks the fuel list's formatting rules on a parsed backend answer, without opening a screen.
 * Five stations built by station are parsed by the CommunicationService singleton that
 * TestHost.start has just reset. For each FuelAdapter row, the price, last digit and freshness
 * texts and the marker price are then joined into one string and compared with the expected table.
 */
package com.aldano.MobilityCard._fuelstationsearch;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._fuelstationsearch.adapter.FuelAdapter;
import com.aldano.MobilityCard._fuelstationsearch.models.Fuel;
import com.aldano.MobilityCard._fuelstationsearch.persistence.CommunicationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.aldano.MobilityCard.TestHost.text;
import static org.junit.Assert.assertEquals;

/**
 * What the fuel list shows of an answer: the price with its last digit apart, how fresh it is, and the
 * price on the map pin (two decimals, cut off).
 */
@RunWith(RobolectricTestRunner.class)
public class FuelRulesTest {

    @Test
    public void priceTextsAndFreshness() throws Exception {
        Context context = TestHost.start();
        // The ages are chosen around the freshness steps: 30 s, 300 s, 61 s, 3660 s and 5400 s.
        String answer = "{'FuelStations':[" + station("A", 1.559, 30) + "," + station("B", 1.5, 5 * 60) + ","
                + station("C", 2.0, 61) + "," + station("D", 0.979, 61 * 60) + "," + station("E", 1.789, 90 * 60) + "]}";
        // The answer is written with single quotes, which become JSON double quotes before
        // parsing.
        Result[] results = CommunicationService.getInstance(context).parse(answer.replace('\'', '"')).toArray(new Result[0]);

        FuelAdapter adapter = new FuelAdapter(context, results);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < results.length; i++) {
            // Each row is inflated anew, with no recycled view and a fresh parent.
            View row = adapter.getView(i, null, new LinearLayout(context));
            rows.append(text(row, R.id.tvPrice)).append('|').append(text(row, R.id.tvPriceLastDigit))
                    .append(' ').append(text(row, R.id.tvActuality)).append(" / ").append(((Fuel) results[i]).getIconPrice()).append('\n');
        }
        // Worked example: 1.559 splits into "1,55" and "9", and the pin shows "1,55 €", so the
        // third decimal is cut rather than rounded. 1.5 is padded to "1,50|0". For freshness, 30 s
        // reads "gerade eben", 61 s "vor einer Minute", 3660 s "vor einer Stunde", and 5400 s, one
        // and a half hours, reads "vor 2 Stunden".
        assertEquals("1,55|9 gerade eben / 1,55 \u20ac\n"
                + "1,50|0 vor 5 Minuten / 1,50 \u20ac\n"
                + "2,00|0 vor einer Minute / 2,00 \u20ac\n"
                + "0,97|9 vor einer Stunde / 0,97 \u20ac\n"
                + "1,78|9 vor 2 Stunden / 1,78 \u20ac\n", rows.toString());
    }

    /** A station of the backend's answer, its price updated that many seconds ago (local time, as sent). */
    private static String station(String id, double price, int secondsAgo) {
        // SimpleDateFormat without a zone formats in the JVM's default time zone, so the timestamp
        // carries no offset.
        String updated = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - secondsAgo * 1000L));
        return "{'Id':'" + id + "','Name':'Tankstelle " + id + "','Street':'Hauptstr','StreetNumber':'5','Postcode':'10115','City':'Berlin',"
                + "'Price':" + price + ",'FuelType':'1','LastUpdated':'" + updated + "','Latitude':52.5,'Longitude':13.4}";
    }
}
