// Stand-in for the ad SDK's o_2: only the members this project calls, plus a setter for the context.
package com.bytedance.sdk.openadsdk.core;

import android.content.Context;

public class o_2 {
    private static final o_2 I = new o_2();
    private static Context c;

    public static o_2 d() {
        return I;
    }

    /** Sets the application context that a() returns (null until set). */
    public static void a(Context ctx) {
        c = ctx;
    }

    public static Context a() {
        return c;
    }

    /** Stored config string: none is stored here, so null. */
    public String M() {
        return null;
    }
}
