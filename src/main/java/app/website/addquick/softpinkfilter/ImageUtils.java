package app.website.addquick.softpinkfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import v1.BitmapLoader;

/**
 * Small copies of the current picture for the filter previews.
 */
public final class ImageUtils {

    private ImageUtils() {}

    /** The current picture scaled so that its longer side is size px, or null */
    public static Bitmap loadScaledBitmap(Context ctx, float size) {
        String uri = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.set_img_uri), null);
        Bitmap bitmap = (uri == null) ? null : BitmapLoader.loadFromUri(ctx, Uri.parse(uri), size);
        if (bitmap == null) {
            return null;
        }
        float ratio = size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    /** The cropped picture (a square, as the crop screen saves it) at size x size, or null */
    public static Bitmap loadSquareBitmap(Context ctx, float size) {
        Bitmap bitmap = BitmapLoader.loadSaved(ctx, size);
        return (bitmap == null) ? null : Bitmap.createScaledBitmap(bitmap, Math.round(size), Math.round(size), true);
    }
}
