/*
 * Wraps the User Messaging Platform. requestConsent refreshes and keeps the consent state. When a
 * form is available and consent is REQUIRED, it loads and shows the form and calls onDone once the
 * form closes without error; when no form is needed, it calls onDone straight away. Any failure in
 * the update, the loading or the showing calls onError instead. The stored information stays null
 * until requestConsent has run, and the form stays null until one has been loaded.
 */
package helpers

import android.app.Activity
import android.content.Context

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Asks the User Messaging Platform for consent and shows its forms.
 */
class ConsentManager {
    private var consentInformation: ConsentInformation? = null
    private var consentForm: ConsentForm? = null

    /** Updates the consent state, shows the consent form where one is required, then calls onDone. */
    fun requestConsent(
        activity: Activity,
        debug: Boolean,
        onDone: () -> Unit,
        onError: () -> Unit,
    ) {
        val info = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation = info
        val params = ConsentRequestParameters.Builder().build()
        info.requestConsentInfoUpdate(activity, params, {
            // OBTAINED, NOT_REQUIRED or UNKNOWN status, or no available form, skips the form and
            // calls onDone.
            if (info.isConsentFormAvailable && info.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                UserMessagingPlatform.loadConsentForm(activity, { form ->
                    consentForm = form
                    form.show(activity) { error -> if (error == null) onDone() else onError() }
                }, { onError() })
            } else {
                onDone()
            }
        }, { onError() })
    }

    fun getConsentInfo(): ConsentInformation? = consentInformation

    fun getForm(): ConsentForm? = consentForm

    /** 1 privacy options not required, 2 required, 0 unknown */
    fun getPrivacyStatus(ctx: Context): Int =
        when (UserMessagingPlatform.getConsentInformation(ctx).privacyOptionsRequirementStatus) {
            // Status is read fresh from the context, not from the stored information; UNKNOWN and
            // any other value map to 0.
            ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED -> 1
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED -> 2
            else -> 0
        }

    fun showPrivacyOptionsForm(
        activity: Activity,
        debug: Boolean,
        onDismissed: () -> Unit,
        onError: () -> Unit,
    ) {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
            if (error == null) onDismissed() else onError()
        }
    }
}
