/*
 * Represents one service entry and moves it between three forms: JSON from a feed
 * (createFromJsonObject), rows in the local SQLite tables service, serviceDisplayName, appVersion
 * and availability (saveServices and getAllServices), and run-time checks on whether it should be
 * shown. A service owns lists of AppVersion and Availability rules plus a language-to-name map.
 * Reading and writing both go through the serviceId key, with children stored in their own tables
 * and looked up by that id. saveServices replaces the whole stored set in one transaction, and
 * getAllServices rebuilds every service with its children. isValid, isActive and isExpired combine
 * status, version rules, date windows and the expiry date to decide visibility.
 */
package com.aldano.MobilityCard.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldano.MobilityCard.Database.DatabaseHelper;
import com.aldano.MobilityCard.Enums.AppServiceStatus;
import com.aldano.MobilityCard.Helpers.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields keep their type defaults until set, so an object built from JSON that lacks a key has id
 * 0, a null name, and null version, availability and display-name collections.
 */
public class AppService {
    private int mServiceId;
    private String mName;
    /**
     * Keys are language codes, taken from the serviceDisplayName language column or the keys of
     * the JSON DisplayNames object; values are the names shown for that language.
     */
    private Map<String, String> mLocalizedDisplayNames;
    private int mSortOrder;
    private String mHint;
    private ArrayList<AppVersion> mVersions;
    private ArrayList<Availability> mAvailabilities;
    /**
     * Null means no fixed expiry. When set, it makes the service expired once the date has passed,
     * and it also switches off the app-version check in isValid.
     */
    private Date expiryDate;
    private AppServiceStatus status;

    public int getServiceId() {
        return mServiceId;
    }
    public void setServiceId(int serviceId) {
        this.mServiceId = serviceId;
    }

    public String getName() {
        return mName;
    }
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Falls back in order: the device's current language code, then en, then whichever entry the
     * map yields first (a HashMap gives no defined order), and null for an empty map. For example,
     * with entries de and en on a French device, the en name is returned. The map must already be
     * set, as createFromCursor always does.
     */
    public String getLocalizedDisplayName() {
        return mLocalizedDisplayNames.containsKey(Locale.getDefault().getLanguage()) ? mLocalizedDisplayNames.get(Locale.getDefault().getLanguage()) :
               mLocalizedDisplayNames.containsKey("en") ? mLocalizedDisplayNames.get("en") :
                       mLocalizedDisplayNames.size() > 0 ? mLocalizedDisplayNames.get(mLocalizedDisplayNames.keySet().toArray()[0]) : null;
    }
    private Map<String, String> getLocalizedDisplayNames() {
        return mLocalizedDisplayNames;
    }
    public void setLocalizedDisplayNames(Map<String, String> localizedDisplayNames) {
        this.mLocalizedDisplayNames = localizedDisplayNames;
    }

    public int getSortOrder() {
        return mSortOrder;
    }
    public void setSortOrder(int sortOrder) {
        this.mSortOrder = sortOrder;
    }

    public String getHint() {
        return mHint;
    }
    public void setHint(String hint) {
        this.mHint = hint;
    }

    public ArrayList<AppVersion> getVersions() {
        return mVersions;
    }
    public void setVersions(ArrayList<AppVersion> versions) {
        this.mVersions = versions;
    }

