/*
 * Turns a parsed answer of six lots into one text table and compares it with the expected one. For
 * each lot the table holds the map pin's drawable name, the list status marker's drawable and
 * number when visible, and the details' occupancy texts. Every lot has capacity 50, so the free
 * counts 2, 14, 15, 40, 60 and -1 probe the colour thresholds, a count above capacity and a lot
 * without a live count. Drawable names are read back through reflection on BitmapDescriptor and
 * the legacy-graphics bitmap description.
 */
package com.aldano.MobilityCard._parking;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._parking.adapter.ParkingAdapter;
import com.aldano.MobilityCard._parking.main.ParkingActivity;
import com.aldano.MobilityCard._parking.models.Parking;
import com.aldano.MobilityCard._parking.persistence.CommunicationService;

import com.google.android.gms.maps.model.BitmapDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the parking screens show of an answer: the map pin's colour, the list marker's colour and count, and
 * the availability texts of the details. Red: (almost) full, orange: under 30 % free.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the pin bitmap records which drawable was drawn on it
public class ParkingRulesTest {

    /**
     * An unstarted ParkingActivity serves as the context for resources and the adapter, and it
     * receives the parsed lots.
     */
    private Activity context;

    @Test
    public void pinsMarkersAndTexts() throws Exception {
        // Resets the parking CommunicationService singleton, so getInstance below builds a new one
        // for this context.
        TestHost.start();
        // The activity is built but not set up, so none of its lifecycle callbacks run.
        context = Robolectric.buildActivity(ParkingActivity.class).get();
        String answer = "{'ParkingLots':[" + lot("fast voll", 2) + "," + lot("knapp", 14) + "," + lot("frei", 15) + ","
                + lot("viel frei", 40) + "," + lot("mehr gemeldet", 60) + "," + lot("ohne Zahl", -1) + "]}";
        // Single quotes become JSON double quotes before parsing.
        Result[] lots = CommunicationService.getInstance(context).parse(answer.replace('\'', '"')).toArray(new Result[0]);

        ((ParkingActivity) context).setResults(lots);
        ParkingAdapter adapter = new ParkingAdapter(context, lots);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < lots.length; i++) {
            Parking lot = (Parking) adapter.getItem(i);
            shown.append(lot.getName()).append(": pin ").append(pin(lot));
            Button marker = (Button) adapter.getView(i, null, new LinearLayout(context)).findViewById(R.id.ivStatus);
            // A lot without a live count has its list marker hidden, so only the five counted lots
            // get a "Liste" part.
            if (marker.getVisibility() == View.VISIBLE) {
                shown.append(", Liste ").append(name(shadowOf(marker.getBackground()).getCreatedFromResId())).append(' ').append(marker.getText());
            }
            // the details show the bar's texts when a live count exists, else the availability text
            shown.append(", ").append(lot.getAvailableSpaces() >= 0 ? lot.getReservedPercentString() + ", " + lot.getFreeString() : lot.getAvlString()).append('\n');
        }
        // Worked example: 2 of 50 free is 96% taken and red. 14 free is 28% free, under 30%, so
        // orange. 15 free is exactly 30% and already green. 60 reported is shown as 50 free and 0%
        // taken, so the count is capped at capacity. -1 gives the plain pin and the total-capacity
        // text.
        assertEquals("fast voll: pin parkstation_mappin_capacityred, Liste parkstation_capacitymarker_red 2, 96% belegt, 2 Pl\u00e4tze frei\n"
                + "knapp: pin parkstation_mappin_capacityorange, Liste parkstation_capacitymarker_orange 14, 72% belegt, 14 Pl\u00e4tze frei\n"
                + "frei: pin parkstation_mappin_capacitygreen, Liste parkstation_capacitymarker_green 15, 70% belegt, 15 Pl\u00e4tze frei\n"
                + "viel frei: pin parkstation_mappin_capacitygreen, Liste parkstation_capacitymarker_green 40, 20% belegt, 40 Pl\u00e4tze frei\n"
                + "mehr gemeldet: pin parkstation_mappin_capacitygreen, Liste parkstation_capacitymarker_green 50, 0% belegt, 50 Pl\u00e4tze frei\n"
                + "ohne Zahl: pin parkstation_mappin, insgesamt 50 verf\u00fcgbar\n", shown.toString());
    }

    /** The map pin of the lot: the drawable drawn on its bitmap (the count goes on top), or the plain pin. */
    private String pin(Parking lot) throws Exception {
        BitmapDescriptor icon = lot.getMarkerIcon();
        Bitmap bitmap = (Bitmap) field(icon, "bitmap");
        // No bitmap means the descriptor was made from a resource, whose id is then turned into a
        // name.
        if (bitmap == null) {
            return name((Integer) field(icon, "resourceId"));
        }
        // The greedy pattern, with DOTALL so it spans lines, strips everything up to the last
        // "drawable/" and leaves the name of the drawable that was drawn.
        return shadowOf(bitmap).getDescription().replaceAll("(?s).*drawable/", "");
    }

    /**
     * Reads a field declared by the object's own class. getDeclaredField does not find inherited
     * fields and throws NoSuchFieldException for them.
     */
    private static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private String name(int resourceId) {
        // Resolves a resource id to its entry name, such as parkstation_mappin.
        return context.getResources().getResourceEntryName(resourceId);
    }

    private static String lot(String name, int available) {
        // Capacity is fixed at 50 for every lot, so the percentages follow from the available
        // count alone.
        return "{'ParkingLotId':'" + name + "','Name':'" + name + "','Street':'Hauptstr 5','City':'Berlin','Latitude':52.5,'Longitude':13.4,"
                + "'MaxHeight':210,'Capacity':50,'AvailableSpaces':" + available + ",'PaymentMethods':['1','3'],"
                + "'Pricing':[{'DayOfWeek':1,'Amount':150,'Currency':'Cent'}],'OpeningHours':['Mo-Fr 06:00-22:00']}";
    }
}
