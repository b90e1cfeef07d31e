package com.facebook.android;

/**
 * Plain stand-in of an error that a Facebook dialog reports (e.g. its page did not load).
 */
public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
