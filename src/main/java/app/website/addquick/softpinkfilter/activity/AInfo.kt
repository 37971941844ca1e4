package app.website.addquick.softpinkfilter.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.preference.PreferenceManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import common.AppUtils
import common.NetworkUtils
import common.R

import databinding.InfoActivityBinding

import helpers.ConsentManager
import helpers.DensityUtils
import helpers.EdgeToEdgeHelper

/**
 * Info screen: version, links, theme choice, consent options and a banner ad.
 */
class AInfo : Activity(), View.OnClickListener {
    // banner ad view
    private var adView: AdView? = null
    private var adOpenCount = 0
    private var infoFrame: FrameLayout? = null
    private lateinit var consentManager: ConsentManager
    private lateinit var binding: InfoActivityBinding

    private var themeMode = 0
    private var adsAllowed = true

    // flag to identify whether the privacy policy WebView is shown
    private val statePolicyShown = 222
    private val stateHome = 221
    private var state = stateHome

    // ************************** layout ad setup ***********************************
    private fun initBanner(
        layout: RelativeLayout,
        adLayout: RelativeLayout,
        adUnitId: String,
    ) {
        // Now work on the online ads view. Do nothing if not connected to internet
        if (!NetworkUtils.isOnline(this)) {
            // When offline, no AdView is created and adView stays null, so every later adView?.
            // call does nothing.
            return
        }
        val layoutParams = layout.layoutParams
        // The banner height is converted to pixels before it is assigned to the ad space layout.
        val bannerHeight = AppUtils.getBannerHeight(
            applicationContext,
        )
        // layoutParams height in pixels
        layoutParams.height = DensityUtils.dpToPx(bannerHeight).toInt()
        // banner view
        adView = AdView(this)
        adLayout.addView(adView)
        // call ad load method for the first time
        loadBannerAd(adLayout, adUnitId)
    }

    private fun setModeLabel(
        themeMode: Int,
    ) {
        val modeLabel: String = when (themeMode) {
            1 -> getString(R.string.theme_yellow)
            2 -> getString(R.string.theme_pink)
            else -> getString(R.string.theme_system_default)
        }
        binding.themeModeText.text = modeLabel
    }

