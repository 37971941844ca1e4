/*
 * Robolectric tests that drive the editor screen AEdit through EditorHelper's static helpers. They
 * check it mostly by comparing bitmaps from snap, either exactly (diff 0) or within a small
 * tolerance. Pictures come from picture(width, height) and are opened either directly or through
 * ACrop. Clicks, touches, pinches and strokes then act on the screen's views.
 */
package app.website.addquick.softpinkfilter;

import static app.website.addquick.softpinkfilter.EditorHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import app.website.addquick.softpinkfilter.activity.ACrop;
import app.website.addquick.softpinkfilter.activity.ASave;
import app.website.addquick.softpinkfilter.activity.ATop;

import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import common.AppUtils;

import java.io.File;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** One test for each thing the editor does, and one for its banner space. */
@RunWith(RobolectricTestRunner.class)
public class AEditTest {

    @Before
    public void setUp() {
        EditorHelper.setUp();
    }

    /**
     * Layout params of layout_edit, whose first child is graffitiView. They are 300 by 300 for a
     * square crop and 150 by 300 after move_btn_angle.
     */
    private static ViewGroup.LayoutParams box(AEdit edit) {
        return edit.findViewById(R.id.layout_edit).getLayoutParams();
    }

    /**
     * Casts to ColorDrawable, so it throws ClassCastException for a tile whose background isn't a
     * plain colour.
     */
    private static int background(AEdit edit, int id) {
        return ((ColorDrawable) edit.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void croppedPictureOpensWithBlurredLayerAndPreviews() throws Exception {
        // ACrop's square button saves the centre 100 by 100 square of this 200 by 100 picture. The
        // editor is then opened from the Intent that ACrop starts, so the real cropped path runs.
        storeUri(picture(200, 100));
        ACrop crop = Robolectric.buildActivity(ACrop.class).setup().get();
        crop.findViewById(R.id.crop_square).performClick();
        AEdit edit = open(shadowOf(crop).getNextStartedActivity());

        assertSame(edit.graffitiView, ((ViewGroup) edit.findViewById(R.id.layout_edit)).getChildAt(0));
        // A square crop fills a 300 by 300 box, and the filter tile preview is 80 by 80 with a
        // colour filter set.
        assertEquals(300, box(edit).width);
        assertEquals(300, box(edit).height);
        ImageView tile = edit.findViewById(R.id.filter_05);
        Bitmap preview = ((BitmapDrawable) tile.getDrawable()).getBitmap();
        assertEquals(80, preview.getWidth());
        assertEquals(80, preview.getHeight());
        assertNotNull(tile.getColorFilter());
        // the blurred layer carries green from the right half into the red left half near the border
        Bitmap shown = snap(edit);
        // >> 8 & 0xFF takes the green channel of the ARGB pixel. x 146 is four pixels left of the
        // middle of the 300-wide box and x 20 is far from it; near must beat far by more than 8.
        int far = shown.getPixel(20, 50) >> 8 & 0xFF, near = shown.getPixel(146, 50) >> 8 & 0xFF;
        assertTrue(far + " " + near, near > far + 8);
    }

    @Test
    public void filterTilesChooseTheFilter() throws Exception {
        AEdit edit = open(picture(200, 100));
        Bitmap first = snap(edit);

        click(edit, R.id.filter_05);
        Bitmap fifth = snap(edit);
        assertTrue(diff(first, fifth) > 10);
        // The chosen tile gets btn_save_color behind it and the others get white; filter_00, when
        // chosen, gets btn_normal_color instead.
        assertEquals(ContextCompat.getColor(edit, R.color.btn_save_color), background(edit, R.id.filter_05));
        assertEquals(ContextCompat.getColor(edit, R.color.white), background(edit, R.id.filter_01));
        // the same tile again keeps its filter
        click(edit, R.id.filter_05);
        assertEquals(0, diff(fifth, snap(edit)));
        assertEquals(ContextCompat.getColor(edit, R.color.btn_save_color), background(edit, R.id.filter_05));

        click(edit, R.id.filter_00);
        // Going back to filter_00 changes the picture again by more than 10.
        assertTrue(diff(fifth, snap(edit)) > 10);
        assertEquals(ContextCompat.getColor(edit, R.color.btn_normal_color), background(edit, R.id.filter_00));
        assertEquals(ContextCompat.getColor(edit, R.color.white), background(edit, R.id.filter_05));
    }

    @Test
    public void slidersChangeThePictureAndResetButtonsRestoreIt() throws Exception {
        AEdit edit = open(picture(200, 100));
        click(edit, R.id.menu_img_adjust);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.sub_menu_adjust).getVisibility());
        Bitmap start = snap(edit);
        // Columns are the menu button, slider panel, seek bar, reset button and the progress to
        // set; contrast is pushed to 100 and the others to 255.
        int[][] sliders = {
                {R.id.btn_adjust_blur_alpha, R.id.layout_seek_blur_alpha, R.id.seekbar_blur_alpha, R.id.img_cancel_blur_alpha, 255},
                {R.id.btn_adjust_light, R.id.layout_seek_light, R.id.seekbar_bright, R.id.img_cancel_bright, 255},
                {R.id.btn_adjust_contrast, R.id.layout_seek_contrast, R.id.seekbar_contrast, R.id.img_cancel_contrast, 100},
                {R.id.btn_adjust_warmth, R.id.layout_seek_warmth, R.id.seekbar_warmth, R.id.img_cancel_warmth, 255}};
        for (int[] s : sliders) {
            click(edit, s[0]);
            assertEquals(View.VISIBLE, edit.findViewById(s[1]).getVisibility());
            SeekBar bar = edit.findViewById(s[2]);
            bar.setProgress(bar.getProgress() + 1); // the slider starts where the picture is
            int nudged = diff(start, snap(edit));
            bar.setProgress(s[4]);
            int changed = diff(start, snap(edit));
            click(edit, s[3]);
            int reset = diff(start, snap(edit));
            // Nudge, target and reset must be within 2, above 20 and within 2 of the start; on
            // failure the message names the seek bar and all three numbers.
            assertTrue(edit.getResources().getResourceEntryName(s[2]) + " " + nudged + " " + changed + " " + reset,
                    nudged <= 2 && changed > 20 && reset <= 2);
        }
        // After the later sliders have been opened, the first slider's panel is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.layout_seek_blur_alpha).getVisibility());
    }

