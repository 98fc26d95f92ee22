/*
 * Stand-in for the Google User Messaging Platform (consent SDK), which no registry here serves.
 * Consent is not required here: the update succeeds, no form is shown and ads may be requested.
 */
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
