/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It lets the app run
 * without an ad service: nothing is fetched or drawn.
 */
package com.google.android.gms.ads;

public class AdError {
    /**
     * The code is stored, but this stub exposes only the message, unlike the SDK's AdError, which
     * also offers getCode() and getDomain().
     */
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
