/*
 * Checked exception for a missing location; exposes the numeric id 1 as a static constant.
 */
package com.aldano.MobilityCard.Exceptions;

public class NoLocationException extends Exception {
    public final static int id = 1;
    public NoLocationException()
    {

    }


    public NoLocationException(String msg) {
        super(msg);
    }
}
