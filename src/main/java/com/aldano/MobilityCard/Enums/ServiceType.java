/*
 * Service kinds with fixed codes 0 to 5, readable via getValue; there is no reverse lookup.
 */
package com.aldano.MobilityCard.Enums;

public enum ServiceType {
    Fuel (0),
    Dealer( 1),
    Parking( 2),
    ResultMapActivity (3),
    ResultMapFragment (4),
    ResultMapFragmentFull (5);

    private final int mValue;

    private ServiceType(int value){
        this.mValue = value;
    }

    public int getValue(){
        return mValue;
    }
}
