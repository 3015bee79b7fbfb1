package com.aldano.MobilityCard.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite storage of the configuration (services, hints, key value pairs) and of the provisioning
 * counters. The tables and columns are the ones the Model classes query and write.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mobilitycard.db";
    private static final int DATABASE_VERSION = 1;

    private static final String[] CREATE_TABLES = {
            "CREATE TABLE service (serviceId INTEGER PRIMARY KEY, name TEXT, sortOrder INTEGER, status INTEGER, hint TEXT, expiryDate TEXT)",
            "CREATE TABLE serviceDisplayName (serviceId INTEGER, language TEXT, displayName TEXT)",
            // Versions and availabilities belong to a service, a hint or a key value collection;
            // exactly one of the three owner columns is set, the others stay null.
            "CREATE TABLE appVersion (serviceId INTEGER, hintId INTEGER, keyValueCollectionId INTEGER, comparator INTEGER, version INTEGER, platform INTEGER)",
            "CREATE TABLE availability (serviceId INTEGER, hintId INTEGER, keyValueCollectionId INTEGER, dateFrom TEXT, dateTo TEXT)",
            "CREATE TABLE hint (hintId INTEGER PRIMARY KEY, displayOnce INTEGER, sortOrder INTEGER, wasDisplayed INTEGER)",
            "CREATE TABLE hintValue (hintId INTEGER, language TEXT, displayName TEXT)",
            "CREATE TABLE hintOkButtonTitle (hintId INTEGER, language TEXT, displayName TEXT)",
            "CREATE TABLE hintCancelButtonTitle (hintId INTEGER, language TEXT, displayName TEXT)",
            "CREATE TABLE hintAppearance (hintId INTEGER, value INTEGER)",
            // The row ids returned by the inserts are the ids the child rows refer to.
            "CREATE TABLE keyValue (keyValueId INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, context TEXT)",
            "CREATE TABLE keyValueCollection (keyValueCollectionId INTEGER PRIMARY KEY AUTOINCREMENT, keyValueId INTEGER, isDefault INTEGER)",
            "CREATE TABLE keyValueValue (keyValueCollectionId INTEGER, language TEXT, displayName TEXT)",
            // dateTime holds the day as yyyy-MM-dd text.
            "CREATE TABLE provisioning (serviceId INTEGER, version INTEGER, dateTime TEXT, counter INTEGER, isTransferred INTEGER)"
    };

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String createTable : CREATE_TABLES) {
            db.execSQL(createTable);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one schema version exists so far.
    }
}
