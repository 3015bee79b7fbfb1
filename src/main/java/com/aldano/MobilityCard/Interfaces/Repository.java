package com.aldano.MobilityCard.Interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.aldano.MobilityCard.Enums.AppServiceStatus;
import com.aldano.MobilityCard.Enums.Error;
import com.aldano.MobilityCard.Helpers.Environment;
import com.aldano.MobilityCard.Helpers.Helper;
import com.aldano.MobilityCard.Model.AppService;
import com.aldano.MobilityCard.Model.AppVersion;
import com.aldano.MobilityCard.Model.Availability;
import com.aldano.MobilityCard.Model.Hint;
import com.aldano.MobilityCard.Model.InrixParameters;
import com.aldano.MobilityCard.Model.LocalizedKeyValuePair;
import com.aldano.MobilityCard.Model.LocalizedValue;
import com.aldano.MobilityCard.Model.ProvisioningCounter;
import com.aldano.MobilityCard.Model.Trip;
import com.aldano.MobilityCard.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Holds services, hints, key-value pairs, platform and device id. Observers receive
 * ObserverInitialization or ObserverServices as the argument. Subclasses supply the remote calls,
 * and this constructor already calls loadConfiguration and transferProvisioning, so those run
 * before the subclass's own fields are initialized.
 */
public abstract class Repository extends Observable implements Serializable {

	public static final String MobilityCardPreferences = "MobilityCardPreferences";
	private static final String MobilityCardTermsOfUseAccepted = "termsOfUseAccepted";
	private static final String MobilityCardLastBackendChange = "lastBackendChange";
	private static final String MobilityCardPlatform = "platform";
	/**
	 * Stored platform names, which getPlatformInt maps to 4 (Premium) and 8 (Lite).
	 */
	private static final String MobilityCardPlatformLite = "AndroidLite";
	private static final String MobilityCardPlatformPremium = "AndroidPremium";
	private static final String MobilityCardDeviceId = "deviceId";

	public static final String ObserverInitialization = "ObserverInitialization";
	public static final String ObserverServices = "ObserverServices";

	public static final String ResourceLicense = "License";
	public static final String ResourceImprint = "Imprint";
	public static final String ResourceTermsOfUse = "TermsOfUse";

	protected final Context mContext;

	private ArrayList<AppService> mServices;
	private ArrayList<Hint> mHints;
	private ArrayList<LocalizedKeyValuePair> mKeyValuePairs;

	private boolean mIsInitCompleted = false;
	private boolean mIsTermsOfUseAccepted;
	private String mLastBackendChange;
	private final String mDeviceId;
	private final String mDeviceIdHash;
	private String mPlatform;
	private final Map<String, String> mKeyValues = new HashMap<String, String>();

	// Constructor
	protected Repository(Context context, final RepositoryCallback callback) {

		// Initialize repository
		mContext = context;

		// Load terms of use "Terms of use" from preferences
		SharedPreferences preferences = context.getSharedPreferences(MobilityCardPreferences, Context.MODE_PRIVATE);
		// Writes the default false on first run so the key exists from then on.
		if (!preferences.contains(MobilityCardTermsOfUseAccepted)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(MobilityCardTermsOfUseAccepted, false);
			editor.apply();
		}
		mIsTermsOfUseAccepted = preferences.getBoolean(MobilityCardTermsOfUseAccepted, false);

		// Load value "LastBackendChange" from preferences
		if (!preferences.contains(MobilityCardLastBackendChange)) {
			SharedPreferences.Editor editor = preferences.edit();
			// SharedPreferences treats a null string as a removal, so this key stays absent until
			// setLastBackendChange stores a non-null value.
			editor.putString(MobilityCardLastBackendChange, null);
			editor.apply();
		}
		mLastBackendChange = preferences.getString(MobilityCardLastBackendChange, null);

		// Load value "Platform" from preferences
		if (!preferences.contains(MobilityCardPlatform)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(MobilityCardPlatform, MobilityCardPlatformLite);
			editor.apply();
		}
		// Lite is the default until the backend or a coupon changes it.
		mPlatform = preferences.getString(MobilityCardPlatform, MobilityCardPlatformLite);

		// Load device Id
		String deviceId = null;

		// 1. Try to load the device Id from the telephony manager if none is stored, otherwise from preferences
		if (!preferences.contains(MobilityCardDeviceId)) {
			final TelephonyManager telephonyManager;
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// This returns null when no device id is available, which the fallback below handles.
			deviceId = telephonyManager.getDeviceId();

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(MobilityCardDeviceId, deviceId);
			editor.apply();
		} else {
			deviceId = preferences.getString(MobilityCardDeviceId, null);
		}

		// 2. Fall back to the Android Id
		if (deviceId == null || deviceId.equalsIgnoreCase("")) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(MobilityCardDeviceId, deviceId);
			editor.apply();
		}

