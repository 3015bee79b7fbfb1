package com.aldano.MobilityCard.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldano.MobilityCard.Database.DatabaseHelper;
import com.aldano.MobilityCard.Enums.HintAppearance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class that represents hint.
 */
public class Hint {
    /**
     * Hint identifier.
     */
    private int mHintId;

    /**
     * Values available for hint.
     */
    private Map<String, String> mLocalizedTextValues;

    /**
     * Array of AppVersion objects.
     * If empty, hint applies to all app versions.
     */
    private ArrayList<AppVersion> mVersions;

    /**
     * HintAppearance array that specifies where hint should be displayed.
     */
    private ArrayList<HintAppearance> mHintAppearances;

    /**
     * Button title translation object, e.g. "OK".
     */
    private Map<String, String> mLocalizedOkButtonTitles;

    /**
     * Optional button title translation object, e.g. "Cancel".
     */
    private Map<String, String> mLocalizedCancelButtonTitles;

    /**
     * List of special availabilities for hint.
     */
    private ArrayList<Availability> mAvailabilities;

    /**
     * Hint is displayed only once, if true.
     */
    private boolean mDisplayOnce;

    /**
     * Order number of the hint, e.g. 1.
     */
    private int mSortOrder;

    /**
     * True, if hint was displayed previously, false otherwise.
     */
    private boolean mWasDisplayed;

    /**
     * Gets hint identifier.
     *
     * @return Hint identifier.
     */
    public int getHintId() { return mHintId; }

    /**
     * Sets hint Identifier.
     *
     * @param hintId Hint identifier.
     */
    public void setHintId(int hintId) { mHintId = hintId; }

    /**
     * Gets values available for hint.
     *
     * @return Values available for hint.
     */
    public Map<String, String> getLocalizedTextValues() {
        return mLocalizedTextValues;
    }

    /**
     * Sets values available for hint.
     *
     * @param textValues Values available for hint.
     */
    public void setLocalizedTextValues(Map<String, String> textValues) {
        this.mLocalizedTextValues = textValues;
    }

    /**
     * Gets the versions which the hint applies to.
     *
     * @return The versions which hint applies to.
     */
    public ArrayList<AppVersion> getVersions() {
        return mVersions;
    }

    /**
     * Sets the versions which the hint applies to.
     *
     * @param versions The versions which hint applies to.
     */
    public void setVersions(ArrayList<AppVersion> versions) {
        this.mVersions = versions;
    }

    /**
     * Gets HintAppearance array that specifies where hint should be displayed.
     *
     * @return HintAppearance array that specifies where hint should be displayed.
     */
    public ArrayList<HintAppearance> getHintAppearances() {
        return mHintAppearances;
    }

    /**
     * Sets HintAppearance array that specifies where hint should be displayed.
     *
     * @param hintAppearances HintAppearance array that specifies where hint should be displayed.
     */
    public void setHintAppearances(ArrayList<HintAppearance> hintAppearances) {
        this.mHintAppearances = hintAppearances;
    }

    /**
     * Gets button title translation object, e.g. "OK".
     *
     * @return Button title translation object, e.g. "OK".
     */
    public Map<String, String> getLocalizedOkButtonTitles() {
        return mLocalizedOkButtonTitles;
    }

    /**
     * Sets button title translation object, e.g. "OK".
     *
     * @param okButtonTitles Button title translation object, e.g. "OK".
     */
    public void setLocalizedOkButtonTitles(
            Map<String, String> okButtonTitles) {
        this.mLocalizedOkButtonTitles = okButtonTitles;
    }

    /**
     * Gets button title translation object, e.g. "Cancel".
     *
     * @return Button title translation object, e.g. "Cancel".
     */
    public Map<String, String> getLocalizedCancelButtonTitles() {
        return mLocalizedCancelButtonTitles;
    }

    /**
     * Sets button title translation object, e.g. "Cancel".
     *
     * @param cancelButtonTitles Button title translation object, e.g. "Cancel".
     */
    public void setLocalizedCancelButtonTitles(
            Map<String, String> cancelButtonTitles) {
        this.mLocalizedCancelButtonTitles = cancelButtonTitles;
    }

    /**
     * Gets list of special availabilities for hint.
     *
     * @return List of special availabilities for hint.
     */
    public ArrayList<Availability> getAvailabilities() {
        return mAvailabilities;
    }

