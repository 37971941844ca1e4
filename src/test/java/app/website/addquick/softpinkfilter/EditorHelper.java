package app.website.addquick.softpinkfilter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Pictures for the editor tests, and the editor opened on one as the app opens it. */
final class EditorHelper {

    static final int RED = 0xFFA03030, GREEN = 0xFF30A030, BLUE = 0xFF3030A0, YELLOW = 0xFFA0A030;

    private EditorHelper() {}

    /** A w x h picture file in quadrants: red, green over blue, yellow */
    static Uri picture(int w, int h) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        int[] colours = {RED, GREEN, BLUE, YELLOW};
        for (int i = 0; i < 4; i++) {
            p.setColor(colours[i]);
            c.drawRect(i % 2 * w / 2f, i / 2 * h / 2f, (i % 2 + 1) * w / 2f, (i / 2 + 1) * h / 2f, p);
        }
        File f = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /**
     * Save and load tasks run inline. FileProvider keeps its roots in a static cache, made from the
     * first test's external storage folder; each test has its own folder, so the cache is emptied.
     */
    static void setUp() {
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static void storeUri(Uri uri) {
        Context ctx = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(ctx.getString(R.string.set_img_uri), String.valueOf(uri)).commit();
    }

    /** The editor on a picked picture: stored uri, then AEdit as ACrop starts it */
    static AEdit open(Uri uri) {
        storeUri(uri);
        return open(new Intent().putExtra("From_ACropActivity_Cropped", false));
    }

    static AEdit open(Intent intent) {
        AEdit edit = Robolectric.buildActivity(AEdit.class, intent).setup().get();
        idle();
        return edit;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AEdit edit, int... ids) {
        for (int id : ids) {
            edit.findViewById(id).performClick();
        }
    }

    /** What the editor's view shows */
    static Bitmap snap(AEdit edit) {
        Bitmap b = Bitmap.createBitmap((int) edit.graffitiView.getViewW(),
                (int) edit.graffitiView.getViewH(), Bitmap.Config.ARGB_8888);
        edit.graffitiView.draw(new Canvas(b));
        return b;
    }

    static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void stroke(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Two fingers at (x0, y) and (x1, y) */
    static void pinch(View v, int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = i == 0 ? x0 : x1;
            pc[i].y = y;
        }
        MotionEvent e = MotionEvent.obtain(0, 0, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Largest difference of one colour channel between two pixels */
    static int diff(int a, int b) {
        int d = 0;
        for (int s = 0; s < 32; s += 8) {
            d = Math.max(d, Math.abs((a >>> s & 0xFF) - (b >>> s & 0xFF)));
        }
        return d;
    }

    /** Largest channel difference between two same-size pictures */
    static int diff(Bitmap a, Bitmap b) {
        int d = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                d = Math.max(d, diff(a.getPixel(x, y), b.getPixel(x, y)));
            }
        }
        return d;
    }
}
