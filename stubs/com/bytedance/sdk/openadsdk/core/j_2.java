// Stand-in for the ad SDK's j_2: only the member this project calls.
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

public class j_2 {
    /** The app id: here the context's package name. */
    public static String a(Context c) {
        return c.getPackageName();
    }
}
