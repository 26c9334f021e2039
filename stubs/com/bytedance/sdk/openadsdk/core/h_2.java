// Stand-in for the ad SDK's h_2: only the members this project calls.
package com.bytedance.sdk.openadsdk.core;

public class h_2 {
    private static final h_2 I = new h_2();

    public static h_2 b() {
        return I;
    }

    /** No value is held here: empty. */
    public String d() {
        return "";
    }
}
