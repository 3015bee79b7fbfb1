/*
 * Builds a fuel-station query URL from a position, radius and fuel type, fetches it through the
 * inherited search, and turns the JSON reply into Fuel results. One shared instance is created
 * lazily. doSearch stores the position and clears the result list before each query, and parse
 * passes that stored position into every Fuel it builds, so parse relies on doSearch having run
 * first. The same list object is returned on every call and is emptied by the next search.
 */
package com.aldano.MobilityCard._fuelstationsearch.persistence;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.aldano.MobilityCard.Exceptions.CommunicationException;
import com.aldano.MobilityCard.Exceptions.NoResultsException;
import com.aldano.MobilityCard.Helpers.Helper;
import com.aldano.MobilityCard.Helpers.LogHelper;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.CommunicationServiceParent;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard._fuelstationsearch.models.Fuel;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class CommunicationService extends CommunicationServiceParent {
	/**
	 * Created on the first getInstance call and reused afterwards; the Context passed to later
	 * calls is ignored.
	 */
	private static CommunicationService instance = null;
	/**
	 * Returned directly by parse, so a list a caller received earlier is cleared and refilled by
	 * the next doSearch.
	 */
	private final ArrayList<Result> Fuels=new ArrayList<Result>();
	private Fuel tempFuel;
	/**
	 * Set by doSearch and handed to every Fuel constructed in parse.
	 */
	private LatLng positionResult;


	private CommunicationService(Context _ctx) {
		super(_ctx);

	}

	public static CommunicationService getInstance(Context _ctx) {
		if (instance == null) {
			instance = new CommunicationService(_ctx);
		}
		return instance;
	}

	public ArrayList<Result> doSearch(String max_dist, LatLng _positionResult, String fuelType)
			throws IOException, ParserConfigurationException, SAXException,
			NoResultsException, CommunicationException {
		positionResult = _positionResult;
		tempFuel = null;
		Fuels.clear();
		String uriString = String.format("%s/getfuelstations?", ctx
				.getResources().getString(R.string.url_mobilitycard));
		// Coordinates use Double's default string form, so a latitude of 48.1 appends
		// "latitude=48.1".
		if (_positionResult != null) {
			uriString += "latitude=" + _positionResult.latitude;
			uriString += "&longitude=" + _positionResult.longitude;
		}
		// A null or empty radius leaves the parameter out.
		if (max_dist != null && max_dist.length() > 0) {
			uriString += "&radius=" + max_dist;
		}
		// fuelType must not be null; an empty string leaves the parameter out.
		if (fuelType.length() > 0) {
			uriString += "&fuelType=" + fuelType;
		}
		LogHelper.log(ctx, "Fuel URI: " + uriString);

		// The reply is requested as JSON, and parse fills the shared list from it.
		return parse(search(ctx, uriString, Helper.SearchType.FuelStation,
				Helper.FormatType.json));
	}

	@Override
	public ArrayList<Result> parse(String fuelsJson)
			throws NoResultsException, CommunicationException {

		try {
			// Ganzes JSON
			JSONObject root = new JSONObject(fuelsJson);
			// Nur die gewünschte Node
			JSONArray jsonArray = root.getJSONArray("FuelStations");
			// An empty FuelStations array throws NoResultsException, which the first catch
			// rethrows unchanged.
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// Addresses are joined as "Street StreetNumber" and "Postcode City". Latitude
					// and Longitude are read through toString and then parsed, so both numeric and
					// string JSON values are accepted.
					tempFuel = new Fuel(jsonObject.getString("Name"), 
							jsonObject.getString("Street")+" "+jsonObject.getString("StreetNumber"),
							jsonObject.getString("Postcode")+" "+jsonObject.getString("City"), 
							jsonObject.getString("Id"),
							jsonObject.getDouble("Price"), 
							com.aldano.MobilityCard._fuelstationsearch.Helper.Helper.fuelTypesUI.get(jsonObject
									.getString("FuelType")), 
									Helper
									.getDateByString(jsonObject
											.getString("LastUpdated")),
											new LatLng(Double.valueOf(jsonObject.get("Latitude").toString()), 
													Double.valueOf(jsonObject.get("Longitude").toString())),
													positionResult);
					Fuels.add(tempFuel);
					Log.i("Parsing JSON ",jsonObject.getString("Name"));
				}
			} else
				throw new NoResultsException();
		} catch (NoResultsException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommunicationException();
		}
		return Fuels;
	}


}
