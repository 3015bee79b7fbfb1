/*
 * Checked exception for an unavailable Play service; exposes the numeric id 4 as a static
 * constant.
 */
package com.aldano.MobilityCard.Exceptions;

public class NoPlayServiceAvailableException extends Exception {

    public final static int id = 4;
    public NoPlayServiceAvailableException()
    {

    }


    public NoPlayServiceAvailableException(String msg) {
        super(msg);
    }
}
