/*
 * Tests the AInfo screen under Robolectric: its version text, the intents its buttons start, the
 * privacy policy WebView, the consent entry and its popup, the theme dialog, and going back. Each
 * test builds fresh screens through info(). Started intents are read from the screen's shadow, and
 * dialogs from ShadowAlertDialog. Theme choices are checked in three places at once: the stored
 * mode, the label on the screen and the UiModeManager night mode. Connectivity is switched off
 * through the ConnectivityManager shadow before a screen is built.
 */
package app.website.addquick.softpinkfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.website.addquick.softpinkfilter.activity.AInfo;
import app.website.addquick.softpinkfilter.activity.APrepare;
import app.website.addquick.softpinkfilter.activity.ATop;

import common.AppUtils;
import common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call builds and sets up a new AInfo, which reads the current preferences and network
     * state.
     */
    private static AInfo info() {
        return Robolectric.buildActivity(AInfo.class).setup().get();
    }

    /**
     * Clicks the button and takes the next started intent from the screen's queue, so each call
     * sees only its own click's intent.
     */
    private static Intent clicked(AInfo info, int button) {
        info.findViewById(button).performClick();
        return shadowOf(info).getNextStartedActivity();
    }

    /**
     * Sends only the key-down event of back, which is enough for the screen to react.
     */
    private static void back(AInfo info) {
        info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Leaving must finish the screen with RESULT_OK and a result intent that names ATop.
     */
    private static void assertFinishedOk(AInfo info) {
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        assertEquals(ATop.class.getName(), shadowOf(info).getResultIntent().getComponent().getClassName());
    }

    /** Chooses a row in the theme dialog; returns the row that was checked when it opened. */
    private static int chooseTheme(AInfo info, int row) {
        info.findViewById(R.id.theme_mode_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The checked row is read before the click changes it.
        int checked = dialog.getListView().getCheckedItemPosition();
        shadowOf(dialog).clickOnItem(row);
        return checked;
    }

    private void assertTheme(AInfo info, int stored, int label, int nightMode) {
        // The stored mode is read through AppUtils.INSTANCE.
        assertEquals(stored, AppUtils.INSTANCE.getThemeMode(app));
        assertEquals(app.getString(label), ((TextView) info.findViewById(R.id.theme_mode_text)).getText().toString());
        assertEquals(nightMode, shadowOf(app.getSystemService(UiModeManager.class)).getApplicationNightMode());
    }

    // Version, store page, sharing the app and the website
    @Test
    public void versionRateShareWebsite() {
        AInfo info = info();
        assertEquals("1.0", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
        Intent rate = clicked(info, R.id.info_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate button opens the store page through the market scheme and the app's own package
        // name.
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
        Intent share = clicked(info, R.id.info_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only checks that the share text contains the store link, so the rest of the wording may
        // change.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));
        Intent web = clicked(info, R.id.info_website);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(app.getString(R.string.website_url), web.getDataString());
    }

    // The privacy policy opens in a WebView; back removes it, a second back leaves
    @Test
    public void privacyPolicyWebViewAndBack() {
        AInfo info = info();
        ViewGroup frame = info.findViewById(R.id.info_frame);
        // The WebView is expected as the one child added after the existing ones, at index
        // children.
        int children = frame.getChildCount();
        info.findViewById(R.id.info_privacy).performClick();
        assertEquals(children + 1, frame.getChildCount());
        WebView web = (WebView) frame.getChildAt(children);
        // startsWith allows the loaded URL to carry more after the configured policy address.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(app.getString(R.string.privacy_policy_url)));
        // The first back only removes the WebView and keeps the screen open; the second back
        // finishes it.
        back(info);
        assertEquals(children, frame.getChildCount());
        assertFalse(info.isFinishing());
        back(info);
        assertFinishedOk(info);
    }

    // Offline the consent entry shows; the popup gives way to the message dialog
    @Test
    public void consentOptionsOffline() {
        // Going offline before the screen is built makes the consent entry show.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AInfo info = info();
        View consent = info.findViewById(R.id.info_consent);
        assertEquals(View.VISIBLE, consent.getVisibility());
        consent.performClick();
        View popup = info.findViewById(R.id.consent_popup);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // Running the posted work shows the dialog with the consent message and hides the popup.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.consent_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, popup.getVisibility());
    }

    // The consent entry shows while privacy options are unknown, hides once APrepare's consent
    // update says they are not required, and shows again offline
    @Test
    public void consentEntryVisibility() {
        // Before APrepare has run, the privacy options are unknown, so the entry shows.
        assertEquals(View.VISIBLE, info().findViewById(R.id.info_consent).getVisibility());
        Robolectric.buildActivity(APrepare.class, PrepareTest.launcher()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, info().findViewById(R.id.info_consent).getVisibility());
        // Going offline brings the entry back even after consent was found not to be required.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(View.VISIBLE, info().findViewById(R.id.info_consent).getVisibility());
    }

    // Pink is stored, labelled and applied as the app's night mode
    @Test
    public void themePink() {
        AInfo info = info();
        // Row 2 is pink: it is stored as 2, labelled as pink and applied as night mode yes.
        chooseTheme(info, 2);
        assertTheme(info, 2, R.string.theme_pink, UiModeManager.MODE_NIGHT_YES);
    }

    // System default is stored as 3 from SDK 33 and checks row 0 again; yellow is day mode; a new
    // screen shows the stored choice
    @Test
    public void themeSystemAndYellow() {
        AInfo info = info();
        chooseTheme(info, 0);
        assertTheme(info, 3, R.string.theme_system_default, UiModeManager.MODE_NIGHT_AUTO);
        // Reopening the dialog checks row 0 again, although the stored value is 3.
        assertEquals(0, chooseTheme(info, 1));
        assertTheme(info, 1, R.string.theme_yellow, UiModeManager.MODE_NIGHT_NO);
        assertEquals(1, chooseTheme(info, 1));
        // A fresh screen reads the stored choice back: the yellow label and day mode.
        assertTheme(info(), 1, R.string.theme_yellow, UiModeManager.MODE_NIGHT_NO);
    }

    // The back button and the back key return RESULT_OK to the top screen
    @Test
    public void backReturnsOk() {
        AInfo info = info();
        // The on-screen back button and the back key must both end the same way.
        info.findViewById(R.id.info_back).performClick();
        assertFinishedOk(info);
        AInfo keyed = info();
        back(keyed);
        assertFinishedOk(keyed);
    }
}