    @Test
    public void movePhotoWithButtonsAndFingers() throws Exception {
        AEdit edit = open(picture(200, 100));
        View gv = edit.graffitiView;
        click(edit, R.id.menu_img_photo);
        Bitmap start = snap(edit);

        click(edit, R.id.move_btn_flip_h);
        Bitmap flipped = snap(edit);
        // On the 300-wide box a horizontal flip maps x to 299 − x, so 20 goes to 279 and 279 to
        // 20.
        assertTrue(diff(start.getPixel(20, 40), flipped.getPixel(279, 40)) < 4);
        assertTrue(diff(start.getPixel(279, 120), flipped.getPixel(20, 120)) < 4);
        click(edit, R.id.move_btn_zoom_out);
        // Zooming out leaves the top-left corner uncovered, so that pixel is 0, fully transparent.
        assertEquals(0, snap(edit).getPixel(1, 1));
        click(edit, R.id.move_btn_center_up);
        // center_up gives back the flipped view exactly: the zoom is undone but the flip stays.
        assertEquals(0, diff(flipped, snap(edit)));

        // one finger pans by its travel
        touch(gv, MotionEvent.ACTION_DOWN, 100, 75);
        touch(gv, MotionEvent.ACTION_MOVE, 140, 75);
        touch(gv, MotionEvent.ACTION_UP, 140, 75);
        Bitmap panned = snap(edit);
        // A 40 px drag to the right uncovers x 20 and moves what was at x 60 to x 100.
        assertEquals(0, panned.getPixel(20, 40));
        assertTrue(diff(flipped.getPixel(60, 40), panned.getPixel(100, 40)) < 4);
        click(edit, R.id.move_btn_center_up);

        // fingers from 50 to 100 apart around x 75 double the picture about that point
        pinch(gv, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 100, 75);
        pinch(gv, MotionEvent.ACTION_MOVE, 25, 125, 75);
        pinch(gv, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 25, 125, 75);
        Bitmap zoomed = snap(edit);
        // Doubling about x 75 sends x 135, which is 60 to the right, to 195, and x 165 to 255;
        // tolerance 10 absorbs smoothing.
        assertTrue(diff(flipped.getPixel(135, 52), zoomed.getPixel(195, 30)) < 10);
        assertTrue(diff(flipped.getPixel(165, 52), zoomed.getPixel(255, 30)) < 10);

        click(edit, R.id.move_btn_angle);
        // move_btn_angle makes the box 150 by 300, half as wide as it is tall.
        assertEquals(150, box(edit).width);
        assertEquals(300, box(edit).height);
    }

