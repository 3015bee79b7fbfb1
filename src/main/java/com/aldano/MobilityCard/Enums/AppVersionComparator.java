/*
 * Version comparison modes with fixed integer codes 0 to 2. fromInteger maps a code back and
 * returns null for any other number, so callers must handle null.
 */
package com.aldano.MobilityCard.Enums;

public enum AppVersionComparator {
    Equal (0),
    LessThanOrEqual (1),
    GreaterThanOrEqual (2);

    private int mValue;
    private AppVersionComparator(int _value){
        mValue = _value;
    }

    public int getValue(){
        return mValue;
    }

    public static AppVersionComparator fromInteger(int value) {
        switch(value){
            case 0: return Equal;
            case 1: return LessThanOrEqual;
            case 2: return GreaterThanOrEqual;
        }
        return null; // Default for unknown values
    }
}
