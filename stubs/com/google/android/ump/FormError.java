/*
 * Stand-in for the Google User Messaging Platform (consent SDK), which no registry here serves.
 * Consent is not required here: the update succeeds, no form is shown and ads may be requested.
 */
package com.google.android.ump;

public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
