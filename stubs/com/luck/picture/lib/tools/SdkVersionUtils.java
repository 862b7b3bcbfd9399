package com.luck.picture.lib.tools;

import android.os.Build;

/** Stand-in for the PictureSelector fork (not served): which Android version the app runs on. */
public final class SdkVersionUtils {
    public static boolean checkedAndroid_Q() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean checkedAndroid_R() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
