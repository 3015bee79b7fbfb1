/*
 * Orders results by ascending fuel price using Double.compare. Every compared result must be a
 * Fuel, or the cast throws ClassCastException.
 */
package com.aldano.MobilityCard._fuelstationsearch.Helper;

import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard._fuelstationsearch.models.Fuel;

import java.util.Comparator;

public class FuelComparatorByPrice implements Comparator<Result> {
    @Override
    public int compare(Result result1, Result result2) {
        Fuel f1 = (Fuel) result1;
        Fuel f2 = (Fuel) result2;
        return Double.compare(f1.getPrice(), f2.getPrice());
    }
}
