/*
 * Loads the picture whose uri is stored under preference_intent_uri, shows it and passes it on to
 * AEdit. The square button first writes the centred square as a PNG to BitmapLoader.getSavedFile
 * and sends From_ACropActivity_Cropped true. The whole button sends false and writes nothing. An
 * unreadable picture or the back key returns to ATop, and each exit finishes this screen.
 */
package app.website.addquick.softpinkfilter.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import app.website.addquick.softpinkfilter.AEdit;

import common.AppUtils;
import common.R;

import java.io.FileOutputStream;

import v1.BitmapLoader;

/**
 * Crop screen: crop the centre square of the picture, or keep the whole picture, then edit it.
 */
public final class ACrop extends Activity implements View.OnClickListener {

    /**
     * Longer-side limit for BitmapLoader's power-of-two sampling: a 4000 by 3000 picture is
     * sampled by 4 to about 1000 by 750.
     */
    private static final float maxSize = 1500.0f;

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        String uri = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString(getString(R.string.preference_intent_uri), null);
        if (uri != null) {
            bitmap = BitmapLoader.loadFromUri(this, Uri.parse(uri), maxSize);
        }
        // Also reached when no uri is stored; returning here keeps the null bitmap away from the
        // view and the buttons.
        if (bitmap == null) {
            AppUtils.showToast(getApplicationContext(), getString(R.string.error_load_img_for_top));
            goToTop();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(bitmap);
        findViewById(R.id.crop_square).setOnClickListener(this);
        findViewById(R.id.crop_whole).setOnClickListener(this);
    }

    /** Saves the centre square where BitmapLoader.loadSaved reads it */
    private boolean saveCenterSquare() {
        // The offsets round down: 201 by 100 gives a 100 square starting at x 50, which leaves the
        // odd column on the right.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        // Any exception while opening or writing the file counts as failure, as does a false from
        // compress.
        try (FileOutputStream fos = new FileOutputStream(BitmapLoader.getSavedFile(this))) {
            return square.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            return false;
        }
    }

    private void openEditor(boolean cropped) {
        Intent intent = new Intent(getApplicationContext(), AEdit.class);
        intent.putExtra("From_ACropActivity_Cropped", cropped);
        startActivity(intent);
        finish();
    }

    private void goToTop() {
        startActivity(new Intent(getApplicationContext(), ATop.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.crop_square) {
            if (saveCenterSquare()) {
                openEditor(true);
            } else {
                AppUtils.showToast(getApplicationContext(), getString(R.string.error_saved));
            }
        } else if (id == R.id.crop_whole) {
            openEditor(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Other keys return false without reaching the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goToTop();
            return true;
        }
        return false;
    }
}
