/*
 * Feeds hand-written JSON and non-JSON answers to the parse methods of the fuel, parking and
 * dealer communication services, and checks which result or exception each gives. assertErrors
 * runs one list through six cases: the entry with its required field, an empty list, null, an
 * empty object, HTML, and the entry without the field. Dealer answers are checked separately,
 * because missing or broken input there throws NoResultsException. A parsed dealer is read back
 * for its name, vehicle flags and distance.
 */
package com.aldano.MobilityCard.Search;

import android.content.Context;

import com.aldano.MobilityCard.Exceptions.CommunicationException;
import com.aldano.MobilityCard.Exceptions.NoResultsException;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._dealersearch.models.Dealer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/**
 * The search answers the screens turn into alerts: no entries -> NoResultsException (no-results alert), no
 * answer or an entry missing a field -> CommunicationException (communication alert); the dealer API's
 * missing or broken answer counts as no results.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserErrorTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestHost.start();
    }

    @Test
    public void fuelAndParkingAnswersWithoutEntriesOrFields() {
        CommunicationServiceParent fuel = com.aldano.MobilityCard._fuelstationsearch.persistence.CommunicationService.getInstance(context);
        assertErrors(fuel, "FuelStations", "{'Id':'B-1','Name':'Tankstelle','Street':'Hauptstr','StreetNumber':'5','Postcode':'10115','City':'Berlin',"
                + "'FuelType':'3','LastUpdated':'2014-03-01T12:00:00','Latitude':52.5,'Longitude':13.4}", "'Price':1.659");

        CommunicationServiceParent parking = com.aldano.MobilityCard._parking.persistence.CommunicationService.getInstance(context);
        assertErrors(parking, "ParkingLots", "{'ParkingLotId':'P1','Name':'Parkhaus','Street':'Hauptstr 5','City':'Berlin','Latitude':52.5,"
                + "'Longitude':13.4,'MaxHeight':200,'Capacity':100,'AvailableSpaces':20,'Pricing':[],'OpeningHours':[]}", "'PaymentMethods':['1']");
    }

    /** The entry parses with the field added and fails without it; empty, absent or unreadable lists fail too. */
    private static void assertErrors(CommunicationServiceParent parser, String list, String entry, String field) {
        // Inserts the field before the entry's final brace, so ...'Longitude':13.4} becomes
        // ...'Longitude':13.4,'Price':1.659}.
        String complete = entry.replaceFirst("\\}$", "," + field + "}");
        try {
            assertEquals(1, parser.parse(q("{'" + list + "':[" + complete + "]}")).size());
        } catch (Exception e) {
            // assertErrors declares no checked exceptions, so a failure in the complete case is
            // rethrown as an assertion error carrying the cause.
            throw new AssertionError(e);
        }
        assertThrows(NoResultsException.class, () -> parser.parse(q("{'" + list + "':[]}")));
        assertThrows(CommunicationException.class, () -> parser.parse(null));
        assertThrows(CommunicationException.class, () -> parser.parse("{}"));
        assertThrows(CommunicationException.class, () -> parser.parse("<html>Wartung</html>"));
        // The same entry without the field fails the whole answer with a communication error.
        assertThrows(CommunicationException.class, () -> parser.parse(q("{'" + list + "':[" + entry + "]}")));
    }

    @Test
    public void dealerAnswers() throws Exception {
        CommunicationServiceParent dealers = com.aldano.MobilityCard._dealersearch.persistence.CommunicationService.getInstance(context);
        String meta = "{'meta':{'search':{'latitude':52.52,'longitude':13.40}},'partners':[";
        assertThrows(NoResultsException.class, () -> dealers.parse(q(meta + "]}")));
        // Unlike the fuel and parking parsers, this one gives NoResultsException for null and
        // HTML.
        assertThrows(NoResultsException.class, () -> dealers.parse(null));
        assertThrows(NoResultsException.class, () -> dealers.parse("<html>Wartung</html>"));

        // the brand letter tells cars (V) from trucks (N); distance from the searched position
        ArrayList<Result> found = dealers.parse(q(meta + dealer("Autohaus", "V") + "," + dealer("Nutzfahrzeuge", "N") + "]}"));
        Dealer cars = (Dealer) found.get(0), trucks = (Dealer) found.get(1);
        // The distance runs from the searched 52.52 to the dealer's 52.53 at the same longitude.
        // That is 0.01 degrees of latitude, about 1.1 km, written with a decimal comma.
        assertEquals("Autohaus true false 1,1 km", cars.getName() + " " + cars.hasPKW() + " " + cars.hasNutzfahrzeuge()
                + " " + cars.getDistance() + " " + cars.getDistanceUnit());
        assertEquals("false true", trucks.hasPKW() + " " + trucks.hasNutzfahrzeuge());
    }

    private static String dealer(String name, String brand) {
        // Both dealers share one address; only name, kvpsid and brand differ.
        return "{'name':'" + name + "','kvpsid':'" + name + "','brand':'" + brand
                + "','address':{'street':'Chausseestr. 20','city':'10115 Berlin','latitude':52.53,'longitude':13.40}}";
    }

    private static String q(String json) {
        return json.replace('\'', '"');
    }
}
