/*
 * Checked exception for an unclassified failure; exposes the numeric id 8 as a static constant.
 */
package com.aldano.MobilityCard.Exceptions;

public class UnknownException extends Exception {
        public static final int id = 8;
        public UnknownException()
        {

        }


        public UnknownException(String msg) {
            super(msg);
        }
    }
