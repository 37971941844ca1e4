/*
 * Checks the banner ads on ASave and AInfo under Robolectric, and the daily limit on opened ads
 * behind them. Once APrepare has run, its stored banner height sizes each screen's ad space. Each
 * screen puts an AdView into its ad_view_container, and that banner's AdListener counts openings.
 * The count lives in the default shared preferences, so the tests clear it or keep it to set up
 * the limit. The window rules are checked directly on AppUtils with explicit times.
 */
package app.website.addquick.softpinkfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import app.website.addquick.softpinkfilter.activity.AInfo;
import app.website.addquick.softpinkfilter.activity.APrepare;
import app.website.addquick.softpinkfilter.activity.ASave;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import common.AppUtils;
import common.R;

import helpers.DensityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * One hour in milliseconds, for building the times passed to AppUtils in adWindow.
     */
    private static final long HOUR = 60L * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The daily limit on opened ads, read from resources so the tests follow the configured value.
     */
    private final int max = app.getResources().getInteger(R.integer.max_ad_clicks);

    /**
     * Builds a fresh ASave and a fresh AInfo, in that order; callers index the pair as 0 for ASave
     * and 1 for AInfo. ASave gets a "SEND_IMAGE_URI" extra because it is opened on a saved
     * picture.
     */
    private static Activity[] saveAndInfo() {
        Intent saved = new Intent().putExtra("SEND_IMAGE_URI", "content://saved/edit.jpg");
        return new Activity[]{Robolectric.buildActivity(ASave.class, saved).setup().get(),
                Robolectric.buildActivity(AInfo.class).setup().get()};
    }

    /**
     * The view that holds a screen's banner; tests read the banner as its first child.
     */
    private static ViewGroup container(Activity screen) {
        return screen.findViewById(R.id.ad_view_container);
    }

    // APrepare stores the banner height; ASave and AInfo size their ad space from it and
    // add a banner that loads (no fill from the stand-in)
    @Test
    public void bannerSpaceOnSaveAndInfo() {
        // APrepare's setup and the idle after it let its posted work finish, so the banner height
        // is stored before either screen reads it.
        Robolectric.buildActivity(APrepare.class, PrepareTest.launcher()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored height is in dp; converting it to pixels gives the value expected in the ad
        // space's layout params.
        int height = (int) DensityUtils.dpToPx(AppUtils.getBannerHeight(app));
        assertTrue(AppUtils.getBannerHeight(app) > 50);
        Activity[] screens = saveAndInfo();
        // Ad space ids in the same order as saveAndInfo returns the screens.
        int[] spaces = {R.id.save_ads_space, R.id.info_ads_space};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(height, screens[i].findViewById(spaces[i]).getLayoutParams().height);
            AdView ad = (AdView) container(screens[i]).getChildAt(0);
            // The banner's unit id must be the one from resources.
            assertEquals(app.getString(R.string.banner_ad_unit_id), ad.getAdUnitId());
        }

        // leaving the info screen destroys its banner
        ActivityController<AInfo> info = Robolectric.buildActivity(AInfo.class).setup();
        AdView banner = (AdView) container(info.get()).getChildAt(0);
        info.destroy();
        // A destroyed banner no longer has a listener, which the test takes as the sign that
        // leaving the screen destroyed it.
        assertNull(banner.getAdListener());
    }

    // Ads opened up to the daily limit remove the banner when closed, and later screens load
    // none; offline there is no banner at all
    @Test
    public void bannerOffAtLimitAndOffline() {
        // Round 0 checks ASave and round 1 checks AInfo. Clearing the preferences first sets the
        // opening count back to zero for each round.
        for (int i = 0; i < 2; i++) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
            ViewGroup container = container(saveAndInfo()[i]);
            AdListener listener = ((AdView) container.getChildAt(0)).getAdListener();
            // Opening the ad max times reaches the limit; the close that follows must then remove
            // the banner from its container.
            for (int opened = 0; opened < max; opened++) {
                listener.onAdOpened();
            }
            listener.onAdClosed();
            assertEquals(0, container.getChildCount());
        }
        // The count is not cleared here, so the limit still holds. New screens still add an
        // AdView, but they set no listener on it.
        for (Activity screen : saveAndInfo()) {
            assertNull(((AdView) container(screen).getChildAt(0)).getAdListener());
        }
        // A null active network makes the device look offline, and then neither screen adds a
        // banner.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (Activity screen : saveAndInfo()) {
            assertEquals(0, container(screen).getChildCount());
        }
    }

    // The daily window: allowed until max openings within 24 h of the first, allowed again after
    @Test
    public void adWindow() {
        // Uses the real clock only as a base; every later time is start plus whole hours, so the
        // outcome does not depend on when the test runs.
        long start = System.currentTimeMillis();
        assertTrue(AppUtils.isAdAllowed(app, start));
        // Openings 1 to max - 1 fall at hours 0 to max - 2 and are each accepted.
        for (int i = 0; i < max - 1; i++) {
            assertTrue(AppUtils.registerAdOpened(app, start + i * HOUR));
        }
        // The max-th opening within 24 h of the first returns false, and ads stay refused up to 1
        // ms before the window ends.
        assertFalse(AppUtils.registerAdOpened(app, start + 20 * HOUR));
        assertFalse(AppUtils.isAdAllowed(app, start + 24 * HOUR - 1));
        assertTrue(AppUtils.isAdAllowed(app, start + 24 * HOUR));
        // Hour 30 falls after the first window, so it starts a new one that ends at hour 54. The
        // opening at 53 is refused, and hour 54 allows ads again.
        assertTrue(AppUtils.registerAdOpened(app, start + 30 * HOUR));
        assertTrue(AppUtils.registerAdOpened(app, start + 40 * HOUR));
        assertFalse(AppUtils.registerAdOpened(app, start + 53 * HOUR));
        assertTrue(AppUtils.isAdAllowed(app, start + 54 * HOUR));
    }
}
