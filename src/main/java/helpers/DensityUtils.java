package helpers;

import android.content.res.Resources;

/**
 * dp to pixel conversion with the display's density.
 */
public final class DensityUtils {

    private DensityUtils() {}

    public static float dpToPx(int dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
