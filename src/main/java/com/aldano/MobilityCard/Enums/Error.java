/*
 * Result codes, 0 for Success and 1 for UnknownError. fromInteger returns null for any other code.
 */
package com.aldano.MobilityCard.Enums;

public enum Error {
    Success (0),
    UnknownError (1);

    private int mValue;
    private Error(int _value){
        mValue = _value;
    }

    public int getValue(){
        return mValue;
    }

    public static Error fromInteger(int value) {
        switch(value){
            case 0: return Success;
            case 1: return UnknownError;
        }
        return null; // Default for unknown values
    }
}
