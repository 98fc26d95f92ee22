/*
 * Stand-in for the Google User Messaging Platform (consent SDK), which no registry here serves.
 * Consent is not required here: the update succeeds, no form is shown and ads may be requested.
 */
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
