package helpers;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Draws the screen behind the system bars and pads its root by their insets.
 */
public final class EdgeToEdgeHelper {

    private EdgeToEdgeHelper() {}

    public static void apply(Activity activity, View root) {
        if (Build.VERSION.SDK_INT >= 30) {
            activity.getWindow().setDecorFitsSystemWindows(false);
        }
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
    }
}
