// Stand-in for the ad SDK's o_2: only the members this project calls.
package com.bytedance.sdk.openadsdk.core;

import android.app.ActivityThread;
import android.content.Context;

public class o_2 {
    private static final o_2 I = new o_2();

    public static o_2 d() {
        return I;
    }

    /** The application the SDK runs in. */
    public static Context a() {
        return ActivityThread.currentApplication();
    }

    /** Stored config string: none is stored here, so null. */
    public String M() {
        return null;
    }
}
