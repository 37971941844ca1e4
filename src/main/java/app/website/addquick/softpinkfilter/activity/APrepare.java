/*
 * Runs the entry screen that settles consent and storage permission and then sends the user either
 * to the crop screen, for an image that came with the intent, or to the top screen. onCreate reads
 * the permission state and the intent uri, starts the consent request and posts a timeout of 10 or
 * 5 seconds. Both consent callbacks and the timeout lead to proceed, which acts once and, below
 * SDK 33, asks for storage permission first. Permission answers come back through
 * onRequestPermissionsResult, the in-screen allow button or the return from app settings, and each
 * path ends in routeAfterPermission. The fields permissionGranted, hasIntentUri and requestedUri
 * carry the state between these steps.
 */
package app.website.addquick.softpinkfilter.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdSize;
import com.google.firebase.analytics.FirebaseAnalytics;

import common.AppUtils;
import common.R;

import databinding.ActivityPrepareBinding;

import helpers.AdsInitializer;
import helpers.ConsentManager;

import kotlin.Unit;

public final class APrepare extends Activity implements View.OnClickListener {

    /**
     * Single-permission sets: WRITE is used up to SDK 28 and READ for SDK 29 to 32, chosen by the
     * same SDK > 28 test in hasStoragePermission, requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final String[] writeStoragePermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] readStoragePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Set by loadIntentUri and written to preferences by initAdsAndConsent, which runs only when
     * the uri was found.
     */
    private Uri requestedUri;
    private boolean permissionGranted;
    private boolean hasIntentUri;

    private boolean canProceed = true;
    /**
     * Set by forceProceed when consent finishes; the timeout runnable reads it so it does not
     * proceed again.
     */
    private boolean adsTimedOut;
    /**
     * Records that the timeout, rather than consent, triggered proceed.
     */
    private boolean fallbackShown;

    private Runnable timeoutRunnable;

    private ConsentManager consentManager;
    private ActivityPrepareBinding binding;

    /**
     * Lets onActivityResult recognise the return from the app settings screen.
     */
    private final int settingsRequestCode = 2222;

    /** Force proceed even if ads/consent time out */
    private void forceProceed() {
        // The flag is set before proceed so the pending timeout sees consent as finished.
        adsTimedOut = true;
        proceed();
    }

