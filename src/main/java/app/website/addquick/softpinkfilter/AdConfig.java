package app.website.addquick.softpinkfilter;

import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Which ads the consent state allows.
 */
public final class AdConfig {

    private AdConfig() {}

    /** -10 no ads may be requested, 10 personalised ads, 20 non-personalised ads */
    public static int getAdType(Context ctx) {
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(ctx);
        if (!info.canRequestAds()) {
            return -10;
        }
        int status = info.getConsentStatus();
        if (status == ConsentInformation.ConsentStatus.OBTAINED
                || status == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            return 10;
        }
        return 20;
    }
}
