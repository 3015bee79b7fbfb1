/*
 * Describes one app-version rule: a bit mask of platforms, a build number and a comparator, which
 * together decide whether an owning service, hint or key-value collection applies to the running
 * app. Rules are parsed from JSON objects with Platform, BuildNumber and Comparator keys. They are
 * stored as appVersion rows linked to their owner through one of three id columns, and read back
 * from a cursor. appliesToCurrentAppVersion is the run-time check.
 */
package com.aldano.MobilityCard.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldano.MobilityCard.Enums.AppVersionComparator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppVersion {
    /**
     * Each platform is a single bit so platforms can be combined: the Apple pair gives 3, the
     * Android pair gives 12, and all four together give 15.
     */
    private static int AppPlatformApplePremium = 1;
    private static int AppPlatformAppleLite = 2;
    private static int AppPlatformApple = AppPlatformApplePremium | AppPlatformAppleLite;
    private static int AppPlatformAndroidPremium = 4;
    private static int AppPlatformAndroidLite = 8;
    private static int AppPlatformAndroid = AppPlatformAndroidPremium | AppPlatformAndroidLite;
    private static int AppPlatformAny = AppPlatformApple | AppPlatformAndroid;

    private int mPlatform;
    private int mVersion;
    private AppVersionComparator mComparator;

    public int getPlatform() {
        return mPlatform;
    }
    public void setPlatform(int platform) {
        this.mPlatform = platform;
    }

    public int getVersion() {
        return mVersion;
    }
    public void setVersion(int version) {
        this.mVersion = version;
    }

    public AppVersionComparator getComparator() {
        return mComparator;
    }
    public void setComparator(AppVersionComparator comparator) {
        this.mComparator = comparator;
    }

    /**
     * Passes only when the stored mask contains every bit of the given platform, and then compares
     * the build number using the comparator. Example: stored mask 12 with platform 4 gives 12 & 4
     * = 4, so the check continues, while stored mask 1 gives 0 and the rule fails. With
     * LessThanOrEqual 30, build 30 passes and build 31 fails. A null or unlisted comparator yields
     * false.
     */
    public boolean appliesToCurrentAppVersion(int platform, int version) {
        boolean result = false;

        if ((getPlatform() & platform) != platform) return false;

        if (getComparator() == AppVersionComparator.Equal) {
            result = version == getVersion();
        }
        else if (getComparator() == AppVersionComparator.GreaterThanOrEqual) {
            result = version >= getVersion();
        }
        else if (getComparator() == AppVersionComparator.LessThanOrEqual) {
            result = version <= getVersion();
        }

        return result;
    }

    public static AppVersion createFromJsonObject(JSONObject jsonObject) throws JSONException {
        AppVersion result = new AppVersion();
        if (jsonObject.has("Platform")) {
            result.setPlatform(jsonObject.getInt("Platform"));
        }
        if (jsonObject.has("BuildNumber")) {
            result.setVersion(jsonObject.getInt("BuildNumber"));
        }
        if (jsonObject.has("Comparator")) {
            result.setComparator(AppVersionComparator.fromInteger(jsonObject.getInt("Comparator")));
        }
        return result;
    }
    public static ArrayList<AppVersion> createListFromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<AppVersion> result = new ArrayList<AppVersion>();
        for(int index = 0; index < jsonArray.length(); index++) {
            JSONObject obj = jsonArray.getJSONObject(index);
            result.add(createFromJsonObject(obj));
        }
        return result;
    }
    /**
     * Inserts one appVersion row and fills only the id column that matches the relation. The
     * comparator must be set, since its value is read without a null check. With transaction
     * false, as AppService.save passes it, the insert runs inside whatever transaction the caller
     * holds. Any exception is logged and reported as false.
     */
    public boolean save(VersionRelation versionRelation, int relationId, SQLiteDatabase db, boolean transaction) {
        boolean successful = false;

        try {
            if (transaction) {
                db.beginTransaction();
            }
            ContentValues appVersionValues = new ContentValues();
            appVersionValues.put("comparator", getComparator().getValue());
            appVersionValues.put("version", getVersion());
            appVersionValues.put("platform", getPlatform());
            if (versionRelation == VersionRelation.Service) {
                appVersionValues.put("serviceId", relationId);
            }
            else if (versionRelation == VersionRelation.Hint) {
                appVersionValues.put("hintId", relationId);
            }
            else if (versionRelation == VersionRelation.KeyValueCollection) {
                appVersionValues.put("keyValueCollectionId", relationId);
            }
            db.insertOrThrow("appVersion", null, appVersionValues);
            successful = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            successful = false;
        }

        return successful;
    }

    /**
     * Reads only comparator, version and platform; the owner id columns are not copied into the
     * object.
     */
    public static AppVersion createFromCursor(Cursor cursor) {
        AppVersion result = new AppVersion();
        result.setComparator(AppVersionComparator.fromInteger(cursor.getInt(cursor.getColumnIndex("comparator"))));
        result.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
        result.setPlatform(cursor.getInt(cursor.getColumnIndex("platform")));
        return result;
    }

    public enum VersionRelation {
        Service, Hint, KeyValueCollection
    }
}