    /**
     * Sets list of special availabilities for hint.
     *
     * @param availabilities List of special availabilities for hint.
     */
    public void setAvailabilities(ArrayList<Availability> availabilities) {
        this.mAvailabilities = availabilities;
    }

    /**
     * Gets whether or not hint should be displayed only once.
     *
     * @return True, if hint should be displayed once, false otherwise.
     */
    public boolean isDisplayOnce() {
        return mDisplayOnce;
    }

    /**
     * Sets whether or not hint should be displayed only once.
     *
     * @param displayOnce True, if hint should be displayed once, false otherwise.
     */
    public void setDisplayOnce(boolean displayOnce) {
        this.mDisplayOnce = displayOnce;
    }

    /**
     * Gets sort order number of the hint, e.g. 1.
     *
     * @return Sort order number of the hint.
     */
    public int getSortOrder() {
        return mSortOrder;
    }

    /**
     * Sets order number of the hint, e.g. 1.
     *
     * @param sortOrder Order number of the hint.
     */
    public void setSortOrder(int sortOrder) {
        this.mSortOrder = sortOrder;
    }

    /**
     * Gets whether or not the hint was displayed previously.
     *
     * @return True, if hint was displayed previously.
     */
    public boolean isWasDisplayed() {
        return mWasDisplayed;
    }

    /**
     * Sets whether or not the hint was displayed previously.
     *
     * @param wasDisplayed Whether or not the hint was displayed previously.
     */
    public void setWasDisplayed(boolean wasDisplayed) {
        this.mWasDisplayed = wasDisplayed;
    }

    /**
     * Updates wasDisplayed property in the database.
     *
     * @param value New wasDisplayed value.
     * @param context Context of calling activity
     */
    public void updateWasDisplayed(boolean value, Context context) {
        // Writes the flag to this hint's row inside a transaction. If no row has this id, the
        // update changes nothing but still counts as success, so the in-memory flag is set anyway.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        try {
            database.beginTransaction();

            ContentValues hint = new ContentValues();
            hint.put("wasDisplayed", value ? 1 : 0);
            String whereClause = "hintId = ?";
            database.update("hint", hint, whereClause, new String[]{String.valueOf(getHintId())});

            database.setTransactionSuccessful();
            // This is only reached when the update did not throw, so on failure the object keeps
            // its previous value.
            this.setWasDisplayed(value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Commits only if setTransactionSuccessful ran; otherwise the update is rolled back.
            database.endTransaction();
            dbHelper.close();
        }
    }

    /**
     * Gets all hints from SQLite database.
     *
     * @param context Context of calling activity.
     * @return Array of Hint objects.
     */
    public static ArrayList<Hint> getAllHints(Context context) {
        // Rows come back in table order, not by sortOrder, so callers that need display order must
        // sort. Each row costs six more queries, one per child table.
        ArrayList<Hint> hints = new ArrayList<Hint>();

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        Cursor cursor = database.query("hint", null, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            Hint hint = Hint.createFromCursor(cursor, database);
            hints.add(hint);
        }

        cursor.close();
        dbHelper.close();

        return hints;
    }

