/*
 * Sorts the active network that ConnectivityManager reports into a numeric code; isOnline is true
 * for any code but 0.
 */
package common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection state from ConnectivityManager.
 */
public final class NetworkUtils {

    private NetworkUtils() {}

    public static boolean isOnline(Context ctx) {
        return getConnectionType(ctx) != 0;
    }

    /** 0 offline, 1 Wi-Fi, 2 mobile, 3 any other connection */
    public static int getConnectionType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that isn't connected, gives 0; Ethernet falls to the default
        // and gives 3.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                return 3;
        }
    }
}
