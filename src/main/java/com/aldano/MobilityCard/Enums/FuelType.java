/*
 * Fuel kinds with fixed codes 0 to 5; unlike its sibling enums, it has no lookup from a code.
 */
package com.aldano.MobilityCard.Enums;

public enum FuelType {
    Super(0),
    Normal(1),
    SuperPlus(2),
    Diesel(3),
    ErdGas(4),
    AutoGas(5);


    FuelType(int value) {
        this.mValue = value;
    }


    private final int mValue;

    public int getValue() {
        return mValue;
    }

}
