/*
 * Robolectric tests of ASave, started with the saved picture's uri and a rating flag as extras.
 * They check the result code and finish for each button, the share chooser, and how the rating
 * dialog's buttons change the default preferences, including a counter bumped on every start.
 */
package app.website.addquick.softpinkfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.website.addquick.softpinkfilter.activity.ASave;

import common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /**
     * This uri is never opened; the share test only expects this exact string parsed back out of
     * the send intent.
     */
    private static final String SAVED = "content://app.website.addquick.softpinkfilter.provider/saved/edit.jpg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static ASave save(boolean rating) {
        // The extra names must match the keys ASave reads, exactly as written.
        Intent intent = new Intent().putExtra("SEND_IMAGE_URI", SAVED).putExtra("SEND_AKE_RATING", rating);
        return Robolectric.buildActivity(ASave.class, intent).setup().get();
    }

    private static void click(int button) {
        // Clicks a button of the newest dialog, then idles the main looper so work posted by the
        // click has run before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Share wraps the saved uri in a chooser; rate buttons return OK, open/close cancel
    @Test
    public void shareAndButtonResults() {
        ASave save = save(false);
        save.findViewById(R.id.but_share).performClick();
        Intent chooser = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(SAVED), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        int[] buttons = {R.id.but_rate, R.id.but_closerate, R.id.but_open, R.id.close};
        int[] results = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED, Activity.RESULT_CANCELED};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh screen is built each pass because every click finishes the screen, and
            // buttons[i] must give results[i].
            ASave screen = save(false);
            screen.findViewById(buttons[i]).performClick();
            assertTrue(screen.isFinishing());
            assertEquals(results[i], shadowOf(screen).getResultCode());
        }
    }

    // The rating variant asks for a rating; rate stops asking and opens the store page
    @Test
    public void ratingDialogRateOpensStore() {
        ASave save = save(true);
        assertEquals(app.getString(R.string.rating_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button stops future requests by setting set_ask_ratings to false, and opens
        // the app's store page by package name.
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean(app.getString(R.string.set_ask_ratings), true));
        Intent market = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        // There has been one start so far, so the save count is 1.
        assertEquals(1, prefs.getInt(app.getString(R.string.set_saved_count), 0));
    }

    // Remind stops asking, no thanks leaves the setting; no dialog without the rating extra;
    // every start adds one to the count that AEdit reads
    @Test
    public void ratingChoicesAndLaunchCount() {
        String asks = app.getString(R.string.preference_ads);
        save(false);
        // Robolectric clears dialogs and preferences between tests, so null here means ASave
        // showed no dialog when started without the rating extra.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The key is set true first so the later false reading proves the negative button changed
        // it.
        prefs.edit().putBoolean(asks, true).commit();
        save(true);
        // Neutral leaves the key as it was; negative then sets it false.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(prefs.getBoolean(asks, false));
        save(true);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean(asks, true));
        // Three starts, one of them without the dialog, each add one.
        assertEquals(3, prefs.getInt(app.getString(R.string.set_saved_count), 0));
    }
}
