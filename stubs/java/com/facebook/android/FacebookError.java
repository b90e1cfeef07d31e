package com.facebook.android;

/**
 * Plain stand-in of an error that the Facebook service reports.
 */
public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
