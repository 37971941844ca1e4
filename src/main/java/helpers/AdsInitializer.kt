package helpers

import android.app.Activity

import com.google.android.gms.ads.MobileAds

/**
 * Starts the Mobile Ads SDK once consent allows it.
 */
object AdsInitializer {
    fun initialize(activity: Activity, onDone: () -> Unit) {
        MobileAds.initialize(activity)
        onDone()
    }
}
