/*
 * Exercises the AEdit editor under Robolectric, each test opening it through EditorHelper on a 200
 * x 100 picture in four colour quadrants. Results are read by snapping graffitiView and comparing
 * pixels with EditorHelper.diff, either exactly or within a small tolerance. The coordinates the
 * tests use (x up to 299, y up to 149) treat the fitted view as 300 x 150. Undo and redo state is
 * checked through the colour filters on their icons. Saving is driven through the save button,
 * with the external storage folder and shared preferences arranged to force failure or success.
 */
package app.website.addquick.softpinkfilter;

import static app.website.addquick.softpinkfilter.EditorHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The rules the editor rests on: strokes, filters, flips, rotation, the save image, the blur. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    @Before
    public void setUp() {
        // Every test opens AEdit, so the helper's setup runs before each one.
        EditorHelper.setUp();
    }

    /** pen_undo and pen_redo tinted on (btn_selected_color) or off (grayef) */
    private static void assertIcons(AEdit edit, boolean undoOn, boolean redoOn) {
        // Index 0 is undo and index 1 is redo, matching the order of the on array.
        int[] ids = {R.id.pen_undo, R.id.pen_redo};
        boolean[] on = {undoOn, redoOn};
        for (int i = 0; i < 2; i++) {
            int colour = ContextCompat.getColor(edit, on[i] ? R.color.btn_selected_color : R.color.grayef);
            // Relies on PorterDuffColorFilter comparing equal by colour and mode. The message is
            // the button's resource name, so a failure says which icon is wrong.
            assertEquals(edit.getResources().getResourceEntryName(ids[i]),
                    new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP),
                    ((ImageView) edit.findViewById(ids[i])).getColorFilter());
        }
    }

    @Test
    public void strokesUndoRedoAndTheirIcons() throws Exception {
        AEdit edit = open(picture(200, 100));
        View gv = edit.graffitiView;
        // Opens the pen menu and picks the first pen, so touches on the view draw.
        click(edit, R.id.menu_img_pen, R.id.pens_01);
        Bitmap none = snap(edit);
        touch(gv, MotionEvent.ACTION_DOWN, 30, 30);
        // Undo stays hidden while the finger is down; it shows only once the stroke ends on
        // ACTION_UP.
        assertEquals(View.GONE, edit.findViewById(R.id.pen_undo).getVisibility());
        touch(gv, MotionEvent.ACTION_MOVE, 130, 60);
        touch(gv, MotionEvent.ACTION_UP, 130, 60);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.pen_undo).getVisibility());
        Bitmap one = snap(edit);
        stroke(gv, 170, 90, 270, 120);
        Bitmap two = snap(edit);
        assertIcons(edit, true, false);

        // Traced from two strokes: the first undo shows one stroke, and the second shows the bare
        // picture with undo off. A third undo changes nothing. Redo then restores one stroke, then
        // both with redo off, and a third redo also changes nothing.
        Object[][] steps = { // button, picture after, undo on, redo on
                {R.id.pen_undo, one, true, true},
                {R.id.pen_undo, none, false, true},
                {R.id.pen_undo, none, false, true},
                {R.id.pen_redo, one, true, true},
                {R.id.pen_redo, two, true, false},
                {R.id.pen_redo, two, true, false}};
        for (Object[] step : steps) {
            click(edit, (Integer) step[0]);
            // A difference of 0 means every pixel matches exactly.
            assertEquals(0, diff((Bitmap) step[1], snap(edit)));
            assertIcons(edit, (Boolean) step[2], (Boolean) step[3]);
        }
        // a stroke after an undo drops the undone stroke for good
        click(edit, R.id.pen_undo);
        stroke(gv, 170, 20, 270, 40);
        Bitmap three = snap(edit);
        assertIcons(edit, true, false);
        click(edit, R.id.pen_redo);
        assertEquals(0, diff(three, snap(edit)));
    }

    /**
     * Draws one pixel through the filter onto a 1 x 1 bitmap, to read what a ColorFilter does to a
     * single colour.
     */
    private static int through(ColorFilter filter, int pixel) {
        Bitmap src = Bitmap.createBitmap(new int[]{pixel}, 1, 1, Bitmap.Config.ARGB_8888);
        Bitmap dst = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        new Canvas(dst).drawBitmap(src, 0, 0, paint);
        return dst.getPixel(0, 0);
    }

    @Test
    public void filterTilesEachHaveTheirOwnMatrix_typeZeroKeepsColours() throws Exception {
        AEdit edit = open(picture(200, 100));
        // One sample colour is run through every tile's filter. Tiles count as distinct only in
        // where they send this colour.
        int pixel = 0xFF3C5A78;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 16; i++) {
            // The tile ids are found by name, filter_00 to filter_15.
            int id = edit.getResources().getIdentifier(String.format("filter_%02d", i), "id", edit.getPackageName());
            int out = through(((ImageView) edit.findViewById(id)).getColorFilter(), pixel);
            // Set.add returns false for a repeat, so two tiles giving the same output for the
            // sample fail here.
            assertTrue("filter " + i, seen.add(out));
            if (i == 0) {
                // Tile 0 may move each channel by at most 1, which allows for rounding in the
                // filter.
                assertTrue(Integer.toHexString(out), diff(pixel, out) <= 1);
            }
        }
    }

    private static void assertBox(AEdit edit, int w, int h) {
        ViewGroup.LayoutParams lp = edit.findViewById(R.id.layout_edit).getLayoutParams();
        // Compares width and height as one "WxH" string, so a failure shows both.
        assertEquals(w + "x" + h, lp.width + "x" + lp.height);
    }

    /** Colours of b at (bx, by) match those of a at (ax, ay) */
    private static void assertSame(Bitmap a, int ax, int ay, Bitmap b, int bx, int by) {
        // A tolerance below 8 per channel allows for resampling when the picture is flipped or
        // turned.
        assertTrue(ax + "," + ay + " " + bx + "," + by, diff(a.getPixel(ax, ay), b.getPixel(bx, by)) < 8);
    }

    @Test
    public void flipsMirrorAndRotationTurnsPictureAndBox() throws Exception {
        AEdit edit = open(picture(200, 100));
        click(edit, R.id.menu_img_photo);
        Bitmap a = snap(edit);
        // One point inside each quadrant plus one more, all away from the quadrant borders, so
        // resampling blur at the edges does not matter.
        int[][] points = {{20, 20}, {280, 20}, {20, 130}, {280, 130}, {120, 60}};

        click(edit, R.id.move_btn_flip_v);
        Bitmap v = snap(edit);
        for (int[] p : points) {
            // A vertical flip sends row y to 149 - y in the 150-high view, for example (20, 20) to
            // (20, 129).
            assertSame(a, p[0], p[1], v, p[0], 149 - p[1]);
        }
        // The text label toggles the same flip, so a second press restores the picture exactly.
        click(edit, R.id.move_txt_flip_v);
        assertEquals(0, diff(a, snap(edit)));

        click(edit, R.id.move_btn_angle);
        // After a quarter turn the box is 150 x 300, and (x, y) lands at (149 - y, x); for example
        // (280, 20) goes to (129, 280).
        assertBox(edit, 150, 300);
        Bitmap quarter = snap(edit);
        for (int[] p : points) { // a quarter turn clockwise
            assertSame(a, p[0], p[1], quarter, 149 - p[1], p[0]);
        }
        click(edit, R.id.move_txt_angle);
        // The text label also turns a quarter clockwise, making a half turn: the box is back to
        // 300 x 150 and (x, y) lands at (299 - x, 149 - y).
        assertBox(edit, 300, 150);
        Bitmap half = snap(edit);
        for (int[] p : points) {
            assertSame(a, p[0], p[1], half, 299 - p[0], 149 - p[1]);
        }
        // Two more quarter turns complete the circle. The box is the original size, but the
        // picture matches only within the tolerance, not exactly.
        click(edit, R.id.move_btn_angle, R.id.move_btn_angle);
        assertBox(edit, 300, 150);
        assertTrue(diff(a, snap(edit)) < 8);

        // turned, the flip buttons still mirror across the screen's axes
        click(edit, R.id.move_btn_angle, R.id.move_btn_flip_h);
        Bitmap h = snap(edit);
        for (int[] p : points) {
            assertSame(quarter, p[1], p[0], h, 149 - p[1], p[0]);
        }
        // and so for a square picture, as the crop screen makes
        AEdit square = open(picture(100, 100));
        click(square, R.id.menu_img_photo, R.id.move_btn_angle);
        Bitmap turned = snap(square);
        click(square, R.id.move_btn_flip_h);
        Bitmap mirrored = snap(square);
        for (int[] p : points) {
            assertSame(turned, p[0], p[1], mirrored, 299 - p[0], p[1]);
        }
    }

    @Test
    public void saveImageIsTwiceTheBlurLayerAtTheFittedTransform() throws Exception {
        AEdit edit = open(picture(200, 100));
        GraffitiView gv = edit.graffitiView;
        // Reads the private blurBitmap field by reflection, so renaming that field breaks this
        // test.
        Bitmap blur = ReflectionHelpers.getField(gv, "blurBitmap");
        Bitmap fitted = gv.getSaveImg();
        assertEquals(2 * blur.getWidth(), fitted.getWidth());
        assertEquals(2 * blur.getHeight(), fitted.getHeight());
        // The view point (20, 20) matches save-image point (50, 50), a scale of 2.5 from screen to
        // save image.
        assertSame(snap(edit), 20, 20, fitted, 50, 50);

        // zoomed, the save's first step puts back the fitted transform
        click(edit, R.id.menu_img_photo, R.id.move_btn_zoom_in, R.id.move_btn_zoom_in);
        gv.restoreInitialTransform();
        // After zooming in twice, restoring the initial transform gives a save image identical to
        // the fitted one, so the zoom does not reach the save.
        assertEquals(0, diff(fitted, gv.getSaveImg()));

        click(edit, R.id.move_btn_angle);
        Bitmap turned = gv.getSaveImg();
        // A quarter turn swaps the save image's width and height, and (x, y) lands at (h - 1 - y,
        // x), the same clockwise turn as on screen.
        assertEquals(fitted.getHeight(), turned.getWidth());
        assertEquals(fitted.getWidth(), turned.getHeight());
        int h = fitted.getHeight();
        int[][] points = {{40, 40}, {680, 40}, {40, 320}, {680, 320}};
        for (int[] p : points) {
            assertSame(fitted, p[0], p[1], turned, h - 1 - p[1], p[0]);
        }
    }

    @Test
    public void nativeBlurSpreadsAPixelOverItsBox_modeOneKeepsTheBrighter() throws Exception {
        AEdit edit = open(picture(200, 100));
        // A black 11 x 7 picture with one coloured pixel at (3, 2); a radius of 2 spreads it over
        // the 5 x 5 box around it.
        Bitmap src = Bitmap.createBitmap(11, 7, Bitmap.Config.ARGB_8888);
        src.eraseColor(0xFF000000);
        src.setPixel(3, 2, 0xFFFF0080);
        for (int mode = 0; mode < 2; mode++) {
            Bitmap dst = Bitmap.createBitmap(11, 7, Bitmap.Config.ARGB_8888);
            edit.graffitiView.nativeBlur(src, dst, 2, mode);
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 11; x++) {
                    boolean inBox = Math.abs(x - 3) <= 2 && Math.abs(y - 2) <= 2;
                    // The colour's channels averaged over the 25 pixels of the box: 0xFF / 25
                    // gives 0x0A and 0x80 / 25 gives 0x05. In mode 1 the centre keeps its own,
                    // brighter colour.
                    int expected = !inBox ? 0xFF000000 : (mode == 1 && x == 3 && y == 2) ? 0xFFFF0080 : 0xFF0A0005;
                    assertEquals(mode + ": " + x + "," + y, Integer.toHexString(expected),
                            Integer.toHexString(dst.getPixel(x, y)));
                }
            }
        }
        // The same rule at radius 1: a white pixel over a 3 x 3 box gives 255 / 9, or 0x1C per
        // channel at (1, 3). The pixel (0, 2) lies two columns away, outside the box, and stays
        // black.
        Bitmap white = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        white.eraseColor(0xFF000000);
        white.setPixel(2, 2, 0xFFFFFFFF);
        Bitmap dst = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        edit.graffitiView.nativeBlur(white, dst, 1, 0);
        assertEquals(0xFF1C1C1C, dst.getPixel(1, 3));
        assertEquals(0xFF000000, dst.getPixel(0, 2));
    }

    /**
     * Presses save and lets the posted work run. It returns the started screen's intent, or null
     * when the save started none.
     */
    private static Intent save(AEdit edit) {
        click(edit, R.id.menu_img_save);
        idle();
        return shadowOf(edit).getNextStartedActivity();
    }

    @Test
    public void failedSaveShowsError_ratingVariantOnlyInJapanEveryFourthSave() throws Exception {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored count of 3 makes the next successful save the fourth.
        sp.edit().putBoolean("ask_ratings", true).putInt("saved_count", 3).commit();
        File folder = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name_folder));
        // createNewFile returns false if the path already exists, so this also checks that no
        // folder was there before.
        assertTrue(folder.createNewFile()); // a file where the folder should be: nothing can be written
        // The default locale is changed for the Japanese case and put back in finally, so a failed
        // assertion cannot leave it set for the rest of the run.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPAN);
            AEdit edit = open(picture(200, 100));
            assertNull(save(edit));
            assertEquals(edit.getString(R.string.error_saved), ShadowToast.getTextOfLatestToast());

            assertTrue(folder.delete());
            // Once the blocking file is removed, the save succeeds and, under the Japanese locale,
            // carries the rating flag.
            assertTrue(save(edit).getBooleanExtra("SEND_AKE_RATING", false));
        } finally {
            Locale.setDefault(locale);
        }
        AEdit edit = open(picture(200, 100));
        // The default of true means the extra must be present and false. Likewise, the stored
        // ask-ratings setting must exist and be false.
        assertFalse(save(edit).getBooleanExtra("SEND_AKE_RATING", true));
        assertFalse(sp.getBoolean(edit.getString(R.string.set_ask_ratings), true));
    }
}
