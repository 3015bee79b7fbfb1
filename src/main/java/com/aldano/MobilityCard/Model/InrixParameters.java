package com.aldano.MobilityCard.Model;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class purpose is to carry INRIX service related parameters.
 */
@SuppressWarnings({"unused", "CanBeFinal"})
public class InrixParameters {
    public String   ApiServerUrl;
    public String   TilesServerUrl;
    public String   Token;
    public String   DeviceId;
    public Date     Expiry;

    /**
     * Checks if the token has not expired yet.
     *
     * @return True if valid, false otherwise.
     */
    public boolean isTokenValid() {
        boolean success = false;

        if (Expiry != null) {
            Calendar expiry = Calendar.getInstance(TimeZone.getTimeZone("Zulu"));
            expiry.setTime(Expiry);
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Zulu"));
            now.setTime(new Date());

            // A missing expiry counts as invalid. before() is strict, so the token is already
            // invalid at the exact expiry instant.
            success = now.before(expiry);
        }

        return success;
    }
}
