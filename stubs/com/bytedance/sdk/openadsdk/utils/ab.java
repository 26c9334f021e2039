// Stand-in for the ad SDK's device utils: only the members this project calls.
package com.bytedance.sdk.openadsdk.utils;

import android.os.Build;
import java.util.Locale;

public class ab {
    /** Network type: 0, unknown (this stand-in does not probe the network). */
    public static int p() {
        return 0;
    }

    /** OS version. */
    public static String e() {
        return Build.VERSION.RELEASE;
    }

    /** Language. */
    public static String c() {
        return Locale.getDefault().getLanguage();
    }

    /** Locale. */
    public static String g() {
        return Locale.getDefault().toString();
    }
}
