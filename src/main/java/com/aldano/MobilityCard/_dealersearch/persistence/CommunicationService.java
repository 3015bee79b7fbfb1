/*
 * Fetches dealers around a position through DealerSearchNewAPI, turns the JSON reply into Dealer
 * results, and optionally filters them by a name fragment. A single lazily created instance owns
 * one dealers list. doDealerSearch clears that list, parse appends to it and returns it, and
 * doDealerSearch then filters it in place. The list handed to the caller is therefore the same
 * object that the next search clears.
 */
package com.aldano.MobilityCard._dealersearch.persistence;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.aldano.MobilityCard.Exceptions.CommunicationException;
import com.aldano.MobilityCard.Exceptions.NoInternetException;
import com.aldano.MobilityCard.Exceptions.NoResultsException;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.CommunicationServiceParent;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard._dealersearch.main.DealerSearchNewAPI;
import com.aldano.MobilityCard._dealersearch.models.Dealer;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class CommunicationService extends CommunicationServiceParent {
    /**
     * Created on the first getInstance call with that call's context. Contexts passed to later
     * calls are ignored.
     */
    private static CommunicationService instance = null;
    private ArrayList<Result> dealers = new ArrayList<Result>();

    private CommunicationService(Context _ctx) {
        super(_ctx);
    }

    public static CommunicationService getInstance(Context _ctx) {
        if (instance == null) {
            instance = new CommunicationService(_ctx);
        }
        return instance;
    }

    public ArrayList<Result> doDealerSearch(String name, String max_dist, String _dealerType, LatLng position) throws NoResultsException, ParserConfigurationException, SAXException, NoInternetException, IOException, CommunicationException {
        DealerSearchNewAPI dealerSearchNewAPI = new DealerSearchNewAPI(ctx.getString(R.string.url_dealersearch), ctx);
        // The API takes the position as "lat,lng". For example, latitude 48.1 and longitude 11.5
        // become "48.1,11.5".
        String _position = position.latitude + "," + position.longitude;
        // Needed because parse appends to this same list instead of building a new one. Without
        // the clear, the previous search's dealers would stay in the result.
        dealers.clear();
        dealers = parse(dealerSearchNewAPI.searchWithLatitude(_position, max_dist, _dealerType));

        if (dealers.size() != 0) {
            // An empty name keeps every result. Otherwise a dealer stays only if its lowercased
            // name contains the lowercased name, so "auto" keeps a dealer named "Autohaus".
            if (name.length() != 0) {
                //name is there
                for (int i = 0; i < dealers.size(); i++) {
                    String lowerCase = dealers.get(i).getName().toLowerCase();
                    if (!lowerCase.contains(name.toLowerCase())) {
                        dealers.remove(i);
                        // Stepping back makes the loop re-check the index that the next element
                        // shifted into. Without it, the second of two adjacent non-matching
                        // dealers would be skipped and kept.
                        i--;
                    }

                }

            }
        }
        return dealers;
    }

    @Override
    public ArrayList<Result> parse(String is) throws NoResultsException, CommunicationException {
        try {
            // A null reply is reported as no results.
            if (is == null) throw new NoResultsException();

            JSONObject json = new JSONObject(is);
            JSONArray items = json.optJSONArray("partners");
            JSONObject meta = json.optJSONObject("meta");
            // The searched centre from meta.search becomes the relative position of every result
            // built below.
            LatLng relativePosition = new LatLng(meta.optJSONObject("search").optDouble("latitude"),
                    meta.optJSONObject("search").optDouble("longitude"));
            // If the partners array is missing, the loop is skipped and the list returns without
            // an exception. If the array is present but yields no dealers, NoResultsException is
            // thrown.
            if (items != null) {
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = items.optJSONObject(i);
                    JSONObject address = item.optJSONObject("address");
                    LatLng position = new LatLng(address.optDouble("latitude"), address.optDouble("longitude"));
                    // optString returns an empty string for a missing key, so absent fields become
                    // "" rather than null.
                    Result result = new Result(item.optString("name"),
                            address.optString("street"),
                            address.optString("city"),
                            position,
                            relativePosition,
                            item.optString("kvpsid"));

                    Dealer dealer = new Dealer(result);
                    dealer.setMail(item.optString("email"));
                    dealer.setPhone(item.optString("phone"));
                    // Brand "N" sets only hasNutzfahrzeuge and "V" sets only hasPKW, both matched
                    // ignoring case. Any other code leaves both flags false.
                    if (item.optString("brand").equalsIgnoreCase("N")) {
                        dealer.setHasNutzfahrzeuge(true);
                        dealer.setHasPKW(false);
                    } else if (item.optString("brand").equalsIgnoreCase("V")) {
                        dealer.setHasNutzfahrzeuge(false);
                        dealer.setHasPKW(true);

                    }

                    dealers.add(dealer);
                }
                if (dealers.size() == 0) throw new NoResultsException();
            }

            return dealers;

        } catch (JSONException e) {
            // Malformed JSON is reported as no results, not as a CommunicationException.
            throw new NoResultsException();
        } catch (NoResultsException e) {
            throw e;
        }
    }
}
