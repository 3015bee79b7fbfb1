/*
 * Represents a date window, with an optional start and an optional end instant, that limits when
 * its owner applies. Windows come from JSON ValidFrom and ValidTo strings in a compact UTC
 * pattern. They are written to the availability table tied to a service, hint or key-value
 * collection, and read back from a cursor. appliesToCurrentDate compares the window with the
 * current time.
 */
package com.aldano.MobilityCard.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldano.MobilityCard.Helpers.Helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Availability {
    /**
     * A null bound leaves the window open on that side.
     */
    private Date mFrom;
    private Date mTo;

    public Date getFrom() {
        return mFrom;
    }
    public void setFrom(Date from) {
        this.mFrom = from;
    }

    public Date getTo() {
        return mTo;
    }
    public void setTo(Date to) {
        this.mTo = to;
    }

    /**
     * Returns true when the current time lies between the bounds, with both ends included, so a
     * time equal to from or to still passes. A null bound is skipped, so a window with both bounds
     * null always applies. The UTC calendars do not affect the outcome, because after compares
     * instants.
     */
    public boolean appliesToCurrentDate() {
        boolean result = true;
        if (mFrom != null) {
            Calendar from = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            from.setTime(mFrom);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            now.setTime(new Date());
            if (from.after(now)) {
                result = false;
                return result;
            }
        }

        if (mTo != null) {
            Calendar to = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            to.setTime(mTo);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            now.setTime(new Date());
            if (now.after(to)) {
                result = false;
                return result;
            }
        }

        return result;
    }

    public static Availability createFromJsonObject(JSONObject jsonObject) throws JSONException {
        Availability result = new Availability();
        // The pattern reads year, month, day, a literal T, hours, minutes, seconds and a literal
        // Z, all in UTC. A string that fails to parse is ignored and leaves that bound open.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (jsonObject.has("ValidFrom"))
        {
            try {
                result.setFrom(sdf.parse(jsonObject.getString("ValidFrom")));
            }
            catch (ParseException e) {
            }
        }
        if (jsonObject.has("ValidTo")) {
            try {
                result.setTo(sdf.parse(jsonObject.getString("ValidTo")));
            }
            catch (ParseException e) {
            }
        }
        return result;
    }
    public static ArrayList<Availability> createListFromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList<Availability> result = new ArrayList<Availability>();
        for(int index = 0; index < jsonArray.length(); index++) {
            JSONObject obj = jsonArray.getJSONObject(index);
            result.add(createFromJsonObject(obj));
        }
        return result;
    }

    /**
     * Both bounds are parsed inside one try, so an unparseable dateFrom also skips dateTo and
     * leaves both unset; a null column leaves its bound null.
     */
    public static Availability createFromCursor(Cursor cursor) {
        Availability result = new Availability();
        SimpleDateFormat sdf = Helper.getUtcDateFormat();
        try {
            int index = cursor.getColumnIndex("dateFrom");
            if (!cursor.isNull(index)) {
                result.setFrom(sdf.parse(cursor.getString(index)));
            }
            index = cursor.getColumnIndex("dateTo");
            if (!cursor.isNull(index)) {
                result.setTo(sdf.parse(cursor.getString(index)));
            }
        }
        catch (ParseException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Inserts one availability row holding the id column for the relation and only the non-null
     * bounds, so an open side stays NULL in the table. Dates are written in the same pattern as
     * the JSON input, but createFromCursor parses them with Helper.getUtcDateFormat, so the two
     * formats must agree for the values to read back. Exceptions are logged and reported as false.
     */
    public boolean save(AvailabilityRelation availabilityRelation, int relationId, SQLiteDatabase db, boolean transaction) {
        boolean successful = false;

        try {
            if (transaction) {
                db.beginTransaction();
            }
            ContentValues availabilityValues = new ContentValues();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (availabilityRelation == AvailabilityRelation.Service) {
                availabilityValues.put("serviceId", relationId);
            }
            else if (availabilityRelation == AvailabilityRelation.Hint) {
                availabilityValues.put("hintId", relationId);
            }
            else if (availabilityRelation == AvailabilityRelation.KeyValueCollection) {
                availabilityValues.put("keyValueCollectionId", relationId);
            }
            if (getFrom() != null) {
                availabilityValues.put("dateFrom", sdf.format(getFrom()));
            }
            if (getTo() != null) {
                availabilityValues.put("dateTo", sdf.format(getTo()));
            }
            db.insertOrThrow("availability", null, availabilityValues);

            successful = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            successful = false;
        }

        return successful;
    }

    public enum AvailabilityRelation {
        Service, Hint, KeyValueCollection
    }
}
