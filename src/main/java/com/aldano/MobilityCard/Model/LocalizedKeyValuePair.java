package com.aldano.MobilityCard.Model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldano.MobilityCard.Database.DatabaseHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class that represents key value pair.
 */
public class LocalizedKeyValuePair {
    /**
     * KeyValue Identifier
     */
    private int mId;

    /**
     * Key.
     */
    private String mKey;

    /**
     * Context.
     */
    private String mContext;

    /**
     * Keys and values available for pair.
     */
    private ArrayList<LocalizedValue> mValues;

    /**
     * Initializes KeyValue class.
     */
    public LocalizedKeyValuePair() {
    }

    /**
     * Gets KeyValue Identifier
     *
     * @return KeyValue Identifier
     */
    public int getId() {
        return mId;
    }

    /**
     * Sets KeyValue Identifier
     *
     * @param mId - KeyValue identifier
     */
    public void setId(int mId) {
        this.mId = mId;
    }

    /**
     * Gets key of key value pair.
     *
     * @return Key
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Sets key of key value pair.
     * @param mKey - Key
     */
    public void setKey(String mKey) {
        this.mKey = mKey;
    }

    /**
     * Gets context of key value pair.
     *
     * @return Context
     */
    public String getContext() {
        return mContext;
    }

    /**
     * Sets context of key value pair.
     * @param mContext - Context
     */
    public void setContext(String mContext) {
        this.mContext = mContext;
    }

    /**
     * Gets values of keys.
     *
     * @return Values of keys
     */
    public ArrayList<LocalizedValue> getValues() {
        return mValues;
    }

    /**
     * Sets values of keys.
     * @param mKeyValues - Values of keys
     */
    public void setValues(ArrayList<LocalizedValue> mKeyValues) {
        this.mValues = mKeyValues;
    }
    /**
     * Gets all key value pairs from SQLite database.
     *
     * @param context Context of calling activity.
     * @return Array of Key value objects.
     */
    public static ArrayList<LocalizedKeyValuePair> getAllKeyValuePairs(Context context) {
        // Rows come back in table order. Each pair costs one more query for its collection rows.
        ArrayList<LocalizedKeyValuePair> keyValuePairs = new ArrayList<LocalizedKeyValuePair>();

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();

        Cursor cursor = database.query("keyValue", null, null, null, null, null, null);
        while(cursor.moveToNext())
        {
            LocalizedKeyValuePair keyValuePair = LocalizedKeyValuePair.createFromCursor(cursor, database);
            keyValuePairs.add(keyValuePair);
        }

        cursor.close();
        dbHelper.close();

        return keyValuePairs;
    }

    /**
     * Values are the keyValueCollection rows whose keyValueId matches this row. If there are none
     * the list is empty, never null.
     */
    private static LocalizedKeyValuePair createFromCursor(Cursor cursor, SQLiteDatabase database) {
        LocalizedKeyValuePair keyValuePair = new LocalizedKeyValuePair();
        keyValuePair.setId(cursor.getInt(cursor.getColumnIndex("keyValueId")));
        keyValuePair.setKey(cursor.getString(cursor.getColumnIndex("key")));
        keyValuePair.setContext(cursor.getString(cursor.getColumnIndex("context")));

        ArrayList<LocalizedValue> values = new ArrayList<LocalizedValue>();
        String whereClause = "keyValueId = ?";
        String[] whereArgs = { String.valueOf(keyValuePair.getId()) };
        Cursor keyValueCollectionCursor = database.query("keyValueCollection", null, whereClause, whereArgs, null, null, null);
        while (keyValueCollectionCursor.moveToNext()) {
            values.add(LocalizedValue.createFromCursor(keyValueCollectionCursor, database));
        }
        keyValueCollectionCursor.close();
        keyValuePair.setValues(values);

        return keyValuePair;
    }

    /**
     * Saves key value pairs to database table.
     *
     * @param keyValuePairs Array of Pairs objects to be saved.
     * @param context Context of calling activity.
     */
    public static void saveKeyValuePairs(ArrayList<LocalizedKeyValuePair> keyValuePairs, Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        try {
            // Replace-all: the key value tables are emptied and refilled in one transaction. If
            // any save fails or throws, endTransaction rolls back and the previous data stays.
            database.beginTransaction();
            // availability and appVersion are shared with hints. This condition removes only rows
            // tied to a key value collection, leaving hint rows for Hint.saveHints.
            String whereClause = "keyValueCollectionId IS NOT NULL";
            database.delete("availability", whereClause, null);
            database.delete("appVersion", whereClause, null);
            database.delete("keyValueValue", null, null);
            database.delete("keyValueCollection", null, null);
            database.delete("keyValue", null, null);

            boolean success = true;
            for (LocalizedKeyValuePair keyValuePair : keyValuePairs) {
                // Saving continues after a failure, but a single false blocks the commit.
                success &= keyValuePair.save(database);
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

    private boolean save(SQLiteDatabase database) {
        boolean success = true;
        try {
            ContentValues value = new ContentValues();
            // An id of 0 means unset, so the column is left out and the database assigns one.
            // Pairs built from JSON never read an id, so they always take this path on their first
            // save.
            if (getId() != 0)
                value.put("keyValueId", getId());

            value.put("key", getKey());
            value.put("context", getContext());
            // The row id returned by the insert is stored back, so the values below are saved
            // under the id actually used. A failed insert throws before the id changes.
            this.setId((int)database.insertOrThrow("keyValue", null, value));

            if (getValues() != null) {
                for (LocalizedValue localizedValue : getValues()) {
                    success &= localizedValue.save(getId(), database);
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
    public static ArrayList<LocalizedKeyValuePair> createListFromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<LocalizedKeyValuePair> keyValuePairs = new ArrayList<LocalizedKeyValuePair>();

        for (int i=0; i<jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            LocalizedKeyValuePair keyValuePair = LocalizedKeyValuePair.createFromJsonObject(obj);
            keyValuePairs.add(keyValuePair);
        }

        return keyValuePairs;
    }

    /**
     * Converts json object into appropriate DTO object.
     *
     * @param jsonObject json object to convert.
     * @return Local DTO object.
     */
    public static LocalizedKeyValuePair createFromJsonObject(JSONObject jsonObject) throws JSONException {
        LocalizedKeyValuePair keyValuePair = new LocalizedKeyValuePair();

        if (jsonObject.has("Key"))
            keyValuePair.setKey(jsonObject.getString("Key"));

        if (jsonObject.has("Context"))
            keyValuePair.setContext(jsonObject.getString("Context"));

        // Key and Context stay null when absent. Values accepts a missing key or an explicit null
        // and then stays null, which save treats as no values.
        if (jsonObject.has("Values") && !jsonObject.isNull("Values")) {
            keyValuePair.setValues(LocalizedValue.createListFromJsonArray(jsonObject.getJSONArray("Values")));
        }

        return keyValuePair;
    }
}