    /** Core flow — called exactly once (guarded by canProceed flag) */
    private void proceed() {
        // proceed can be reached from both consent callbacks and the timeout. Clearing the flag
        // first means any later caller returns here, as does one after the user left the screen.
        if (!canProceed || isFinishing()) return;
        canProceed = false;

        // Analytics collection is switched on at this point, after consent has answered or timed
        // out.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // From SDK 33 no storage permission is asked; below that the system dialog appears only
        // when permission is still missing, and its answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 33) {
            routeAfterPermission();
        } else if (permissionGranted) {
            routeAfterPermission();
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Check if there is any intent data (stream extra or data uri)
     */
    private boolean loadIntentUri() {
        // Reset first so a uri from an earlier call cannot survive when this intent carries none.
        requestedUri = null;
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Object value = extras.get(Intent.EXTRA_STREAM);
                if (value != null) {
                    // The stream extra is read through toString, so whatever object type is stored
                    // there is parsed as a uri string.
                    requestedUri = Uri.parse(value.toString());
                }
            }
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback for intents that carry the image as their data uri instead of a stream extra.
        if (requestedUri == null) {
            try {
                requestedUri = getIntent().getData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return requestedUri != null;
    }

    /** check storage permission status when starting the app (always false from SDK 33) */
    private boolean hasStoragePermission() {
        boolean permissionGranted = false;
        // Returns false at the first missing permission; for example on SDK 30 with READ granted
        // it returns true, and on SDK 27 it depends on WRITE alone.
        if (Build.VERSION.SDK_INT < 33) {
            if (Build.VERSION.SDK_INT > 28) {
                for (String permission : readStoragePermissions) {
                    if (ContextCompat.checkSelfPermission(getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            } else {
                for (String permission : writeStoragePermissions) {
                    if (ContextCompat.checkSelfPermission(getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
            permissionGranted = true;
        }
        return permissionGranted;
    }

    private void closeActivity() {
        finish();
    }

    /** Calculate adsize for banner = ad width in dp */
    private AdSize getAdSize() {
        // Use the container width, or the screen width while the container has none.
        DisplayMetrics dm = AppUtils.INSTANCE.getDisplayMetrics(this);
        float widthDp;

        // For example a 1080 px wide screen at density 2.625 gives about 411.4 dp, cast down to
        // 411 for the ad width.
        widthDp = dm.widthPixels / dm.density;
        float adContainerWidth = binding.bannerContainer.getWidth();
        if (adContainerWidth != 0f)
            widthDp = adContainerWidth / dm.density;

        int adWidth = (int) widthDp;

        // Get adaptive ad height for current orientation & device
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /** set OnClick listener to buttons */
    private void setClickListeners() {
        findViewById(R.id.prepare_allow_button).setOnClickListener(this);
        findViewById(R.id.prepare_settings_button).setOnClickListener(this);
        findViewById(R.id.prepare_close_button).setOnClickListener(this);
    }

    /** Create the safety timeout — if consent hangs, proceed anyway */
    private void scheduleTimeout() {
        // Only builds the runnable; onCreate posts it, so this must run before the postDelayed
        // call that uses timeoutRunnable.
        timeoutRunnable = () -> {
            // Wait while a consent form is available, otherwise proceed unless consent already did
            if (consentManager.getForm() != null && consentManager.getConsentInfo().isConsentFormAvailable()) {
            } else if (!adsTimedOut) {
                fallbackShown = true;
                proceed();
            }
        };
    }

    /** shows setup screens if needed, initialises ads and opens the crop screen */
    private void initAdsAndConsent() {
        AppUtils appUtils = AppUtils.INSTANCE;
        // The setup screen is shown only until AppUtils reports setup done; routing below
        // continues either way.
        if (!appUtils.isSetupDone(getApplicationContext())) {
            appUtils.showSetup(this);
        }

        try {
            // Initialisation errors are swallowed so the crop screen still opens.
            AdsInitializer.INSTANCE.initialize(this, () -> Unit.INSTANCE);
        } catch (Exception e) {
            // if initialisation fails
        }

        // The crop screen gets the uri only through preferences, since its intent carries no
        // extras, so the save must come before openCropScreen.
        saveUriPreference(requestedUri);
        openCropScreen();
    }

    /** open crop screen */
    private void openCropScreen() {
        Intent intent = new Intent(getApplicationContext(), ACrop.class);
        startActivity(intent);
        // Finishing removes this screen, so back from the next screen does not return here.
        finish();
    }

    /** open top screen */
    private void openTopScreen() {
        Intent intent = new Intent(getApplicationContext(), ATop.class);
        intent.putExtra("request_by_prepare", true);
        startActivity(intent);
        finish();
    }

    /** start android settings screen for permissions request */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package uri opens this app's own details page in system settings.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, settingsRequestCode);
    }

    /** universal method to start permission request */
    private void requestStoragePermission() {
        // Request code 10 matches the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
                this
                , (Build.VERSION.SDK_INT > 28) ? readStoragePermissions : writeStoragePermissions
                , 10);
    }

    /** Set baner height to ad size */
    private void adjustBannerHeight() {
        AppUtils appUtils = AppUtils.INSTANCE;
        // Runs from onCreate before layout, when the container width is still 0, so the screen
        // width decides the height; the first value adds 15 to the ad height.
        appUtils.applyBannerHeight(
            getApplicationContext(),
            getAdSize().getHeight() + 15,
            getAdSize().getHeight()
        );
    }

    /**
     * Save image path to shared preferences
     * @param uri actual image uri
     */
    private void saveUriPreference(Uri uri) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(getResources().getString(R.string.preference_intent_uri), String.valueOf(uri));
            // commit writes synchronously, so the value is stored before the crop screen starts.
            editor.commit();
        } catch (Exception e) {
        }
    }

    /** route depending on whether an image uri came with the intent */
    private void routeAfterPermission() {
        // hasIntentUri is fixed in onCreate from the launching intent.
        if (hasIntentUri) {
            initAdsAndConsent();
        } else {
            openTopScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Permission is checked again on return because the user may have changed it in settings.
        if (requestCode == settingsRequestCode) {
            if (Build.VERSION.SDK_INT >= 33) {
                routeAfterPermission();
            } else {
                permissionGranted = hasStoragePermission();
                if (permissionGranted) {
                    routeAfterPermission();
                } else {
                    requestStoragePermission();
                }
            }
            // The settings block is hidden whatever the outcome, since routing or a new request
            // follows.
            findViewById(R.id.prepare_permission_block).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.prepare_allow_button) {
            // Hides the rationale block that a denial may have shown.
            findViewById(R.id.prepare_store).setVisibility(View.GONE);
            permissionGranted = hasStoragePermission();
            if (permissionGranted) {
                routeAfterPermission();
            } else {
                requestStoragePermission();
            }
        } else if (id == R.id.prepare_settings_button) {
            openAppSettings();
        } else if (id == R.id.prepare_close_button) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityPrepareBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Consent
        consentManager = new ConsentManager();
        // Both callbacks call forceProceed, so success and failure of consent alike continue the
        // flow.
        consentManager.requestConsent(
                this,
                false,
                () -> {
                    forceProceed();
                    return Unit.INSTANCE;
                },
                () -> {
                    forceProceed();
                    return Unit.INSTANCE;
                }
        );

        // Permission and intent uri are read once here; the click and result handlers refresh only
        // permissionGranted.
        permissionGranted = hasStoragePermission();
        hasIntentUri = loadIntentUri();

        adjustBannerHeight();
        setClickListeners();
        scheduleTimeout();

        // Set timeout based on ad delay setting
        int adDelay = AppUtils.INSTANCE.getAdDelay(APrepare.this) == 0 ? 10 : 5;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // If the activity is finishing when the runnable fires, proceed returns early through its
        // isFinishing check.
        mainHandler.postDelayed(timeoutRunnable, adDelay * 1000L);
    }

    @Override
    protected void onDestroy() { super.onDestroy(); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends this screen without routing anywhere.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 10:
                // The first denied entry decides: with a rationale still allowed the allow block
                // reappears, otherwise prepare_permission_block is shown; an empty results array
                // passes the loop and counts as granted.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, (Build.VERSION.SDK_INT > 28) ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            findViewById(R.id.prepare_store).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.prepare_permission_block).setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                }
                permissionGranted = true;
                routeAfterPermission();
                break;
        }
    }
}
