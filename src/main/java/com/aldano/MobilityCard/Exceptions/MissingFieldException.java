/*
 * Checked exception for a missing field; exposes the numeric id 2 as a static constant.
 */
package com.aldano.MobilityCard.Exceptions;

public class MissingFieldException extends Exception {


    public final static int id = 2;
    public MissingFieldException() { }


    public MissingFieldException(String msg)  {
        super(msg);
    }
}
