/*
 * Shows the screen after an image is saved, offering share, close and rate buttons above a banner
 * ad. onCreate sets up the banner when online, reads the image uri and rating flag from the
 * intent, counts launches in preferences and may open a rating dialog. The banner listener updates
 * adsEnabled after each ad open, using AppUtils and a per-screen open limit, and removes the
 * banner when the user returns from an ad once ads are off. The rate buttons finish with
 * RESULT_OK; close, open and back finish without setting a result.
 */
package app.website.addquick.softpinkfilter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import common.AppUtils;
import common.NetworkUtils;
import common.R;

import databinding.ActivitySaveBinding;

import helpers.DensityUtils;
import helpers.EdgeToEdgeHelper;

/**
 * Screen shown after saving an image: share, rate or close, with a banner ad.
 */
public final class ASave extends Activity implements View.OnClickListener {

    private ActivitySaveBinding binding;
    private AdView adView;

    /**
     * Uri string from the SEND_IMAGE_URI extra, parsed again when sharing.
     */
    private String imagePath;
    private boolean showRating;
    /**
     * Starts true, is set from AppUtils.isAdAllowed when loading, then from registerAdOpened and
     * the open limit after each ad open; onAdClosed reads it.
     */
    private boolean adsEnabled = true;
    /**
     * Counts opens within this activity instance only.
     */
    private int adOpenCount;

    // setup Banner size = ads width
    private AdSize getBannerAdSize() {
        AppUtils appUtils = AppUtils.INSTANCE;

        // Width comes from AppUtils.getAdWidth given the container width in pixels.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this,
            appUtils.getAdWidth(this, binding.adViewContainer.getWidth())
        );
    }

    /** set OnClick listener to buttons */
    private void setClickListeners() {
        findViewById(R.id.but_closerate).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.but_share).setOnClickListener(this);
        findViewById(R.id.but_open).setOnClickListener(this);
        findViewById(R.id.but_rate).setOnClickListener(this);
    }

    private boolean rateApp() {
        boolean success = false;
        try {
            // Opens the store page for this package; if no app handles the market uri,
            // startActivity throws and false is returned.
            Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
            startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /** start loading banner */
    private void loadBanner(final RelativeLayout layout, String id) {
        // When ads are not allowed the AdView stays in the layout but no request is made.
        adsEnabled = AppUtils.isAdAllowed(getApplicationContext(), System.currentTimeMillis());

        if (!adsEnabled) {
            return;
        }

        // adView is created by setupAds just before this call, so these checks pass on that path.
        if (adView != null) {
            adView.setAdUnitId(id);
        }
        if (adView != null) {
            adView.setAdSize(getBannerAdSize());
        }

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Listen for ad events.
        if (adView !=null)
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {

                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when when the user is about to return to the app after tapping on an ad.
                    if (!adsEnabled) {
                        if (adView !=null)
                            adView.destroy();
                        layout.removeAllViews();
                    }

                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                }

                @Override
                public void onAdOpened() {
                    adOpenCount++;

                    //Show Ads for a certain amount of time
                    adsEnabled = AppUtils.registerAdOpened(getApplicationContext(), System.currentTimeMillis());

                    //limit the number of opened ads
                    if (adOpenCount >= getResources().getInteger(R.integer.ad_max_daycount)) {
                        adsEnabled = false;
                    }
                }
            });

        if (adView !=null)
            adView.loadAd(adRequest);
    }

    /** show rating dialog */
    private void showRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                ASave.this, android.R.style.Theme_Material_Dialog));
        builder.setTitle(getString(R.string.rating_title));
        builder.setMessage(getString(R.string.rating_body));
        builder.setPositiveButton(getString(R.string.rating_rate), (DialogInterface dialog, int which) -> {
            // Both rate and remind store false under preference_ads; no thanks stores nothing.
            saveAdsAllowed(false);
            rateApp();
        });
        builder.setNeutralButton(getString(R.string.rating_no_thanks), null);

        builder.setNegativeButton(getString(R.string.rating_remind), (DialogInterface dialog, int which) -> {
            saveAdsAllowed(false);
        });
        // show() builds and shows its own dialog from the builder.
        builder.create();
        builder.show();
    }

    /** initialise ads */
    private void setupAds(RelativeLayout saveAdsSpace, RelativeLayout layout, String id) {
        // Offline, no AdView is created, so adView stays null and onDestroy skips destroying it.
        if (!NetworkUtils.isOnline(this)) {
            return;
        }

        ViewGroup.LayoutParams params = saveAdsSpace.getLayoutParams();
        // Height is the banner height in dp converted to pixels.
        params.height = (int) DensityUtils.dpToPx(AppUtils.getBannerHeight(getApplicationContext()));

        //show adds
        adView = new AdView(this);
        layout.addView(adView);
        loadBanner(layout, id);
    }

    /** Save allowed ad settings to shared preferences */
    private void saveAdsAllowed(boolean ok) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(getString(R.string.preference_ads), ok);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /** Increment app launch count save to shared preferences */
    private void incrementLaunchCount() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            // A missing count reads as 0, so the first launch stores 1.
            int iAppStarts = prefs.getInt(getString(R.string.preference_appstarts), 0);
            editor.putInt(getString(R.string.preference_appstarts), iAppStarts + 1);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /** Intent share image to other apps */
    private void shareImage() {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
        share.putExtra(Intent.EXTRA_TEXT,
                "by " + getString(R.string.app_name) + " (Android App)");
        // Receivers of the chooser get access to the image uri through these grant flags.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // A failure to start the chooser shows a toast instead of crashing.
            startActivity(Intent.createChooser(share, getResources().getText(R.string.share_intent_title)));
        } catch (Exception e) {
            AppUtils.showToast(getApplicationContext(), getString(R.string.toast_ake_intent_terror));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.but_open
                || id == R.id.close) {
            finish();
        } else if (id == R.id.but_rate
                || id == R.id.but_closerate) {
            // The empty result intent with RESULT_OK lets the caller tell the rate buttons apart
            // from the other close paths, which leave the default cancelled result.
            Intent iData = new Intent();
            setResult(RESULT_OK, iData);
            finish();
        } else if (id == R.id.but_share) {
            shareImage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySaveBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Apply edge-to-edge window insets
        RelativeLayout root = binding.getRoot();
        EdgeToEdgeHelper.apply(this, root);
        // Ads are set up before the extras are read, so the banner loads whether or not a rating
        // dialog follows.
        setupAds(binding.saveAdsSpace, binding.adViewContainer, getString(R.string.banner_ad_unit_id));

        Bundle extras = getIntent().getExtras();
        assert extras != null;
        imagePath = extras.getString("SEND_IMAGE_URI");
        // The rating dialog appears only when the caller passes true.
        showRating = getIntent().getBooleanExtra("SEND_AKE_RATING", false);
        incrementLaunchCount();

        if (showRating) {
            showRatingDialog();
        }

        setClickListeners();

    }

    @Override
    protected void onDestroy() {
        // Null when setupAds returned early because the device was offline.
        if (adView != null)
            adView.destroy();
        super.onDestroy();
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes without setting a result, like the close buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }
}