    /**
     * Builds one hint from the current row plus its child rows, all matched by hintId. Every
     * collection is non-null here and empty when no rows exist. The maps are keyed by language, so
     * a second row for the same language replaces the first.
     */
    private static Hint createFromCursor(Cursor cursor, SQLiteDatabase database) {
        Hint hint = new Hint();
        hint.setHintId(cursor.getInt(cursor.getColumnIndex("hintId")));
        // Stored as an integer; any positive value reads as true.
        hint.setDisplayOnce(cursor.getInt(cursor.getColumnIndex("displayOnce")) > 0);
        hint.setSortOrder(cursor.getInt(cursor.getColumnIndex("sortOrder")));
        hint.setWasDisplayed(cursor.getInt(cursor.getColumnIndex("wasDisplayed")) > 0);

        Map<String, String> values = new HashMap<String, String>();
        String whereClause = "hintId = ?";
        String[] whereArgs = { String.valueOf(hint.getHintId()) };
        Cursor valueCursor = database.query("hintValue", null, whereClause, whereArgs, null, null, null);
        while (valueCursor.moveToNext()){
            values.put(valueCursor.getString(valueCursor.getColumnIndex("language")),
                    valueCursor.getString(valueCursor.getColumnIndex("displayName")));
        }
        valueCursor.close();
        hint.setLocalizedTextValues(values);

        Map<String, String> okButtonTitles = new HashMap<String, String>();
        Cursor okButtonTitleCursor = database.query("hintOkButtonTitle", null, whereClause, whereArgs, null, null, null);
        while (okButtonTitleCursor.moveToNext()){
            okButtonTitles.put(okButtonTitleCursor.getString(okButtonTitleCursor.getColumnIndex("language")),
                    okButtonTitleCursor.getString(okButtonTitleCursor.getColumnIndex("displayName")));
        }
        okButtonTitleCursor.close();
        hint.setLocalizedOkButtonTitles(okButtonTitles);

        Map<String, String> cancelButtonTitles = new HashMap<String, String>();
        Cursor cancelButtonTitleCursor = database.query("hintCancelButtonTitle", null, whereClause, whereArgs, null, null, null);
        while (cancelButtonTitleCursor.moveToNext()){
            cancelButtonTitles.put(cancelButtonTitleCursor.getString(cancelButtonTitleCursor.getColumnIndex("language")),
                    cancelButtonTitleCursor.getString(cancelButtonTitleCursor.getColumnIndex("displayName")));
        }
        cancelButtonTitleCursor.close();
        hint.setLocalizedCancelButtonTitles(cancelButtonTitles);

        ArrayList<HintAppearance> appearances = new ArrayList<HintAppearance>();
        Cursor appearanceCursor = database.query("hintAppearance", null, whereClause, whereArgs, null, null, null);
        while (appearanceCursor.moveToNext()) {
            appearances.add(HintAppearance.fromInteger(appearanceCursor.getInt(appearanceCursor.getColumnIndex("value"))));
        }
        appearanceCursor.close();
        hint.setHintAppearances(appearances);

        Cursor appVersionCursor = database.query("appVersion", null, whereClause, whereArgs, null, null, null);
        ArrayList<AppVersion> versions = new ArrayList<AppVersion>();
        while (appVersionCursor.moveToNext()) {
            versions.add(AppVersion.createFromCursor(appVersionCursor));
        }
        appVersionCursor.close();
        hint.setVersions(versions);

        Cursor availabilityCursor = database.query("availability", null, whereClause, whereArgs, null, null, null);
        ArrayList<Availability> availabilities = new ArrayList<Availability>();
        while (availabilityCursor.moveToNext()) {
            availabilities.add(Availability.createFromCursor(availabilityCursor));
        }
        availabilityCursor.close();
        hint.setAvailabilities(availabilities);

        return hint;
    }

    /**
     * Saves hints to database table.
     *
     * @param hints Array of Hint objects to be saved.
     * @param context Context of calling activity.
     */
    public static void saveHints(ArrayList<Hint> hints, Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            // The displayed flags must be read before the tables are cleared below, because the
            // delete erases them. This read happens outside the transaction.
            String displayedHintsQuery = "wasDisplayed = 1";
            Cursor displayedHintsCursor =  database.query("hint", null, displayedHintsQuery, null, null, null, null);

            ArrayList<Integer> displayedHintIds = new ArrayList<Integer>();
            while(displayedHintsCursor.moveToNext()) {
                displayedHintIds.add(displayedHintsCursor.getInt(displayedHintsCursor.getColumnIndex("hintId")));
            }
            displayedHintsCursor.close();

            // Replace-all: every hint table is emptied and refilled in one transaction, so readers
            // never see a mix of old and new hints. A failed save or a thrown exception leaves the
            // transaction unmarked, and endTransaction rolls back to the previous hints, flags
            // included.
            database.beginTransaction();
            // availability and appVersion also hold rows owned by key value collections. This
            // condition removes only the rows tied to a hint. The other tables belong to hints
            // alone and are cleared entirely.
            String whereClause = "hintId IS NOT NULL";
            database.delete("availability", whereClause, null);
            database.delete("appVersion", whereClause, null);
            database.delete("hintAppearance", null, null);
            database.delete("hintOkButtonTitle", null, null);
            database.delete("hintCancelButtonTitle", null, null);
            database.delete("hintValue", null, null);
            database.delete("hint", null, null);

            boolean success = true;
            for (Hint hint : hints) {
                // Keep the displayed state of hints that were shown before
                if (displayedHintIds.contains(hint.getHintId())) {
                    // State is carried over by id only. A hint that is missing from the new list,
                    // or comes back under a different id, loses its displayed state.
                    hint.setWasDisplayed(true);
                }

                // &= keeps saving the remaining hints after a failure, but a single false is
                // enough to prevent the commit.
                success &= hint.save(database);
            }

            if (success) {
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            dbHelper.close();
        }
    }

