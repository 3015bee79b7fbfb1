/*
 * Checked exception for communication failures; exposes the numeric id 5 as a static constant.
 */
package com.aldano.MobilityCard.Exceptions;

public class CommunicationException extends Exception {

    public static final int id = 5;
    public CommunicationException()
    {

    }

    public CommunicationException(String msg) {
        super(msg);
    }
}
