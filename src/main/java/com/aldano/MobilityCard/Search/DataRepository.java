/*
 * Talks over HTTP to the app's backend and to the gateway in inrixServer, as the network-backed
 * Repository reached through the singleton getInstance. Backend calls go through doRequest, which
 * puts the configured base URL in front of relative paths and returns the response body, or null
 * on a non-200 status or an I/O failure. The public operations run doRequest inside AsyncTasks and
 * report through callbacks in onPostExecute. Gateway calls need a device id and token from
 * getInrixParameters, cached in mInrixParameters, which transferFloatingCarData uses to send
 * recent locations in batches.
 */
package com.aldano.MobilityCard.Search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.aldano.MobilityCard.Enums.Error;
import com.aldano.MobilityCard.Helpers.Environment;
import com.aldano.MobilityCard.Helpers.Helper;
import com.aldano.MobilityCard.Helpers.LogHelper;
import com.aldano.MobilityCard.Helpers.MySSLSocketFactory;
import com.aldano.MobilityCard.Interfaces.ConfigurationCallback;
import com.aldano.MobilityCard.Interfaces.FloatingCarDataCallback;
import com.aldano.MobilityCard.Interfaces.Repository;
import com.aldano.MobilityCard.Model.InrixParameters;
import com.aldano.MobilityCard.Model.ProvisioningCounter;
import com.aldano.MobilityCard.Model.Trip;
import com.aldano.MobilityCard.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DataRepository extends Repository
{
	private static final long serialVersionUID = 8788933473078118102L;
	private static final long sleepTime = 0L;

	private static final String inrixServer = "http://api.mobile.inrix.com/MobileGateway/Mobile.ashx";
	private static final String vendorId = "<INRIX_VENDOR_ID>";
	private static final String vendorToken = "<INRIX_VENDOR_TOKEN>";
	private static final String deviceModel = "Android";
	private static final String systemVersion = "6.0";
	private static final String appVersion = "1.0";

	/**
	 * Cached gateway credentials and server URLs; getInrixParameters rebuilds them when absent or
	 * when their token is no longer valid.
	 */
	private InrixParameters mInrixParameters;
	/**
	 * Created lazily by getTrip, then the same Trip is returned for the life of the singleton.
	 */
	private Trip mTrip;

	/**
	 * Only the first getInstance call constructs the repository, so its Context and callback stay
	 * fixed; later Contexts are ignored.
	 */
	private static DataRepository instance = null;

	private DataRepository(Context context, RepositoryCallback callback)
	{
		super(context, callback);
	}

	/**
	 * The public entry point always passes a null RepositoryCallback.
	 */
	public static DataRepository getInstance(Context context)
	{
		return getInstance(context, null);
	}

	private static DataRepository getInstance(Context context, RepositoryCallback callback)
	{
		if (instance == null)
		{
			instance = new DataRepository(context, callback);
		}

		return instance;
	}
	
	/**
	 * A timeout of 0 selects the defaults of 5000 ms to connect and 10000 ms to read; any other
	 * value is used for both, e.g. 15000 gives 15000 and 15000. In the isKons environment the
	 * client comes from MySSLSocketFactory instead of DefaultHttpClient.
	 */
	private HttpClient getHttpClient(int timeout)
	{
	    HttpClient httpClient;

        HttpParams httpParameters = new BasicHttpParams();
        int timeoutConnection = timeout;
        if(timeout == 0)
        {
            timeoutConnection = 5000;
        }
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = timeout;
        if(timeout == 0)
        {
            timeoutSocket = 10000;
        }
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	    
        if(Environment.isKons())
            httpClient = MySSLSocketFactory.getNewHttpClient(httpParameters);
        else
            httpClient = new DefaultHttpClient(httpParameters);

	    return httpClient;
	}
	
	private String doGetRequest(String url, Helper.FormatType format)
	{
		return doGetRequest(url, format, 0);
	}

	private String doGetRequest(String url, Helper.FormatType format, int timeout)
	{
		return doRequest(url, 0, null, format, timeout);
	}

	private String doPostRequest(String url, Helper.FormatType format)
	{
		return doPostRequest(url, (JSONObject)null, format);
	}

	private String doPostRequest(String url, JSONObject data, Helper.FormatType format)
	{
		return doRequest(url, 1, data, format, 0);
	}

	private String doPostRequest(String url, JSONArray data, Helper.FormatType format)
	{
		return doRequest(url, 1, data, format, 0);
	}

	private String doPutRequest(String url, JSONObject data, Helper.FormatType format)
	{
		return doRequest(url, 2, data, format, 0);
	}

	private String doPutRequest(String url, JSONArray data, Helper.FormatType format)
	{
		return doRequest(url, 2, data, format, 0);
	}

	/**
	 * requestType 1 is POST, 2 is PUT, and 0 or any other value is GET. data is sent as its
	 * toString text, so a JSONObject or JSONArray goes out as JSON. Each call builds its own
	 * client and shuts it down in the finally block, so no connection is reused between calls.
	 */
	private String doRequest(String url, int requestType, Object data, Helper.FormatType format, int timeout)
	{
		if (Environment.isKons())
		{
			try
			{
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
			}
		}

        HttpClient httpClient = getHttpClient(timeout);

		StringBuilder sb = new StringBuilder();

		// A url not starting with "http" in any letter case is treated as a backend path:
		// "/putprovisioning" becomes the url_mobilitycard string resource followed by
		// "/putprovisioning". The url needs at least four characters for this check.
		if (url.substring(0, 4).equalsIgnoreCase("http") == false)
		{
			sb.append(mContext.getResources().getString(R.string.url_mobilitycard));
		}

		sb.append(url);

    	LogHelper.log(mContext, sb.toString());

		HttpRequestBase httpRequestBase;

		switch (requestType)
		{
			case 1:
				httpRequestBase = new HttpPost(sb.toString());
				break;
			case 2:
				httpRequestBase = new HttpPut(sb.toString());
				break;
			default:
				httpRequestBase = new HttpGet(sb.toString());
				break;
		}

		// Formats other than json and xml, such as html, send no Content-Type header.
		if (format.equals(Helper.FormatType.json))
		{
			httpRequestBase.addHeader("Content-Type", "application/json");
		}
		else if (format.equals(Helper.FormatType.xml))
		{
			httpRequestBase.addHeader("Content-Type", "application/xml");
		}

		// A body is attached only to POST and PUT; data given with a GET is ignored.
		if (data != null)
		{
			if (requestType == 1)
			{
				try
				{
					((HttpPost)httpRequestBase).setEntity(new StringEntity(data.toString(), "UTF8"));
				}
				catch (java.nio.charset.UnsupportedCharsetException e)
				{
				}
			}
			else if (requestType == 2)
			{
				try
				{
					((HttpPut)httpRequestBase).setEntity(new StringEntity(data.toString(), "UTF8"));
				}
				catch (java.nio.charset.UnsupportedCharsetException e)
				{
				}
			}
		}

		try
		{
			HttpResponse httpResponse = httpClient.execute(httpRequestBase);
			StatusLine statusLine = httpResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			// Only 200 yields a body; any other status falls through to the final null, the same
			// result a network exception gives.
			if (statusCode == HttpStatus.SC_OK)
			{
				BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));

				sb = new StringBuilder();
				String line;

				// readLine drops line breaks, so a multi-line response comes back as one joined
				// line.
				while ((line = rd.readLine()) != null)
				{
					sb.append(line);
				}

            	LogHelper.log(mContext, sb.toString());

				return sb.toString();
			}
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// closes the connection and its response stream
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * With forceLoading the configuration is fetched at once and the stored backend-change stamp
	 * is left as it was. Otherwise the backend is first asked for its last change stamp, and the
	 * full load is skipped when it matches the stored one.
	 */
	@Override
	public void loadConfiguration(ConfigurationCallback callback, boolean forceLoading)
	{
		if (forceLoading == true)
		{
			loadConfigurationFromBackend(callback, null);
		}
		else
		{
			new AsyncTask<Void, Void, String>()
			{
				@Override
				protected String doInBackground(Void... voids)
				{
					return doGetRequest("/getlastbackendchange", Helper.FormatType.json);
				}

				@Override
				protected void onPostExecute(String result)
				{
					String lastBackendChange = null;

					try
					{
						// A null or unparsable answer throws here, is swallowed below, and leads
						// to a full load with no stamp to store.
						JSONObject response = new JSONObject(result);

						if (response.has("LastBackendChange") == true && response.isNull("LastBackendChange") == false)
						{
							if (response.getString("LastBackendChange").equals(getLastBackendChange()) == true)
							{
								if (callback != null)
								{
									callback.configurationResult(Error.Success);
								}

								return;
							}

							// stored only once the new configuration has been loaded
							lastBackendChange = response.getString("LastBackendChange");
						}
					}
					catch (Exception e)
					{
					}

					// Reached when the stamp differs, is missing or null, or the check failed.
					loadConfigurationFromBackend(callback, lastBackendChange);
				}
			}.execute();
		}
	}

	/**
	 * Fetches the configuration for this platform and device and hands it to
	 * handleLoadConfigurationResponse. If that throws, the caller gets UnknownError and the new
	 * stamp is not stored, so the next unforced load reloads again. A null callback is allowed.
	 */
	private void loadConfigurationFromBackend(final ConfigurationCallback callback, final String lastBackendChange)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... voids)
			{
				String request = String.format("/getconfiguration?platform=%s&deviceId=%s", getPlatform(), getDeviceId());

				return doGetRequest(request, Helper.FormatType.json);
			}

			@Override
			protected void onPostExecute(String result)
			{
				try
				{
					if (result == null)
					{
						if (callback != null)
						{
							callback.configurationResult(Error.UnknownError);
						}

						return;
					}

					handleLoadConfigurationResponse(result);

					if (lastBackendChange != null)
					{
						setLastBackendChange(lastBackendChange);
					}
				}
				catch (Exception e)
				{
					if (callback != null)
					{
						callback.configurationResult(Error.UnknownError);
					}

					return;
				}

				if (callback != null)
				{
					callback.configurationResult(Error.Success);
				}
			}

			@Override
			protected void onCancelled()
			{
				super.onCancelled();
			}
		}.execute();
	}

	/**
	 * Sends the coupon code as a query parameter of a POST with no body. Unlike the configuration
	 * calls, the callback must not be null, since every path calls it.
	 */
	@Override
	public void checkCouponCode(final String code, final CouponCheckedCallback callback)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... voids)
			{
				// Uri.encode keeps characters such as spaces or '&' in the code from breaking the
				// query string.
				return doPostRequest(String.format("/setdevicecodeandroid?deviceId=%s&code=%s", getDeviceId(), Uri.encode(code)), Helper.FormatType.json);
			}

			@Override
			protected void onPostExecute(String result)
			{
				try
				{
					if (result == null)
					{
						callback.couponCodeChecked(Error.UnknownError);

						return;
					}

					// The parsed result, success or failure, is reported to the callback by
					// handleCheckCouponCodeResponse.
					handleCheckCouponCodeResponse(result, callback);
				}
				catch (Exception e)
				{
					callback.couponCodeChecked(Error.UnknownError);
				}
			}
		}.execute();
	}

	/**
	 * Blocks on two network round trips, which is why transferFloatingCarData calls it from
	 * doInBackground. The first registers the device and yields the gateway DeviceId; the second
	 * authenticates with that id and yields the token, its expiry and the EU server URLs. A failed
	 * step is only logged, and the method still returns an object with whatever fields were read.
	 */
	@Override
	@SuppressLint("SimpleDateFormat")
	public InrixParameters getInrixParameters()
	{
		// Returns the cached object unchanged while its token is valid.
		if (mInrixParameters == null || mInrixParameters.isTokenValid() == false)
		{
			mInrixParameters = new InrixParameters();

			String xPathFormat;
			String url;
			String hashString;
			String hashValue;
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			Document doc = null;
			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath;
			XPathExpression expr;
			// a missing answer or value leaves the field empty
			Object result = "";

			//Deviceregistrierung, um Device-ID zu erhalten
			url = String.format("%s?Action=Mobile.Device.Register&HardwareID=%s&VendorID=%s&DeviceModel=%s&SystemVersion=%s&AppVersion=%s&token=%s", inrixServer, getDeviceId(), vendorId, deviceModel, systemVersion, appVersion, getHashValue(formatRegistrationHashString().toLowerCase(Locale.US)));
			
			try
			{
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				// DocumentBuilder.parse fetches the URL itself, so this request bypasses doRequest
				// and its timeouts.
				doc = builder.parse(url);
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			xpath = xPathfactory.newXPath();
			xPathFormat = "/Inrix/DeviceId";

			try
			{
				expr = xpath.compile(xPathFormat);
				result = expr.evaluate(doc);
			}
			catch (XPathExpressionException e)
			{
				e.printStackTrace();
			}

			mInrixParameters.DeviceId = result.toString();
			
        	LogHelper.log(mContext, mInrixParameters.DeviceId);

			//Authtoken erhalten
			hashString = formatGetAuthTokenHashString(mInrixParameters.DeviceId);

			// Unlike the registration hash, this string is hashed without lowercasing.
			hashValue = getHashValue(hashString);

			// RequestId is a fresh random UUID with the literal text InrixDeviceIdClass appended,
			// so each auth request carries a different id.
			url = String.format("%s?Action=Mobile.Device.Auth&VendorId=%s&DeviceId=%s&token=%s&RequestId=%sInrixDeviceIdClass", inrixServer, vendorId, mInrixParameters.DeviceId, hashValue, UUID.randomUUID());

			try
			{
				DocumentBuilder db = domFactory.newDocumentBuilder();
				doc = db.parse(url);
			}
			catch (ParserConfigurationException e)
			{
				e.printStackTrace();
			}
			catch (SAXException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			xpath = xPathfactory.newXPath();
			xPathFormat = "/Inrix/AuthResponse/AuthToken";
			result = "";

			try
			{
				expr = xpath.compile(xPathFormat);
				result = expr.evaluate(doc);
			}
			catch (XPathExpressionException e)
			{
				e.printStackTrace();
			}

			mInrixParameters.Token = result.toString();

			xpath = xPathfactory.newXPath();
			xPathFormat = "/Inrix/AuthResponse/AuthToken/@expiry";
			result = "";

			try
			{
				expr = xpath.compile(xPathFormat);
				result = expr.evaluate(doc);
			}
			catch (XPathExpressionException e)
			{
				e.printStackTrace();
			}

			try
			{
				SimpleDateFormat inrixDateFormat = Helper.getInrixDateFormat();
				// If the expiry text does not parse, Expiry keeps the value it had in the new
				// InrixParameters.
				mInrixParameters.Expiry = inrixDateFormat.parse(result.toString());
            	LogHelper.log(mContext, mInrixParameters.Expiry.toString());
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			xpath = xPathfactory.newXPath();
			// Both server URLs are read only for the EU region; ServerPath elements with another
			// type or region are not read.
			xPathFormat = "/Inrix/AuthResponse/ServerPaths/ServerPath[@type='TTS' and @region='EU']";
			result = "";

			try
			{
				expr = xpath.compile(xPathFormat);
				result = expr.evaluate(doc);
			}
			catch (XPathExpressionException e)
			{
				e.printStackTrace();
			}

			mInrixParameters.TilesServerUrl = result.toString();
			
        	LogHelper.log(mContext, mInrixParameters.TilesServerUrl);

			xpath = xPathfactory.newXPath();
			xPathFormat = "/Inrix/AuthResponse/ServerPaths/ServerPath[@type='Mobile' and @region='EU']";
			result = "";

			try
			{
				expr = xpath.compile(xPathFormat);
				result = expr.evaluate(doc);
			}
			catch (XPathExpressionException e)
			{
				e.printStackTrace();
			}

			mInrixParameters.ApiServerUrl = result.toString();
			
        	LogHelper.log(mContext, mInrixParameters.ApiServerUrl);

			// parameters with a missing part are not valid, so the next call fetches them again
			if (mInrixParameters.Token.isEmpty() || mInrixParameters.TilesServerUrl.isEmpty() || mInrixParameters.ApiServerUrl.isEmpty())
			{
				mInrixParameters.Expiry = null;
			}
		}

		return mInrixParameters;
	}

	/**
	 * Fields joined with '|' in the order vendor id, device id, app version, device model, system
	 * version, vendor token; the token goes into the hash but not into the URL.
	 */
	private String formatRegistrationHashString()
	{
		return String.format("%s|%s|%s|%s|%s|%s", vendorId, getDeviceId(), appVersion, deviceModel, systemVersion, vendorToken);
	}

	/**
	 * The gateway DeviceId from registration sits between the vendor id and the app's own device
	 * id.
	 */
	private String formatGetAuthTokenHashString(String inrixDeviceId)
	{
		return String.format("%s|%s|%s", vendorId, inrixDeviceId, getDeviceId());
	}

	/**
	 * SHA-1 over the UTF-8 bytes, returned as 40 lowercase hex digits; if either exception occurs
	 * the empty string is returned.
	 */
	private static String getHashValue(String payload)
	{
		String sha1 = "";

		MessageDigest crypt;

		try
		{
			crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(payload.getBytes("UTF-8"));
			sha1 = byteToHex(crypt.digest());
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return sha1;
	}

	private static String byteToHex(final byte[] hash)
	{
		Formatter formatter = new Formatter();

		for (byte b : hash)
		{
			// %02x renders each byte as two digits, negative ones as their unsigned value: 10
			// gives "0a" and -1 gives "ff".
			formatter.format("%02x", b);
		}

		String result = formatter.toString();
		formatter.close();

		return result;
	}

    @Override
    public Trip getTrip()
    {
        if(mTrip == null)
        {
            mTrip = new Trip();
        }
        
        return mTrip;
    }
    
    /**
     * Only the keys "TermsOfUse" and "Imprint" map to a URL; any other key makes no request and
     * reports UnknownError.
     */
    @Override
    protected void getResource(final String key, final ResourceReceivedCallback callback)
    {
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... voids)
            {
                String resource = null;
                
                if(key.equals("TermsOfUse"))
                {
                    resource = mContext.getResources().getString(R.string.url_terms_of_use);
                }
                else if(key.equals("Imprint"))
                {
                    resource = mContext.getResources().getString(R.string.url_imprint);
                }
                
                if(resource == null)
                {
                    return null;
                }
                
                // Each resource is a URL string; html sends no Content-Type header.
                return doGetRequest(resource, Helper.FormatType.html);
            }

            @Override
            protected void onPostExecute(String result)
            {
                try
                {
                    // An empty page counts as a failure just like a failed request.
                    if (result == null || result.equals(""))
                    {
                        throw new Exception();
                    }
                    else
                    {
                        callback.resourceReceived(result, Error.Success);
                    }
                }
                catch (Exception e)
                {
                    callback.resourceReceived(null, Error.UnknownError);
                }
            }
        }.execute();
    }
    
    /**
     * Reached through CommunicationServiceParent.search when no mock repository is active; returns
     * null when the request fails.
     */
    @Override
    protected String search(String uri,
                            Helper.SearchType searchType,
                            Helper.FormatType format) throws IOException, ParserConfigurationException, SAXException
    {
        //encode blanks in the request url
        uri = uri.replace(" ", "%20");

        //fuel station searches get a longer timeout
        if (searchType == Helper.SearchType.FuelStation)
            return doGetRequest(uri, format, 15000);
        else
            return doGetRequest(uri, format);
    }

	/**
	 * Sends all counters in one PUT and marks them transferred only when the backend answers
	 * ReturnCode 0; a failed request, unreadable reply or other code leaves them unmarked and
	 * reports nothing.
	 */
	@Override
	protected void transferProvisioning(final ArrayList<ProvisioningCounter> counters)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... voids)
			{
				JSONArray data = new JSONArray();

				for (ProvisioningCounter counter : counters)
				{
					JSONObject object = new JSONObject();

					try
					{
						object.put("Platform", getPlatformInt());
						object.put("Version", counter.getVersion());
						object.put("ServiceId", counter.getServiceId());
						object.put("Date", counter.getDate());
						object.put("Quantity", counter.getCounter());
					}
					catch (JSONException e)
					{
					}

					// If a put above throws, the object is still added with only the fields set
					// before the failure.
					data.put(object);
				}

				return doPutRequest("/putprovisioning", data, Helper.FormatType.json);
			}

			@Override
			protected void onPostExecute(String result)
			{
				try
				{
					if (result == null || result.equals(""))
					{
						throw new Exception();
					}

					JSONObject jsonObject = new JSONObject(result);

					if(jsonObject.has("ReturnCode"))
					{
						int returnCode = jsonObject.getInt("ReturnCode");
						
						if(returnCode == 0)
							ProvisioningCounter.setCountersTransferred(counters, mContext);
					}
				}
				catch (Exception e)
				{
				}
			}
		}.execute();
	}

    /**
     * Filters the locations to recent points, formats each as a text record, and sends them to the
     * gateway in batches of up to 25. The callback always gets exactly one result: Success, or
     * UnknownError from the first failed batch or from cancellation.
     */
    @Override
    public void transferFloatingCarData(final ArrayList<Location> locations, final FloatingCarDataCallback callback)
    {
        new AsyncTask<Void, Void, Error>()
        {
            @Override
            protected Error doInBackground(Void... voids)
            {
                ArrayList<String> phs = new ArrayList<String>();
                
                SimpleDateFormat inrixDateFormat = Helper.getInrixDateFormat();
    
                for (Location location : locations)
                {
                    //skip points older than 15 minutes
                    if((location.getTime() <= (System.currentTimeMillis() - (15 * 60 * 1000))))
                        continue;
                    
                    // Helper.getInrixDateFormat gives the timestamp format the gateway expects.
                    String timeStamp = inrixDateFormat.format(new Date(location.getTime()));
                    
                    //latitude|longitude|heading|speed|timestamp
    
                    float speed = location.getSpeed() * 2.23694f;        //m/s to mph
    
                    // Locale.US keeps '.' as the decimal mark, which the '|'-separated format
                    // needs; bearing is truncated to whole degrees, and speed is converted from
                    // m/s, so 10 m/s becomes 22.3694.
                    phs.add(String.format(Locale.US, "%f|%f|%d|%f|%s", location.getLatitude(), location.getLongitude(), (int) location.getBearing(), speed, timeStamp));
                }
    
                // With no recent points nothing is sent and the gateway is not contacted, yet the
                // result is still Success.
                if (phs.size() > 0)
                {
                    // May run both authentication requests first when the cached token is missing
                    // or invalid.
                    mInrixParameters = getInrixParameters();
    
                    int i = 0;
    
                    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    
                    // Each outer pass builds one batch of up to 25 records: 60 points give batches
                    // of 25, 25 and 10, so three requests.
                    while (i < phs.size())
                    {
                        StringBuilder phsString = new StringBuilder();
    
                        int j = 0;
    
                        while (i < phs.size() && j < 25)
                        {
                            phsString.append(phs.get(i));
                            
                            // A comma goes between records but not after a batch's 25th record or
                            // the last record overall, so each batch reads a,b,...,y with no
                            // trailing comma.
                            if (i < phs.size() - 1 && j < 24)
                            {
                                phsString.append(",");
                            }
    
                            i++;
                            j++;
                        }
    
                        try
                        {
                            // The vehicle is identified by getDeviceIdHash rather than by the
                            // device id itself.
                            String url = String.format("%s?Action=Mobile.Send.PHS&Token=%s&anonymousvehicleid=%s&phs=%s", mInrixParameters.ApiServerUrl, mInrixParameters.Token, getDeviceIdHash(), phsString.toString());
    
                            DocumentBuilder builder = domFactory.newDocumentBuilder();
                            
                            // The reply is only checked for being parseable XML; its content is
                            // discarded, and a failure ends the loop with earlier batches already
                            // sent.
                            builder.parse(url);
                        }
                        catch (ParserConfigurationException e)
                        {
                            e.printStackTrace();
                            
                            return Error.UnknownError;
                        }
                        catch (SAXException e)
                        {
                            e.printStackTrace();
                            
                            return Error.UnknownError;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            
                            return Error.UnknownError;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            
                            return Error.UnknownError;
                        }
                    }
                }
    
                return Error.Success;
            }
    
            @Override
            protected void onPostExecute(Error error)
            {
                callback.floatingCarDataResult(error);
            }
    
            // Cancellation reports UnknownError so the callback still gets an answer.
            @Override
            protected void onCancelled()
            {
                callback.floatingCarDataResult(Error.UnknownError);
            }
        }.execute();
    }
}