    /**
     * Inserts this hint and all its child rows under its hintId. insertOrThrow turns a failed
     * insert into an exception, which is caught and reported as false so the caller decides
     * whether to commit. Rows already written stay inside the open transaction until it ends.
     */
    private boolean save(SQLiteDatabase database) {
        boolean success = true;
        try {
            ContentValues hint = new ContentValues();
            hint.put("hintId", getHintId());
            // Booleans are stored as 1 or 0. The "wasDisplayed = 1" query in saveHints and the > 0
            // checks in createFromCursor rely on this.
            hint.put("displayOnce", isDisplayOnce());
            hint.put("sortOrder", getSortOrder());
            hint.put("wasDisplayed", isWasDisplayed());
            database.insertOrThrow("hint", null, hint);

            // A null map, as left by JSON without that field, writes no rows; loading it back then
            // gives an empty map.
            if (getLocalizedTextValues() != null) {
                for (String key : getLocalizedTextValues().keySet()) {
                    ContentValues value = new ContentValues();
                    value.put("hintId", getHintId());
                    value.put("language", key);
                    value.put("displayName", getLocalizedTextValues().get(key));
                    database.insertOrThrow("hintValue", null, value);
                }
            }

            if (getLocalizedOkButtonTitles() != null) {
                for (String key : getLocalizedOkButtonTitles().keySet()) {
                    ContentValues value = new ContentValues();
                    value.put("hintId", getHintId());
                    value.put("language", key);
                    value.put("displayName", getLocalizedOkButtonTitles().get(key));
                    database.insertOrThrow("hintOkButtonTitle", null, value);
                }
            }

            if (getLocalizedCancelButtonTitles() != null) {
                for (String key : getLocalizedCancelButtonTitles().keySet()) {
                    ContentValues value = new ContentValues();
                    value.put("hintId", getHintId());
                    value.put("language", key);
                    value.put("displayName", getLocalizedCancelButtonTitles().get(key));
                    database.insertOrThrow("hintCancelButtonTitle", null, value);
                }
            }

            if (getVersions() != null) {
                for (AppVersion version : getVersions()) {
                    success &= version.save(AppVersion.VersionRelation.Hint, getHintId(), database, false);
                }
            }

            if (getAvailabilities() != null) {
                for (Availability availability : getAvailabilities()) {
                    success &= availability.save(Availability.AvailabilityRelation.Hint, getHintId(), database, false);
                }
            }

            if (getHintAppearances() != null) {
                for (HintAppearance appearance : getHintAppearances()) {
                    ContentValues value = new ContentValues();
                    value.put("hintId", getHintId());
                    value.put("value", appearance.getValue());
                    database.insertOrThrow("hintAppearance", null, value);
                }
            }
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Converts json array into appropriate DTO object.
     *
     * @param jsonArray json array to convert.
     * @return List of local DTO objects.
     */
    public static ArrayList<Hint> createListFromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Hint> hints = new ArrayList<Hint>();

        for (int i=0; i<jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Hint hint = Hint.createFromJsonObject(obj);
            hints.add(hint);
        }

        return hints;
    }

    /**
     * Converts json object into appropriate DTO object.
     *
     * @param jsonObject json object to convert.
     * @return Local DTO object.
     */
    public static Hint createFromJsonObject(JSONObject jsonObject) throws JSONException {
        // Fields absent from the JSON keep their defaults: id 0, displayOnce false, sortOrder 0
        // and null collections. wasDisplayed is never read from JSON; saveHints restores it from
        // the database.
        Hint hint = new Hint();

        // has() is also true for an explicit JSON null, and getInt or getBoolean then throw. These
        // scalar fields must therefore be absent or hold a value.
        if (jsonObject.has("Id"))
            hint.setHintId(jsonObject.getInt("Id"));

        if (jsonObject.has("DisplayOnce"))
            hint.setDisplayOnce(jsonObject.getBoolean("DisplayOnce"));

        if (jsonObject.has("SortOrder"))
            hint.setSortOrder(jsonObject.getInt("SortOrder"));

        // Collections accept both a missing key and an explicit null, and in either case the field
        // stays null.
        if (jsonObject.has("Values") && !jsonObject.isNull("Values")) {
            Map<String, String> values = new HashMap<String, String>();

            JSONObject jsonValues = jsonObject.getJSONObject("Values");
            Iterator<String> keys = jsonValues.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                values.put(key, jsonValues.getString(key));
            }
            hint.setLocalizedTextValues(values);
        }

        if (jsonObject.has("OkButtonTitles") && !jsonObject.isNull("OkButtonTitles")) {
            Map<String, String> okButtonTitles = new HashMap<String, String>();

            JSONObject jsonOkButtonTitles = jsonObject.getJSONObject("OkButtonTitles");
            Iterator<String> keys = jsonOkButtonTitles.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                okButtonTitles.put(key, jsonOkButtonTitles.getString(key));
            }
            hint.setLocalizedOkButtonTitles(okButtonTitles);
        }

