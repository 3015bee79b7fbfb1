/*
 * Holds one parking lot search result with its capacity, occupancy, maximum height and text fields
 * for payment, pricing and opening hours, and formats them as German display strings. The
 * constructor works out reserved spaces from capacity and free spaces. The setters change each
 * count on its own without recomputing the others, so a caller that corrects one count must set
 * the other too. A negative free-space count marks occupancy as unknown, and the text setters
 * replace an empty string with a no-data placeholder.
 */
package com.aldano.MobilityCard._parking.models;

import com.google.android.gms.maps.model.LatLng;
import com.aldano.MobilityCard.Search.Result;

import java.io.Serializable;

public class Parking extends Result implements Serializable {

    /**
     * 0 is the no-data value, which getMaxHeight turns into the placeholder text.
     */
    private float maxHeight = 0;
    private String paymentMethods;
    private String pricing;
    private String openingHours;
    private int reservedSpaces;
    private int capacity;
    private int availableSpaces;

    // Constructor
    public Parking() {
        super();
    }

    public Parking(String name, String street, String city, String id, float maxHeight, int capacity, int availableSpaces, LatLng position, LatLng relativePosition) {
        super(name, street, city, position, relativePosition, id);

        this.maxHeight = maxHeight;
        this.capacity = capacity;

        this.availableSpaces = availableSpaces;
        // Only a non-negative free count yields reserved spaces: capacity 200 with 50 free gives
        // 150 reserved, while a negative count such as -1 leaves reservedSpaces at 0.
        if (availableSpaces > -1) {
            this.reservedSpaces = capacity - availableSpaces;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity rests only on the id, compared ignoring case, so lots with ids "A1" and "a1"
        // are equal whatever their occupancy.
        return o == this || (o instanceof Parking && this.getId().equalsIgnoreCase(((Parking) o).getId()));
    }

    public String getAvlString() {
        // With counts known this reads e.g. "50 von 200 verfügbar"; with a negative free count
        // only the capacity is shown.
        return (availableSpaces > -1)
                ? String.format("%s von %s %s", availableSpaces, capacity, "verf\u00FCgbar")
                : String.format("insgesamt %s %s", capacity, "verf\u00FCgbar");
    }

    public String getTotalPlaces() {
        return String.format("insgesamt %s %s", capacity, "Parkpl\u00E4tze");
    }

    public float getAvailablePercent() {
        // Returns a fraction from 0 to 1, not a percentage; because the division is in float,
        // capacity 0 gives NaN or Infinity rather than an exception.
        return (float) availableSpaces / capacity;
    }

    public String getReservedPercentString() {
        // Computed in double and truncated toward zero: capacity 200 with 51 free gives
        // 100*149/200 = 74.5, shown as "74% belegt".
        int percent = (int) (100.0 * (capacity - availableSpaces) / capacity);
        return String.valueOf(percent) + "% belegt";
    }

    public String getFreeString() {
        return String.valueOf(availableSpaces) + " " + "Pl\u00E4tze frei";
    }

    /**
     * @return Maximale Parkhöhe in Metern, z. B. "3.42 m"
     */
    public String getMaxHeight() {
        return (maxHeight == 0)
                ? "Keine Angabe"
                : String.valueOf(maxHeight / 100) + " m"; //convert cm to m (e.g. 342 -> 3.42 m)
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public String getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(String methods) {
        // The argument must be non-null since length() is called on it; an empty string becomes
        // the placeholder, as in the two text setters below.
        if (methods.length() > 0) {
            this.paymentMethods = methods;
        } else {
            this.paymentMethods = "Keine Angabe";
        }
    }

    public String getPricing() {
        return pricing;
    }

    public void setPricing(String pricing) {
        if (pricing.length() > 0) {
            this.pricing = pricing;
        } else {
            this.pricing = "Keine Angabe";
        }
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        if (openingHours.length() > 0) {
            this.openingHours = openingHours;
        } else {
            this.openingHours = "Keine Angabe";
        }
    }

    public int getReservedSpaces() {
        return reservedSpaces;
    }

    public void setReservedSpaces(int reservedSpaces) {
        this.reservedSpaces = reservedSpaces;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getAvailableSpaces() {
        return availableSpaces;
    }

    public void setAvailableSpaces(int availableSpaces) {
        this.availableSpaces = availableSpaces;
    }
}
