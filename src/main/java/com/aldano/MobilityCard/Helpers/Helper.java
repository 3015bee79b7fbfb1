package com.aldano.MobilityCard.Helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Search and response types and the date formats shared by the app.
 */
public class Helper {
    public enum SearchType {
        Dealer, FuelStation, ParkingLot
    }

    public enum FormatType {
        json, xml, html
    }

    /**
     * Basic ISO date-time in UTC, e.g. "20140301T120000Z": the configuration's dates and the
     * dates stored in the database.
     */
    public static SimpleDateFormat getUtcDateFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * INRIX timestamps in UTC, e.g. "2014-03-01T12:00:00Z" (token expiry, departure times, the
     * time of sent location fixes).
     */
    public static SimpleDateFormat getInrixDateFormat() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * Parses the LastUpdated time of a fuel station, "yyyy-MM-dd'T'HH:mm:ss" in local time,
     * e.g. "2014-03-01T12:00:00".
     */
    public static Date getDateByString(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date);
    }
}
