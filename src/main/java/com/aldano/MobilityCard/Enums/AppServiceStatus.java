package com.aldano.MobilityCard.Enums;

public enum AppServiceStatus {
    Inactive(0),
    Available(1),
    Invisible(2),
    /**
     * Codes are explicit and fromInteger maps them by hand, so a new constant needs a matching
     * case there.
     */
    Expired(3);

    private int mValue;

    private AppServiceStatus(int _value) {
        mValue = _value;
    }

    public int getValue() {
        return mValue;
    }


    /**
     * Get AppServiceStatus from its integer value
     * @return The AppServiceStatus with the given integer value, or null if no such status is found
     */
    public static AppServiceStatus fromInteger(int _value){
        AppServiceStatus status = null;
        switch(_value){
            case 0: status = Inactive; break;
            case 1: status = Available; break;
            case 2: status = Invisible; break;
            case 3: status = Expired; break;
        }
        return status;
    }
}
