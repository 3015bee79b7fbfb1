/*
 * Holds the MAPS_RECEIVE permission name as a string constant.
 */
package com.aldano.MobilityCard;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.aldano.MobilityCard.permission.MAPS_RECEIVE";
    }
}
