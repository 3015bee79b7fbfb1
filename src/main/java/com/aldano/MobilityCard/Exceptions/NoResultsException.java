/*
 * Checked exception for an empty result; exposes the numeric id 3 as a static constant.
 */
package com.aldano.MobilityCard.Exceptions;

public class NoResultsException  extends Exception{


    public NoResultsException()
    {

    }


    public final static int id = 3;
    public NoResultsException(String msg) {
        super(msg);
    }
}
