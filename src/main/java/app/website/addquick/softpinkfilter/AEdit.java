/*
 * Runs the photo-editing screen. It loads a picture whose URI is kept in shared preferences, or
 * asks the user to pick one. It then places a GraffitiView in the edit layout and connects the
 * menu tabs, filter thumbnails, pens, move buttons and adjustment seek bars to that view. Loading
 * and saving each run in an AsyncTask with a spinner dialog, and they hand results back through
 * fields of this activity such as graffitiView, imageLoading and sourceBitmap. Saving renders the
 * view into a bitmap, writes it as a JPEG on external storage, registers it with the media
 * scanner, and then shows either an interstitial ad or the save screen. graffitiView stays null
 * until an image is in place, so most click handlers check it first.
 */
package app.website.addquick.softpinkfilter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.website.addquick.softpinkfilter.activity.ASave;
import app.website.addquick.softpinkfilter.activity.ATop;
import common.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the click listener for every button registered in initViews, so all button handling goes
 * through the single onClick switch below.
 */
public class AEdit extends Activity implements View.OnClickListener {

    /**
     * Created and added to its container in loadBannerAd even when no ad is later requested;
     * destroyed in onDestroy.
     */
    AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Holds the result of the allowance check made at the start of requestBannerAd.
     */
    boolean adAllowed = true;
    int clickCounter = 0;
    /**
     * Set true as soon as an interstitial request is sent, false when loading fails, and true
     * again when an ad opens. onImageSaved shows the ad only if this flag is set and the ad also
     * reports isLoaded.
     */
    private boolean interstitialReady = false;

    /**
     * The back key shows the finish dialog only while backState equals this value; onImageSaved
     * sets it back after every save.
     */
    private final int defaultBackState = 12;
    private int backState = defaultBackState;

    /**
     * Dialog codes passed to showConfirmDialog. They are final int fields initialised with
     * constants, which lets them serve as case labels in its switch.
     */
    private final int finishDialogCode = 22;
    private final int clearDialogCode = 23;

    /**
     * Read from preferences in onCreate and passed to the GraffitiView that LoadImageTask builds.
     */
    private Uri imageUri;
    /**
     * Filled on the UI thread by SaveImageTask.onPreExecute with the rendered image, then written
     * to disk on the worker thread by saveBitmapToFile.
     */
    private Bitmap sourceBitmap;
    /**
     * Single small preview shared by every filter thumbnail; each thumbnail tints it with its own
     * colour filter.
     */
    private Bitmap filterBlurBitmap;
    /**
     * Holds the value returned by graffitiView.setFilterType for the most recently chosen filter.
     */
    private int currentFilterColor;

    private RelativeLayout editLayout;
    GraffitiView graffitiView;

    /**
     * Request codes that onActivityResult uses to tell the picker result from the save-screen
     * result.
     */
    private final int pickRequestCode = 111;
    private final int saveRequestCode = 222;

    /**
     * Id of the submenu layout currently shown. Each tab handler hides this layout before storing
     * and showing its own.
     */
    private int subMenuId;
    private int selectedMenuId, selectedMenuTextId;
    /**
     * selectedPanelId is the seek-bar panel currently shown and selectedAdjustId the adjust button
     * highlighted for it; switchPanel updates both together.
     */
    private int selectedPanelId;
    private int selectedPenId;
    private int selectedFilterId;
    private int selectedAdjustId;
    /**
     * Absolute path of the last output file. saveBitmapToFile sets it and onImageSaved reads it to
     * scan the file and build shareUri.
     */
    private String imagePath;
    /**
     * URI string of the saved file, derived from imagePath in onImageSaved and sent to the save
     * screen.
     */
    private String shareUri;

    /**
     * Flipped when the already selected filter is tapped again, unless that filter is index 0. It
     * is cleared when a different filter with a nonzero index is chosen.
     */
    private boolean sameFilterToggled = false;
    /**
     * Child counts of the filter and pen containers, set in initViews. Every loop that rebuilds
     * filter_NN or pens_NN ids runs over indices below these counts.
     */
    private int filterCount = 0;
    private int penCount = 0;
    /**
     * Loaded from preferences in onCreate and again after the save screen returns; onImageSaved
     * uses it to decide when the rating request goes with the save screen.
     */
    private int savedCount;

    /**
     * True from onResume until onStop. A save that finishes while the screen is hidden opens no
     * screen and shows no ad.
     */
    private boolean isVisible = true;
    /**
     * Forced to false, and stored as false, for any default locale other than Japan, so only that
     * locale can ever reach the rating branch in onImageSaved.
     */
    private boolean askRatings = true;
    private boolean penSizeVisible = true;

