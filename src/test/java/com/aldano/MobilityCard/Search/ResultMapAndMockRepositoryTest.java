/*
 * Checks MockRepository, which answers configuration, resources and searches from the app's own
 * files, and passes its answers through the same parsers, a ResultAdapter and ResultMapActivity.
 * The parsed parking result travels from the parser to an adapter row. It then goes as an intent
 * extra to the map screen, whose GoogleMap is read by reflection for its markers.
 */
package com.aldano.MobilityCard.Search;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.aldano.MobilityCard.Enums.Error;
import com.aldano.MobilityCard.Helpers.Helper;
import com.aldano.MobilityCard.Model.AppService;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.TestHost;
import com.aldano.MobilityCard._parking.models.Parking;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
public class ResultMapAndMockRepositoryTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.start();
    }

    @Test
    public void mockRepositoryAnswersConfigurationAndSearchesFromItsFiles() throws Exception {
        MockRepository mock = MockRepository.getInstance(app);
        // True straight after getInstance, with no wait for a load.
        assertTrue(mock.isInitCompleted());
        StringBuilder services = new StringBuilder();
        for (AppService service : mock.getServices()) {
            services.append(service.getName()).append(' ');
        }
        // Service names in the order getServices returns them, each followed by a space.
        assertEquals("TrafficJamMap TrafficJamPrediction Parking FuelPrices DealerSearch Banking DamageReport Register Information FAQ MoreApps Carsharing ",
                services.toString());
        assertEquals("Offline-Demo: Suchergebnisse stammen aus Beispieldaten der App.", mock.getHints().get(0).getLocalizedTextValues().get("de"));
        // A one-element array lets the callback store its result, since a lambda can only capture
        // effectively final locals.
        final String[] terms = new String[1];
        mock.loadResource("TermsOfUse", (resource, error) -> terms[0] = error + " " + resource);
        // The callback has already run when loadResource returns, with Success and the resource
        // text.
        assertEquals(Error.Success + " Mock-Nutzungsbedingungen", terms[0]);

        // An empty query, answered from the files in the JSON format the live parsers read.
        ArrayList<Result> dealers = com.aldano.MobilityCard._dealersearch.persistence.CommunicationService.getInstance(app)
                .parse(mock.search("", Helper.SearchType.Dealer, Helper.FormatType.json));
        ArrayList<Result> fuels = com.aldano.MobilityCard._fuelstationsearch.persistence.CommunicationService.getInstance(app)
                .parse(mock.search("", Helper.SearchType.FuelStation, Helper.FormatType.json));
        ArrayList<Result> parkings = com.aldano.MobilityCard._parking.persistence.CommunicationService.getInstance(app)
                .parse(mock.search("", Helper.SearchType.ParkingLot, Helper.FormatType.json));
        assertEquals("Autohaus Mitte", dealers.get(0).getName());
        assertEquals("Tankstelle Invalidenstraße", fuels.get(0).getName());
        assertEquals("Parkhaus Friedrichstraße", parkings.get(0).getName());

        // a list of results draws each row from its result
        ResultAdapter adapter = new ResultAdapter(app, new Result[] { parkings.get(0) }, R.layout.result_item_park);
        // TestHost.text joins the texts of the listed ids with " | ".
        assertEquals("Parkhaus Friedrichstraße | Friedrichstraße 95 | Berlin",
                TestHost.text(adapter.getView(0, null, new ListView(app)), R.id.resName, R.id.tvStreet, R.id.tvCity));

        // a result on the full map: one marker at its place
        Parking parking = (Parking) parkings.get(0);
        ResultMapActivity map = Robolectric.buildActivity(ResultMapActivity.class,
                new Intent(app, ResultMapActivity.class).putExtra(ResultMapActivity.ARG_RESULT, parking)).setup().get();
        GoogleMap googleMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapFragFull)).getMap();
        // Read through reflection from the map's field named markers.
        List<Marker> markers = ReflectionHelpers.getField(googleMap, "markers");
        assertEquals(1, markers.size());
        // Positions are compared as strings, so the marker must sit exactly at the result's
        // position.
        assertEquals(parking.getPosition().toString(), markers.get(0).getPosition().toString());
        // The map screen's title is Karte.
        assertEquals("Karte", map.getSupportActionBar().getTitle());
    }
}
