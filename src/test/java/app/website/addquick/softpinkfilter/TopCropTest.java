/*
 * Robolectric tests of ATop's picture pick and info screen, and of ACrop's square crop,
 * whole-picture pass and fallback to ATop. ACrop is built without an intent and finds its picture
 * through a uri stored in the default preferences beforehand. The 40 by 20 band picture from
 * Pictures lets the square crop be checked by size and colour.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import app.website.addquick.softpinkfilter.activity.ACrop;
import app.website.addquick.softpinkfilter.activity.AInfo;
import app.website.addquick.softpinkfilter.activity.ATop;

import common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import v1.BitmapLoader;

@RunWith(RobolectricTestRunner.class)
public class TopCropTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This returns null when no picture uri was ever stored, since preferences start empty in each
     * test.
     */
    private String storedUri() {
        return PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.set_img_uri), null);
    }

    private ACrop crop(Uri uri) {
        // commit writes at once, so ACrop's onCreate already sees the uri.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_intent_uri), uri.toString()).commit();
        return Robolectric.buildActivity(ACrop.class).setup().get();
    }

    /**
     * Returns the opened intent so callers can check its extras.
     */
    private static Intent opened(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return next;
    }

    // The picked picture is stored and shown on the crop screen
    @Test
    public void pickedPictureOpensCropScreen() throws Exception {
        Uri uri = Pictures.make(40, 20);
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.top_pick).performClick();
        IntentForResult pick = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // A picked picture comes back as the result intent's data.
        shadowOf(top).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        Intent next = opened(top, ACrop.class);
        assertEquals(uri.toString(), storedUri());
        ACrop crop = Robolectric.buildActivity(ACrop.class, next).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.crop_image)).getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(20, shown.getHeight());
    }

    // A cancelled pick, or one without a picture, stays on the top screen
    @Test
    public void pickWithoutPictureStaysOnTop() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.top_pick).performClick();
        IntentForResult pick = shadowOf(top).getNextStartedActivityForResult();
        // Drops the plain-start copy of the pick request so the final assertNull looks only at
        // screens opened by the results.
        shadowOf(top).getNextStartedActivity();
        // There are three empty outcomes: cancelled, OK with no intent, and OK with an intent but
        // no data, and none may route or store a uri.
        shadowOf(top).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        shadowOf(top).receiveResult(pick.intent, Activity.RESULT_OK, null);
        shadowOf(top).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(top).getNextStartedActivity());
        assertFalse(top.isFinishing());
        assertNull(storedUri());
    }

    // The info screen opens for a result and coming back leaves the top screen as it was
    @Test
    public void infoOpensAndComesBack() {
        ATop top = Robolectric.buildActivity(ATop.class).setup().get();
        top.findViewById(R.id.top_info).performClick();
        IntentForResult info = shadowOf(top).getNextStartedActivityForResult();
        // Drops the plain-start copy of the info request, for the same reason as in the pick test.
        shadowOf(top).getNextStartedActivity();
        assertEquals(AInfo.class.getName(), info.intent.getComponent().getClassName());
        AInfo screen = Robolectric.buildActivity(AInfo.class, info.intent).setup().get();
        screen.findViewById(R.id.info_back).performClick();
        // AInfo's own result code and intent are handed back, as Android would on return.
        shadowOf(top).receiveResult(info.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertNull(shadowOf(top).getNextStartedActivity());
        assertFalse(top.isFinishing());
    }

    // The centre square is saved for the editor; the whole picture is passed on uncropped
    @Test
    public void cropSquareOrWholeOpensEditor() throws Exception {
        Uri uri = Pictures.make(40, 20);
        ACrop crop = crop(uri);
        // For 40 by 20 the centre square is 20 by 20, from x 10 to 29, exactly the green band.
        // Both its edge columns must read green, while a crop shifted by one would take red at x 9
        // or blue at x 30.
        crop.findViewById(R.id.crop_square).performClick();
        // Here and for the whole picture, the default passed is the opposite of the expected
        // value, so a missing extra fails too.
        assertTrue(opened(crop, AEdit.class).getBooleanExtra("From_ACropActivity_Cropped", false));
        // The square is read back from the file BitmapLoader names for the editor.
        Bitmap saved = BitmapFactory.decodeFile(BitmapLoader.getSavedFile(app).getPath());
        assertEquals(20, saved.getWidth());
        assertEquals(20, saved.getHeight());
        assertEquals(Color.GREEN, saved.getPixel(0, 10));
        assertEquals(Color.GREEN, saved.getPixel(19, 10));

        ACrop whole = crop(uri);
        whole.findViewById(R.id.crop_whole).performClick();
        assertFalse(opened(whole, AEdit.class).getBooleanExtra("From_ACropActivity_Cropped", true));
    }

    // A picture that does not load, and the back key, lead to the top screen
    @Test
    public void cropFallsBackToTop() throws Exception {
        // A file uri with no file behind it cannot load, so ACrop toasts the error and returns to
        // ATop.
        ACrop broken = crop(Uri.parse("file:///no/such/picture.png"));
        assertEquals(app.getString(R.string.error_load_img_for_top), ShadowToast.getTextOfLatestToast());
        opened(broken, ATop.class);

        ACrop crop = crop(Pictures.make(40, 20));
        // Back sent through dispatchKeyEvent returns to ATop rather than only closing ACrop.
        crop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        opened(crop, ATop.class);
    }
}
