// Stand-in for the User Messaging Platform (no consent server here): one ConsentInformation per
// app, and every form request reports an error because there is no form.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

public class UserMessagingPlatform {

    /** Error code a form request reports when there is no form. */
    private static final int NO_FORM = 1;

    private static final Map<Context, ConsentInformation> consentInformation = new WeakHashMap<>();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private UserMessagingPlatform() {
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        return consentInformation.computeIfAbsent(context.getApplicationContext(), c -> new ConsentInformation());
    }

    public static void loadConsentForm(Context context,
                                       OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() ->
                failureListener.onConsentFormLoadFailure(new FormError(NO_FORM, "No consent form available.")));
    }

    public static void showPrivacyOptionsForm(Activity activity,
                                              ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onConsentFormDismissed(new FormError(NO_FORM, "No privacy options form available.")));
    }
}