    /**
     * Taken from the launching intent. It selects the square thumbnail loader instead of the
     * scaled one, and pickImage clears it because a picked picture has not been cropped.
     */
    public boolean fromCrop = false;
    /**
     * onImageLoadFailed clears imageLoadable. While imageLoading is true a LoadImageTask is
     * running, and its onPostExecute sees the cleared flag and resets the image instead of leaving
     * the screen. loadFailCount only counts the failures.
     */
    boolean imageLoadable = true;
    boolean imageLoading = false;
    int loadFailCount = 0;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fullscreen flag is added before the content view is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aedit);

        imageUri = null;

        // The banner depends only on resources and stored settings, so it is set up before any
        // image work.
        loadBannerAd(findViewById(R.id.edit_ads_space),
                findViewById(R.id.ad_view_container),
                getString(R.string.ad_edit_banner_id));
        initInterstitialAd();

        // A missing extra yields false, and any exception also leaves fromCrop at its false
        // default.
        try {
            fromCrop = getIntent().getBooleanExtra("From_ACropActivity_Cropped", false);
        } catch (Exception e) {
        }

        Resources r = getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            // A missing URI falls back to the setvalue_no_uri string, which the check below
            // compares against to decide whether to open the picker.
            imageUri = Uri.parse(sp.getString(r.getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
        } catch (Exception e) {
        }
        // Missing keys give 0 and true; if reading throws, the field initialisers (true for
        // askRatings) stay in effect.
        try {
            savedCount = sp.getInt(r.getString(R.string.set_saved_count), 0);
            askRatings = sp.getBoolean(r.getString(R.string.set_ask_ratings), true);
        } catch (Exception e) {
            // 初期値
        }
        // The cleared flag is written back, so on the next start the stored value already reads
        // false and this block is skipped.
        if (askRatings && !Locale.getDefault().equals(Locale.JAPAN)) {
            askRatings = false;
            try {
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(r.getString(R.string.set_ask_ratings), askRatings);
                editor.apply();
            } catch (Exception e) {
            }
        }

        // initialize
        initViews();
        // initViews must come first: it stores editLayout and the filter and pen counts that the
        // load paths below depend on.
        setDefaultSelection();
        setupMenuWidths();

        // graffitiView is still null at this point in onCreate, so a missing or placeholder URI
        // always leads to the toast and the picker.
        if (imageUri == null || imageUri.toString().equals(getString(R.string.setvalue_no_uri))) {
            if (graffitiView == null) {
                AppUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
                pickImage();
            }
        } else {
            // A stored URI is loaded off the UI thread; the view is attached only later, in
            // onPostExecute.
            LoadImageTask loadImageTask = new LoadImageTask(this);
            loadImageTask.execute(imageUri);
        }

    }// End of onCreate()

    /**
     * Static class holding only a weak reference to the activity, so a running task does not keep
     * a finished activity reachable. Every callback returns early when the activity is gone or
     * finishing.
     */
    public static class LoadImageTask extends AsyncTask<Uri, Integer, Long> {

        /**
         * Cleared in onPostExecute, so the task touches the activity only once after loading.
         */
        private WeakReference<AEdit> wpActivity;
        ProgressDialog progressDialog;

        LoadImageTask(AEdit context) {
            wpActivity = new WeakReference<AEdit>(context);
        }

        @Override
        protected Long doInBackground(Uri... params) {

            // The GraffitiView and the thumbnail preview are both built on the worker thread.
            // Success is reported through the activity's imageLoadable field rather than the
            // return value, which is always null.
            AEdit activity = wpActivity.get();
            if (activity != null && !activity.isFinishing()) {

                activity.graffitiView = new GraffitiView(activity, activity.imageUri);
                activity.loadFilterBlurBitmap();

            }
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {

            AEdit activity = wpActivity.get();
            if (activity != null && !activity.isFinishing()) {

                // A failure reported during loading has cleared imageLoadable; the view is then
                // released and the picker reopened. Otherwise the view is attached and the edit
                // layout is sized in pixels to the view's width and height before the thumbnails
                // are tinted.
                if (!activity.imageLoadable) {
                    activity.resetImage();
                } else {
                    activity.editLayout.addView(activity.graffitiView);
                    activity.setCanvasSize((int) activity.graffitiView.getViewW(), (int) activity.graffitiView.getViewH());
                    activity.graffitiView.invalidate();
                    activity.applyFilterPreviews();
                }

                // Dismiss Progress dialog
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The reference is dropped once the result has been applied. The local activity
                // stays valid for the last line.
                wpActivity = null;
                activity.imageLoading = false;
            }

        }

        @SuppressLint("InlinedApi")
        @Override
        protected void onPreExecute() {
            // imageLoading is set here so that an onImageLoadFailed call during loading defers to
            // onPostExecute instead of leaving for the top screen at once.
            AEdit activity = wpActivity.get();
            if (activity != null && !activity.isFinishing()) {

                try {
                    progressDialog = new ProgressDialog(activity,
                            ProgressDialog.THEME_HOLO_LIGHT);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(activity.getString(R.string.loading));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                // Set even if the dialog could not be created or shown, because the deferral logic
                // depends on it and not on the dialog.
                activity.imageLoading = true;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }// End of LoadImageTask class

    /**
     * 広告枠にBannerをロードします
     *
     * @param adsSpace       広告枠
     * @param adViewContainer 広告枠内Layout
     * @param bannerId       広告ID
     */
    private void loadBannerAd(RelativeLayout adsSpace, RelativeLayout adViewContainer, String bannerId) {

        // Reserves the ad space before any request is made. The height in dp comes from AppUtils
        // and is multiplied by the screen density and truncated: for example, 50 dp at density
        // 2.75 gives 137.5, stored as 137 px.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        float density = metrics.density;
        int heightDp = AppUtils.getBannerHeight(getApplicationContext());
        int heightPx = (int) (heightDp * density);

        ViewGroup.LayoutParams spaceParam = adsSpace.getLayoutParams();
        spaceParam.height = heightPx;
        adsSpace.setLayoutParams(spaceParam);

        // The AdView is always created and attached, even when requestBannerAd returns without
        // loading anything.
        adView = new AdView(this);
        adViewContainer.addView(adView);
        requestBannerAd(adViewContainer, bannerId);

    }// End of loadBannerAd()

    private void requestBannerAd(RelativeLayout adContainer, String bannerId) {

        // 広告許可確認 許可されていない場合はリターン
        long currTime = System.currentTimeMillis();
        // Allowance is checked against the current time on each request. A refused check, or ad
        // type -10, returns before the unit id and size are set, so the AdView never loads.
        adAllowed = AppUtils.isAdAllowed(getApplicationContext(), currTime);
        if (!adAllowed) {
            return;
        }

        // Admob広告タイプを取得
        int adType = AdConfig.getAdType(getApplicationContext());

        // タイプが -10 ならリターン
        if (adType == -10) {
            return;
        }

        // セットアップ
        adView.setAdUnitId(bannerId);
        adView.setAdSize(getAdSize());

        // NPAを設定
        AdRequest.Builder builder;
        // Type 10 sends a plain request; every other type that gets this far adds the npa extra
        // through the AdMob adapter.
        if (adType == 10) {
            builder = new AdRequest.Builder();
        } else {
            // NPA(非パーソナライズ広告)を設定してリクエストを作成する場合
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // Admob広告リクエストを作成する
        AdRequest adRequest = builder.build();

        // The listener shows the container when an ad arrives and hides it with GONE when loading
        // fails.
        adView.setAdListener(new BannerAdListener(this, adContainer));

        // load banner
        adView.loadAd(adRequest);

    }// End of requestBannerAd()

    /**
     * Keeps weak references to the activity and container so a pending ad callback does not keep
     * them reachable.
     */
    private class BannerAdListener extends AdListener {

        private WeakReference<AEdit> wpActivity;
        private WeakReference<RelativeLayout> wpAdContainer;

        BannerAdListener(AEdit activity, RelativeLayout adContainer) {
            wpActivity = new WeakReference<AEdit>(activity);
            wpAdContainer = new WeakReference<RelativeLayout>(adContainer);
        }

        @Override
        public void onAdLoaded() {

            AEdit activity = wpActivity.get();
            if (activity != null && !activity.isFinishing()) {

                wpAdContainer.get().setVisibility(View.VISIBLE);

            }

        }// End of onAdLoaded()

        @Override
        public void onAdFailedToLoad(int errorCode) {
            AEdit activity = wpActivity.get();
            if (activity != null && !activity.isFinishing()) {

                // 表示しない
                wpAdContainer.get().setVisibility(View.GONE);

            }
        }

    }// End of BannerAdListener class

    /**
     * Converts the screen width from pixels to dp by dividing by density and truncating. For
     * example, 1080 px at density 3.0 gives 360 dp, and the anchored adaptive banner for the
     * current orientation is requested at that width.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * リサイズされ正方形またはバナーサイズにクロップされたBitmapを開く。
     */
    private void loadFilterBlurBitmap() {

        // Builds the small preview shared by the filter thumbnails. This runs on the worker thread
        // inside LoadImageTask and on the UI thread inside loadImage. Any exception leaves the
        // bundled filter_00 drawable's bitmap as the preview.
        try {

            // Cropped input goes to the square loader and uncropped input to the scaled one; both
            // receive the same 80.0f argument.
            if (!fromCrop) {
                filterBlurBitmap = ImageUtils.loadScaledBitmap(this, 80.0f);
            } else {
                filterBlurBitmap = ImageUtils.loadSquareBitmap(this, 80.0f);
            }
            Log.e("test", "setFilterBlurBitmap Image size w : " + filterBlurBitmap.getWidth() + " h : " + filterBlurBitmap.getHeight());
            if (filterBlurBitmap == null) {
                BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.filter_00);
                filterBlurBitmap = bd.getBitmap();
            }

        } catch (Exception e) {
            BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.filter_00);
            filterBlurBitmap = bd.getBitmap();
            e.printStackTrace();
        }

    }// End of loadFilterBlurBitmap()

    /**
     * Must run on the UI thread after filterBlurBitmap is set. Every thumbnail gets the same
     * preview bitmap plus its own colour filter from graffitiView. Before an image exists the
     * thumbnails show the preview untinted.
     */
    private void applyFilterPreviews() {

        // フィルターのアイコンにプレビュー画像と各フィルターの色を適用
        for (int i = 0; i < filterCount; i++) {

            // Indices below 10 are zero-padded to match the layout ids: index 3 gives "filter_03"
            // and index 12 gives "filter_12".
            String viewIdName = "filter_" + ((i < 10) ? ("0" + i) : i);
            int id = getResources().getIdentifier(viewIdName, "id", getPackageName());
            ImageView iv = findViewById(id);

            iv.setImageBitmap(filterBlurBitmap);
            if (graffitiView != null) {
                iv.setColorFilter(graffitiView.getFilterColorFilter(i));
            }

        }

        // Runs once, after every thumbnail has been tinted.
        if (graffitiView != null) {
            graffitiView.resetFilters();
        }

    }// End of applyFilterPreviews()

    /**
     * インタースティシャル広告を準備します
     */
    private void initInterstitialAd() {

        // For ad type -10 interstitialAd stays null, and onImageSaved checks for null before
        // showing an ad.
        int adType = AdConfig.getAdType(getApplicationContext());

        // タイプが -10 なら広告読み込みしない
        if (adType == -10) {
            return;
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_edit_inter_id));
        interstitialAd.setAdListener(new InterstitialAdListener(this));

        // InterstitialAdを読み込み
        loadInterstitialAd();
        // Set right after the request is sent, before the ad has loaded; showing still waits for
        // isLoaded in onImageSaved.
        interstitialReady = true;

    }// End of initInterstitialAd()

    /**
     * 広告をロードします
     * 次の場面の広告を事前にロードします
     */
    final void loadInterstitialAd() {

        // Admob広告タイプを取得
        int adType = AdConfig.getAdType(getApplicationContext());

        // タイプが -10 なら広告読み込みしない
        if (adType == -10) {
            return;
        }

        // 広告リクエストを作成する
        AdRequest adRequest;

        // NPAを設定
        AdRequest.Builder builder;
        // Builds and sends an interstitial request with the same rules as the banner: type 10
        // plain, any other type with the npa extra. It relies on initInterstitialAd having created
        // interstitialAd, and both methods return early on the same ad type. onAdClosed calls it
        // again to preload the next ad.
        if (adType == 10) {
            builder = new AdRequest.Builder();
        } else {
            // NPA(非パーソナライズ広告)を設定してリクエストを作成する場合
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        // Admob広告リクエストを作成する
        adRequest = builder.build();

        // InterstitialAdを読み込み
        interstitialAd.loadAd(adRequest);

    }// End of loadInterstitialAd()

    /**
     * Inner class that writes the activity's fields directly; the weak reference is used only to
     * skip callbacks once the activity is gone or finishing.
     */
    private class InterstitialAdListener extends AdListener {

        private WeakReference<AEdit> wpContext;

        InterstitialAdListener(AEdit context) {
            wpContext = new WeakReference<>(context);
        }

        @Override
        public void onAdFailedToLoad(int i) {
            // Admob広告のロードが失敗
            AEdit context = wpContext.get();
            if (context != null && !context.isFinishing()) {

                interstitialReady = false;

            }
        }

        /**
         * When an ad was shown after a save, the save screen opens only after the ad is dismissed,
         * never with the rating request. The next ad is then requested.
         */
        @Override
        public void onAdClosed() {
            // 広告を閉じた後、保存画面を開き次の広告をロード
            AEdit context = wpContext.get();
            if (context != null && !context.isFinishing()) {

                openSaveScreen(false);
                loadInterstitialAd();

            }
        }

        @Override
        public void onAdOpened() {
            // 広告をオープンしたらtrueに
            AEdit context = wpContext.get();
            if (context != null && !context.isFinishing()) {

                interstitialReady = true;

            }
        }

    }// End of InterstitialAdListener class

    private void setDefaultSelection() {

        selectedPenId = R.id.pens_00;
        selectedFilterId = R.id.filter_01;
        // Filter index 1, not 0, starts out highlighted, while the pen, adjust button and panel
        // defaults are set without touching the views except for the tint below.
        findViewById(selectedFilterId).setBackgroundColor(
                ContextCompat.getColor(this, R.color.btn_selected_color));
        selectedAdjustId = R.id.btn_adjust_blur_alpha;
        selectedPanelId = R.id.layout_seek_blur_alpha;

        ((ImageView) findViewById(selectedAdjustId)).setColorFilter(
                ContextCompat.getColor(this, R.color.btn_selected_color));
        ((ImageView) findViewById(R.id.pen_undo)).setColorFilter(
                ContextCompat.getColor(this, R.color.whiteaa));
        ((ImageView) findViewById(R.id.pen_redo)).setColorFilter(
                ContextCompat.getColor(this, R.color.whiteaa));

        // selectedMenuId is assigned just before the call, so selectMenuTab first resets and then
        // highlights the same filter tab.
        subMenuId = R.id.sub_menu_filter;
        selectedMenuId = R.id.menu_img_filter;
        selectedMenuTextId = R.id.menu_txt_filter;
        selectMenuTab(selectedMenuId, selectedMenuTextId);

    }// End of setDefaultSelection()

    /**
     * Resets the previous tab's icon and label to the normal colour, then stores the new ids and
     * highlights them. The stored ids must already name existing views, which setDefaultSelection
     * guarantees before the first tab switch.
     */
    private void selectMenuTab(int imgId, int txtId) {

        ((ImageView) findViewById(selectedMenuId)).setColorFilter(
                ContextCompat.getColor(this, R.color.btn_normal_color));
        ((TextView) findViewById(selectedMenuTextId)).setTextColor(
                ContextCompat.getColor(this, R.color.btn_normal_color));

        selectedMenuId = imgId;
        selectedMenuTextId = txtId;

        ((ImageView) findViewById(selectedMenuId)).setColorFilter(
                ContextCompat.getColor(this, R.color.btn_selected_color));
        ((TextView) findViewById(selectedMenuTextId)).setTextColor(
                ContextCompat.getColor(this, R.color.btn_selected_color));

    }// End of selectMenuTab()

    /**
     * Synchronous version of the load, used after the picker returns. It runs on the UI thread,
     * adds the view at once, and does nothing for a null URI.
     */
    private void loadImage(Uri uri) {

        if (uri != null) {
            graffitiView = new GraffitiView(this, uri);
            loadFilterBlurBitmap();
            editLayout.addView(graffitiView);
            graffitiView.invalidate();
            applyFilterPreviews();
            setCanvasSize((int) graffitiView.getViewW(), (int) graffitiView.getViewH());
        }

    }// End of loadImage()

    /**
     * Sizes the edit layout in pixels to exactly the given width and height, so the canvas area
     * matches the loaded view.
     */
    public void setCanvasSize(int width, int height) {

        ViewGroup.LayoutParams params = editLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        editLayout.setLayoutParams(params);

    }// End of setCanvasSize()


    private void initViews() {

        // Stored for the load paths and onDestroy, which add views to it and clear it.
        editLayout = findViewById(R.id.layout_edit);

        findViewById(R.id.menu_img_filter).setOnClickListener(this);
        findViewById(R.id.menu_img_adjust).setOnClickListener(this);
        findViewById(R.id.menu_img_photo).setOnClickListener(this);
        findViewById(R.id.menu_img_pen).setOnClickListener(this);
        findViewById(R.id.menu_img_save).setOnClickListener(this);

        findViewById(R.id.move_btn_flip_h).setOnClickListener(this);
        findViewById(R.id.move_btn_flip_v).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_btn_center_up).setOnClickListener(this);
        findViewById(R.id.move_btn_angle).setOnClickListener(this);
        findViewById(R.id.move_txt_flip_h).setOnClickListener(this);
        findViewById(R.id.move_txt_flip_v).setOnClickListener(this);
        findViewById(R.id.move_txt_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_txt_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_txt_angle).setOnClickListener(this);
        findViewById(R.id.move_txt_center_up).setOnClickListener(this);

        findViewById(R.id.pen_eraser).setOnClickListener(this);
        findViewById(R.id.pen_undo).setOnClickListener(this);
        findViewById(R.id.pen_redo).setOnClickListener(this);

        findViewById(R.id.img_cancel_blur_alpha).setOnClickListener(this);
        findViewById(R.id.img_cancel_bright).setOnClickListener(this);
        findViewById(R.id.img_cancel_contrast).setOnClickListener(this);
        findViewById(R.id.img_cancel_warmth).setOnClickListener(this);

        findViewById(R.id.btn_adjust_blur_alpha).setOnClickListener(this);
        findViewById(R.id.btn_adjust_light).setOnClickListener(this);
        findViewById(R.id.btn_adjust_contrast).setOnClickListener(this);
        findViewById(R.id.btn_adjust_warmth).setOnClickListener(this);

        // The number of children in these containers decides how many filter_NN and pens_NN ids
        // the loops below look up.
        LinearLayout mFilters = findViewById(R.id.filter_count);
        filterCount = mFilters.getChildCount();
        for (int i = 0; i < filterCount; i++) {

            String viewIdName = "filter_" + ((i < 10) ? ("0" + i) : i);
            int id = getResources().getIdentifier(viewIdName, "id", getPackageName());
            // getIdentifier returns 0 for a name with no resource, findViewById(0) finds no view,
            // and the resulting exception is caught, so a missing id is skipped.
            try {
                findViewById(id).setOnClickListener(this);
            } catch (Exception e) {
                // 片方のみ存在
            }

        }

        LinearLayout mPens = findViewById(R.id.pen_count);
        penCount = mPens.getChildCount();
        for (int i = 0; i < penCount; i++) {
            String viewIdName = "pens_" + ((i < 10) ? ("0" + i) : i);
            int id = getResources().getIdentifier(viewIdName, "id", getPackageName());
            try {
                findViewById(id).setOnClickListener(this);
            } catch (Exception e) {
                // 片方のみ存在
            }
        }

        // Each seek bar forwards every progress change, programmatic ones included, to the
        // matching graffitiView setter. Changes made before an image exists are dropped, and the
        // bar keeps its position.
        SeekBar mBlurAlphaSeekBar = findViewById(R.id.seekbar_blur_alpha);
        mBlurAlphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                if (graffitiView != null) {
                    graffitiView.setPaintAlpha(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar mBrightSeekBar = findViewById(R.id.seekbar_bright);
        mBrightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                if (graffitiView != null) {
                    graffitiView.setBrightPaint(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar mContrastSeekBar = findViewById(R.id.seekbar_contrast);
        mContrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                if (graffitiView != null) {
                    graffitiView.setContrast(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar mWarmthSeekBar = findViewById(R.id.seekbar_warmth);
        mWarmthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                if (graffitiView != null) {
                    graffitiView.setWarmth(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar mEraserSeekBar = findViewById(R.id.seekbar_eraser_size);
        mEraserSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                if (graffitiView != null) {
                    graffitiView.setEraserSize(progress);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }// End of initviews()

    /**
     * Used by the reset buttons. Setting progress triggers the listener, so the view receives the
     * reset value.
     */
    private void setSeekBarProgress(int id, int pos) {

        ((SeekBar) findViewById(id)).setProgress(pos);

    }// End of setSeekBarProgress()

    final void pickImage() {

        // A picked picture has not been cropped, so the next preview uses the scaled loader.
        fromCrop = false;

        Intent intent;
        // The result comes back to onActivityResult under pickRequestCode.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_PICK);
        } else {
            intent = new Intent(Intent.ACTION_PICK);
        }
        intent.setType("image/*");
        startActivityForResult(intent, pickRequestCode);

    }// End of pickImage()

    @SuppressLint("SimpleDateFormat")
    public String generateFileName() {

        long dateTaken = System.currentTimeMillis();
        Date date = null;
        String filename;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat;

        cal.setTimeInMillis(dateTaken);
        // In the Japan locale the name is the app name, an underscore, then yyyyMMdd_HHmmss and
        // ".jpg". Elsewhere the date part uses MMMddyyyy_HHmmss with US month abbreviations. Two
        // saves within the same second produce the same name.
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        } else {
            dateFormat = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        }

        date = cal.getTime();
        filename = getString(R.string.app_name) + "_" + dateFormat.format(date) + ".jpg";

        return filename;

    }// End of generateFileName()

    private File getOutputFile(String fileName) {

        File file;
        // The folder sits at the root of external storage. mkdir creates only the last level, and
        // its result is not checked.
        String folderPath = Environment.getExternalStorageDirectory().getPath()
                + "/" + getString(R.string.app_name_folder);

        file = new File(folderPath);
        if (!file.exists()) {
            file.mkdir();
        }

        // Only the path is built here; the file itself is created when saveBitmapToFile opens a
        // stream on it.
        file = new File(folderPath, fileName);
        return file;

    }// End of getOutputFile()

    private void setImagePath(String path) {

        imagePath = path;

    }// End of setImagePath()

    /**
     * Asks the media scanner to index the file as image/jpeg, with no completion callback.
     */
    public void scanMediaFile(String path) {

        MediaScannerConnection.scanFile(this,
                new String[]{path}, new String[]{"image/jpeg"}, null);

    }// End of scanMediaFile()

    /**
     * Passing true tints undo with the disabled grey and false tints it with the selected colour.
     * Redo is greyed in either case.
     */
    public void updateUndoRedoState(boolean click_enabled) {

        if (click_enabled) {
            tintIcon(R.id.pen_undo, false);
        } else {
            tintIcon(R.id.pen_undo, true);
        }
        tintIcon(R.id.pen_redo, false);

    }// End of updateUndoRedoState()

    /**
     * Maps the code returned by graffitiView undo or redo to icon tints. 10 highlights redo. 21
     * highlights redo and greys undo. 20 greys undo. 40 greys redo and highlights undo. 30
     * highlights undo. Any other code leaves both icons as they are.
     */
    private void updateUndoRedoIcons(int click_type) {

        switch (click_type) {
            case 10:
                tintIcon(R.id.pen_redo, true);
                break;

            case 21:
                tintIcon(R.id.pen_redo, true);
                tintIcon(R.id.pen_undo, false);
                break;
            case 20:
                tintIcon(R.id.pen_undo, false);
                break;

            case 40:
                tintIcon(R.id.pen_redo, false);
                tintIcon(R.id.pen_undo, true);
                break;
            case 30:
                tintIcon(R.id.pen_undo, true);
                break;

            default:
                break;
        }

    }// End of updateUndoRedoIcons()

    /**
     * true applies the selected colour and false applies grayef, replacing any earlier colour
     * filter on the icon.
     */
    private void tintIcon(int id, boolean enable) {

        if (enable) {
            ((ImageView) findViewById(id)).setColorFilter(
                    ContextCompat.getColor(this, R.color.btn_selected_color));
        } else {
            ((ImageView) findViewById(id)).setColorFilter(
                    ContextCompat.getColor(this, R.color.grayef));
        }

    }// End of tintIcon()

    /**
     * Shows or hides undo, redo and the eraser size bar together, using VISIBLE or GONE.
     */
    public void setToolsEnabled(boolean visible) {

        int flag;
        if (visible) {
            flag = View.VISIBLE;
            findViewById(R.id.pen_undo).setVisibility(flag);
        } else {
            flag = View.GONE;
            findViewById(R.id.pen_undo).setVisibility(flag);
        }
        findViewById(R.id.pen_redo).setVisibility(flag);
        findViewById(R.id.seekbar_eraser_size).setVisibility(flag);

    }// End of setToolsEnabled()

    /**
     * Does nothing when the panel is already marked hidden, so the animation plays only on a real
     * change and the flag stays in step.
     */
    public void hidePenSize() {

        if (penSizeVisible) {
            animateVisibility(R.id.pen_size_layout, View.GONE);
            penSizeVisible = false;
        }

    }// End of hidePenSize()

    /**
     * Sets the same width on every listed view. The two loops split at half the list size but
     * together cover each index once: for 10 ids, indices 0 to 4 and then 5 to 9.
     */
    private void setViewWidths(ArrayList<Integer> viewIds, int width) {

        int right = viewIds.size();
        int left = right / 2;

        for (int i = 0; i < left; i++) {
            ViewGroup.LayoutParams lp = findViewById(
                    viewIds.get(i)).getLayoutParams();
            lp.width = width;
            findViewById(viewIds.get(i)).setLayoutParams(lp);
        }
        for (int i = left; i < right; i++) {
            ViewGroup.LayoutParams lp = findViewById(
                    viewIds.get(i)).getLayoutParams();
            lp.width = width;
            findViewById(viewIds.get(i)).setLayoutParams(lp);
        }

    }// End of setViewWidths()

    /**
     * Only the brightness and warmth bars are toggled; the adjust tab shows them and the other
     * tabs hide them.
     */
    private void setSeekBarsVisible(int flag) {

        findViewById(R.id.seekbar_bright).setVisibility(flag);
        findViewById(R.id.seekbar_warmth).setVisibility(flag);

    }// End of setSeekBarsVisible()

    /**
     * Animates only a real change: showing a GONE view slides it in and hiding a VISIBLE view
     * slides it out. A view already in the target state, or a flag other than VISIBLE or GONE such
     * as INVISIBLE, leaves it untouched.
     */
    private void animateVisibility(int id, int flag) {

        if (flag == View.VISIBLE) {
            if (findViewById(id).getVisibility() == View.GONE) {
                findViewById(id).setAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
                findViewById(id).setVisibility(View.VISIBLE);
            }
        } else if (flag == View.GONE) {
            if (findViewById(id).getVisibility() == View.VISIBLE) {
                findViewById(id).setAnimation(
                        AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
                findViewById(id).setVisibility(View.GONE);
            }
        }

    }// End of animateVisibility()

    /**
     * The flag is flipped on every call, even when animateVisibility found the view already in the
     * target state.
     */
    private void togglePenSize() {

        animateVisibility(R.id.pen_size_layout, (penSizeVisible ? View.GONE : View.VISIBLE));
        penSizeVisible = !penSizeVisible;

    }// End of togglePenSize()

    private void switchPanel(int currentId, int nextId) {

        // Views change only when another panel is chosen: the new panel is shown, the old one
        // hidden, the new button highlighted and the old button's tint cleared. Each button maps
        // to its own panel, so the two buttons always differ here.
        if (selectedPanelId != nextId) {
            findViewById(nextId).setVisibility(View.VISIBLE);
            findViewById(selectedPanelId).setVisibility(View.GONE);
            ((ImageView) findViewById(currentId))
                    .setColorFilter(
                            ContextCompat.getColor(this, R.color.btn_selected_color));
            ((ImageView) findViewById(selectedAdjustId)).clearColorFilter();
        }
        // Both ids are stored even when nothing changed.
        selectedPanelId = nextId;
        selectedAdjustId = currentId;

    }// End of switchPanel()

    /**
     * Runs on the SaveImageTask worker thread. It writes sourceBitmap as a JPEG at quality 100 to
     * a freshly named file and returns true only if compressing and closing finish without an
     * exception. A null sourceBitmap throws inside the try, so the method returns false.
     */
    private synchronized boolean saveBitmapToFile() {

        boolean result = false;

        File outPutfile;
        String fileName = generateFileName();
        outPutfile = getOutputFile(fileName);

        FileOutputStream fos = null;
        try {
            // A recycled bitmap cannot be compressed, so the method returns false and leaves no
            // file. The path is still recorded below.
            if (sourceBitmap.isRecycled()) return false;

            // A FileNotFoundException, for example when the folder could not be created, is
            // swallowed and the result stays false; other exceptions are printed first.
            fos = new FileOutputStream(outPutfile);
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // Closing inside the try lets a failure during the final write reach the catch blocks
            // before result is set. The second close in finally ignores its own exceptions.
            fos.close();

            result = true;

        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e2) {
                }
            }

            setImagePath(outPutfile.getAbsolutePath());

        }

        return result;

    }// End of saveBitmapToFile()


    private void startSaveTask() {

        try {

            // Frees the bitmap from any previous save; onPreExecute of the new task assigns a
            // freshly rendered one.
            recycleBitmap(sourceBitmap);

            // Any exception while starting is swallowed, so the save simply does not happen and no
            // message is shown.
            SaveImageTask saveImageTask = new SaveImageTask(this);
            saveImageTask.execute(0);

        } catch (Exception e) {

        }

    }// End of startSaveTask()

    /**
     * Inner class, so it reaches the activity's fields and methods directly. onPreExecute captures
     * the picture on the UI thread, doInBackground writes it, and onPostExecute passes the outcome
     * to onImageSaved on the UI thread.
     */
    public class SaveImageTask extends AsyncTask<Integer, Integer, Long> {

        final String TAG = "MyAsyncTask";
        /**
         * Written on the worker thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground completes.
         */
        boolean saveSucceeded;
        ProgressDialog progressDialog;
        Context context;

        public SaveImageTask(Context context) {
            this.context = context;
        }

        @Override
        protected Long doInBackground(Integer... params) {

            saveSucceeded = saveBitmapToFile();

            // Runs after the write, so the rendered picture is saved before it may be recycled.
            recycleSourceIfNeeded();

            return null;
        }

        @Override
        protected void onPostExecute(Long result) {

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.getMessage();
            }

            // Called even when the save failed; onImageSaved then shows the error toast.
            onImageSaved(saveSucceeded);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @SuppressLint("InlinedApi")
        @Override
        protected void onPreExecute() {
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.wait));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception e) {
            }

            // The picture is captured here, on the UI thread, and AsyncTask runs doInBackground
            // only after onPreExecute, so the worker always sees the new bitmap.
            sourceBitmap = graffitiView.getSaveImg();

        }
    }// End of SaveImageTask class

    private void recycleSourceIfNeeded() {

        Resources r = getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The source is recycled unless this preference holds exactly "app"; a missing value reads
        // as "save", so the bitmap is recycled.
        String from = sp.getString(r.getString(R.string.get_img_uri), "save");
        if (!from.equals("app")) {
            sourceBitmap.recycle();
        }

    }// End of recycleSourceIfNeeded()

    @SuppressWarnings("ConstantConditions")
    private void recycleBitmap(Bitmap bm) {

        // A null or already recycled bitmap is skipped.
        if (bm != null) {
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        }

        // A garbage collection is requested on every call, whether or not anything was recycled.
        System.gc();

    }// End of recycleBitmap()

    /**
     * Walks the view tree depth first. It clears image drawables and content descriptions on image
     * views, and clears the background and the click, long-click and key listeners on every view.
     */
    public static void cleanupView(View v) {

        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            iv.setImageDrawable(null);
            iv.setContentDescription(null);
        }

        // Applied to every view, groups included, before descending into its children.
        v.setBackgroundDrawable(null);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                cleanupView(vg.getChildAt(i));
            }
        }

        v.setOnClickListener(null);
        v.setOnLongClickListener(null);
        v.setOnKeyListener(null);

    }// End of cleanupView()

    final void openSaveScreen(boolean askRatings) {

        Intent intent = new Intent(getApplicationContext(), ASave.class);
        intent.putExtra("SEND_IMAGE_URI", shareUri);
        // The parameter shadows the askRatings field. When the save screen returns,
        // onActivityResult either leaves for the top screen or reloads the counters.
        intent.putExtra("SEND_AKE_RATING", askRatings);
        startActivityForResult(intent, saveRequestCode);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);

    }// End of openSaveScreen()

    private void onImageSaved(boolean result) {

        // imagePath is always set by saveBitmapToFile, so the scan and shareUri below run even
        // after a failed save.
        scanMediaFile(imagePath);

        if (Build.VERSION.SDK_INT >= 24) {
            shareUri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".app.website.addquick.softpinkfilter.provider",
                    new File(imagePath)).toString();
        } else {
            shareUri = "file://" + Uri.parse(imagePath);
        }

        int msgId = 0;
        String msg = "";
        if (result) {
            if (isVisible) {
                // The rating request goes with the save screen when savedCount is nonzero and
                // leaves remainder 3 when divided by 4. Counts 3, 7 and 11 take this branch; a
                // count of 4 falls through to the ad check.
                if (askRatings && savedCount != 0 && (savedCount % 4 == 3)) {
                    openSaveScreen(true);
                    msgId = R.string.saved;
                    msg = getString(msgId);
                    AppUtils.showToast(getApplicationContext(), msg);
                } else {
                    // When the ad is shown, neither the save screen nor the toast appears here;
                    // the listener's onAdClosed opens the screen once the ad is dismissed.
                    if (interstitialReady && interstitialAd != null && interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        openSaveScreen(false);
                        msgId = R.string.saved;
                        msg = getString(msgId);
                        AppUtils.showToast(getApplicationContext(), msg);
                    }
                }
            }
        } else {
            msgId = R.string.error_saved;
            msg = getString(msgId);
            AppUtils.showToast(getApplicationContext(), msg);
        }
        // Set back after both success and failure, so the back key shows its confirmation again.
        backState = defaultBackState;

    }// End of onImageSaved()


    /**
     * Launches the top screen with the CALL_TOP flag and finishes this activity, so the editor
     * does not stay on the back stack.
     */
    final void goToTop() {

        Intent intent = new Intent(getApplicationContext(), ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        finish();

    }// End of goToTop()

    /**
     * Public entry for reporting a failed load. It always counts the failure and clears
     * imageLoadable.
     */
    public void onImageLoadFailed() {
        loadFailCount++;
        imageLoadable = false;
        // With no load in progress the user is told and sent to the top screen at once; during a
        // load LoadImageTask.onPostExecute sees the cleared flag and reopens the picker instead.
        if (!imageLoading) {
            AppUtils.showToast(getApplicationContext(),
                    getString(R.string.error_load_img_for_top));
            goToTop();
        }
        // else task will be reset upon completion
    }

    private void setupMenuWidths() {

        Resources r = getResources();
        SharedPreferences sp;
        int original_width = 0;
        try {
            sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Uses the stored display width, 200 when missing or 0 if reading throws.
            original_width = sp.getInt(r.getString(R.string.set_disp_width), 200);

        } catch (Exception e) {
        }

        ArrayList<Integer> menuIds = new ArrayList<Integer>();
        menuIds.clear();
        menuIds.add(R.id.menu_img_filter);
        menuIds.add(R.id.menu_img_adjust);
        menuIds.add(R.id.menu_img_photo);
        menuIds.add(R.id.menu_img_pen);
        menuIds.add(R.id.menu_img_save);
        menuIds.add(R.id.menu_txt_filter);
        menuIds.add(R.id.menu_txt_adjust);
        menuIds.add(R.id.menu_txt_photo);
        menuIds.add(R.id.menu_txt_pen);
        menuIds.add(R.id.menu_txt_save);
        // Each of the five main tabs, image and label alike, gets a fifth of the stored width:
        // 1080 gives 216 px each and the default 200 gives 40.
        setViewWidths(menuIds, original_width / 5);

        menuIds.clear();
        menuIds.add(R.id.move_btn_flip_h);
        menuIds.add(R.id.move_btn_flip_v);
        menuIds.add(R.id.move_btn_zoom_in);
        menuIds.add(R.id.move_btn_zoom_out);
        menuIds.add(R.id.move_btn_center_up);
        menuIds.add(R.id.move_txt_flip_h);
        menuIds.add(R.id.move_txt_flip_v);
        menuIds.add(R.id.move_txt_zoom_in);
        menuIds.add(R.id.move_txt_zoom_out);
        menuIds.add(R.id.move_txt_center_up);
        // The move buttons and their labels are given the same fifth width as the main tabs.
        setViewWidths(menuIds, original_width / 5);

    }// End of setupMenuWidths()

    @SuppressWarnings("MissingPermission")
    @Override
    public void onClick(View v) {

        // Tab cases act only when a different tab is chosen. Most tool cases return early while no
        // image is loaded, except the pen loop in the default branch, which reaches graffitiView
        // without that check.
        switch (v.getId()) {

            // The filter and adjust tabs both turn compare mode on with zoom touch. The adjust tab
            // also calls setMenuGone(true) and shows the brightness and warmth bars.
            case R.id.menu_img_filter:

                if (subMenuId != R.id.sub_menu_filter) {
                    animateVisibility(subMenuId, View.GONE);
                    subMenuId = R.id.sub_menu_filter;
                    animateVisibility(subMenuId, View.VISIBLE);
                    selectMenuTab(R.id.menu_img_filter, R.id.menu_txt_filter);
                    setSeekBarsVisible(View.GONE);
                    if (graffitiView != null) {
                        graffitiView.setMenuGone(false);
                        graffitiView.setCompareMode(true);
                        graffitiView.setTouchMode(graffitiView.MODE_ZOOM);
                    }
                }
                break;

            case R.id.menu_img_adjust:

                if (subMenuId != R.id.sub_menu_adjust) {
                    animateVisibility(subMenuId, View.GONE);
                    subMenuId = R.id.sub_menu_adjust;
                    animateVisibility(subMenuId, View.VISIBLE);
                    selectMenuTab(R.id.menu_img_adjust, R.id.menu_txt_adjust);
                    setSeekBarsVisible(View.VISIBLE);
                    if (graffitiView != null) {
                        graffitiView.setMenuGone(true);
                        graffitiView.setCompareMode(true);
                        graffitiView.setTouchMode(graffitiView.MODE_ZOOM);
                    }
                }
                break;

            // The photo tab turns compare mode off and sets the MODE_COMPARE touch mode; the pen
            // tab turns compare mode off and sets draw mode, leaving setMenuGone untouched.
            case R.id.menu_img_photo:

                if (subMenuId != R.id.sub_menu_photo) {
                    animateVisibility(subMenuId, View.GONE);
                    subMenuId = R.id.sub_menu_photo;
                    animateVisibility(subMenuId, View.VISIBLE);
                    selectMenuTab(R.id.menu_img_photo, R.id.menu_txt_photo);
                    setSeekBarsVisible(View.GONE);
                    if (graffitiView != null) {
                        graffitiView.setMenuGone(false);
                        graffitiView.setCompareMode(false);
                        graffitiView.setTouchMode(graffitiView.MODE_COMPARE);
                    }
                }
                break;

            case R.id.menu_img_pen:

                if (subMenuId != R.id.sub_menu_pens) {
                    animateVisibility(subMenuId, View.GONE);
                    subMenuId = R.id.sub_menu_pens;
                    animateVisibility(subMenuId, View.VISIBLE);
                    selectMenuTab(R.id.menu_img_pen, R.id.menu_txt_pen);
                    setSeekBarsVisible(View.GONE);
                    if (graffitiView != null) {
                        graffitiView.setCompareMode(false);
                        graffitiView.setTouchMode(graffitiView.MODE_DRAW);
                    }
                }
                break;

            case R.id.menu_img_save:

                // The view's transform is restored before startSaveTask, whose task captures the
                // picture in onPreExecute.
                if (graffitiView != null) {
                    graffitiView.restoreInitialTransform();
                    startSaveTask();
                }

                break;

            // Each reset button leaves before touching its bar while no image is loaded.
            case R.id.img_cancel_blur_alpha:

                if (graffitiView != null) {
                    // setProgress fires the seek bar listener because fromUser is not checked, so
                    // each reset also reaches graffitiView. Defaults are 127 for blur alpha and warmth
                    // (no tint) and 50 for bright and contrast.
                    setSeekBarProgress(R.id.seekbar_blur_alpha, 127);
                } else {
                    return;
                }

                break;

            case R.id.img_cancel_bright:

                if (graffitiView != null) {
                    setSeekBarProgress(R.id.seekbar_bright, 50);
                } else {
                    return;
                }

                break;

            case R.id.img_cancel_contrast:

                if (graffitiView != null) {
                    setSeekBarProgress(R.id.seekbar_contrast, 50);
                } else {
                    return;
                }

                break;

            case R.id.img_cancel_warmth:

                if (graffitiView != null) {
                    setSeekBarProgress(R.id.seekbar_warmth, 127);
                } else {
                    return;
                }

                break;

            // Each adjust button is paired with one seek-bar panel, and switchPanel swaps both the
            // panel and the button highlight.
            case R.id.btn_adjust_blur_alpha:

                if (graffitiView == null) {
                    return;
                }

                switchPanel(R.id.btn_adjust_blur_alpha, R.id.layout_seek_blur_alpha);

                break;

            case R.id.btn_adjust_light:

                if (graffitiView == null) {
                    return;
                }

                switchPanel(R.id.btn_adjust_light, R.id.layout_seek_light);

                break;

            case R.id.btn_adjust_contrast:

                if (graffitiView == null) {
                    return;
                }

                switchPanel(R.id.btn_adjust_contrast, R.id.layout_seek_contrast);

                break;

            case R.id.btn_adjust_warmth:

                if (graffitiView == null) {
                    return;
                }

                switchPanel(R.id.btn_adjust_warmth, R.id.layout_seek_warmth);

                break;

            // Horizontal flip buttons and labels pass 1 to setFlip, vertical ones pass 2.
            case R.id.move_btn_flip_h:
            case R.id.move_txt_flip_h:

                if (graffitiView != null) {
                    graffitiView.setFlip(1);
                }

                break;

            case R.id.move_btn_flip_v:
            case R.id.move_txt_flip_v:

                if (graffitiView != null) {
                    graffitiView.setFlip(2);
                }

                break;

            // Each tap calls setMoveZoom with 1.2 for zoom in and 0.8 for zoom out.
            case R.id.move_btn_zoom_in:
            case R.id.move_txt_zoom_in:

                if (graffitiView != null) {
                    graffitiView.setMoveZoom(1.2f);
                } else {
                    return;
                }

                break;

            case R.id.move_btn_zoom_out:
            case R.id.move_txt_zoom_out:

                if (graffitiView != null) {
                    graffitiView.setMoveZoom(0.8f);
                } else {
                    return;
                }

                break;

            // Rotation and centring share one handler each for the button and its label.
            case R.id.move_btn_angle:
            case R.id.move_txt_angle:

                if (graffitiView != null) {
                    graffitiView.rotateView();
                }

                break;

            case R.id.move_btn_center_up:
            case R.id.move_txt_center_up:

                if (graffitiView != null) {
                    graffitiView.resetTransform();
                }

                break;

            case R.id.pen_eraser:

                if (graffitiView == null) {
                    return;
                }
                // On first selection the eraser mode is turned on, the previous pen's icon goes
                // back to pen_normal and the eraser icon is tinted with the save colour.
                // Re-tapping the eraser changes nothing here.
                if (selectedPenId != v.getId()) {
                    graffitiView.setEraser(true);
                    ((ImageView) findViewById(selectedPenId)).setImageDrawable(
                            ContextCompat.getDrawable(this, R.drawable.pen_normal));
                    selectedPenId = v.getId();
                    ((ImageView) findViewById(selectedPenId)).setColorFilter(
                            ContextCompat.getColor(this, R.color.btn_save_color));
                }

                // The size panel is shown whenever the eraser is tapped, but never hidden by it.
                if (!penSizeVisible) {
                    togglePenSize();
                }

                break;

            case R.id.pen_undo:

                if (graffitiView == null) {
                    return;
                }
                // undo and redo return a code that updateUndoRedoIcons turns into icon tints.
                updateUndoRedoIcons(graffitiView.undo());

                break;

            case R.id.pen_redo:

                if (graffitiView == null) {
                    return;
                }
                updateUndoRedoIcons(graffitiView.redo());

                break;

            default:

                int i;

                // フィルター
                for (i = 0; i < filterCount; i++) {
                    // The filter ids are rebuilt by name and compared with the tapped view, and
                    // the loop stops at the first match.
                    String viewIdName = "filter_" + ((i < 10) ? ("0" + i) : i);
                    int id = getResources().getIdentifier(viewIdName,
                            "id", getPackageName());
                    if (v.getId() == id) {
                        // A new filter applies its type to the view and highlights its thumbnail,
                        // index 0 with the normal colour and others with the save colour. The
                        // previous thumbnail turns white. Re-tapping the selected filter only
                        // flips sameFilterToggled, and never for index 0.
                        if (selectedFilterId != v.getId()) {
                            if (graffitiView != null) {
                                currentFilterColor = graffitiView.setFilterType(i);
                            }
                            findViewById(v.getId()).setBackgroundColor(
                                    ContextCompat.getColor(this,
                                            ((i == 0) ?
                                                    R.color.btn_normal_color :
                                                    R.color.btn_save_color)));
                            findViewById(selectedFilterId).setBackgroundColor(
                                    ContextCompat.getColor(this, R.color.white));
                            selectedFilterId = v.getId();
                            if (i != 0) {
                                sameFilterToggled = false;
                            }
                        } else if (i != 0) {
                            // 同じフィルターをもう一度タップで切り替え
                            sameFilterToggled = !sameFilterToggled;
                        }
                        break;
                    }
                }

                // ペン
                for (i = 0; i < penCount; i++) {
                    // Pen ids are searched the same way, after the filter loop.
                    String viewIdName = "pens_" + ((i < 10) ? ("0" + i) : i);
                    int id = getResources().getIdentifier(viewIdName, "id", getPackageName());
                    if (v.getId() == id) {
                        // Eraser mode is turned off before the reselect check, so tapping the
                        // current pen also leaves eraser mode.
                        graffitiView.setEraser(false);
                        // Tapping the pen already selected only toggles the size panel.
                        if (selectedPenId == v.getId()) {
                            togglePenSize();
                            return;
                        }
                        if (!penSizeVisible) {
                            togglePenSize();
                        }
                        // The eraser was marked by a colour filter and other pens by their
                        // drawable, so the previous selection is reset with the matching call.
                        if (selectedPenId != R.id.pen_eraser) {
                            ((ImageView) findViewById(selectedPenId)).setImageDrawable(
                                    ContextCompat.getDrawable(this, R.drawable.pen_normal));
                        } else if (selectedPenId == R.id.pen_eraser) {
                            ((ImageView) findViewById(selectedPenId)).setColorFilter(
                                    ContextCompat.getColor(this, R.color.btn_normal_color));
                        }
                        selectedPenId = v.getId();
                        ((ImageView) findViewById(selectedPenId)).setImageDrawable(
                                ContextCompat.getDrawable(this, R.drawable.pen_selected));
                        // The pen index in the id name is the index passed to setPen.
                        graffitiView.setPen(i);
                        break;
                    }
                }

                break;
        }

    }// End of onClick()

    private void showLoadError() {

        AlertDialog.Builder alertDialog;
        // Material dialog theme from API 21, the device default dialog theme before that.
        if (Build.VERSION.SDK_INT >= 21) {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Material_Dialog));
        } else {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Dialog));
        }

        alertDialog.setMessage(getString(R.string.error_load_img_for_select));
        // Yes reopens the picker; cancel, or dismissing the dialog, leaves for the top screen.
        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                pickImage();

            }
        });
        alertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                goToTop();

            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                goToTop();

            }
        });
        alertDialog.create();
        alertDialog.show();

    }// End of showLoadError()

    private void showConfirmDialog(int dialogCode) {

        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= 21) {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Material_Dialog));
        } else {
            alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Dialog));
        }

        switch (dialogCode) {
            case finishDialogCode:
                // バックキーの確認ダイアログの場合
                alertDialog.setMessage(getString(R.string.really_tfinish));
                // Yes leaves for the top screen; no closes the dialog and stays on this screen.
                alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToTop();
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.no), null);
                break;
            case clearDialogCode:
                // クリア時の確認ダイアログの場合
                alertDialog.setMessage(getString(R.string.really_clearall));
                alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setNegativeButton(getString(R.string.no), null);
                break;
        }

        alertDialog.create();
        alertDialog.show();

    }// End of showConfirmDialog()

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (pickRequestCode): {
                // When the result carries no data URI, the value stored under "pictureUri" in this
                // activity's private preferences is used instead. The chosen URI is committed
                // synchronously before loadImage runs, and the menu is moved to the filter tab.
                if (resultCode == RESULT_OK && data != null) {
                    Uri returnUri;
                    if (data.getData() == null) {
                        SharedPreferences p = getPreferences(MODE_PRIVATE);
                        String uri = p.getString("pictureUri", "");
                        returnUri = Uri.parse(uri);
                    } else {
                        returnUri = data.getData();
                    }
                    if (returnUri != null) {
                        // Stored where the filter previews read the picture
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                                .putString(getString(R.string.set_img_uri), returnUri.toString()).commit();
                        loadImage(returnUri);
                        // メニューをフィルターに移動する
                        if (subMenuId != R.id.sub_menu_filter) {
                            animateVisibility(subMenuId, View.GONE);
                            subMenuId = R.id.sub_menu_filter;
                            animateVisibility(subMenuId, View.VISIBLE);
                            selectMenuTab(R.id.menu_img_filter, R.id.menu_txt_filter);
                        }
                    } else {
                        showLoadError();
                    }
                    break;
                } else if ((resultCode == RESULT_CANCELED) && (graffitiView == null)) {
                    goToTop();
                    return;
                }
                break;
            }
            case (saveRequestCode): {
                // RESULT_OK from the save screen ends editing and returns to the top screen.
                if (resultCode == RESULT_OK) {
                    goToTop();
                    return;
                } else {
                    // Any other result reloads the counters, which the save screen may have
                    // changed, so the next save uses current values.
                    Resources r = getResources();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    try {
                        savedCount = sp.getInt(r.getString(R.string.set_saved_count), 0);
                        askRatings = sp.getBoolean(r.getString(R.string.set_ask_ratings), true);
                    } catch (Exception e) {
                    }
                }
                break;
            }
            default:
                break;
        }

    }// End of onActivityResult()

    /**
     * Releases any partly built view, clears the field so the handlers treat the screen as empty,
     * and reopens the picker.
     */
    private void resetImage() {

        if (graffitiView != null) {
            graffitiView.release();
        }
        graffitiView = null;
        AppUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_select));
        pickImage();

    }

    private void refreshFilterViews() {

        // Refreshes the drawable state of each thumbnail and clears its focus; called from
        // onDestroy after the shared preview has been recycled.
        for (int i = 0; i < filterCount; i++) {
            String viewIdName = "filter_" + ((i < 10) ? ("0" + i) : i);
            int id = getResources().getIdentifier(viewIdName, "id", getPackageName());
            ImageView iv = findViewById(id);
            iv.refreshDrawableState();
            iv.clearFocus();
        }

    }// End of refreshFilterViews()

    @Override
    protected void onDestroy() {

        // Teardown order: ad, saved bitmap, graffitiView, the edit layout's children, the preview
        // bitmap, the thumbnails, and then the whole view tree.
        if (adView != null) {
            adView.destroy();
        }

        recycleBitmap(sourceBitmap);
        sourceBitmap = null;

        if (graffitiView != null) {
            graffitiView.release();
            graffitiView = null;
        }

        // editLayout is set in initViews, which onCreate always runs before any load.
        editLayout.removeAllViews();
        editLayout = null;

        recycleBitmap(filterBlurBitmap);
        filterBlurBitmap = null;

        refreshFilterViews();

        System.gc();

        // The root lookup and the walk are wrapped in a try, so a failure here does not stop
        // super.onDestroy.
        try {
            cleanupView(findViewById(R.id.activity_aedit));
        } catch (Exception e) {
        }

        System.gc();

        super.onDestroy();

    }// End of onDestroy()

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // The back key is always consumed; the finish dialog appears only while backState
            // holds its default. Any other key returns false as unhandled.
            case KeyEvent.KEYCODE_BACK:
                if (backState == defaultBackState) {
                    showConfirmDialog(finishDialogCode);
                }
                return true;
        }
        return false;

    }// End of onKeyDown()

    @Override
    protected void onPause() {

        super.onPause();

    }// End of onPause()

    @Override
    protected void onResume() {

        // Marks the screen visible again, so a save that finishes from now on opens the save
        // screen or shows an ad.
        super.onResume();
        isVisible = true;

    }// End of onResume()

    @Override
    protected void onStop() {
        // Cleared before super.onStop, so onImageSaved skips the screen and the ad while the
        // activity is stopped.
        isVisible = false;
        super.onStop();
    }

}
