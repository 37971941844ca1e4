/*
 * Robolectric tests of APrepare, the first screen, which sends a launcher start to ATop and a
 * shared or viewed picture to ACrop after storing its uri in the default preferences. Tests fake
 * the Android level by writing Build.VERSION.SDK_INT through reflection, and restoreSdk puts it
 * back after each test because the static field outlives the test. Storage prompts are answered by
 * feeding the request intent a result, as the system screen would. The consent stubs report
 * through the main looper, so every start idles it before the test checks which screen opened.
 */
package app.website.addquick.softpinkfilter;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import app.website.addquick.softpinkfilter.activity.ACrop;
import app.website.addquick.softpinkfilter.activity.APrepare;
import app.website.addquick.softpinkfilter.activity.ATop;

import com.google.android.gms.ads.AdSize;

import common.AppUtils;
import common.R;

import helpers.DensityUtils;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrepareTest {

    /**
     * These are the keys under which the system's permission request intent carries the asked
     * names, and under which its result carries one grant code per name.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * This is read when the test instance is made, before any test changes it, so restoreSdk puts
     * back the level Robolectric started with.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static APrepare start(Intent intent) {
        // setup() runs onCreate through onResume, and idling then runs posted callbacks such as
        // the stubbed consent update, which is what opens the next screen.
        APrepare prepare = Robolectric.buildActivity(APrepare.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return prepare;
    }

    private static void assertOpened(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // screen or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    /** Answers the pending storage request as the system's permission screen does; returns its names. */
    private static String[] answer(APrepare prepare, int result) {
        IntentForResult request = shadowOf(prepare).getNextStartedActivityForResult();
        // A request for a result is also queued as a plain start, and dropping that copy keeps it
        // from being read later as the next opened screen.
        shadowOf(prepare).getNextStartedActivity();
        String[] names = request.intent.getStringArrayExtra(NAMES);
        // One result code is sent back for the echoed names, so callers must expect a request for
        // exactly one permission.
        shadowOf(prepare).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, new int[]{result}));
        return names;
    }

    // The consent callback opens the top screen; the timeout later does not open it again
    @Test
    public void launcherOpensTopScreenOnce() {
        APrepare prepare = start(launcher());
        Intent next = shadowOf(prepare).getNextStartedActivity();
        assertEquals(ATop.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("request_by_prepare", false));
        // Moving the clock 11 seconds ahead lets the pending timeout run, and it must find the
        // screen already opened and start nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(prepare).getNextStartedActivity());
        assertTrue(prepare.isFinishing());

        // back before consent answers: neither consent nor the timeout opens a screen later
        APrepare left = Robolectric.buildActivity(APrepare.class, launcher()).create().get();
        left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(left).getNextStartedActivity());
    }

    // A shared picture is stored and the crop screen opens with it
    @Test
    public void sharedPictureOpensCropScreen() throws Exception {
        Uri uri = Pictures.make(40, 20);
        APrepare prepare = start(new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri));
        Intent next = shadowOf(prepare).getNextStartedActivity();
        assertEquals(ACrop.class.getName(), next.getComponent().getClassName());
        assertEquals(uri.toString(), prefs.getString(app.getString(R.string.set_img_uri), null));
        // ACrop falls back to ATop when its picture does not load, so opening nothing here shows
        // the stored uri was readable.
        ACrop crop = Robolectric.buildActivity(ACrop.class, next).setup().get();
        assertNull(shadowOf(crop).getNextStartedActivity());
    }

    // VIEW data is read like the stream extra; setup and banner height are stored for the editor
    @Test
    public void viewDataStoredWithSetupAndBannerHeight() throws Exception {
        Uri uri = Pictures.make(40, 20);
        APrepare prepare = start(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*"));
        assertOpened(prepare, ACrop.class);
        // For VIEW the uri is checked under preference_intent_uri, the key TopCropTest's helper
        // also fills before starting ACrop.
        assertEquals(uri.toString(), prefs.getString(app.getString(R.string.preference_intent_uri), null));

        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // With the AdSize stub, height is round(widthDp / 6.4) clamped to 50–90 dp. A 320 dp wide
        // screen gives 50, so the banner is 65. A 640 dp screen gives 100, clamped to 90, so the
        // banner is 105.
        int banner = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(app,
                (int) (dm.widthPixels / dm.density)).getHeight() + 15;
        assertEquals(banner, AppUtils.getBannerHeight(app));
        assertEquals(dm.widthPixels, prefs.getInt(app.getString(R.string.set_disp_width), 0));
        assertEquals(dm.widthPixels, prefs.getInt(app.getString(R.string.pref_view_width), 0));
        // The view height left for the editor is the screen height minus 180 dp and the banner,
        // converted together: with a 65 dp banner that is 245 dp in pixels.
        assertEquals(dm.heightPixels - (int) DensityUtils.dpToPx(180 + banner),
                prefs.getInt(app.getString(R.string.pref_view_height), 0));
    }

    // Denied below SDK 33, the settings screen comes back with permission granted
    @Test
    public void deniedStorageThenSettingsGrantsAndRoutes() {
        // At level 32 the request must name READ_EXTERNAL_STORAGE alone.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        APrepare prepare = start(launcher());
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, answer(prepare, PERMISSION_DENIED));
        View block = prepare.findViewById(R.id.prepare_permission_block);
        assertEquals(View.VISIBLE, block.getVisibility());

        prepare.findViewById(R.id.prepare_settings_button).performClick();
        IntentForResult settings = shadowOf(prepare).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.intent.getData());
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // The settings screen returns RESULT_CANCELED, so routing rests on the permission now
        // being held, not on the result code.
        shadowOf(prepare).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, block.getVisibility());
        assertOpened(prepare, ATop.class);
    }

    // Below SDK 33: rationale row and allow button, close, WRITE below 29, granted result routing
    @Test
    public void storagePermissionBranches() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        APrepare prepare = start(launcher());
        answer(prepare, PERMISSION_DENIED);
        View store = prepare.findViewById(R.id.prepare_store);
        assertEquals(View.VISIBLE, store.getVisibility());
        assertEquals(View.GONE, prepare.findViewById(R.id.prepare_permission_block).getVisibility());
        prepare.findViewById(R.id.prepare_allow_button).performClick();
        assertEquals(View.GONE, store.getVisibility());
        // answer needs a pending request, so this call shows that the allow button asked again
        // after hiding the row.
        answer(prepare, PERMISSION_DENIED);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Now that the permission is held, the same button opens ATop without queuing another
        // request; otherwise assertOpened would read the request instead.
        prepare.findViewById(R.id.prepare_allow_button).performClick();
        assertOpened(prepare, ATop.class);

        // Level 28 is below 29, so the request names WRITE_EXTERNAL_STORAGE instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        APrepare old = start(launcher());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, answer(old, PERMISSION_DENIED));
        old.findViewById(R.id.prepare_close_button).performClick();
        assertTrue(old.isFinishing());
        assertNull(shadowOf(old).getNextStartedActivity());

        Uri uri = Pictures.make(40, 20);
        APrepare shared = start(new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri));
        // Still at level 28, a granted answer sends the shared picture on to ACrop with its uri
        // stored.
        answer(shared, PERMISSION_GRANTED);
        assertOpened(shared, ACrop.class);
        assertEquals(uri.toString(), prefs.getString(app.getString(R.string.set_img_uri), null));
    }
}