    @Test
    public void penDrawsUndoRedoAndEraser() throws Exception {
        AEdit edit = open(picture(200, 100));
        View gv = edit.graffitiView;
        click(edit, R.id.menu_img_pen, R.id.pens_01);
        Bitmap clean = snap(edit);

        stroke(gv, 40, 40, 260, 110);
        Bitmap drawn = snap(edit);
        // A stroke from (40, 40) to (260, 110) changes the picture by more than 30; undo and redo
        // return it exactly to the before and after pictures.
        assertTrue(diff(clean, drawn) > 30);
        click(edit, R.id.pen_undo);
        assertEquals(0, diff(clean, snap(edit)));
        click(edit, R.id.pen_redo);
        assertEquals(0, diff(drawn, snap(edit)));

        // the eraser wipes the stroke; at its smallest it leaves most of one
        click(edit, R.id.pen_eraser);
        stroke(gv, 40, 40, 260, 110);
        click(edit, R.id.menu_img_filter); // off the pen panel: no eraser ring drawn
        // A full-size eraser stroke over the same path brings the picture back to within 2 of
        // clean.
        assertTrue(diff(clean, snap(edit)) <= 2);
        click(edit, R.id.menu_img_pen, R.id.pens_01);
        stroke(gv, 40, 40, 260, 110);
        click(edit, R.id.pen_eraser);
        ((SeekBar) edit.findViewById(R.id.seekbar_eraser_size)).setProgress(0);
        stroke(gv, 40, 40, 260, 110);
        click(edit, R.id.menu_img_filter);
        assertTrue(diff(clean, snap(edit)) > 30);
    }

    @Test
    public void pressToCompareWithTheOriginal() throws Exception {
        AEdit edit = open(picture(200, 100));
        Bitmap filtered = snap(edit);

        // While the finger is down the unfiltered picture shows, with pixel (30, 30) within 2 of
        // RED; lifting the finger restores the filtered picture exactly.
        touch(edit.graffitiView, MotionEvent.ACTION_DOWN, 150, 75);
        Bitmap original = snap(edit);
        assertTrue(diff(filtered, original) > 20);
        assertTrue(diff(RED, original.getPixel(30, 30)) <= 2);
        touch(edit.graffitiView, MotionEvent.ACTION_UP, 150, 75);
        assertEquals(0, diff(filtered, snap(edit)));
    }

