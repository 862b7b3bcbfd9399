// Replacement for the project's fork of the BGA qrcode core (not served): debug log and orientation.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

public class BGAQRCodeUtil {
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void d(String msg) {
        if (debug) {
            Log.d("BGAQRCode", msg);
        }
    }

    /** Whether the screen is taller than wide: the camera's frames then lie on their side. */
    public static boolean isPortrait(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels > metrics.widthPixels;
    }
}
