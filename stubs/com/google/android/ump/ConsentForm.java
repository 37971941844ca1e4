// Stand-in for the User Messaging Platform's ConsentForm (no consent server here, so no form
// is ever loaded).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        /** error is null when the form was dismissed normally. */
        void onConsentFormDismissed(FormError error);
    }
}
