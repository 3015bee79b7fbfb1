/*
 * Hint display modes with codes 0 for Start and 1 for Restart. fromInteger returns null for any
 * other code, so callers must check.
 */
package com.aldano.MobilityCard.Enums;

public enum HintAppearance {
    Start(0),
    Restart(1);

    private int mValue;

    private HintAppearance(int _value) {
        mValue = _value;
    }

    public int getValue() {
        return mValue;
    }


    public static HintAppearance fromInteger(int value) {
        switch (value) {
            case 0:
                return Start;
            case 1:
                return Restart;
        }

        return null; // Default for unknown values
    }
}
