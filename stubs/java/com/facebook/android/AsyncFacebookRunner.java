package com.facebook.android;

/**
 * Plain stand-in of the Facebook service's background request runner; the app makes no request
 * through it.
 */
public class AsyncFacebookRunner {

    public AsyncFacebookRunner(Facebook facebook) {
    }
}
