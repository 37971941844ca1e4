/*
 * Builds the test picture as an ARGB_8888 bitmap of the given size, saves it as a PNG in a new
 * temp file and returns that file's Uri for intents and preferences.
 */
package app.website.addquick.softpinkfilter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

/** Pictures the tests make: red left quarter, green middle half, blue right quarter. */
final class Pictures {

    private Pictures() {}

    static Uri make(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            // Bands use integer division: for width 40, x 0–9 is red (40/4 = 10), x 30–39 is blue
            // (40*3/4 = 30), and x 10–29 is green.
            int colour = x < width / 4 ? Color.RED : x >= width * 3 / 4 ? Color.BLUE : Color.GREEN;
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, colour);
            }
        }
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
