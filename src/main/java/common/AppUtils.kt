package common

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.DisplayMetrics
import android.widget.Toast

import androidx.preference.PreferenceManager

import helpers.DensityUtils

/**
 * App-wide settings kept in the default shared preferences: first-run setup, banner height, ad
 * limits and the theme choice.
 */
object AppUtils {
    private const val KEY_SETUP_DONE = "setup_done"
    private const val KEY_BANNER_HEIGHT = "banner_height"
    private const val KEY_AD_DELAY = "ad_delay"
    private const val KEY_AD_WINDOW_START = "ad_window_start"
    private const val KEY_AD_OPEN_COUNT = "ad_open_count"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val AD_WINDOW_MILLIS = 24L * 60 * 60 * 1000

    // Height in dp that the editor's menus and panels take below the picture
    private const val EDITOR_MENUS_DP = 180

    private fun prefs(ctx: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    fun getDisplayMetrics(activity: Activity): DisplayMetrics = activity.resources.displayMetrics

    fun isSetupDone(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_SETUP_DONE, false)

    /** Measures the screen once and stores the sizes the editor reads. */
    fun showSetup(activity: Activity) {
        val dm = getDisplayMetrics(activity)
        val menusPx = DensityUtils.dpToPx(EDITOR_MENUS_DP + getBannerHeight(activity)).toInt()
        prefs(activity).edit()
            .putInt(activity.getString(R.string.set_disp_width), dm.widthPixels)
            .putInt(activity.getString(R.string.pref_view_width), dm.widthPixels)
            .putInt(activity.getString(R.string.pref_view_height), maxOf(dm.heightPixels - menusPx, 1))
            .putBoolean(KEY_SETUP_DONE, true)
            .commit()
    }

    /** Stores the height of the ad space: the space asked for, at least the ad itself. */
    fun applyBannerHeight(ctx: Context, spaceHeightDp: Int, adHeightDp: Int) {
        prefs(ctx).edit().putInt(KEY_BANNER_HEIGHT, maxOf(spaceHeightDp, adHeightDp)).commit()
    }

    @JvmStatic
    fun getBannerHeight(ctx: Context): Int = prefs(ctx).getInt(KEY_BANNER_HEIGHT, 0)

    fun getAdDelay(ctx: Context): Int = prefs(ctx).getInt(KEY_AD_DELAY, 0)

    /** Banner width in dp: the container's, or the screen's while the container has none. */
    fun getAdWidth(ctx: Context, containerWidthPx: Int): Int {
        val dm = ctx.resources.displayMetrics
        val widthPx = if (containerWidthPx != 0) containerWidthPx else dm.widthPixels
        return (widthPx / dm.density).toInt()
    }

    private fun openedInWindow(ctx: Context, nowMillis: Long): Int {
        val prefs = prefs(ctx)
        val start = prefs.getLong(KEY_AD_WINDOW_START, 0L)
        return if (nowMillis - start < AD_WINDOW_MILLIS) prefs.getInt(KEY_AD_OPEN_COUNT, 0) else 0
    }

    /** Ads stay off once the ads opened in the current 24-hour window reach the daily limit. */
    @JvmStatic
    fun isAdAllowed(ctx: Context, nowMillis: Long): Boolean =
        openedInWindow(ctx, nowMillis) < ctx.resources.getInteger(R.integer.max_ad_clicks)

    /** Counts one opened ad, starting a new window when none is running, and says if ads may still show. */
    @JvmStatic
    fun registerAdOpened(ctx: Context, nowMillis: Long): Boolean {
        val opened = openedInWindow(ctx, nowMillis)
        val editor = prefs(ctx).edit()
        if (opened == 0) {
            editor.putLong(KEY_AD_WINDOW_START, nowMillis)
        }
        editor.putInt(KEY_AD_OPEN_COUNT, opened + 1).commit()
        return isAdAllowed(ctx, nowMillis)
    }

    /** 0 or 3 system default, 1 yellow, 2 pink. */
    fun getThemeMode(ctx: Context): Int = prefs(ctx).getInt(KEY_THEME_MODE, 0)

    /** Stores the theme choice and applies it as the app's night mode: pink is the night look. */
    fun setThemeMode(ctx: Context, mode: Int) {
        prefs(ctx).edit().putInt(KEY_THEME_MODE, mode).commit()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val uiModeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            uiModeManager.setApplicationNightMode(
                when (mode) {
                    1 -> UiModeManager.MODE_NIGHT_NO
                    2 -> UiModeManager.MODE_NIGHT_YES
                    else -> UiModeManager.MODE_NIGHT_AUTO
                },
            )
        }
    }

    @JvmStatic
    fun showToast(ctx: Context, text: String) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()
    }
}