    private fun showVersionName() {
        var versionName = ""
        try {
            val info = packageManager.getPackageInfo(packageName, 0)
            // The template turns a null versionName into the text "null". If the lookup throws,
            // the label stays empty.
            versionName = "${info.versionName}"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val tv = findViewById<TextView>(R.id.info_version)
        tv.text = versionName
    }

    private fun openPrivacyPolicy() {
        try {
            // Create a WebView and add it to frame layout
            val webView = WebView(this)
            val params = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // If infoFrame is still null, this throws NullPointerException. The outer catch then
            // turns it into the browser fallback.
            infoFrame!!.addView(webView, params)

            // Determine the appropriate URL for the privacy policy
            var policyUrl = Uri.parse(getString(R.string.privacy_policy_url)).toString()
            try {
                // Privacy status 1 selects the standard policy and any other value selects the
                // GDPR policy. If the status lookup throws, the standard URL is kept.
                policyUrl = if (consentManager.getPrivacyStatus(this) == 1) {
                    // privacy options not required, load standard privacy policy
                    Uri.parse(getString(R.string.privacy_policy_url)).toString()
                } else {
                    Uri.parse(getString(R.string.privacy_policy_gdpr_url)).toString()
                }
            } catch (ignored: Exception) {
                // Use default policy URL
            }

            // Attempt to load the page
            try {
                webView.loadUrl(policyUrl)
                // The state changes only once loadUrl has returned. From then on, back removes the
                // WebView instead of finishing.
                state = statePolicyShown
                return // Exit the method
            } catch (e: NullPointerException) {
                // Fall back to browser if WebView fails
            }
        } catch (e: NullPointerException) {
            // Fall back to browser if WebView creation fails
        }
        // Fallback to browser: Determine the URL dynamically
        var browserUri = Uri.parse(getString(R.string.privacy_policy_url))
        // This repeats the same status-based choice for the browser fallback, with the standard
        // URL as the default.
        try {
            browserUri =
                if (consentManager.getPrivacyStatus(
                        this,
                    ) == 1
                ) {
                    // privacy options not required, use standard privacy policy
                    Uri.parse(getString(R.string.privacy_policy_url))
                } else {
                    Uri.parse(getString(R.string.privacy_policy_gdpr_url))
                }
        } catch (ignored: Exception) {
            // Use default policy URL
        }
        // Open the policy in the browser
        val browserIntent = Intent(Intent.ACTION_VIEW, browserUri)
        startActivity(browserIntent)
    }

    private fun shareApp() {
        val rateUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "text/plain"
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            (
                "\n     "
                        + getString(R.string.app_name)
                        + "(Android App)\n     "
                        + rateUri
                        + "\n     "
            ).trimIndent(),
        )
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            startActivity(shareIntent)
        } catch (e: Exception) {
            // Shows a toast when startActivity throws, for example when no app accepts the share.
            AppUtils.showToast(
                applicationContext,
                getString(R.string.share_error),
            )
        }
    }

    private fun handleBackPress() {
        // finish on the home state, otherwise remove the privacy policy WebView
        if (state == stateHome) {
            finishWithResult()
        } else if (state == statePolicyShown) {
            state = stateHome
            // Removes the last child, which is taken to be the WebView that openPrivacyPolicy
            // appended. Anything added to the container after it would be removed instead.
            infoFrame!!.removeViewAt(infoFrame!!.childCount - 1)
        }
    }

    // ************************ consent popup window methods ************************************
    private fun requestConsent() {
        // toggle visibility of the consent framelayout popup
        if (binding.consentPopup.visibility == View.GONE) {
            binding.consentPopup.visibility = View.VISIBLE
            // This only acts while the popup is hidden, so repeated taps don't open a second form.
            // Both callbacks hide the popup again, either directly or through showMessageDialog.
            consentManager.showPrivacyOptionsForm(
                this, true,
                { hideConsentPopup() },
                { showConsentDialog() },
            )
        }
    }

    private fun hideConsentPopup() {
        // Hide the consent popup
        binding.consentPopup.visibility = View.GONE
    }

    private fun showConsentDialog() {
        showMessageDialog()
    }

    //*********************** Activity state section **********************************
    private fun finishWithResult() {
        // The result intent names ATop and is returned with RESULT_OK before the activity
        // finishes.
        val result = Intent(applicationContext, ATop::class.java)
        // Activity finished ok, return the data
        setResult(RESULT_OK, result)
        finish()
    }

    private fun initViews() {
        // initialize the consent manager
        consentManager = ConsentManager()
        // determine the consent status
        if (consentManager.getPrivacyStatus(
                this,
            ) != 1
        ) {
            // show the consent option
            findViewById<View>(R.id.info_consent).visibility =
                View.VISIBLE
            findViewById<View>(R.id.info_consent)
                .setOnClickListener(this)
        }
        findViewById<View>(R.id.info_back).setOnClickListener(this)
        findViewById<View>(R.id.info_rate).setOnClickListener(this)
        findViewById<View>(R.id.info_share).setOnClickListener(this)
        findViewById<View>(R.id.info_website).setOnClickListener(this)
        findViewById<View>(R.id.info_privacy).setOnClickListener(this)
        // This is a tricky part for preventing clicks on inside the frameLayout
        findViewById<View>(R.id.info_popup).setOnClickListener(this)
        // With connection type 0 the consent entry is shown even when the privacy status is 1.
        if (NetworkUtils
                .getConnectionType(applicationContext)
            == 0
        ) {
            // Offline mode
            findViewById<View>(R.id.info_consent).visibility =
                View.VISIBLE
            findViewById<View>(R.id.info_consent)
                .setOnClickListener(this)
        }
        infoFrame = findViewById(R.id.info_frame)
        showVersionName()

        try {
            val prefs = PreferenceManager
                .getDefaultSharedPreferences(
                    applicationContext,
                )
            prefs.getBoolean(
                getString(R.string.pref_flag_key),
                false,
            )
        } catch (ignored: Exception) {
        }

        themeMode = AppUtils.getThemeMode(
            this,
        )
        setModeLabel(themeMode)
        binding.themeModeButton.setOnClickListener { _ ->
            showThemeChooser(themeMode)
        }
    }

    // Open the app page in the market
    private val market: Boolean
        get() {
            return try {
                // If no app handles the market: scheme, the exception is swallowed and false is
                // returned, with no fallback.
                val marketUri = Uri.parse("market://details?id=$packageName")
                val gotoMarket = Intent(Intent.ACTION_VIEW, marketUri)
                startActivity(gotoMarket)
                true
            } catch (e: Exception) {
                false
            }
        }

    // find adlayout view and initiate ad loading
    private fun loadBannerAd(
        adLayout: RelativeLayout,
        adUnitId: String,
    ) {
        // Initiate a generic request to load an ad banner view
        adsAllowed = AppUtils.isAdAllowed(
            applicationContext,
            System.currentTimeMillis(),
        )
        // check if ads are allowed
        if (!adsAllowed) {
            // adsAllowed is re-evaluated against the current time on every load. When it is false,
            // no size, listener or request is set.
            return
        }
        adView?.adUnitId = adUnitId
        adView?.setAdSize(adaptiveAdSize)
        val adRequest = AdRequest.Builder().build()
        adView?.adListener = object : AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // remove the banner when ads are no longer allowed
                if (!adsAllowed) {
                    // The banner is removed only if ads were disallowed while the ad was open.
                    adView?.removeAllViews()
                    adLayout.removeAllViews()
                }
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                adOpenCount++
                adsAllowed = AppUtils.registerAdOpened(
                    applicationContext,
                    System.currentTimeMillis(),
                )
                // check if ads are disabled already due to excessive clicks
                if (adOpenCount >= resources.getInteger(
                        R.integer.max_ad_clicks,
                    )
                ) {
                    adsAllowed = false
                }
            }
        }
        adView?.loadAd(adRequest)
    }

    //******************** utility methods ********************
    // show a message about the consent options
    private fun showMessageDialog() {
        val builder =
            AlertDialog.Builder(ContextThemeWrapper(this, android.R.style.Theme_Material_Dialog))
        builder.setMessage(getString(R.string.consent_message))
            .setPositiveButton(getString(R.string.dialog_ok)) { di, i ->
                ignoreDialog(
                    di,
                    i,
                )
            }
        // Create the AlertDialog object and show it
        builder.create()
        builder.show()
        // The popup is hidden as soon as the dialog is shown. The dialog carries the message on
        // its own.
        binding.consentPopup.visibility = View.GONE
    }

    private fun ignoreDialog(di: DialogInterface?, i: Int) {}

    private fun showThemeChooser(themeMode: Int) {
        // Show a dialog to choose theme colors
        val items = arrayOf<CharSequence>(
            getString(R.string.theme_system_default),
            getString(R.string.theme_yellow),
            getString(R.string.theme_pink),
        )
        // A stored mode of 3 means system default, so it maps back to dialog row 0 and that row
        // shows as checked.
        val mode = if (themeMode == 3) 0 else themeMode

        AlertDialog.Builder(this).setTitle(getString(R.string.theme_title))
            .setSingleChoiceItems(items, mode) { di, i -> onThemeSelected(di, i) }
            .setPositiveButton(getString(R.string.dialog_done)) { dialogInterface, i ->
                ignoreDialog(dialogInterface, i)
            }.show()
    }

    // store the chosen theme mode and update the label
    private fun onThemeSelected(
        di: DialogInterface,
        which: Int,
    ) {
        // Dialog index 0 (system default) is stored as 3 on Android 13 and later and as 0 below
        // it. Index 1 stores 1, and any other index stores 2.
        val mode = if (
            which == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            3
        } else if (
            which == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        ) {
            0
        } else if (which == 1) {
            1
        } else {
            2
        }
        AppUtils.setThemeMode(this, mode)
        themeMode = mode
        // Labels follow the dialog index, not the stored mode. Index 0 shows the system default
        // label whether 0 or 3 was stored.
        setModeLabel(which)
        di.cancel()
    }

    // Adaptive banner size for the current width
    private val adaptiveAdSize: AdSize
        get() {
            // Get the ad size with screen width.
            val displayMetrics =
                AppUtils.getDisplayMetrics(
                    this,
                )
            val density = displayMetrics.density
            // work with the closely accurate bannerLayout or displayMetrics.widthPixels
            var adWidthPixels = binding.adViewContainer.width.toFloat()
            // Before layout the container width is 0, so the screen width is used instead.
            if (adWidthPixels == 0f) adWidthPixels = displayMetrics.widthPixels.toFloat()
            // The adaptive size API takes dp. For example, 1080 px at density 2.75 gives 392 dp.
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    // Activity methods
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = InfoActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        EdgeToEdgeHelper.apply(this, binding.root)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later the system contrast scrim behind the navigation bar is
            // turned off.
            window.isNavigationBarContrastEnforced = false
        }
        // Runs before initViews. It uses only the binding, not consentManager.
        initBanner(
            binding.infoAdsSpace,
            binding.adViewContainer,
            getString(R.string.banner_ad_unit_id),
        )
        initViews()
    }

    override fun onDestroy() {
        adView?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View) {
        val viewId = v.id
        if (viewId == R.id.info_popup) {
            // in effect, consume the click event when to hide the consent popup
            // when a touch event occurs on the edges of the consent window
        } else if (viewId == R.id.info_back) {
            handleBackPress()
        } else if (viewId == R.id.info_rate) {
            // Reading this property launches the store page. When no app takes it, a toast says so.
            if (!market) {
                AppUtils.showToast(applicationContext, getString(R.string.toast_ake_intent_terror))
            }
        } else if (viewId == R.id.info_share) {
            shareApp()
        } else if (viewId == R.id.info_website) {
            // Open the website in a browser
            val webUri = Uri.parse(getString(R.string.website_url))
            val openInWebActivity = Intent(Intent.ACTION_VIEW, webUri)
            startActivity(openInWebActivity)
        } else if (viewId == R.id.info_privacy) {
            openPrivacyPolicy()
        } else if (viewId == R.id.info_consent) {
            requestConsent()
        }
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        // The back key is always consumed here. Other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress()
            return true
        }
        return false
    }
}
