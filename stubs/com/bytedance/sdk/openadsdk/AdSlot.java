// Stand-in for the ad SDK's AdSlot: its string look-up returns its argument unchanged.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    public static String AdSlot1697614735137dc(String s) {
        return s;
    }
}
