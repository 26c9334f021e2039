// Stand-in for the ad SDK's o_2: only the member this project calls.
package com.bytedance.sdk.component.utils;

import android.content.Context;

public class o_2 {
    /** The context's package name, "" without a context. */
    public static String b(Context c) {
        return c == null ? "" : c.getPackageName();
    }
}
