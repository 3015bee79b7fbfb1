/*
 * Checked exception for absent data; exposes the numeric id 7 as a static constant.
 */
package com.aldano.MobilityCard.Exceptions;

public class NoDataException  extends Exception{

    public static final int id = 7;
    public NoDataException()
    {

    }


    public NoDataException(String msg) {
        super(msg);
    }
}