    @Test
    public void saveWritesJpegScansAndOpensSaveScreen() throws Exception {
        AEdit edit = open(picture(200, 100));
        // Taken before saving, so the saved JPEG can be checked for the same width and height.
        Bitmap expected = edit.graffitiView.getSaveImg();
        Bitmap shown = snap(edit);

        click(edit, R.id.menu_img_save);
        idle();
        File[] files = new File(Environment.getExternalStorageDirectory(),
                edit.getString(R.string.app_name_folder)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(expected.getWidth(), saved.getWidth());
        assertEquals(expected.getHeight(), saved.getHeight());
        // JPEG compression shifts colours, so these pixels are compared with tolerance 12.
        assertTrue(diff(shown.getPixel(20, 20), saved.getPixel(50, 50)) < 12);
        // The media scanner receives exactly the saved file's path and nothing else.
        assertEquals(Collections.singleton(files[0].getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());

        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(ASave.class.getName(), next.getComponent().getClassName());
        // The share uri is a content uri on the authority built from the package name, and it ends
        // in the saved file's name.
        Uri share = Uri.parse(next.getStringExtra("SEND_IMAGE_URI"));
        assertEquals("content", share.getScheme());
        assertEquals(edit.getPackageName() + ".app.website.addquick.softpinkfilter.provider", share.getAuthority());
        assertEquals(files[0].getName(), share.getLastPathSegment());
        // With true as the default, this passes only when the extra is present and set to false.
        assertFalse(next.getBooleanExtra("SEND_AKE_RATING", true));
        assertEquals(edit.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksThenTopScreen_badPictureGoesToPickerThenTop() throws Exception {
        AEdit edit = open(picture(200, 100));
        // Back opens a confirm dialog instead of finishing; its positive button then starts ATop
        // and finishes the editor.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(edit.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent top = shadowOf(edit).getNextStartedActivity();
        assertEquals(ATop.class.getName(), top.getComponent().getClassName());
        assertTrue(edit.isFinishing());

        Uri missing = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.png"));
        // A uri to a file that doesn't exist makes the editor open the image picker and show the
        // error_load_img_for_select toast.
        AEdit bad = open(missing);
        Intent pick = shadowOf(bad).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(bad.getString(R.string.error_load_img_for_select), ShadowToast.getTextOfLatestToast());
        // the picker brings a good picture: the editor shows it, and so do the filter tiles
        shadowOf(bad).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture(300, 500)));
        Bitmap tile = ((BitmapDrawable) ((ImageView) bad.findViewById(R.id.filter_05)).getDrawable()).getBitmap();
        // 48 is 300 × 80 / 500: the 500 px long side is scaled to the 80 px tile size seen in the
        // cropped test.
        assertEquals(48, tile.getWidth());
        assertEquals(RED, tile.getPixel(5, 5));
        // the picker brings another picture that can't be read: the top screen
        shadowOf(bad).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(missing));
        // A second unreadable pick gives up and returns to ATop with the error_load_img_for_top
        // toast.
        assertEquals(ATop.class.getName(), shadowOf(bad).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bad.getString(R.string.error_load_img_for_top), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannerSpaceSizedAndHiddenAfterNoFill() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Stores max(60, 50) = 60 dp as the banner height.
        AppUtils.INSTANCE.applyBannerHeight(ctx, 60, 50);
        UserMessagingPlatform.getConsentInformation(ctx).requestConsentInfoUpdate(null,
                new ConsentRequestParameters.Builder().build(), () -> { }, error -> { });
        idle();

        AEdit edit = open(picture(200, 100));
        float density = edit.getResources().getDisplayMetrics().density;
        // The ads space is 60 dp in pixels, truncated as (int) (60 × density) does: at density
        // 2.625 that is 157.
        assertEquals((int) (60 * density), edit.findViewById(R.id.edit_ads_space).getLayoutParams().height);
        // With no ad filled, the ad container is GONE.
        assertEquals(View.GONE, edit.findViewById(R.id.ad_view_container).getVisibility());

        // leaving the editor destroys its banner
        ActivityController<AEdit> left = Robolectric.buildActivity(AEdit.class,
                new Intent().putExtra("From_ACropActivity_Cropped", false)).setup();
        idle();
        AdView banner = left.get().adView;
        left.destroy();
        // Once the activity is destroyed, its banner has no ad listener left.
        assertNull(banner.getAdListener());
    }
}
