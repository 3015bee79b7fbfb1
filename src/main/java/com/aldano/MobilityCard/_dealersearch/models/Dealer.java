/*
 * Wraps a search Result with dealer data: two vehicle-category flags plus phone and mail, all set
 * through setters after construction. Two dealers are equal when name, street and city match
 * ignoring case.
 */
package com.aldano.MobilityCard._dealersearch.models;

import com.aldano.MobilityCard.Search.Result;

import java.io.Serializable;

public class Dealer extends Result implements Serializable {

    /**
     * Both flags start false. The parser sets at most one of them, from the partner's brand code.
     */
    private boolean hasPKW = false;
    private boolean hasNutzfahrzeuge = false;
    private String phone;
    private String mail;

    public Dealer(Result origin) {
        super(origin);
    }

    @Override
    public boolean equals(Object other) {
        boolean result;

        if ((other == this)) {
            result = true;
        } else if (!(other instanceof Dealer)) {
            result = false;
        } else {
            Dealer d = (Dealer) other;

            // Only name, street and city take part in equality, each compared case-insensitively.
            // Phone, mail, the flags and position are ignored.
            if (this.getStreet().equalsIgnoreCase(d.getStreet()) && this.getName().equalsIgnoreCase(d.getName()) &&
                    this.getCity().equalsIgnoreCase(d.getCity())) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public boolean hasPKW() {
        return hasPKW;
    }

    public void setHasPKW(boolean hasPKW) {
        this.hasPKW = hasPKW;
    }

    public boolean hasNutzfahrzeuge() {
        return hasNutzfahrzeuge;
    }

    public void setHasNutzfahrzeuge(boolean hasNutzfahrzeuge) {
        this.hasNutzfahrzeuge = hasNutzfahrzeuge;
    }

    public String getPhone() { return phone; }

    public void setPhone(String phone) { this.phone = phone; }

    public String getMail() { return mail; }

    public void setMail(String mail) { this.mail = mail; }

}