		mDeviceId = deviceId;
		// Hex MD5 of the id, as produced by md5 below.
		mDeviceIdHash = Repository.md5(mDeviceId);

		// If value "LastBackendChange" is null (1st start), start here
		if (mLastBackendChange == null) {

			// Load hints, services and key value pairs from resources
			this.loadDefaultConfigurationToDatabase();
		}

		// Load services from storage
		mServices = AppService.getAllServices(mContext);

		// Load hints from storage
		mHints = Hint.getAllHints(mContext);

		// Load key-value pairs from storage
		mKeyValuePairs = LocalizedKeyValuePair.getAllKeyValuePairs(mContext);

		// If value "LastBackendChange" is null (1st start), start here
		if (mLastBackendChange == null) {

			// A successful remote load stores a non-null LastBackendChange, so later starts take
			// the else branch.
			initialize();

		} else {

			// Set the initialization to "completed"
			this.setInitCompleted();

			// If there are provisioning counters for transferring, start transferring them
			transferProvisioningIfNeeded();
		}
	}

	protected Repository(Context context) {
		this(context, null);
	}

	// Transfers provisioning in case there are counters for transferring
	private void transferProvisioningIfNeeded() {

		// Get all provisioning counters for transferring
		ArrayList<ProvisioningCounter> counters = getProvisioningCountersForTransfer();

		// If there are counters for transferring, transfer them
		if (counters.size() > 0) {

			// Transfer provisioning
			transferProvisioning(counters);
		}
	}

	private void initialize() {

		// Load all required configurations
		loadConfiguration(new ConfigurationCallback() {
			@Override
			public void configurationResult(Error error) {

				// If the configuration has been received successfully, set value "LastBackendChange" to
				// "now"
				if (error == Error.Success) {
					// "now" is only a marker; what matters to the constructor is that the value is
					// non-null.
					Repository.this.setLastBackendChange("now");
				}

				// Set initialization completed
				Repository.this.setInitCompleted();

			}
		}, true);
	}

	// Returns an additional value by a certain key
	public String getValue(String key) {

		// Returns null both for missing keys and for keys stored with a null value.
		if (mKeyValues.containsKey(key)) {
			return mKeyValues.get(key);
		} else {
			return null;
		}
	}

	// Sets an additional value by a certain key
	public void setValue(String key, String value) {

		mKeyValues.put(key, value);
	}

	// Get the value "LastBackendChange"
	protected String getLastBackendChange() {

		return mLastBackendChange;
	}

	// Indicates, if the terms of use has been accepted
	public boolean isTermsOfUseAccepted() {

		return mIsTermsOfUseAccepted;
	}

	// Set the terms of use as accepted
	public void setTermsOfUseAccepted() {

		mIsTermsOfUseAccepted = true;

		SharedPreferences preferences = mContext.getSharedPreferences(MobilityCardPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(MobilityCardTermsOfUseAccepted, true);
		// commit writes synchronously, so the acceptance is persisted before this method returns.
		editor.commit();
	}

	// Set the value "LastBackendChange"
	protected void setLastBackendChange(String lastBackendChange) {

		mLastBackendChange = lastBackendChange;

		SharedPreferences preferences = mContext.getSharedPreferences(MobilityCardPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(MobilityCardLastBackendChange, lastBackendChange);
		editor.commit();
	}

	// Indicates, if initialization of the repository is completed
	public boolean isInitCompleted() {
		return mIsInitCompleted;
	}

	// Sets the initialization as completed
	void setInitCompleted() {

		// Observable ignores notifyObservers unless setChanged was called first.
		mIsInitCompleted = true;

		// Notify initialization completed
		setChanged();
		notifyObservers(ObserverInitialization);
	}

	// Handle load configuration response
	protected void handleLoadConfigurationResponse(String response) throws JSONException {

		// All three sections are required, because getJSONObject throws when one is missing.
		// Sections handled before the missing one stay applied and saved.
		JSONObject jObj = new JSONObject(response);

		JSONObject jServices = jObj.getJSONObject("GetServicesModel");
		handleLoadServicesResponse(jServices);

		JSONObject jKeyValuePairs = jObj.getJSONObject("GetKeyValuesModel");
		handleLoadKeyValuePairsResponse(jKeyValuePairs);

		JSONObject jHints = jObj.getJSONObject("GetHintsModel");
		handleLoadHintsResponse(jHints);
	}

	// Handle load services response
	void handleLoadServicesResponse(JSONObject response) throws JSONException {

		// The backend code overrides the stored platform, including Premium set by a coupon.
		int platform = response.getInt("Platform");
		String platformString = getPlatformString(platform);

		if (!mPlatform.equals(platformString)) {
			mPlatform = platformString;

			SharedPreferences preferences = mContext.getSharedPreferences(MobilityCardPreferences, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(MobilityCardPlatform, mPlatform);
			editor.commit();
		}

		JSONArray jArray = response.getJSONArray("Services");
		ArrayList<AppService> services = AppService.createListFromJsonArray(jArray);
		// An empty service list keeps the current services and sends no notification.
		if (services.size() > 0) {
			// In the Kons environment a DEBUG entry with id 99999 and sort order 100 is added
			// before saving.
			if (Environment.isKons()) {
				AppService debugService = new AppService();
				debugService.setName("DEBUG");

				HashMap<String, String> localizedDisplayNames = new HashMap<>();
				localizedDisplayNames.put("de", "DEBUG");
				debugService.setLocalizedDisplayNames(localizedDisplayNames);

				debugService.setSortOrder(100);
				debugService.setServiceId(99999);
				debugService.setStatus(AppServiceStatus.Available);

				services.add(debugService);
			}
			mServices = services;
			AppService.saveServices(mServices, mContext);

			// Notify services loaded
			setChanged();
			notifyObservers(ObserverServices);
		}
	}

	/**
	 * Code 4 maps to Premium and 8 to Lite; any other code maps to Premium.
	 */
	private String getPlatformString(int platform) {

		switch (platform) {
		case 4:
			return MobilityCardPlatformPremium;
		case 8:
			return MobilityCardPlatformLite;
		}

		return MobilityCardPlatformPremium;
	}

	/**
	 * Inverse of getPlatformString: anything other than Premium reports 8.
	 */
	public int getPlatformInt() {

		if (mPlatform.equals(MobilityCardPlatformPremium)) {
			return 4;
		} else { // MobilityCardPlatformLite
			return 8;
		}
	}

	public void setPlatformToPremium() {

		SharedPreferences preferences = mContext.getSharedPreferences(MobilityCardPreferences, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(MobilityCardPlatform, MobilityCardPlatformPremium);
		editor.commit();

		mPlatform = MobilityCardPlatformPremium;
	}

	// Handle load key value pairs response
	void handleLoadKeyValuePairsResponse(JSONObject response) throws JSONException {

		JSONArray jArray = response.getJSONArray("KeyValues");
		ArrayList<LocalizedKeyValuePair> keyValuePairs = LocalizedKeyValuePair.createListFromJsonArray(jArray);
		// An empty list keeps the previous pairs.
		if (keyValuePairs.size() > 0) {
			mKeyValuePairs = keyValuePairs;
			LocalizedKeyValuePair.saveKeyValuePairs(mKeyValuePairs, mContext);
		}
	}

	// Handle load hints response
	void handleLoadHintsResponse(JSONObject response) throws JSONException {

		JSONArray jArray = response.getJSONArray("Hints");
		// Unlike services and key-value pairs, hints are replaced even by an empty list.
		mHints = Hint.createListFromJsonArray(jArray);
		Hint.saveHints(mHints, mContext);
	}

	protected void handleCheckCouponCodeResponse(String response, CouponCheckedCallback callback) throws JSONException {

		JSONObject jObj = new JSONObject(response);

		// A missing or null IsSuccess counts as failure. The callback must be non-null.
		if (!jObj.isNull("IsSuccess") && jObj.getBoolean("IsSuccess")) {

			if (!mPlatform.equals(MobilityCardPlatformPremium)) {
				mPlatform = MobilityCardPlatformPremium;

				SharedPreferences preferences = mContext.getSharedPreferences(MobilityCardPreferences, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(MobilityCardPlatform, mPlatform);
				editor.commit();
			}

			callback.couponCodeChecked(Error.Success);

		} else {

			callback.couponCodeChecked(Error.UnknownError);

		}

	}

	// Returns the valid hints from the repository in a descending sort order
	public ArrayList<Hint> getHints() {

		// Keeps hints valid for the platform code and app versionCode. If package info cannot be
		// read, every hint is kept.
		ArrayList<Hint> hints = new ArrayList<Hint>();
		for (Hint hint : mHints) {
			try {
				if (hint.isValid(this.getPlatformInt(), mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode)) {
					hints.add(hint);
				}
			} catch (PackageManager.NameNotFoundException e) {
				hints.add(hint);
			}
		}
		// Descending order: a higher sortOrder comes first.
		Collections.sort(hints, new Comparator<Hint>() {
			@Override
			public int compare(Hint lhs, Hint rhs) {
				return Integer.valueOf(rhs.getSortOrder()).compareTo(Integer.valueOf(lhs.getSortOrder()));
			}
		});
		return hints;
	}

	// Returns the valid services list from the repository in an ascending sort order
	public ArrayList<AppService> getServices() {

		ArrayList<AppService> services = new ArrayList<AppService>();
		// Same filter as getHints: if package info cannot be read, every service is kept.
		for (AppService service : mServices) {
			try {
				if (service.isValid(this.getPlatformInt(), mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode)) {
					services.add(service);
				}
			} catch (PackageManager.NameNotFoundException e) {
				services.add(service);
			}
		}
		// Ascending order: a lower sortOrder comes first.
		Collections.sort(services, new Comparator<AppService>() {
			@Override
			public int compare(AppService lhs, AppService rhs) {
				return Integer.valueOf(lhs.getSortOrder()).compareTo(Integer.valueOf(rhs.getSortOrder()));
			}
		});
		return services;
	}

	// Returns the services display name from the repository which is compared by a certain service name
	public String getServiceDisplayName(String serviceName) {

		// Returns the first service whose name matches, or null if none does.
		for (AppService service : mServices) {
			if (service.getName().equals(serviceName)) {
				return service.getLocalizedDisplayName();
			}
		}

		return null;
	}

	protected String getDeviceId() {

		return mDeviceId;
	}

	protected String getDeviceIdHash() {

		return mDeviceIdHash;
	}

	// Returns the platform
	public String getPlatform() {
		return mPlatform;
	}

	// Returns a key-value pair value, if valid for the current client
	public String getValueForKey(String key) {

		// An appVersion of 0 means the version is unknown, and then the lookup returns null.
		int appVersion = 0;
		try {
			appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (mKeyValuePairs != null && appVersion != 0) {
			for (LocalizedKeyValuePair kvp : mKeyValuePairs) {
				if (key.equals(kvp.getKey()) && kvp.getValues() != null) {
					String defaultValue = null;
					String liveValue = null;

					// A default value is remembered but does not end the scan. The first
					// non-default value that passes both checks wins, and it is used ahead of the
					// default. Only the "de" text is read.
					for (LocalizedValue value : kvp.getValues()) {
						if (value.isDefault()) {
							defaultValue = value.getLocalizedValues().get("de");
							continue;
						}

						boolean valid = true;

						if (value.getVersions() != null) {
							// A null or empty version list means no restriction; otherwise at
							// least one version must apply.
							valid = value.getVersions().size() == 0;
							for (AppVersion version : value.getVersions()) {
								valid |= version.appliesToCurrentAppVersion(this.getPlatformInt(), appVersion);
							}
							if (value.getVersions().size() > 0 && !valid) {
								continue;
							}
						}

						if (value.getAvailabilities() != null) {
							// valid is reassigned here, so the availability check does not depend
							// on the version result. A null or empty list again means no
							// restriction.
							valid = value.getAvailabilities().size() == 0;
							for (Availability availability : value.getAvailabilities()) {
								valid |= availability.appliesToCurrentDate();
							}
							if (value.getAvailabilities().size() > 0 && !valid) {
								continue;
							}
						}

						liveValue = value.getLocalizedValues().get("de");
						break;
					}

					// Only the first pair with a matching key is consulted.
					return (liveValue != null) ? liveValue : defaultValue;
				}
			}
		}
		return null;
	}

	// Loads a resource, which can be defined by a certain key. Tries to load the resource, if not
	// available, uses the default resource from app
	public void loadResource(final String key, final ResourceReceivedCallback callback) {

		// The callback always receives Error.Success. On failure it gets the bundled text, which
		// exists only for the three Resource* keys.
		this.getResource(key, new ResourceReceivedCallback() {
			@Override
			public void resourceReceived(String resource, Error error) {

				// If resource has not been received successfully, use default resource from app
				if (error != Error.Success) {

					int resourceId = 0;

					if (key.equals(ResourceTermsOfUse)) {
						resourceId = R.raw.defaultresource_termsofuse;
					} else if (key.equals(ResourceImprint)) {
						resourceId = R.raw.defaultresource_imprint;
					} else if (key.equals(ResourceLicense)) {
						resourceId = R.raw.defaultresource_license;
					}

					StringBuilder resourceString = new StringBuilder();
					InputStream is = mContext.getResources().openRawResource(resourceId);

					try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
						String line = reader.readLine();
						while (line != null) {
							// readLine strips line terminators, so the bundled text is joined
							// without line breaks.
							resourceString.append(line);

							line = reader.readLine();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					resource = resourceString.toString();
				}

				callback.resourceReceived(resource, Error.Success);
			}
		});
	}

	// Load the data from the embedded GetConfiguration JSON file
	private void loadDefaultConfigurationToDatabase() {

		StringBuilder resourceString = new StringBuilder();
		InputStream is = mContext.getResources().openRawResource(R.raw.defaultgetconfiguration);

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
			String line = reader.readLine();

			// Replace the placeholder data in the embedded JSON file
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// Adding to DAY_OF_MONTH rolls into the next month. For example, the 20th plus 30 days
			// gives the 20th of a month after a 30-day month, or the 19th after a 31-day month.
			cal.add(Calendar.DAY_OF_MONTH, 30);
			String sysDate30 = Helper.getUtcDateFormat().format(cal.getTime());

			while (line != null) {

				// replaceAll takes a regex; this placeholder contains no regex metacharacters.
				resourceString.append(line.replaceAll("_sysdate30_", sysDate30));

				line = reader.readLine();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		// After an IOException the partly read text is still parsed. A JSONException is only
		// printed, and sections handled before it stay saved.
		try {
			// Handle the loaded JSON-data
			handleLoadConfigurationResponse(resourceString.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Increments the provisioning counter for a certain service id
	public void incrementProvisioningCounter(final int serviceId) {

		// Runs the storage write off the calling thread. Callers get no completion signal.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				ProvisioningCounter.incrementCounter(serviceId, mContext);
				return null;
			}
		}.execute();
	}

	// Get all provisioning counters from storage that can be transferred
	public ArrayList<ProvisioningCounter> getProvisioningCountersForTransfer() {

		return ProvisioningCounter.getCountersForTransfer(mContext);
	}

	// Transfers provisioning counters
	protected abstract void transferProvisioning(ArrayList<ProvisioningCounter> counters);

	// Transfers the floating car data
	public abstract void transferFloatingCarData(ArrayList<Location> locations, final FloatingCarDataCallback callback);

	// Performs a search request from given parameters
	protected abstract String search(final String word, final Helper.SearchType type, final Helper.FormatType format) throws IOException, ParserConfigurationException, SAXException;

	// Loads the services, key-value pairs and hints configuration
	public abstract void loadConfiguration(final ConfigurationCallback callback, boolean loadAll);

	// Returns a resource by a certain key
	protected abstract void getResource(String key, ResourceReceivedCallback callback);

	// Loads the required INRIX parameters
	public abstract InrixParameters getInrixParameters();

	// Checks a certain coupon code
	public abstract void checkCouponCode(final String couponText, final CouponCheckedCallback callback);

	// Returns the finished trip details
	public abstract Trip getTrip();

	/**
	 * Calculates the md5 of the value
	 */
	public static final String md5(String md5) {
		// Produces 32 lowercase hex characters, with each byte padded to two digits (0x0a becomes
		// "0a"). Returns "" if MD5 is unavailable.
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				String h = Integer.toHexString(((int) array[i]) & 0xFF);
				while (h.length() < 2) {
					h = "0" + h;
				}
				sb.append(h);
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	// Callback for loading resources
	public static interface ResourceReceivedCallback {
		void resourceReceived(String resource, Error error);
	}

	/**
	 * Inside Repository this nested type shadows the package-level CouponCheckedCallback of the
	 * same name.
	 */
	public static interface CouponCheckedCallback {
		void couponCodeChecked(Error error);
	}

	public static interface RepositoryCallback {

		void remoteLoadFinished();
	}
}