        if (jsonObject.has("CancelButtonTitles") && !jsonObject.isNull("CancelButtonTitles")) {
            Map<String, String> cancelButtonTitles = new HashMap<String, String>();

            JSONObject jsonCancelButtonTitles = jsonObject.getJSONObject("CancelButtonTitles");
            Iterator<String> keys = jsonCancelButtonTitles.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                cancelButtonTitles.put(key, jsonCancelButtonTitles.getString(key));
            }
            hint.setLocalizedCancelButtonTitles(cancelButtonTitles);
        }

        if (jsonObject.has("AppVersions") && !jsonObject.isNull("AppVersions")) {
            JSONArray jsonArray = jsonObject.getJSONArray("AppVersions");
            hint.setVersions(AppVersion.createListFromJsonArray(jsonArray));
        }

        if (jsonObject.has("Availabilities") && !jsonObject.isNull("Availabilities")) {
            JSONArray jsonArray = jsonObject.getJSONArray("Availabilities");
            hint.setAvailabilities(Availability.createListFromJsonArray(jsonArray));
        }

        // Each ShowUpon integer is mapped through HintAppearance.fromInteger in array order.
        if (jsonObject.has("ShowUpon") && !jsonObject.isNull("ShowUpon")) {
            ArrayList<HintAppearance> hintAppearances = new ArrayList<HintAppearance>();

            JSONArray jsonArray = jsonObject.getJSONArray("ShowUpon");
            for (int i=0; i<jsonArray.length(); i++) {
                hintAppearances.add(HintAppearance.fromInteger(jsonArray.getInt(i)));
            }

            hint.setHintAppearances(hintAppearances);
        }

        return hint;
    }

    /**
     * Validates hint parameters to check if hint should be displayed.
     *
     * @return True, if hint should be shown, false otherwise.
     */
    public boolean isValid(int platform, int appVersion) {
        // A hint is shown when it has not been displayed yet or is not display-once, and it also
        // passes the version and date checks. Example: displayOnce true and wasDisplayed true give
        // false without looking at versions or availabilities.
        boolean result = false;

        if (!this.isWasDisplayed() || !this.isDisplayOnce()) {
            if (getVersions() != null) {
                // A null or empty version list applies to every version. Otherwise one matching
                // entry is enough: with entries A and B, where only B matches, the hint still
                // passes.
                boolean isApplicable = getVersions().size() == 0;
                for (AppVersion version : getVersions()) {
                    isApplicable |= version.appliesToCurrentAppVersion(platform, appVersion);
                }
                if (!isApplicable) { return false; }
            }

            if (getAvailabilities() != null) {
                // Every availability must apply to the current date, and the loop stops at the
                // first one that does not. A null or empty list passes.
                boolean isValid = true;
                for (Availability availability : getAvailabilities()) {
                    isValid = availability.appliesToCurrentDate();
                    if (!isValid) { break; }
                }

                if (!isValid) { return false; }
            }

            result = true;
        }

        return result;
    }
}
