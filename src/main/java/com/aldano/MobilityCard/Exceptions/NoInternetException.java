/*
 * Checked exception for missing connectivity; exposes the numeric id 0 as a static constant.
 */
package com.aldano.MobilityCard.Exceptions;

public class NoInternetException extends Exception {

    public static final int id = 0;
    public NoInternetException()
    {

    }


    public NoInternetException(String msg) {
        super(msg);
    }
}