    public ArrayList<Availability> getAvailabilities() {
        return mAvailabilities;
    }
    public void setAvailabilities(ArrayList<Availability> availabilities) {
        this.mAvailabilities = availabilities;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public AppServiceStatus getStatus() {
        return status;
    }

    public void setStatus(AppServiceStatus status) {
        this.status = status;
    }

    /**
     * Loads every row of the service table in whatever order SQLite returns them, since no
     * ordering is requested. Each row is completed by createFromCursor, which reuses the same open
     * database, so the helper is closed only after all child queries have run.
     */
    public static ArrayList<AppService> getAllServices(Context context) {
        ArrayList<AppService> result = new ArrayList<AppService>();

        DatabaseHelper mDbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("service", null, null, null, null, null, null);
        while(cursor.moveToNext()) {
            AppService service = createFromCursor(cursor, db);

            result.add(service);
        }
        cursor.close();
        mDbHelper.close();

        return result;
    }
    /**
     * Builds one service from the current row of the service cursor, then runs three more queries
     * on serviceDisplayName, appVersion and availability, filtered by that row's serviceId. The
     * three collections are always set, possibly empty and never null, unlike objects built from
     * JSON.
     */
    private static AppService createFromCursor(Cursor cursor, SQLiteDatabase db) {
        AppService result = new AppService();
        result.setServiceId(cursor.getInt(cursor.getColumnIndex("serviceId")));
        result.setName(cursor.getString(cursor.getColumnIndex("name")));
        result.setSortOrder(cursor.getInt(cursor.getColumnIndex("sortOrder")));
        result.setHint(cursor.getString(cursor.getColumnIndex("hint")));
        result.setStatus(AppServiceStatus.fromInteger(cursor.getInt(cursor.getColumnIndex("status"))));

        SimpleDateFormat sdf = Helper.getUtcDateFormat();
        // An unparseable expiry string is logged and the expiry stays null, so the service is then
        // treated as having no expiry date.
        try {
            String expiryDate = cursor.getString(cursor.getColumnIndex("expiryDate"));
            if (expiryDate != null) {
                result.setExpiryDate(sdf.parse(expiryDate));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        HashMap<String, String> localizedNames = new HashMap<String, String>();
        // The same where clause and argument serve all three child tables, because each one links
        // to its service through a serviceId column.
        String whereClause = "serviceId = ?";
        String[] whereArgs = new String[] { String.valueOf(result.getServiceId()) };
        Cursor serviceDisplayNameCursor = db.query("serviceDisplayName", null, whereClause, whereArgs, null, null, null);
        while(serviceDisplayNameCursor.moveToNext())
        {
            // A second row with the same language for this service overwrites the earlier name in
            // the map.
            localizedNames.put(
                serviceDisplayNameCursor.getString(serviceDisplayNameCursor.getColumnIndex("language")),
                serviceDisplayNameCursor.getString(serviceDisplayNameCursor.getColumnIndex("displayName")));
        }
        serviceDisplayNameCursor.close();
        result.setLocalizedDisplayNames(localizedNames);

        Cursor versionsCursor = db.query("appVersion", null, whereClause, whereArgs, null, null, null);
        ArrayList<AppVersion> versions = new ArrayList<AppVersion>();
        while(versionsCursor.moveToNext())
        {
            versions.add(AppVersion.createFromCursor(versionsCursor));
        }
        versionsCursor.close();
        result.setVersions(versions);

        Cursor availabilitiesCursor = db.query("availability", null, whereClause, whereArgs, null, null, null);
        ArrayList<Availability> availabilities = new ArrayList<Availability>();
        while(availabilitiesCursor.moveToNext())
        {
            availabilities.add(Availability.createFromCursor(availabilitiesCursor));
        }
        availabilitiesCursor.close();
        result.setAvailabilities(availabilities);

        return result;
    }

    /**
     * Replaces all stored services with the given list inside one transaction. Rows in
     * availability and appVersion are deleted only where serviceId is not null, so rows owned
     * through hintId or keyValueCollectionId survive, while every display-name and service row is
     * removed. The transaction is marked successful only if every save returns true; otherwise, or
     * on an exception, endTransaction rolls it back and the earlier services remain.
     */
    public static void saveServices(ArrayList<AppService> services, Context context) {
        DatabaseHelper mDbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        try {
            db.beginTransaction();

            boolean successful = true;
            String isNotNullWhereClause = "serviceId IS NOT NULL";
            db.delete("availability", isNotNullWhereClause, null);
            db.delete("appVersion", isNotNullWhereClause, null);
            db.delete("serviceDisplayName", null, null);
            db.delete("service", null, null);
            // The non-short-circuit &= keeps saving later services after a failure, but a single
            // false still prevents the commit.
            for(AppService service : services) {
                successful &= service.save(db);
            }

            if (successful) {
                db.setTransactionSuccessful();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            db.endTransaction();
            mDbHelper.close();
        }
    }
    /**
     * Inserts this service row, its display names and its child rules without opening a
     * transaction of its own, so it runs inside the one begun by saveServices. Status and the
     * display-name map are used without null checks and must be set; null versions or
     * availabilities are simply skipped. Returns false when any child save fails or any insert
     * throws.
     */
    private boolean save(SQLiteDatabase db) {
        boolean successful = false;

        try {
            ContentValues serviceValues = new ContentValues();
            serviceValues.put("serviceId", getServiceId());
            serviceValues.put("name", getName());
            serviceValues.put("sortOrder", getSortOrder());
            serviceValues.put("status", getStatus().getValue());
            serviceValues.put("hint", getHint());
            if (getExpiryDate() != null) {
                SimpleDateFormat sdf = Helper.getUtcDateFormat();
                serviceValues.put("expiryDate", sdf.format(getExpiryDate()));
            }
            // insertOrThrow turns a failed insert into an exception, which the catch below maps to
            // a false result.
            db.insertOrThrow("service", null, serviceValues);

            for(String language : getLocalizedDisplayNames().keySet()) {
                ContentValues serviceDisplayNameValues = new ContentValues();
                serviceDisplayNameValues.put("serviceId", getServiceId());
                serviceDisplayNameValues.put("language", language);
                serviceDisplayNameValues.put("displayName", getLocalizedDisplayNames().get(language));
                db.insertOrThrow("serviceDisplayName", null, serviceDisplayNameValues);
            }

            // Set only after the service and name inserts succeed, so the child results can only
            // lower it from here.
            successful = true;
            if (getVersions() != null) {
                for (AppVersion version : getVersions()) {
                    // Passing false makes the child insert join the transaction already open on db
                    // instead of starting another one.
                    successful &= version.save(AppVersion.VersionRelation.Service, getServiceId(), db, false);
                }
            }
            if (getAvailabilities() != null) {
                for (Availability availability : getAvailabilities()) {
                    successful &= availability.save(Availability.AvailabilityRelation.Service, getServiceId(), db, false);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            successful = false;
        }

        return successful;
    }

    /**
     * Converts the elements in array order. A non-object element makes getJSONObject throw
     * JSONException, and then no list is returned.
     */
    public static ArrayList<AppService> createListFromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<AppService> result = new ArrayList<AppService>();
        for(int index = 0; index < jsonArray.length(); index++) {
            JSONObject obj = jsonArray.getJSONObject(index);
            result.add(createFromJsonObject(obj));
        }
        return result;
    }
    /**
     * Every JSON key is optional. Absent keys leave the field at its default, and null
     * DisplayNames, Hints, AppVersions or Availabilities leave those collections null. Id maps to
     * serviceId, and Status is converted through AppServiceStatus.fromInteger.
     */
    public static AppService createFromJsonObject(JSONObject jsonObject) throws JSONException {
        AppService result = new AppService();
        if (jsonObject.has("Id")) {
            result.setServiceId(jsonObject.getInt("Id"));
        }
        if (jsonObject.has("Name")) {
            result.setName(jsonObject.getString("Name"));
        }
        if (jsonObject.has("SortOrder")) {
            result.setSortOrder(jsonObject.getInt("SortOrder"));
        }
        if (jsonObject.has("Status")) {
            result.setStatus(AppServiceStatus.fromInteger(jsonObject.getInt("Status")));
        }
        if (jsonObject.has("ExpiryDate")) {
            SimpleDateFormat sdf = Helper.getUtcDateFormat();
            try {
                String expiryDate = jsonObject.getString("ExpiryDate");
                if (expiryDate != null) {
                    result.setExpiryDate(sdf.parse(expiryDate));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (jsonObject.has("DisplayNames") && !jsonObject.isNull("DisplayNames")) {
            HashMap<String, String> localizedDisplayNames = new HashMap<String, String>();
            JSONObject displayNames = jsonObject.getJSONObject("DisplayNames");
            Iterator<String> i = displayNames.keys();
            while(i.hasNext()) {
                String key = i.next();
                localizedDisplayNames.put(key, displayNames.getString(key));
            }
            result.setLocalizedDisplayNames(localizedDisplayNames);
        }
        // Hints arrive as a language map, but only the de entry is kept, as the single hint.
        // Entries whose value is null are dropped first, so a null de hint leaves the hint unset.
        if(jsonObject.has("Hints") && !jsonObject.isNull("Hints")) {
            HashMap<String, String> localizedHints = new HashMap<String, String>();
            JSONObject hints = jsonObject.getJSONObject("Hints");
            Iterator<String> i = hints.keys();
            while(i.hasNext()) {
                String key = i.next();
                if (!hints.isNull(key)) {
                    localizedHints.put(key, hints.getString(key));
                }
            }
            // TODO: Einbauen von lokalisierten Hints in App
            if (localizedHints.containsKey("de") ) {
                result.setHint(localizedHints.get("de"));
            }
        }
        if (jsonObject.has("AppVersions") && !jsonObject.isNull("AppVersions")) {
            result.setVersions(AppVersion.createListFromJsonArray(jsonObject.getJSONArray("AppVersions")));
        }
        if (jsonObject.has("Availabilities") && !jsonObject.isNull("Availabilities")) {
            result.setAvailabilities(Availability.createListFromJsonArray(jsonObject.getJSONArray("Availabilities")));
        }
        return result;
    }

    /**
     * Decides whether the service should be offered for a platform bit and an app build number.
     * Invisible services are never valid. Version rules are checked only when a version list
     * exists and no expiry date is set; an empty list passes, otherwise at least one rule must
     * match. After that, every availability window must contain the current time. Example: the
     * rule [platform 12, GreaterThanOrEqual 50] with platform 4 and build 60 passes, because 12 &
     * 4 is 4 and 60 >= 50; with build 40 the method returns false.
     */
    public boolean isValid(int platform, int appVersion) {
        boolean result = false;

        if (getStatus() != AppServiceStatus.Invisible) {
            if (getVersions() != null && getExpiryDate() == null) {
                boolean appliesToCurrentVersion = getVersions().size() == 0;
                for(AppVersion version : getVersions()) {
                    appliesToCurrentVersion |= version.appliesToCurrentAppVersion(platform, appVersion);
                }
                if (!appliesToCurrentVersion) {
                    return result;
                }
            }

            if (getAvailabilities() != null) {
                // Starts true so that an empty availability list passes; the loop stops at the
                // first window that does not contain the current time.
                boolean appliesToCurrentDate = true;
                for (Availability availability : getAvailabilities()) {
                    appliesToCurrentDate = availability.appliesToCurrentDate();
                    if (!appliesToCurrentDate) {
                        break;
                    }
                }
                if (!appliesToCurrentDate) {
                    return result;
                }
            }

            result = true;
        }
        return result;
    }

    /**
     * Active means neither Inactive nor Invisible and not expired for the platform. The Expired
     * status is checked only inside isExpired, so for platform 4 a service with status Expired
     * still counts as active.
     */
    public boolean isActive(int platform) {
        return getStatus() != AppServiceStatus.Inactive && getStatus() != AppServiceStatus.Invisible && !isExpired(platform);
    }

    /**
     * Returns true when the status is Expired or the expiry date lies before the current moment.
     * With any other status and a null expiry date, the service never expires.
     */
    public boolean isExpired(int platform) {
        boolean expired = false;
        // 4 is the Android premium platform, which never expires
        if (platform != 4) {
            if (getStatus() == AppServiceStatus.Expired) {
                expired = true;
            }
            else if (getExpiryDate() != null) {
                // Both calendars use the default time zone, but before compares absolute instants,
                // so the zone does not change the result.
                Calendar today = Calendar.getInstance();
                today.setTime(new Date());
                Calendar expires = Calendar.getInstance();
                expires.setTime(getExpiryDate());

                if (expires.before(today)) {
                    expired = true;
                }
            }
        }
        return expired;
    }
}
