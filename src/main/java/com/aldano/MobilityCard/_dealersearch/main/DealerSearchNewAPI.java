package com.aldano.MobilityCard._dealersearch.main;

import android.content.Context;

import com.aldano.MobilityCard.Helpers.LogHelper;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Asks the dealer search API for the dealers around a position and hands back its JSON text.
 */
public class DealerSearchNewAPI {

	private final String url;
	private final Context ctx;

	public DealerSearchNewAPI(String url, Context ctx) {
		this.url = url;
		this.ctx = ctx;
	}

	/**
	 * GET {url}?position=lat,lng&radius=max_dist&type=dealerType, the type left out when null.
	 * Returns null when the request fails or does not answer 200.
	 */
	public String searchWithLatitude(String position, String max_dist,
			String dealerType) {
		try {
			String uri = url + "?position=" + URLEncoder.encode(position, "UTF-8")
					+ "&radius=" + URLEncoder.encode(max_dist, "UTF-8");
			if (dealerType != null) {
				uri = uri + "&type=" + URLEncoder.encode(dealerType, "UTF-8");
			}
			LogHelper.log(ctx, "Dealer URI: " + uri);

			// Same timeouts as the app's other requests: 5 s to connect, 10 s to read.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			HttpResponse httpResponse = httpClient.execute(new HttpGet(uri));
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
