// Stand-in for the ad SDK's g_2: its string look-up returns its argument unchanged.
package com.bytedance.sdk.openadsdk.b;

public class g_2 {
    public static String g1697614735133dc(String s) {
        return s;
    }
}
