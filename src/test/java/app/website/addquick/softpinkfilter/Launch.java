package app.website.addquick.softpinkfilter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.website.addquick.softpinkfilter.activity.APrepare;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app on Robolectric (not a test of the normal run): APrepare as the home screen starts
 * it, or with -Dimage=FILE shared to it, then each screen that the current one opens, until one
 * waits for the user. Run: mvn -q test -Dtest=Launch [-Dimage=photo.jpg]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
        String image = System.getProperty("image", "");
        Intent intent;
        if (image.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
        }
        Activity activity = Robolectric.buildActivity(APrepare.class, intent).setup().get();
        while (true) {
            System.out.println("screen: " + activity.getClass().getSimpleName());
            // past APrepare's consent step and its timeout
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                System.out.println("waiting for the user" + (next == null ? "" : ": " + next.getAction()));
                return;
            }
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
    }
}
