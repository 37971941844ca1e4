package v1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * Decodes pictures sampled down to a size limit.
 */
public final class BitmapLoader {

    private BitmapLoader() {}

    /** Where the crop screen saves the cropped picture */
    public static File getSavedFile(Context ctx) {
        return new File(ctx.getFilesDir(), "cropped.png");
    }

    /**
     * Decodes the picture at a content or file uri, sampled by powers of two so that its longer
     * side is at most maxSize. Null when it can't be read.
     */
    public static Bitmap loadFromUri(Context ctx, Uri uri, float maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int longer = Math.max(options.outWidth, options.outHeight);
            if (longer <= 0) {
                return null;
            }
            int sample = 1;
            while (longer / sample > maxSize) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The cropped picture that the crop screen saved */
    public static Bitmap loadSaved(Context ctx, float maxSize) {
        return loadFromUri(ctx, Uri.fromFile(getSavedFile(ctx)), maxSize);
    }
}
