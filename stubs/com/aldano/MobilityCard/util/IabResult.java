/*
 * Stand-in for Google Play in-app billing (IabResult of Google's billing sample): the outcome of a
 * billing operation, a response code (IabHelper.BILLING_RESPONSE_RESULT_*) and a message.
 */
package com.aldano.MobilityCard.util;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
