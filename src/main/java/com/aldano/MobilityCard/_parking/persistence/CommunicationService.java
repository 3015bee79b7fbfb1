/*
 * Fetches parking lots near a position from the backend and turns the JSON reply into Parking
 * results. doSearch stores the reference position, clears the shared result list, builds the query
 * URL and passes the inherited search reply to parse, which reads the ParkingLots array and fills
 * that same list. parse depends on that order, since it uses the position and the emptied list
 * left by doSearch. The list it returns is the service's own instance, so the next doSearch
 * empties a list callers may still hold. getInstance creates a single instance per process.
 */
package com.aldano.MobilityCard._parking.persistence;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.aldano.MobilityCard.Exceptions.CommunicationException;
import com.aldano.MobilityCard.Exceptions.NoInternetException;
import com.aldano.MobilityCard.Exceptions.NoResultsException;
import com.aldano.MobilityCard.Helpers.Helper;
import com.aldano.MobilityCard.Helpers.LogHelper;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.CommunicationServiceParent;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard._parking.models.Parking;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class CommunicationService extends CommunicationServiceParent {

    /**
     * Reused by every search and returned directly from parse, not as a copy.
     */
    private final ArrayList<Result> Parkings = new ArrayList<Result>();
    private static CommunicationService instance = null;
    private Context ctx;
    private LatLng positionResult;
    private Parking tempParking;

    private CommunicationService(Context _ctx) {
        super(_ctx);
        ctx = _ctx;
    }

    /**
     * The first context passed is kept for the life of the process; contexts passed on later calls
     * are ignored.
     */
    public static CommunicationService getInstance(Context _ctx) {
        if (instance == null) {
            instance = new CommunicationService(_ctx);
        }
        return instance;
    }

    public ArrayList<Result> doSearch(String max_dist, LatLng _positionResult) throws IOException, ParserConfigurationException, SAXException, NoInternetException, NoResultsException, CommunicationException {
        positionResult = _positionResult;
        tempParking = null;
        Parkings.clear();

        String uri = String.format("%s/GetParkingLots?", ctx.getResources().getString(R.string.url_mobilitycard));
        // Each optional parameter is appended only when present: radius "500" and position (48.1,
        // 11.5) yield .../GetParkingLots?radius=500&latitude=48.1&longitude=11.5, and with neither
        // the URL ends at the question mark.
        if (max_dist != null && max_dist.length() > 0) {
            uri = uri + "radius=" + max_dist + "&";
        }
        if (_positionResult != null) {
            uri = uri + "latitude=" + _positionResult.latitude;
            uri = uri + "&longitude=" + _positionResult.longitude;
        }
        LogHelper.log(ctx, "Parking URI: " + uri);

        return parse(search(ctx, uri, Helper.SearchType.ParkingLot, Helper.FormatType.json));
    }

    @Override
    public ArrayList<Result> parse(String dataJSON) throws NoResultsException, CommunicationException {
        try {

            JSONObject associateObject = new JSONObject(dataJSON);

            JSONArray ParkingsJson = associateObject.getJSONArray("ParkingLots");
            // An empty array is reported as NoResultsException, which the first catch passes
            // through unchanged; any other failure, such as a missing key or a non-numeric count,
            // becomes CommunicationException, and lots parsed before the failure stay in the
            // shared list.
            if (ParkingsJson.length() > 0) {
                for (int i = 0; i < ParkingsJson.length(); i++) {
                    JSONObject ParkingJson = ParkingsJson.getJSONObject(i);

                    // The constructor gets the raw counts and computes reserved spaces before the
                    // clamp below adjusts them.
                    tempParking = new Parking(
                            ParkingJson.get("Name").toString(),
                            ParkingJson.get("Street").toString(),
                            ParkingJson.get("City").toString(),
                            ParkingJson.get("ParkingLotId").toString(),
                            Float.valueOf(ParkingJson.get("MaxHeight").toString()),
                            Integer.valueOf(ParkingJson.get("Capacity").toString()),
                            Integer.valueOf(ParkingJson.get("AvailableSpaces").toString()),
                            new LatLng(
                                    Double.valueOf(ParkingJson.get("Latitude").toString()),
                                    Double.valueOf(ParkingJson.get("Longitude").toString())
                            ),
                            positionResult);

                    // Limit availability to capacity if greater
                    if (Integer.valueOf(ParkingJson.get("AvailableSpaces").toString()) > Integer.valueOf(ParkingJson.get("Capacity").toString())) {
                        // Example: capacity 100 with 120 available first gives reserved -20 from
                        // the constructor; the clamp then sets available to 100 and reserved to 0,
                        // both explicitly, because the setters do not recompute each other.
                        tempParking.setAvailableSpaces(Integer.valueOf(ParkingJson.get("Capacity").toString()));
                        tempParking.setReservedSpaces(0);
                    }

                    String payment = "";
                    JSONArray payArray = ParkingJson.getJSONArray("PaymentMethods");
                    for (int j = 0; j < payArray.length(); j++) {
                        String pay = com.aldano.MobilityCard._parking.Helper.Helper.paymentMethodsDE.get(payArray.getString(j));
                        // Codes are mapped to German labels and joined with newlines, none after
                        // the last; an empty array leaves "", which setPaymentMethods turns into
                        // its placeholder.
                        payment += pay + (j < payArray.length() - 1 ? "\n" : "");
                    }
                    tempParking.setPaymentMethods(payment);

                    String pricing = "";
                    JSONArray pricArray = ParkingJson.getJSONArray("Pricing");
                    for (int k = 0; k < pricArray.length(); k++) {
                        String dow = com.aldano.MobilityCard._parking.Helper.Helper.translateDayOfWeek(pricArray.getJSONObject(k).getInt("DayOfWeek"));
                        String amount = com.aldano.MobilityCard._parking.Helper.Helper.translateAmount(pricArray.getJSONObject(k).getInt("Amount"));
                        // The currency is added only when the translated amount is neither the
                        // free text nor the no-data text; otherwise the line ends in the amount
                        // followed by a trailing space.
                        String cur = !amount.equalsIgnoreCase(ctx.getString(R.string.free)) && !amount.equalsIgnoreCase(ctx.getString(R.string.NoSpec)) ? pricArray.getJSONObject(k).getString("Currency") : "";
                        String currpricing = dow + ": " + amount + " " + cur;
                        pricing = pricing + currpricing + (k < pricArray.length() - 1 ? "\n" : "");
                    }
                    tempParking.setPricing(pricing);

                    JSONArray oph = ParkingJson.getJSONArray("OpeningHours");
                    String ophList = "";
                    for (int m = 0; m < oph.length(); m++) {
                        // Each entry is concatenated through its string form, one per line, with
                        // no newline after the last.
                        ophList = ophList + oph.get(m) + (m < oph.length() - 1 ? "\n" : "");
                    }
                    tempParking.setOpeningHours(ophList);

                    Parkings.add(tempParking);

                    Log.i("Parsing JSON ", ParkingJson.getString("Name"));
                }
            } else {
                throw new NoResultsException();
            }
        } catch (NoResultsException ex) {
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new CommunicationException();
        }
        return Parkings;

    }

}
